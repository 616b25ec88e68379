/*
 * Check schedule of a CloudSite: the seconds between checks, the failures in a row before
 * notifying, and the notify type. All three are kept as strings rather than numbers.
 */
package com.norvavia.sitechecker.core;

public class Frequency 
{
	private String NotifyAfterXFailuresInARow;
	private String SecondsInterval;
	private String NotifyType;
	
	public String getNotifyAfterXFailuresInARow() {
		return NotifyAfterXFailuresInARow;
	}
	
	public void setNotifyAfterXFailuresInARow(String notifyAfterXFailuresInARow) {
		NotifyAfterXFailuresInARow = notifyAfterXFailuresInARow;
	}
	
	public String getSecondsInterval() {
		return SecondsInterval;
	}
	
	public void setSecondsInterval(String secondsInterval) {
		SecondsInterval = secondsInterval;
	}
	
	public String getNotifyType() {
		return NotifyType;
	}
	
	public void setNotifyType(String notifyType) {
		NotifyType = notifyType;
	}
}
