/*
 * Holds a device's push registration id, which SaveRegistrationCloudTask sends as deviceId.
 */
package com.norvavia.sitechecker.core;

public class MobileDevice
{

	private String _registrationId;
	
	public MobileDevice(String registationId)
	{
		_registrationId = registationId;
	}
	
	public String getRegistrationId()
	{
		return _registrationId;
	}
	public void setRegistrationId(String registrationId)
	{
		_registrationId = registrationId;
	}
		
}
