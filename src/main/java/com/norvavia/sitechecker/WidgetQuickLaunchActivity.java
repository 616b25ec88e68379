/*
 * Small overlay screen opened from a home-screen widget for one site. It loads the site named by
 * the site_id extra and shows its name, in italics for cloud sites, and its URL. It also reads the
 * newest status code and run date straight from SQLite and picks an up or down icon and colour
 * from that code. Buttons open the site in a browser, edit it, show its history, or start
 * TestSiteService for the widget. Only the logo and close buttons are wired when no site was
 * loaded.
 */
package com.norvavia.sitechecker;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.core.SiteSqlLiteHelper;
import com.norvavia.sitechecker.service.TestSiteService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WidgetQuickLaunchActivity extends TrackedActivity {
	private TextView _name;
    private Site _site;
	private TextView _status;
	private TextView _lastRan;
	private ImageView _statusIcon;
	private TextView _url;
	private Button _btnTest;
	private Button _btnEdit;
	private Button _btnHistory;
	private Button _btnBrowser;
	private Button _btnClose;
	private ImageButton _logoImage;
	private int _widgetId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_quick_launch);
		setupViews();

        View mlayout = findViewById(R.id.q_outer_layout);
        // The 0x90 alpha on black gives a semi-transparent backdrop.
        mlayout.setBackgroundColor(Color.parseColor("#90000000"));
	}
	
	private void setupViews(){
		_name = (TextView)findViewById(R.id.q_site_name);
		_status = (TextView)findViewById(R.id.q_status_1);
		_lastRan = (TextView)findViewById(R.id.q_last_ran);
		_url = (TextView)findViewById(R.id.q_url);
		_statusIcon = (ImageView)findViewById(R.id.q_server_icon);
		_btnTest = (Button)findViewById(R.id.q_btn_test);
		_btnEdit = (Button)findViewById(R.id.q_btn_edit);
		_btnHistory = (Button)findViewById(R.id.q_btn_history);
		_btnBrowser = (Button)findViewById(R.id.q_btn_browser);
		_btnClose = (Button)findViewById(R.id.q_btn_close);
		_logoImage = (ImageButton)findViewById(R.id.q_logo);
		
		_logoImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WidgetQuickLaunchActivity.this, SiteCheckerActivity.class);
				startActivity(i);
			}
		});
		
		_site = null;
		Bundle b = getIntent().getExtras();
		
		if (b != null){
			long siteId = b.getLong("site_id");
			// Stored for the test button, which passes it to TestSiteService and puts it in the
			// intent data.
			_widgetId = b.getInt("widget_id");
			
			// getLong returns 0 when the extra is absent, so 0 means no site is loaded.
			if (siteId != 0){
	    		SiteCheckerApplication app = (SiteCheckerApplication) getApplication();
	    		_site = app.getSiteById(siteId);
	    		
	    		if (_site.isCloudEnabled()){
					//italicize the name of cloud sites.
					Spannable str = Spannable.Factory.getInstance().newSpannable(_site.getName());
	    			// The span covers the whole name, from 0 to its length.
	    			str.setSpan(new StyleSpan(Typeface.ITALIC), 0, _site.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			_name.setText(str);
	    		} else {
	    			_name.setText(_site.getName());
	    		}
	    		
	    		_url.setText(_site.getUrl());
	    		
	    		
				// Stays "never" if the query returns no row.
				String dateStr = "never";
				
				SiteSqlLiteHelper helper = new SiteSqlLiteHelper(this);
				SQLiteDatabase database = helper.getReadableDatabase();

				// The left join returns a row even for a site with no history, with null history
				// columns. The order by run_date desc with limit 1 keeps only the newest check.
				// datetime(..., 'localtime') returns local time as "yyyy-MM-dd HH:mm:ss", the
				// pattern parsed below.
				String query = 
						String.format("select %s, %s, %s, %s, datetime(%s, 'localtime'), %s, %s, %s from %s s " + 
								"left join %s h on s.%s=h.%s " +
								"where s.%s = %s order by %s desc limit 1", 
								
								"site_id",
								"id",
								"status",
								"content",
								"run_date",
								"url",
								"time_taken",
								"site_name",
								
								"sites",
								"site_history",
								"id",
								"site_id",
								
								"id",
								siteId,
								"run_date");
				
				Cursor siteCursor = database.rawQuery(query, null);
				String status = "";
				
				// With limit 1, the loop body runs at most once.
				for (siteCursor.moveToFirst(); !siteCursor.isAfterLast(); siteCursor.moveToNext()) {
					siteCursor.getString(7);
					status = siteCursor.getString(2);
					dateStr = siteCursor.getString(4);
				}
				
				// A site with no history gets a null status from the left join, shown as N/A.
				if (status == null){
					status = "N/A";
				}
				
				// make sure to close the cursor
				siteCursor.close();
				database.close();

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The SQL date string is reformatted as a short locale date and time. If parsing
				// fails, the raw string stays.
				if (dateStr != null){
					try {
						Date theDate = format.parse(dateStr);
						DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
					    dateStr = sdf.format(theDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					dateStr = "never";
				}

				_status.setText("(code: " + status + ")");
		    	_lastRan.setText(dateStr);
		    	// Red and server_down are the defaults; only the code "200" counts as up. A
		    	// non-200 cloud site switches to the cloud down icon but stays red.
		    	int icon = R.drawable.server_down;
		    	int statusColor = Color.RED;

		    	if (_site.isCloudEnabled()){
		    		if (status.equals("200")){
		    			icon = R.drawable.server_up_cloud;
		    			statusColor = Color.GREEN;
		    		} else {
		    			icon = R.drawable.server_down_cloud;
		    		}
		    	} else {
		    		if (status.equals("200")){
		    			icon = R.drawable.server_up;
		    			statusColor = Color.GREEN;
		    		}
		    	}
		    	
		    	_status.setTextColor(statusColor);
		    	_statusIcon.setImageResource(icon);
			}
		}
		
		
		_btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// These buttons depend on _site, so they get no listener when no site was loaded.
		if (_site != null){
			_btnBrowser.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		        	Uri url = Uri.parse(_site.getUrl());
		            i.setData(url);
		            startActivity(i);
				}
			});
			
			_btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			EasyTracker.getTracker().trackEvent("Widget", "Edit", "", -1);
					 Intent intentEditSite = new Intent(WidgetQuickLaunchActivity.this, AddSiteActivity.class);
		             intentEditSite.putExtra("site_id", _site.getId());
		             startActivity(intentEditSite);
				}
			});
			
			_btnHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			EasyTracker.getTracker().trackEvent("Widget", "History", "", -1);		
					 Intent intentHistory = new Intent(WidgetQuickLaunchActivity.this, ViewSiteHistoryActivity.class);
					 intentHistory.putExtra("site_id", _site.getId());
		             startActivity(intentHistory);
				}
			});
			
			_btnTest.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	    			EasyTracker.getTracker().trackEvent("Widget", "Test", "", -1);
			        Intent intent = new Intent(WidgetQuickLaunchActivity.this, TestSiteService.class);
			        intent.putExtra("site_id", _site.getId());
			        intent.putExtra("widget_id", _widgetId);

			        // Because the data URI is unique per widget, PendingIntents for different
			        // widgets do not match each other. FLAG_UPDATE_CURRENT then replaces only the
			        // extras of the same widget's intent.
			        Uri data = Uri.withAppendedPath(Uri.parse("com.norvavia.sitechecker.uri" + "://widget/id/"), String.valueOf(_widgetId));
			        intent.setData(data);

			        
			        PendingIntent pendingIntent = PendingIntent.getService(WidgetQuickLaunchActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			        try {
			            // send starts the service right away, and the screen then closes.
			            pendingIntent.send();
			        } catch (PendingIntent.CanceledException e) {
			            e.printStackTrace();
					}
			        
			        finish();
				}
			});
		}
	}
}
