/*
 * Represents one recorded check of a site: status, run time, content, duration and where it ran.
 * Every field except the checked flag is set only in the constructor. isFromCloud compares the
 * stored origin code with SiteCheckerApplication.FROM_CLOUD, the same value that
 * PushNotificationReceiver writes to ran_from.
 */
package com.norvavia.sitechecker.core;

import com.norvavia.sitechecker.SiteCheckerApplication;

import java.util.Date;
import java.util.UUID;

public class SiteHistory
{
	private long _id;
	private String _url;
	private String _status;
	private Date _lastChecked;
	private String _siteContent;
	private long _timeTaken;
	/**
	 * Starts false and only setIsChecked changes it.
	 */
	private boolean _isChecked;
	private final int _historyOrigin;
	private final UUID _guid;

	/**
	 * @return the id
	 */
	public long getId()
	{
		return _id;
	}

	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return _url;
	}

	/**
	 * @return the status
	 */
	public String getStatus()
	{
		return _status;
	}

	/**
	 * @return the date
	 */
	public Date getLastChecked()
	{
		return _lastChecked;
	}

	public SiteHistory(long id, String url, String status, Date date, String content, long timeTaken, int historyOrigin, UUID guid)
	{
		this._url = url;
		this._status = status;
		this._lastChecked = date;
		this._id = id;
		this._siteContent = content;
		this._timeTaken = timeTaken;
		this._historyOrigin = historyOrigin;
		this._guid = guid;
	}

	public String getContent()
	{
		return this._siteContent;
	}

	public long getTimeTaken()
	{
		return _timeTaken;
	}

	public void setIsChecked(boolean isChecked)
	{
		this._isChecked = isChecked;
	} 

	public boolean isChecked()
	{
		return _isChecked;
	}

	public boolean isFromCloud()
	{
		// Any origin code other than FROM_CLOUD returns false.
		return _historyOrigin == SiteCheckerApplication.FROM_CLOUD;
	}

	public UUID getGuid()
	{
		return _guid;
	}
}
