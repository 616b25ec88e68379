package com.norvavia.sitechecker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norvavia.sitechecker.ConfigureSiteWidgetActivity;
import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.SiteCheckerActivity;
import com.norvavia.sitechecker.SiteCheckerApplication;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.core.TestSiteFromServiceTask;

/**
 * Runs one site check per start request. The check itself runs in a background task, and the
 * service stops itself as soon as that task is launched.
 */
public class TestSiteService extends Service {
	
    private NotificationManager mNM;
    /**
     * This string resource id doubles as the notification id. The same value goes to the task, so
     * both refer to the same notification.
     */
    private int NOTIFICATION = R.string.local_service_started;

    public class LocalBinder extends Binder {
    	TestSiteService getService() {
            return TestSiteService.this;
        }
    }
    
    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        Log.i("TestSitetService", "Received start id " + startId + ": " + intent);
        SiteCheckerApplication app = (SiteCheckerApplication)this.getApplication();
        // With START_NOT_STICKY the system never restarts this service with a null intent, so the
        // intent is used without a check.
        Bundle b = intent.getExtras();
        // Keeps -1 only when the intent has no extras; in that case nothing is checked.
        Long siteId = Long.valueOf(-1);
        if (b != null) {
        	// Bundle getters return 0 for a missing key, so a missing "site_id" looks up site 0
        	// and a missing "widget_id" gives widget 0.
        	siteId = b.getLong("site_id");
        	int widgetId = b.getInt("widget_id");
            
	        Site site = app.getSiteById(siteId);
	        
	        // failsafe in case the site is deleted but there are still widgets associated.
			if (site == null) {
			    // remove the site from the widgets
			    ConfigureSiteWidgetActivity.removeSiteWidgets(this,siteId);
			}
			else {
				// The notification is posted before the task starts.
				showNotification(site);
		        // run the check in the background
		        TestSiteFromServiceTask task = new TestSiteFromServiceTask(app, widgetId, this.NOTIFICATION);
		        task.execute(site);
			}
        }
        // The check runs in its own task, so the service itself can stop right away.
        stopSelf();

        // If the process is killed, the service is not restarted, and a check that has not started
        // is dropped.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // In-process clients get this service instance back through LocalBinder.getService().
        return mBinder;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    /**
     * Show a notification while this service is running.
     */
    private void showNotification(Site site) {
        // Same text for the ticker and the expanded notification
        CharSequence text = "Testing " + site.getName();

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.launcher, text, System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SiteCheckerActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.contentIntent = contentIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, text);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, "Checking " +  site.getUrl() + " for availability");

        // Send the notification.
        mNM.notify(NOTIFICATION, notification);
    }


}
