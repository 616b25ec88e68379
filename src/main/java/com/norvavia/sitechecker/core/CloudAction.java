/*
 * Kinds of cloud request; each task passes one to getUrlByAction to choose its POST URL.
 */
package com.norvavia.sitechecker.core;

public enum CloudAction {
	
	EnableSite,
	DisableSite,
	DeleteSite,
	GetHistory,
	AddDevice,
	SyncSites,
	TestPush, 
	RemoveDevice, 
	SetPurchased, 
	GetLatestHistory,
	GetSpecificHistory
}
