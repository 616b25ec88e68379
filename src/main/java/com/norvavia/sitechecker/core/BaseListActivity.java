/*
 * Base list screen with helpers that set the action bar's up button, title and subtitle. These
 * helpers act only on Ice Cream Sandwich (API 14) or later and do nothing on older devices. Each
 * title or subtitle change also resets the icon through the static setIcon, which
 * BaseSiteCheckerActivity reuses.
 */
package com.norvavia.sitechecker.core;

import android.app.ActionBar;
import android.os.Build;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.SiteCheckerApplication;

public class BaseListActivity extends TrackedListActivity
{
	protected void setBackOnActionBar()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setActionBarText(String title)
	{		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			ActionBar actionBar = getActionBar();
	        actionBar.setTitle(title);
	        setIcon(actionBar, (SiteCheckerApplication)getApplication());
		}
	}	
	
	/**
	 * Uses launcher_pro when the application reports the pro version as installed and launcher
	 * otherwise, so the icon tracks the installed edition each time the text changes.
	 */
	public static void setIcon(ActionBar actionBar, SiteCheckerApplication app)
    {
    	if (!app.isProInstalled())
    		actionBar.setIcon(R.drawable.launcher);
    	else
    		actionBar.setIcon(R.drawable.launcher_pro);
    }

	protected void setActionBarSubText(String subText)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			ActionBar actionBar = getActionBar();
	        actionBar.setSubtitle(subText);			
	        setIcon(actionBar, (SiteCheckerApplication)getApplication());
		}
	}
}
