/*
 * Handles C2DM push messages that report a change in a site's status. onReceive reads the site
 * GUID, the old and new statuses, the run date, the timing and the test flag from the intent
 * extras. If the payload's registration id differs from the one saved in the "RegistrationId"
 * preferences, it asks the cloud to remove that device instead of notifying. Otherwise
 * getNotifySettings looks up the local site row by GUID and createNotification posts the alert
 * using that row's ring and vibrate choices. For non-test messages, saveCloudHistory then records
 * the run locally and the site's widgets are refreshed.
 */
package com.norvavia.sitechecker.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvavia.sitechecker.ConfigureSiteWidgetActivity;
import com.norvavia.sitechecker.DatabaseHelper;
import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.SiteCheckerActivity;
import com.norvavia.sitechecker.SiteCheckerApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This gets notified from the cloud if something has happened with one of the
 * sites.
 * 
 */
public class PushNotificationReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{

		String action = intent.getAction();
		Log.w("C2DM", "Message Receiver called");
		// Any other broadcast action reaching this receiver is ignored.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
		{
			Log.w("C2DM", "Received message");

			// Retrieve the real message string.
			String siteId = intent.getStringExtra("SiteId");
			String historyId = intent.getStringExtra("HistoryId");
			String newStatus = intent.getStringExtra("NewStatus");
			String oldStatus = intent.getStringExtra("OldStatus");
			String dateRanStr = intent.getStringExtra("DateRan");
			String isTestStr = intent.getStringExtra("IsTest");
			boolean isTest;
			// Only the exact string "1" marks a test message; any other value counts as real.
			if (isTestStr.equals("1"))
			{
				isTest = true;
			} 
			else
			{
				isTest = false;
			}
			String registrationId = intent.getStringExtra("RegistrationId");
			SharedPreferences prefs = context.getSharedPreferences("RegistrationId", Context.MODE_PRIVATE);
			// Defaults to an empty string, so a device that never stored an id takes the removal
			// branch unless the payload's id is also empty.
			String existingId = prefs.getString("Id", "");
			
			// The comparison ignores case; a mismatch means the message was addressed to a
			// registration other than the stored one, and that registration is removed from the
			// cloud.
			if (!existingId.equalsIgnoreCase(registrationId))
			{
				CloudRemoveDeviceTask crdt = new CloudRemoveDeviceTask(DatabaseHelper.getUserId(context).toString(), CloudAction.RemoveDevice);
				crdt.execute(new String[] { registrationId });
			}
			else
			{
				int timeTaken = Integer.parseInt(intent.getStringExtra("TimeTaken"));
				// Uses the same pattern that saveCloudHistory uses to write run_date, so the
				// stored text matches the pushed text.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateRan = null;
				try
				{
					// On a parse failure dateRan stays null.
					dateRan = sdf.parse(dateRanStr);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
	
				Log.d("C2DM", "dmControl: SiteId = " + siteId + ", NewStatus = " + newStatus + ", OldStatus=" + oldStatus);
	
				// If no local row matches the GUID, the settings carry an empty name and a local
				// id of -1.
				QuickNotifySettings notifySettings = getNotifySettings(context, siteId);
				createNotification(context, notifySettings, newStatus, oldStatus);
	
				// Test messages still raise a notification but leave local history and widgets
				// untouched.
				if (!isTest)
				{
					saveCloudHistory(context, String.valueOf(notifySettings.getLocalSiteId()), newStatus, timeTaken, dateRan, historyId);
					ConfigureSiteWidgetActivity.UpdateSiteWidgets(context, notifySettings.getLocalSiteId());
				}
			}

		}
	}

	public void createNotification(Context context, QuickNotifySettings notifySettings, String newStatus, String oldStatus)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String siteName = notifySettings.getName();
		int icon;
		String title;
		String message;
		
		// Any status other than exactly "200" is reported as a problem, including non-numeric
		// values; "200" is reported as a recovery that quotes the old status.
		if(!newStatus.equals("200"))
		{
			title = "Attention! " + siteName + " is having problems!";
			message = siteName + " is returning status code " + newStatus + "!";
			icon = R.drawable.cloud_image_down;
		}
		else
		{
			title = "Don't worry, " + siteName + " is back up!";
			message = "Thought you'd like to know that " + siteName + " is back up! (formally code " + oldStatus + " )";
			icon = R.drawable.cloud_image;
		}
		
		CharSequence tickerText = "Important message regarding " + siteName;

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Make the notification ring
		if (notifySettings.isRing())
		{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		
		// Make the notification vibrate
		if (notifySettings.isVibrate())
		{
			notification.vibrate = this.vibrate(context);
		}

		Intent notificationIntent = new Intent(context, SiteCheckerActivity.class);
		// The activity receives the local row id, not the cloud GUID.
		notificationIntent.putExtra("siteId", notifySettings.getLocalSiteId());
		// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
		// extras, so a tap carries the latest site id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, message);

		// A fixed id means each new alert replaces the previous one rather than stacking.
		final int SOMETHING_HAPPENED_ID = 0;
		notificationManager.notify(SOMETHING_HAPPENED_ID, notification);

		// If we vibrate, we want to do it after we send out the notification
		if (notifySettings.isVibrate())
		{
			vibrate(context);
		}
	}
	
	/**
	 * Builds the vibration pattern as alternating off and on durations in milliseconds. It starts
	 * with a 0 ms delay, then gives three 100 ms pulses, three 500 ms pulses and three 100 ms
	 * pulses. Pulses are separated by 200 ms gaps, groups by 500 ms, and the pattern ends with a
	 * 1000 ms pause.
	 */
	private long[] vibrate(Context context)
	{
		// .. . ...(short)
		final int short_vibrate = 100;
		final int short_gap = 200;
		// ... --- ... (long)
		final int long_vibrate = 500;
		int long_gap = 500;
		int very_long_gap = 1000;

		long[] vibrate =
			{ 0, short_vibrate, short_gap, short_vibrate, short_gap, short_vibrate, long_gap, long_vibrate, short_gap, long_vibrate, short_gap, long_vibrate, long_gap, short_vibrate, short_gap,
					short_vibrate, short_gap, short_vibrate, very_long_gap };

		return vibrate;
	}

	/**
	 * Returns the settings from the first sites row whose site_guid matches; the query is limited
	 * to one row, so the loop body runs at most once.
	 */
	private QuickNotifySettings getNotifySettings(Context context, String siteId)
	{

		// Create the DB objects to be able to talk to the SQLLite db
		SiteSqlLiteHelper sslh = new SiteSqlLiteHelper(context);
		SQLiteDatabase db = sslh.getReadableDatabase();

		String sql = String.format("select %s, %s, %s, %s from %s s where s.%s = ? limit 1",
				"site_name",
				"alert_vibrate",
				"alert_ring", 
				"id",
				"sites",
				"site_guid");
		// The GUID is bound as a parameter rather than formatted into the SQL.
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(siteId) });

		String name = "";
		boolean vibrate = false;
		boolean ring = false;
		long localSiteId = -1;

		// Read the settings of the matching site row.
		c.moveToFirst();
		if (!c.isAfterLast())
		{
			do
			{
				name = c.getString(0);

				// Any non-zero stored value counts as enabled.
				if (c.getInt(1) == 0)
				{
					vibrate = false;
				} else
				{
					vibrate = true;
				}

				if (c.getInt(2) == 0)
				{
					ring = false;
				} else
				{
					ring = true;
				}
				
				localSiteId = c.getLong(3);
				
			} while (c.moveToNext());
		}
		// The settings object holds only the values already read, so the cursor and database can
		// be closed before returning.
		c.close();

		db.close();

		return new QuickNotifySettings(name, localSiteId, vibrate, ring);
	}
	
	/**
	 * Inserts one site_history row for a check run in the cloud. siteId is the local row id as
	 * text and content is stored empty. ran_from is set to the same constant that
	 * SiteHistory.isFromCloud compares against.
	 */
	private void saveCloudHistory(Context context, final String siteId, final String status, int timeTaken, Date ran, final String historyId)
	{
		SiteSqlLiteHelper sslh = new SiteSqlLiteHelper(context);
		SQLiteDatabase db = sslh.getReadableDatabase();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ContentValues cv = new ContentValues();
		cv.put("site_id", siteId);
		cv.put("history_guid", historyId);
		cv.put("status", status);
		cv.put("content", "");
		cv.put("time_taken", timeTaken);
		cv.put("run_date", sdf.format(ran));
		cv.put("ran_from", SiteCheckerApplication.FROM_CLOUD);

		db.insert("site_history", null, cv);
		db.close();
	}

}
