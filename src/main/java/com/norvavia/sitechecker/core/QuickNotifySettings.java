package com.norvavia.sitechecker.core;

/**
 * Alert options for one site, read from the sites table for a single push. localSiteId is the
 * local row id, not the cloud guid.
 */
public class QuickNotifySettings
{
	private String _name;
	private boolean _vibrate;
	private boolean _ring;
	private long _localSiteId;

	public QuickNotifySettings(String name, long localSiteId, boolean vibrate, boolean ring)
	{
		_name = name;
		_vibrate = vibrate;
		_ring = ring;
		this.setLocalSiteId(localSiteId);
	}

	/**
	 * @return the _name
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * @param _name
	 *            the _name to set
	 */
	public void setName(String _name)
	{
		this._name = _name;
	}

	/**
	 * @return the _vibrate
	 */
	public boolean isVibrate()
	{
		return _vibrate;
	}

	/**
	 * @param _vibrate
	 *            the _vibrate to set
	 */
	public void setVibrate(boolean _vibrate)
	{
		this._vibrate = _vibrate;
	}

	/**
	 * @return the _ring
	 */
	public boolean isRing()
	{
		return _ring;
	}

	/**
	 * @param _ring
	 *            the _ring to set
	 */
	public void setRing(boolean _ring)
	{
		this._ring = _ring;
	}

	public long getLocalSiteId()
	{
		return _localSiteId;
	}

	public void setLocalSiteId(long localSiteId)
	{
		this._localSiteId = localSiteId;
	}
}
