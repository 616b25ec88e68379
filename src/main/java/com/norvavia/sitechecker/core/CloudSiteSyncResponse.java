/*
 * Reply to a site sync request, holding the success flag, message and site list. The caller sets
 * the action and user id after parsing, and this class gives no getters for them.
 */
package com.norvavia.sitechecker.core;

public class CloudSiteSyncResponse {
	private Boolean Success;
	private CloudSite[] CloudSites;
	private CloudAction _action;
	private String _userId;
	private String Message;

	public void setAction(CloudAction cloudAction) {
		_action = cloudAction;
	}

	public void setUserId(String userId) {
		_userId = userId;
	}
	
	/**
	 * A missing Success value reads as false, so a reply without the key counts as failure.
	 */
	public boolean getSuccess() {
		return Success != null && Success;
	}

	public CloudSite[] getCloudSites() {
		return CloudSites;
	}

}
