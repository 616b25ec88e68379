/*
 * Plain data record for a site as the cloud sees it. It holds a string id, a name, a URL, a check
 * Frequency, and flags for cloud checking and saving content, with getters and setters only.
 */
package com.norvavia.sitechecker.core;

public class CloudSite 
{
	/**
	 * Kept as a string, separate from the local Site's numeric id.
	 */
	private String SiteId;
	private String Name;
	private String Url;
	private Frequency Frequency;
	private boolean CloudEnabled;
	private boolean SaveContent;
		
	public CloudSite()
	{		
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getSiteId() {
		return SiteId;
	}

	public void setSiteId(String siteId) {
		SiteId = siteId;
	}

	public Frequency getFrequency() {
		return Frequency;
	}

	public void setFrequency(Frequency frequency) {
		Frequency = frequency;
	}

	public boolean isCloudEnabled() {
		return CloudEnabled;
	}

	public void setCloudEnabled(boolean cloudEnabled) {
		CloudEnabled = cloudEnabled;
	}

	public boolean isSaveContent() {
		return SaveContent;
	}

	public void setSaveContent(boolean saveContent) {
		SaveContent = saveContent;
	}	
}
