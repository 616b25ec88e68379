/*
 * Base activity for the checker screens. It exposes the application as SiteCheckerApplication and
 * stores a show-blur flag in private preferences. Its action bar helpers act only on API 14 or
 * later, and supportsActionBar reports that same check.
 */
package com.norvavia.sitechecker.core;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Build;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.norvavia.sitechecker.SiteCheckerApplication;

public class BaseSiteCheckerActivity extends ActionBarActivity {

	/**
	 * Names the private preferences file; the same string also serves as the key inside it.
	 */
	private static final String PREFS_NAME = "SHOW_BLUR";

	protected SiteCheckerApplication getSiteCheckerApplication()
	{
		return (SiteCheckerApplication) getApplication();
	}	
	
	/**
	 * Returns true when nothing has been stored yet.
	 */
	protected boolean getShowBlur()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	return settings.getBoolean("SHOW_BLUR", true);
	}

	protected void setShowBlur(boolean blur)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	final SharedPreferences.Editor prefs = settings.edit();
		prefs.putBoolean("SHOW_BLUR", blur);
		// commit writes synchronously, so a getShowBlur call right afterwards sees the new value.
		prefs.commit();
	}	
	
	protected void setBackOnActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	protected void setActionBarText(String title) {		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar actionBar = getActionBar();
	        actionBar.setTitle(title);
	        BaseListActivity.setIcon(actionBar, (SiteCheckerApplication)getApplication());
		}
	}	
	
	protected void setActionBarSubText(String subText) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar actionBar = getActionBar();
	        actionBar.setSubtitle(subText);			
	        BaseListActivity.setIcon(actionBar, (SiteCheckerApplication)getApplication());				
		}
	}
	
	/**
	 * Uses the same API 14 cut-off as the helpers above, so callers can test this before relying
	 * on them.
	 */
	protected boolean supportsActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;			
		}
		
		return false;
	}
	
}
