/*
 * Checks one site and shows the result on a home-screen widget. doInBackground times an HTTP GET
 * of the site's URL, saves the host's favicon into the app's private favicons directory, and wraps
 * the status, body and seconds in a SiteResponse. onPostExecute runs on the UI thread and writes
 * that result into the same Site. It then saves the Site through the application's history,
 * redraws the widget given by the widget id, cancels the notification given by the notification id
 * and shows a toast. The Site is kept in a field between the two steps, so one instance checks one
 * site.
 */
package com.norvavia.sitechecker.core;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.SiteCheckerApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestSiteFromServiceTask extends AsyncTask<Site, Integer, SiteResponse> {

	private Site _site;
	private SiteResponse _response;
	private final SiteCheckerApplication _app;
	private final int _widgetId;
	private final int _notificationId;
	
	public TestSiteFromServiceTask(SiteCheckerApplication app, int widgetId, int notificationId) {
		_app = app;
		_widgetId = widgetId;
		_notificationId = notificationId;
	}
	
	
	@Override
	protected SiteResponse doInBackground(Site... sites) {
		String response = "";
		// Stays 0, with the body left empty, if the GET fails, so a failed check is saved with
		// status "0".
		int statusCode = 0;
		
		Date start = new Date();
		
		_site = sites[0];
		
		String theUrl = _site.getUrl();
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = null;
 
		try {
			// The catch takes every exception, including a malformed URL that makes the HttpGet
			// constructor throw and leaves httpGet null.
			httpGet = new HttpGet(theUrl);
			HttpResponse httpResponse = client.execute(httpGet);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			InputStream content = httpResponse.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Date endDate = new Date();
		// Gives whole seconds by integer division and is measured before the favicon request; for
		// example, 2,700 ms gives 2.
		long timeTaken = (endDate.getTime() - start.getTime()) / 1000;
		
		// the favicon can only be fetched when the site url could be parsed
		if (httpGet != null) {
			HttpGet faviconget = new HttpGet(System.getProperty("sitechecker.favicon.url", "http://www.google.com") + "/s2/favicons?domain=" + httpGet.getURI().getHost());

			try {
				HttpResponse faviconHttpResponse = client.execute(faviconget);
				try {
					  InputStream is =   faviconHttpResponse.getEntity().getContent();
			          int c = 0;
			          byte[] buffer = new byte[1024];

			          // One file per site id, for example favicon_5.ico; FileOutputStream
			          // truncates it, so each check replaces the previous icon.
			          final String FILENAME = "favicon_" + _site.getId() + ".ico";
			          
			     	  File directory = _app.getDir("favicons", Context.MODE_PRIVATE);
			     	  File file = new File(directory, FILENAME);
			     	  if (!file.exists()) {
			     		 file.createNewFile();
			     	  }
			          
			          FileOutputStream os = new FileOutputStream( file );
			          // read returns -1 at the end of the stream, which ends the loop; each pass
			          // writes only the c bytes actually read.
			          while((c = is.read(buffer)) > 0)
			          {
			              os.write(buffer, 0, c);
			          }
			          os.close();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		client.getConnectionManager().shutdown();
 
		_response = new SiteResponse(statusCode, response, theUrl, timeTaken);
		
		return _response;
	}
	
	@Override
	protected void onPostExecute(SiteResponse result) {
		// The status is stored as text, so the widget code below compares it with the string
		// "200".
		_site.setStatus(Integer.toString(result.getStatusCode()));
		_site.setContent(result.getMessage());
		_site.setDate(new java.util.Date());
		_site.setProgressVisible(false);
		_site.setProgress(0);
		_site.setSeconds(result.getTimeTaken());
		
		_app.saveHistory(_site);
		
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		String date = df.format(_site.getLastChecked());
		
		// Get the layout for the App Widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(_app);
		
		RemoteViews views;

		views = new RemoteViews(_app.getPackageName(), R.layout.widget_check_server_1x2);
		views.setTextViewText(R.id.widget_server_url, "Ran on: " + date);
		views.setTextViewText(R.id.widget_server_status, "Status: " + _site.getStatus());
		// Cloud-enabled sites use the cloud icon variants, and only status 200 counts as up; for
		// example, a 301 or a failed check with status 0 shows a down icon.
		int icon = R.drawable.server_down;
		if(_site.isCloudEnabled()){
			if(_site.getStatus().equals("200")) {
				icon = R.drawable.server_up_cloud;
			} else {
				icon = R.drawable.server_down_cloud;
			}
		} else {
			if(_site.getStatus().equals("200")) {
				icon = R.drawable.server_up;
			} else {
				icon = R.drawable.server_down;
			}
		}
		views.setImageViewResource(R.id.widget_server_icon, icon);

		// Tell the widget manager
		appWidgetManager.updateAppWidget(_widgetId, views);
		
		NotificationManager mNM = (NotificationManager)_app.getSystemService(_app.NOTIFICATION_SERVICE);
		mNM.cancel(_notificationId);
        // Tell the user we stopped.
        Toast.makeText(_app, R.string.local_service_stopped, Toast.LENGTH_SHORT).show();
	}
}
