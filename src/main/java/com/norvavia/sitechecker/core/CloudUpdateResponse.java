/*
 * Reply to a site update request such as DeleteCloudSiteTask's. Success and Message come from the
 * parsed JSON. The action, local site id, Site and refresh settings are set afterwards through
 * setters.
 */
package com.norvavia.sitechecker.core;

public class CloudUpdateResponse 
{
	private Boolean Success;	
	private String Message;	
	private long _siteId;
	private Site _site;
	private CloudAction Action;
	private boolean _isRefreshEnabled;	
	private int _refreshInterval;
	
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

	public Site getSite() {
		return _site;
	}

	public void setSite(Site site) {
		_site = site;
	}
	
	/**
	 * Both refresh fields read false and 0 until a setter runs.
	 */
	public boolean isRefreshEnabled() {
		return _isRefreshEnabled;
	}

	public void setRefreshEnabled(boolean isRefreshEnabled) {
		this._isRefreshEnabled = isRefreshEnabled;
	}

	public int getRefreshInterval() {
		return _refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this._refreshInterval = refreshInterval;
	}	
}
