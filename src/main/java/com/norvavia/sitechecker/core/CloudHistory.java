/*
 * One history entry that Gson fills from the server's JSON, matching keys to the capitalized field
 * names; there are getters only, and the date is parsed on demand.
 */
package com.norvavia.sitechecker.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CloudHistory 
{
	private String Id;
	private String Status;
	private String SiteContent;
	private long TimeTaken;	
	private String DateRanStr;
	private Date DateRan = null;
	
	public String getId() {
		return Id;
	}	
	
	public String getStatus() {
		return Status;
	}

	public String getSiteContent() {
		return SiteContent;
	}

	public long getTimeTaken() {
		return TimeTaken;
	}

	/**
	 * Parses DateRanStr lazily as a GMT "yyyy-MM-dd HH:mm:ss" string and caches the result. After
	 * a ParseException the field stays null, so the next call tries again.
	 */
	public Date getDateRan() {
		if (DateRan == null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	
			try {
				DateRan = sdf.parse(DateRanStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}			
		}
		
		return DateRan;			
	}
}
