/*
 * An Android home-screen widget that shows, for each widget instance, the name, last run time and
 * last status of the site tied to it. onUpdate and onEnabled look up each widget's site id through
 * ConfigureSiteWidgetActivity.loadSiteIdPref and pass it to updateAppWidget. updateAppWidget reads
 * the site and its newest history row from SQLite, formats the date, picks an icon and wires the
 * click targets. removeAppWidget draws a placeholder for a widget whose site is gone, and
 * onDeleted drops the stored site id of removed widgets.
 */
package com.norvavia.sitechecker.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.norvavia.sitechecker.ConfigureSiteWidgetActivity;
import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.SiteCheckerActivity;
import com.norvavia.sitechecker.WidgetQuickLaunchActivity;
import com.norvavia.sitechecker.core.SiteSqlLiteHelper;
import com.norvavia.sitechecker.service.TestSiteService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitorSiteWidget extends AppWidgetProvider {
	private static final String TAG = "MonitorSiteWidget";
	/**
	 * Used to build a data URI per widget, because PendingIntents are matched by intent equality,
	 * which compares data but not extras. Without it, every widget's intents with request code 0
	 * would collide.
	 */
	public static final String URI_SCHEME = "com.norvavia.sitechecker.uri";
	
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        // There may be multiple widgets active, so update all of them
        for (int i=0; i<appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            // The returned Long is unboxed into updateAppWidget's long parameter.
            Long siteId = ConfigureSiteWidgetActivity.loadSiteIdPref(context, appWidgetId);
            
            
            updateAppWidget(context, appWidgetManager, appWidgetId, siteId);
        }
    }
 
   
    public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, long siteId) {
    	// A site id of -1 means no site is configured, so the widget is not updated at all.
    	if(siteId != -1) // if site ID doesn't exist, widget will not show
    	{
	    	
			String siteIdStr = Long.toString(siteId);
			
			Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId + " siteid=" + siteIdStr);
			
			// get site info and its last status update
			SiteSqlLiteHelper dbHelper = new SiteSqlLiteHelper(context);
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			String site_name = "", status = "", run_date = "";
			Boolean cloud_enabled = false;
			
			// The left join keeps the site row even when it has no history, in which case status
			// and run_date come back null. For siteId 5 the query ends "where s.id = 5 order by
			// run_date desc limit 1". Columns read below are index 2 for status, 4 for the local
			// run date, 7 for the name and 8 for the cloud flag.
			String sql = String.format("select %s, %s, %s, %s, datetime(%s, 'localtime'), %s, %s, %s, %s from %s s left join %s h on s.%s=h.%s where s.%s = %s order by %s desc limit 1", 
					"site_id",
					"id",
					"status",
					"content",
					"run_date",
					
					"url",
					"time_taken",
					"site_name",
					"cloud_enabled",
					
					"sites", 
					"site_history",
					"id", 
					"site_id",
					"id", 
					siteId,
					"run_date");
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			// The limit means at most one row is read. If no site row exists, name, status and
			// date all stay empty strings.
			while (!cursor.isAfterLast()) {
				site_name = cursor.getString(7);
				status = cursor.getString(2);
				run_date = cursor.getString(4);
				cloud_enabled = (cursor.getInt(8) != 0);
				
				cursor.moveToNext();
			}
			
			// A null status comes from a site with no history rows.
			if(status == null) status = "N/A";
			
			// The cursor and database are closed before any views are built, since only the copied
			// strings are needed.
			cursor.close();
			db.close();
			
			// register an event on the button (start a service)
			
	        Intent myIntent = new Intent(context, TestSiteService.class);
	        myIntent.putExtra("site_id", siteId);
	        myIntent.putExtra("widget_id", appWidgetId);
	        
    		Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), 
    		String.valueOf(appWidgetId));
    		myIntent.setData(data);

	        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new site_id
	        // and widget_id extras.
	        PendingIntent pendingIntent = PendingIntent.getService(context, 0, 
	                myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        
	        // register an event on the button (start the quick launch activity)
	        Intent quickIntent = new Intent(context, WidgetQuickLaunchActivity.class);
	        quickIntent.putExtra("site_id", siteId);
	        quickIntent.putExtra("widget_id", appWidgetId);
	        
    		data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), 
    		String.valueOf(appWidgetId));
    		quickIntent.setData(data);
	        
	        // With flags 0, an existing matching PendingIntent is returned as it is. The
	        // per-widget URI keeps each widget's intent separate.
	        PendingIntent pendingQuickIntent = PendingIntent.getActivity(context, 0, 
	        		quickIntent, 0);
	        
	        
	        // register an open tool button
	        Intent openToolIntent = new Intent(context, SiteCheckerActivity.class);
	        // The activity receives the site under the key "siteId", not "site_id" as the service
	        // does.
	        openToolIntent.putExtra("siteId", siteId);
	        openToolIntent.putExtra("widget_id", appWidgetId);
	        
    		data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), 
    		String.valueOf(appWidgetId));
    		openToolIntent.setData(data);
	        
	        PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, 0, 
	        		openToolIntent, 0);
	        

	        
	        
	        
	        // Build the widget update
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
		              R.layout.widget_check_server_1x2);
	        
	        // This pattern matches the text that SQLite's datetime() returns: year-month-day, then
	        // hours:minutes:seconds.
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date lastRun;
	        
	        if(run_date != null && !run_date.equals("")) {
		        try {
		        	// If parsing fails, run_date keeps the raw database text.
		        	lastRun = formatter.parse(run_date);
		        	
		        	// using the local date and time formats
		        	DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		        	
		        	run_date = dateTimeFormat.format(lastRun);
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        } else {
	        	// An empty or null date means the site has never been run.
	        	run_date = "never";
	        }
	        
	        
	        // Sites with the cloud flag set show their name in italics.
	        if(cloud_enabled) {
		        Spannable italicSiteName = Spannable.Factory.getInstance()
	                    .newSpannable(site_name);
		        italicSiteName.setSpan(new StyleSpan(Typeface.ITALIC), 0,
		        		site_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	
	        	updateViews.setTextViewText(R.id.widget_server_name, italicSiteName);
	        }
	        else {
	        	updateViews.setTextViewText(R.id.widget_server_name, site_name);
	        }

	        updateViews.setTextViewText(R.id.widget_server_url, "Ran on: " + run_date);
	        updateViews.setTextViewText(R.id.widget_server_status, "Status: " + status);

	        // The icon depends on the status and the cloud flag. "200" gives server_up, anything
	        // else gives server_down, and the cloud flag swaps in the cloud variants. For example,
	        // "N/A" with cloud gives server_down_cloud.
	        int imageRes = R.drawable.server_down;
	        if(status.equals("200")) {
	        	imageRes = R.drawable.server_up;
	        }
	        if(cloud_enabled) {
	        	if(status.equals("200")) {
		        	imageRes = R.drawable.server_up_cloud;
		        } else {
		        	imageRes = R.drawable.server_down_cloud;
		        }
	        }
	        
	        updateViews.setImageViewResource(R.id.widget_server_icon, imageRes);
	        
	        // Tapping the icon or the layout opens the quick launch screen, the open-tool button
	        // opens the main activity, and the run button starts the test service.
	        updateViews.setOnClickPendingIntent(R.id.widget_server_icon, pendingQuickIntent);
	        updateViews.setOnClickPendingIntent(R.id.widget_layout, pendingQuickIntent);
	        updateViews.setOnClickPendingIntent(R.id.widget_server_open_tool, pendingOpenIntent);
	        updateViews.setOnClickPendingIntent(R.id.widget_server_run, pendingIntent);
	        
	 
	        // Instruct the widget manager to update the widget
	        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    	}

    }
    
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        // Each removed widget's saved site id is deleted, so ids cannot be left over for widgets
        // that no longer exist.
        final int N = appWidgetIds.length;
        Log.d(TAG, "onDeleted");
        for (int i=0; i<N; i++) {
            ConfigureSiteWidgetActivity.deleteSiteIdPref(context, appWidgetIds[i]);
        }
	}
	
	@Override
	public void onEnabled(Context context) {
	    // enable the component, then refresh every existing widget of this provider
        PackageManager pm = context.getPackageManager();
        // The component is enabled by its fully written package and class names. All existing
        // instances of this provider are then redrawn.
        pm.setComponentEnabledSetting(new ComponentName("com.norvavia.sitechecker", "com.norvavia.sitechecker.widget.MonitorSiteWidget"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        int[] allIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, MonitorSiteWidget.class));
        for (int i=0; i<allIds.length; i++) {
            int appWidgetId = allIds[i];
            Long siteId = ConfigureSiteWidgetActivity.loadSiteIdPref(context, appWidgetId);
            // Each instance is refreshed the same way as in onUpdate.
            updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId, siteId);
        }
	}
	
	/**
	 * Redraws the widget with a message saying its site was deleted, and clears the status and
	 * button texts.
	 */
	public static void removeAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, long siteId) {
        
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
	              R.layout.widget_check_server_1x2);

		updateViews.setTextViewText(R.id.widget_server_name, "Site N/A");
		updateViews.setTextViewText(R.id.widget_server_url, "The site has been deleted.  Please remove this widget");

		updateViews.setTextViewText(R.id.widget_server_status, "");
		updateViews.setTextViewText(R.id.widget_server_open_tool, "");
		updateViews.setTextViewText(R.id.widget_server_run, "");
		
		int imageRes = R.drawable.server_down;
        updateViews.setImageViewResource(R.id.widget_server_icon, imageRes);

		// An empty broadcast Intent replaces the quick launch target on the layout and icon, so
		// tapping them no longer opens a site.
		Intent myIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, 
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		updateViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_server_icon, pendingIntent);
		
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}

}
