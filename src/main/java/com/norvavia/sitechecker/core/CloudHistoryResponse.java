/*
 * Reply to a history request that Gson fills from JSON. GetCloudHistoryTask then stamps it with
 * the action and the local site id so the listener knows which request it answers.
 */
package com.norvavia.sitechecker.core;

public class CloudHistoryResponse 
{
	private Boolean Success;	
	private String Message;	
	private CloudHistory[] Histories;
	private CloudAction Action;
	/**
	 * Local numeric site id, unlike the GUID string that is sent to the server.
	 */
	private long _siteId;	
	
	/**
	 * False when the JSON has no Success value.
	 */
	public Boolean getSuccess() {
		return Success != null && Success;
	}
	
	public String getMessage()
	{
		return Message;
	}
	
	public void setAction(CloudAction action)
	{
		Action = action;
	}
	
	public CloudAction getAction()
	{
		return Action;
	}

	public void setSiteId(long id) {
		_siteId = id; 		
	}

	public long getSiteId() {
		return _siteId;
	}
	
	public CloudHistory[] getHistories()
	{
		return Histories;
	}
}
