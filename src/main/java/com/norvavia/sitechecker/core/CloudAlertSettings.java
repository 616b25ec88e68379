/*
 * Mutable holder of a site's alert choices: the notify type, how many failures come before a
 * notice, and the popup, vibrate and ring flags. EditNotificationDialogWrapper reads these into
 * its widgets and writes them back.
 */
package com.norvavia.sitechecker.core;

public class CloudAlertSettings 
{	
	/**
	 * The dialog treats 1 as notify-on-change and any other value as notify-on-failure, and it
	 * writes back only 1 or 2.
	 */
	private Integer _notifyType;
	/**
	 * Boxed so the field can hold null, while the setter takes an int and boxes it.
	 */
	private Integer _notifyAfterXFailures;
	private boolean _showPopup;
	private boolean _vibrate;
	private boolean _ring;
	
	public CloudAlertSettings(Integer notifyType, Integer notifyAfterX, boolean showPopup, boolean vibrate, boolean ring)
	{
		_notifyType = notifyType;
		_notifyAfterXFailures = notifyAfterX;
		_showPopup = showPopup;
		_vibrate = vibrate;
		_ring = ring;
	}

	public boolean isShowPopup() {
		return _showPopup;
	}

	public void setShowPopup(boolean showPopup) {
		this._showPopup = showPopup;
	}

	public boolean isVibrate() {
		return _vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this._vibrate = vibrate;
	}

	public boolean isRing() {
		return _ring;
	}

	public void setRing(boolean ring) {
		this._ring = ring;
	}

	public Integer getNotifyType() {
		return _notifyType;
	}

	public void setNotifyType(int notifyType) {
		this._notifyType = notifyType;
	}

	public Integer getNotifyAfterXFailures() {
		return _notifyAfterXFailures;
	}

	public void setNotifyAfterXFailures(int notifyAfterXFailures) {
		this._notifyAfterXFailures = notifyAfterXFailures;
	}
}
