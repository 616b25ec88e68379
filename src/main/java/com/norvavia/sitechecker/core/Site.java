/*
 * Holds one monitored site: its local row id, cloud GUID, name, URL, last status and check time,
 * plus cloud settings and progress state. The cloud tasks read its GUID, name, URL, frequency,
 * save-content flag and alert settings to build their requests. They tag responses with its local
 * id.
 */
package com.norvavia.sitechecker.core;

import java.util.Date;
import java.util.UUID;

public class Site
{
	/**
	 * Local database row id, distinct from the cloud-side _guid.
	 */
	private long _id;
	private String _name;
	private String _url;
	private String _status;
	private Date _lastChecked;
	/**
	 * Boxed, but set to false in the constructor and only assigned from a primitive afterwards, so
	 * it is never null.
	 */
	private Boolean _isProgressVisible;
	/**
	 * Starts at -1 and only setSeconds changes it.
	 */
	private long _seconds;	
	private int _progress;
	private String _siteContent;
	/**
	 * Check interval in minutes, since getFrequencySeconds multiplies it by 60.
	 */
	private int _frequency;
	private UUID _guid;
	private boolean _cloudEnabled;
	/**
	 * Boxed but only ever assigned from a primitive, so getSaveContent never returns null.
	 */
	private Boolean _saveContent;
	private CloudAlertSettings _cloudAlertSettings;
	private int _cloudRefreshInterval;

	public Boolean getProgressVisible()
	{
		return _isProgressVisible;
	}
	
	/**
	 * @return the progress
	 */
	public int getProgress()
	{
		return _progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress)
	{
		this._progress = progress;
	}

	/**
	 * @return the id
	 */
	public long getId()
	{
		return _id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id)
	{
		this._id = id;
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

	/**
	 * _siteContent is left null and _progress at 0 until they are set.
	 */
	public Site(String name, long id, String url, String status, Date date, UUID guid, boolean cloudEnabled, int frequency, boolean saveContent, CloudAlertSettings cloudAlertSettings, int cloudRefreshInterval)
	{
		this._name = name;
		this._url = url;
		this._status = status;
		this._lastChecked = date;
		this._id = id;
		this._cloudRefreshInterval = cloudRefreshInterval;
		this.setCloudAlertSettings(cloudAlertSettings);
		this._isProgressVisible = false;
		this._seconds=-1;
		this._frequency = frequency;
		this._guid = guid;
		this.setCloudEnabled(cloudEnabled);
		this._saveContent = saveContent;	
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status)
	{
		this._status = status;
	};
	
	/**
	 * @param date the date to set
	 */
	public void setDate(Date date)
	{
		this._lastChecked = date;
	};


	public void setProgressVisible(boolean b)
	{
		this._isProgressVisible = b;
	}
	
	public void setContent(String content)
	{
		this._siteContent = content;
	}
	
	public String getContent()
	{
		return this._siteContent;
	}
	
	public long getSeconds()
	{
		return this._seconds;
	}
	
	public void setSeconds(long seconds)
	{
		this._seconds = seconds;
	}

	/**
	 * @return the _name
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * @param _name the _name to set
	 */
	public void setName(String _name)
	{
		this._name = _name;
	}

	/**
	 * @param _url the _url to set
	 */
	public void setUrl(String _url)
	{
		this._url = _url;
	}

	public boolean isCloudEnabled()
	{
		return _cloudEnabled;
	}

	public void setCloudEnabled(boolean cloudEnabled)
	{
		this._cloudEnabled = cloudEnabled;
	}

	public Integer getFrequency()
	{
		// Autoboxes the int, so the result is never null.
		return _frequency;
	}

	/**
	 * Unboxing throws NullPointerException if null is passed.
	 */
	public void setFrequency(Integer _frequency)
	{
		this._frequency = _frequency;
	}
	
	public UUID getGuid()
	{
		return _guid;
	}

	public Integer getFrequencySeconds()
	{
		// Converts minutes to seconds, for example 15 gives 900; values above Integer.MAX_VALUE /
		// 60 overflow.
		return Integer.valueOf(_frequency *  60);
	}

	public Boolean getSaveContent()
	{
		return _saveContent;
	}

	public void setSaveContent(boolean saveContent)
	{
		this._saveContent = saveContent;
	}

	public CloudAlertSettings getCloudAlertSettings()
	{
		return _cloudAlertSettings;
	}

	public void setCloudAlertSettings(CloudAlertSettings cloudAlertSettings)
	{
		this._cloudAlertSettings = cloudAlertSettings;
	}

	public int getCloudRefreshInterval()
	{
		return _cloudRefreshInterval;
	}

	public void setCloudRefreshInterval(int cloudRefreshInterval)
	{
		this._cloudRefreshInterval = cloudRefreshInterval;
	}
}
