/*
 * Shows the monitored sites held by SiteCheckerApplication as a list and lets the user test, open,
 * inspect, edit or remove each one. onCreate binds SiteListAdapter to the application's site list
 * and routes both tap and long-press to one action dialog. A test runs a TestAllSitesTask per
 * site: the background step downloads the page body and then the site's favicon, progress
 * callbacks update the shared Site object and redraw the list, and the finished result is saved as
 * history and pushed to widgets. Removal first asks for confirmation through
 * SiteRemoveEventHandler, and SetCloudResult finishes deleting the site locally after a cloud
 * delete response arrives.
 */
package com.norvavia.sitechecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.norvavia.sitechecker.core.BaseListActivity;
import com.norvavia.sitechecker.core.CloudAction;
import com.norvavia.sitechecker.core.CloudUpdateResponse;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.core.SiteHistory;
import com.norvavia.sitechecker.core.SiteRemoveEventHandler;
import com.norvavia.sitechecker.core.SiteResponse;
import com.norvavia.sitechecker.sitelistadapter.SiteListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SiteCheckerActivity extends BaseListActivity {
    /**
     * Name of the private SharedPreferences file that remembers which What's New version was last
     * shown.
     */
    private static final String SHOW_WHATS_NEW = "ShowWhatsNew";
    /**
     * Key inside that file holding the last shown version number.
     */
    private static final String VERSION = "Version";
	private Button _quickAdd;
	private SiteCheckerApplication _app;	
    SiteListAdapter _adapter;
    /**
     * The same list object returned by the application, so any change to a Site in it must be
     * followed by _adapter.notifyDataSetChanged() before the list shows it.
     */
    ArrayList<Site> _sites;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);         
        setActionBarSubText("Monitor your sites!");
        _quickAdd=(Button)findViewById(R.id.empty_add);
        // Button on the empty-list layout that opens the add-site screen directly.
        _quickAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addNewSite();
				
			}
		});
        _app = (SiteCheckerApplication)getApplication();
        showWhatsNewIfApplicable();
        _sites = _app.getSites();
        
        _adapter = new SiteListAdapter(_sites, this);
        setListAdapter(_adapter);
        
        ListView lv = getListView();
        lv.setTextFilterEnabled(true); 
                
        
       // Plain taps open the same action dialog as long presses.
       final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
 			@Override
 			public void onItemClick(AdapterView<?> parent, View view,
  					int position, long id) {
  			showCustomDialog(position);
  			
 			}
 		};
 		
 		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showCustomDialog(position);
				// Returning true consumes the long press, so the plain click listener does not
				// fire as well.
				return true;
			}
 		    	
		});
 		
 		lv.setOnItemClickListener(listener);
 		_app.uploadPurchaseInfoIfNeeded();
 		
 		Bundle b = getIntent().getExtras(); 
 		 
 		// When started for a specific site, refresh it from its latest history entry
 		long siteId = -1; 
 		// Bundle.getLong returns 0 for an absent key, so extras without "siteId" give a search for
 		// id 0 rather than skipping it.
 		if (b != null) 
 			siteId = b.getLong("siteId");
 		
 		if (siteId != -1)
 		{
 	 		 for (Site site : _sites)
 	 		 {
 	 			 if (site.getId() == siteId)
 	 			 {
 	 				SiteHistory history = _app.getLatestHistory(siteId);
 	 				// If the site has no history yet, its row keeps its loaded values; the loop
 	 				// still stops at the first site with that id.
 	 				if (history != null)
 	 				{
 	 			 	 site.setStatus(history.getStatus());
 	 			     site.setDate(history.getLastChecked());
 	 			     site.setProgressVisible(false);
 	 			     site.setProgress(0);
 	 			     site.setSeconds(history.getTimeTaken());
 	 			     _adapter.notifyDataSetChanged();
 	 				}
 	 				
 	 				break;
 	 			 }
 	 		 }
 		}
 		 
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	protected void onResume() {
		// Redraws every row from the current Site objects each time the screen returns to the
		// foreground.
		_adapter.notifyDataSetChanged(); 
      	super.onResume();
		
	}
	
	public void onCreateContextMenu(ContextMenu menu, 
			View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
	
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.sitecontextmenu, menu);
	}
	
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The menu info supplies the list position of the pressed row, which selects the Site from
		// the adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Site site = (Site)_adapter.getItem(info.position);
		switch (item.getItemId())
		{
				case R.id.item_context_test_browser:
					testInBrowser(site);
					break;
				case R.id.test_site:
                    EasyTracker.getTracker().trackEvent("MainApp", "TestSite", "", -1); 
					testSite(site);
					break;
				case R.id.edit_site_menu:
					editSite(site);
                    break;
				case R.id.remove_site:
                    EasyTracker.getTracker().trackEvent("MainApp", "RemoveSite", "", -1);
					removeSite(site);
                    break;
				case R.id.site_show_history:
					// Only this branch takes its result from the called method, and showHistory
					// returns true.
					handled = showHistory(site);
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
		}

	    
	    return handled;
	}

	private void testInBrowser(Site site) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        // The stored URL is passed to the browser unchanged.
        Uri url = Uri.parse(site.getUrl());
        i.setData(url);
        startActivity(i);
	}
	
    protected static void FindProVersionInMarket(Context context) {
        EasyTracker.getTracker().trackEvent("MainApp", "CheckedProVersion", "", -1);
    	triggerMarketCall(context);       	
    }
    
    public static void triggerMarketCall(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store listing for the pro package.
        intent.setData(Uri.parse("market://details?id=com.norvavia.sitechecker.pro"));
        context.startActivity(intent);    
    }
    
	
    public void showWhatsNewIfApplicable() {
        // Raise WHATS_NEW_VERSION to show the What's New dialog once more to every user who has seen
        // an earlier version.
        int CURRENT_VERSION = SiteCheckerApplication.WHATS_NEW_VERSION;
           
        // Example: on first launch the stored value is 0, so a WHATS_NEW_VERSION of 2 shows the
        // dialog and stores 2; on the next launch 2 > 2 fails and nothing is shown.
        SharedPreferences whatsNewVersion = getSharedPreferences(SHOW_WHATS_NEW, Activity.MODE_PRIVATE);
        int whatsNewVersionInt = whatsNewVersion.getInt(VERSION, 0);
        if (CURRENT_VERSION > whatsNewVersionInt)
        {
            showWhatsNew(SiteCheckerActivity.this);
            SharedPreferences.Editor prefsedit = getSharedPreferences(SHOW_WHATS_NEW, Activity.MODE_PRIVATE).edit();
            prefsedit.putInt(VERSION, CURRENT_VERSION); 
            prefsedit.commit();
        }
    }
    
    public static void showWhatsNew(final Activity context) {
        View view = context.getLayoutInflater().inflate(R.layout.whats_new_1, null);

        // The dialog layout carries its own button that sends the user to the pro listing.
        Button goPro = (Button)view.findViewById(R.id.whats_new_pro_button); 
        goPro.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FindProVersionInMarket(v.getContext());
			}
		});
        if (view != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog cannot be cancelled with Back or an outside touch, so only Ok closes it.
            builder.setView(view)
                   .setTitle(context.getString(R.string.whats_new_title))
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }
	private void editSite(Site site) {
        Intent intentEditSite = new Intent(this, AddSiteActivity.class);
        // The "site_id" extra makes AddSiteActivity work on an existing site; addNewSite starts
        // the same activity without it.
        intentEditSite.putExtra("site_id", site.getId());
        startActivity(intentEditSite);		
	}
	
	private boolean showHistory(Site site) {
		Intent intentHistory = new Intent(this, ViewSiteHistoryActivity.class);
        intentHistory.putExtra("site_id", site.getId());
        
        startActivity(intentHistory);
        return true;
	}
	
	private void testSite(Site site) {
		// Each test gets its own task, bound to the Site object whose row it updates.
		TestAllSitesTask task = new TestAllSitesTask(site);
    	task.execute(site.getUrl());
	}
	
	private void removeSite(Site site) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Confirm Delete Site");
	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    String msg = "Are you sure that you want to delete '" 
	    	    + site.getName() +"'?  This will remove all history " +
	    	    "associated with this site.  In addition, if you have " +
	    	    "enabled this site for cloud checking, it along with " +
	    	    "all history will be removed.";
	  
	    builder.setMessage(msg);
	    // The handler receives the site, adapter, application and this activity, and runs only
	    // when Delete is pressed.
	    SiteRemoveEventHandler h = new SiteRemoveEventHandler(site, 
	    		_adapter,  (SiteCheckerApplication)getApplication(), this);
	    
	    builder.setPositiveButton("Delete", h);
	    // A null listener makes Cancel just close the dialog.
	    builder.setNegativeButton("Cancel",null);
	    
	    builder.create().show();
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.mainmenu, menu);
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.add_site:
				addNewSite();
				break;
			case R.id.test_all:
				testSites();
				break;
			case R.id.clear_status:
				clearSitesStatus();
				break;
			case R.id.main_options:
				showOptions();
				break;
			case R.id.main_go_pro:
				FindProVersionInMarket(this);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{  
		// Hides and disables the Go Pro item when the pro app is installed; returning true still
		// lets the menu show.
		if (_app.isProInstalled())
		{
			MenuItem goPro = menu.findItem(R.id.main_go_pro);
			goPro.setVisible(false);
			goPro.setEnabled(false);
		}	
		return true;
		
	}

	private void showOptions() {
		Intent i = new Intent(this, OptionsActivity.class);
		startActivity(i);
		
	}

	private void clearSitesStatus() {
		for (Site site : _sites)
		{
			// "-1" is the same status a test sets while it is running.
			site.setStatus("-1");
		}
		_adapter.notifyDataSetChanged();
		
	}

	private void testSites() {
        // The event value records how many sites are being tested.
        EasyTracker.getTracker().trackEvent("MainApp", "TestAll", "Count", _sites.size());
		for (Site site : _sites)
		{
            // One AsyncTask is started per site, and they run in whatever order AsyncTask's
            // default executor uses.
            TestAllSitesTask task = new TestAllSitesTask(site);
            task.execute(site.getUrl());
		}	
	}

	private void addNewSite() {
        EasyTracker.getTracker().trackEvent("MainApp", "AddNew", "", -1);
        Intent intent = new Intent(this, AddSiteActivity.class); 
        startActivity(intent);    
	}
	

    private void showCustomDialog(int position) {
        
		final Site site = (Site)_adapter.getItem(position);
		
		// Array positions match the switch cases below, so reordering these labels means remapping
		// the cases.
		final CharSequence[] items = {"Test Site", "Open in Browser", "Show History" ,"Edit Site", "Remove Site"  };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose an Action:");
	    builder.setNeutralButton("Cancel", null);

        builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item)
		        {
		        	case 0:
		        		testSite(site);
		        		break;
		        	case 4:
		        		removeSite(site);
		        		break;
		        	case 3:
		        		editSite(site);
		        		break;
		        	case 2:
		        		showHistory(site);
		        		break;
		        	case 1:
		        		testInBrowser(site);
		        		break;
		        	default:
		        		
		        }
		    		// The dialog is dismissed after every choice, including unmatched indices.
		    		dialog.dismiss();		        		
		    }
        });
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	public void SetCloudResult(CloudUpdateResponse response) {
		if (response != null)
		{
			if (response.getAction() == CloudAction.DeleteSite)
			{
				// A "Site not found." or "User not found" reply, compared without regard to case,
				// is handled like success, and the site is still deleted locally.
				if (response.getSuccess() || response.getMessage().equalsIgnoreCase("Site not found.")
						|| response.getMessage().equalsIgnoreCase("User not found"))
				{
					Toast.makeText(this, "Cloud operation completed, removing site locally.",Toast.LENGTH_LONG).show();
					SiteCheckerApplication app = (SiteCheckerApplication)getApplication();
					// The site is removed from the application's list and its widgets and
					// scheduled alarm are cleared before the list is redrawn.
					Site site = app.getSiteById(response.getSiteId());
					app.removeSite(site);
					ConfigureSiteWidgetActivity.removeSiteWidgets(this, site.getId());
					AddSiteActivity.removeScheduledAlarm(site.getId(), this);
					_adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Tests one site: the first URL argument is fetched in the background, and the result is
	 * written back into _site on the UI thread.
	 */
	private class TestAllSitesTask	extends AsyncTask<String, Integer, SiteResponse> {
		private Site _site;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request starts, so the row immediately shows a
			// progress bar and the "-1" status.
			_site.setProgressVisible(true);
			_site.setStatus(Integer.toString(-1));
		}
		
		public TestAllSitesTask(Site site)
		{
			_site = site;
		}
		
		@Override
		protected SiteResponse doInBackground(String... urls) {
			// Progress runs as 0 at start, 10 once headers arrive, then one more step per 11 body
			// lines, and finally 100.
			publishProgress(0);
			// The body builds up here, with line breaks dropped; after a protocol or I/O error it
			// holds the exception message instead.
			String response = "";
			// Stays 0 whenever no response status was received.
			int statusCode = 0;
            Date start = new Date();
		    String url = urls[0];
		    DefaultHttpClient client = new DefaultHttpClient();
		    
		    HttpGet httpGet = new HttpGet(url);
		    try {
		    	
				HttpResponse httpResponse = client.execute(httpGet);
				statusCode = httpResponse.getStatusLine().getStatusCode();
		        InputStream content = httpResponse.getEntity().getContent();
		        BufferedReader buffer = 
		        	new BufferedReader(new InputStreamReader(content));
		        
		        String s = "";
		        int i  = 10;
		        publishProgress(i);
		        int count =0;
		        while ((s = buffer.readLine()) != null) {
		            // Trace: count reaches 11 after eleven lines, so the twelfth line publishes 10
		            // and resets the counter; the next report (11) comes eleven lines later, and
		            // so on.
		            if (count > 10)
		            {
		        	 
			        	  publishProgress(i);
			        	  i++;
			        	  count = 0;
		            }
		        	count ++;
		            response += s;
		        }
		        
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				response = e.getMessage();
			}catch (IOException e) {
				response = e.getMessage();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			
			 // Store the site's favicon in the private "favicons" directory
			 HttpGet httpGetFavicon = new HttpGet(System.getProperty("sitechecker.favicon.url", "http://www.google.com") + "/s2/favicons?domain=" + httpGet.getURI().getHost());
			 try {
			    	HttpResponse responseFavicon = client.execute(httpGetFavicon); 
			    	InputStream is;
				    try {
				    	 	is = responseFavicon.getEntity().getContent();
					    	byte[] buffer = new byte[1024];
					        int len1 = 0;

					        // One file per site id; FileOutputStream truncates it, so each test
					        // replaces the previous icon.
					        String FILENAME = "favicon_" + _site.getId() + ".ico";
					        
					        ContextWrapper cw = new ContextWrapper(getBaseContext());
							// getDir creates the private "favicons" directory if it is missing.
							File directory = cw.getDir("favicons" , Context.MODE_PRIVATE);
							File file = new File(directory, FILENAME);
							if (!file.exists()) {
							   file.createNewFile();
							}
							
							FileOutputStream f = new FileOutputStream(file);
							 
						    // Copies in 1 KB chunks until read reports no more bytes.
						    while ((len1 = is.read(buffer)) > 0){
						    	f.write(buffer, 0, len1);
						    }
						    f.close();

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
			// Called after both requests so the client's connections are released once, whatever
			// either request did.
			client.getConnectionManager().shutdown();
			
			publishProgress(100);
			 
			Date stop = new Date();
        
			// Integer division truncates, so 1,500 ms gives 1 s; the time also covers the favicon
			// download.
			long  timeTaken = ( stop.getTime() - start.getTime() ) / 1000;
			
			
			return new SiteResponse(statusCode, response, url, timeTaken);
		}
		
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			// Runs on the UI thread, so setting the row's progress and redrawing is done here
			// rather than in doInBackground.
			_site.setProgress(values[0]);
			_adapter.notifyDataSetChanged(); 
			
			
		}
		 
	    @Override
		protected void onPostExecute(SiteResponse result) {
	    	// Stores the HTTP status as text, which is "0" when no response arrived.
	    	_site.setStatus(Integer.toString(result.getStatusCode()));  
	        _site.setContent(result.getMessage());
	        _site.setDate(new Date());
	        _site.setProgressVisible(false);
	        _site.setProgress(0);
	        _site.setSeconds(result.getTimeTaken());
    		SiteCheckerApplication application = (SiteCheckerApplication)getApplication();
    		// History is saved only after all fields are set, so the entry records this test's
    		// status, date and duration.
    		application.saveHistory(_site);
    		
	        // Refreshes any home-screen widgets showing this site with the new result.
	        ConfigureSiteWidgetActivity.UpdateSiteWidgets(SiteCheckerActivity.this, _site.getId());
			_adapter.notifyDataSetChanged(); 
			
						
		}
	}
	
}
