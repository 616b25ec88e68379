package com.norvavia.sitechecker.core;

/**
 * Field names are spelled like the SiteId, OldStatus and NewStatus extras that
 * PushNotificationReceiver reads.
 */
public class PushPayload
{
	private String SiteId;
	private String OldStatus;
	private String NewStatus;

	/**
	 * @return the siteId
	 */
	public String getSiteId()
	{
		return SiteId;
	}

	/**
	 * @param siteId the siteId to set
	 */
	public void setSiteId(String siteId)
	{
		SiteId = siteId;
	}

	/**
	 * @return the oldStatus
	 */
	public String getOldStatus()
	{
		return OldStatus;
	}

	/**
	 * @param oldStatus the oldStatus to set
	 */
	public void setOldStatus(String oldStatus)
	{
		OldStatus = oldStatus;
	}

	/**
	 * @return the newStatus
	 */
	public String getNewStatus()
	{
		return NewStatus;
	}

	/**
	 * @param newStatus the newStatus to set
	 */
	public void setNewStatus(String newStatus)
	{
		NewStatus = newStatus;
	}
}
