/*
 * Lists one site's check history, loaded from the application in pages of NUMBER_OF_RECORDS that
 * start at the current time and step back through older entries. When the last row comes into view
 * and the previous page was full, onScroll starts a ListMoreItemsTask. That task fetches the page
 * from oldestDate off the UI thread and hands it to addAdditionalHistoryItems, which appends it,
 * moves oldestDate and clears loadingMore. recordsLoadedLastTime, oldestDate and loadingMore
 * together decide whether another page is fetched. The menu can also download cloud history in
 * repeated GetCloudHistoryTask rounds answered through SetCloudResult, or share the checked rows
 * as plain text when pro is installed.
 */
package com.norvavia.sitechecker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.norvavia.sitechecker.core.BaseListActivity;
import com.norvavia.sitechecker.core.CloudAction;
import com.norvavia.sitechecker.core.CloudHistoryResponse;
import com.norvavia.sitechecker.core.GetCloudHistoryTask;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.core.SiteHistory;
import com.norvavia.sitechecker.sitelistadapter.SiteHistoryListAdapter;

import java.util.ArrayList;
import java.util.Date;

public class ViewSiteHistoryActivity extends BaseListActivity implements ICloudGetHistory {
	/**
	 * List given to the adapter and to saveHistory; SetCloudResult reports how far it has grown
	 * past originalSize.
	 */
	private ArrayList<SiteHistory> _siteHistory;
	private SiteHistoryListAdapter myAdapter;
	/**
	 * Page size for the first load and for every scroll load; a page shorter than this is taken to
	 * mean no older records remain.
	 */
	private static final int NUMBER_OF_RECORDS = 25;
	/**
	 * Size of the latest page; paging continues only while it is at least NUMBER_OF_RECORDS.
	 */
	private int recordsLoadedLastTime = 0;
	/**
	 * Set when a page task starts and cleared in addAdditionalHistoryItems, so repeated onScroll
	 * calls at the bottom start only one task at a time.
	 */
	protected boolean loadingMore;
	/**
	 * The lastChecked of the last loaded row, passed to getHistory as the starting date of the
	 * next page.
	 */
	private Date oldestDate;
	private SiteCheckerApplication _app;
	private Site _site;
	/**
	 * Baseline size for counting cloud downloads, set when the cloud menu item is chosen.
	 */
	private int originalSize;
	private ShareActionProvider mShareActionProvider;
	private View footerview; 
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_site_history);
		setActionBarText("Site History");
		setBackOnActionBar();
		_app = (SiteCheckerApplication) getApplication();
		long siteId = getIntent().getExtras().getLong("site_id");
		// The first page starts from the current time.
		_siteHistory = _app.getHistory(siteId, new Date(), NUMBER_OF_RECORDS);
		recordsLoadedLastTime = _siteHistory.size();
		originalSize = 0;
		_site = _app.getSiteById(siteId);
		setActionBarSubText(_site.getName());
		if (_siteHistory != null && _siteHistory.size() > 0) {
			// Row 0 is treated as the newest check and becomes the site's date; the last row is
			// the oldest and seeds paging.
			_site.setDate(_siteHistory.get(0).getLastChecked());
			oldestDate = _siteHistory.get(_siteHistory.size() - 1).getLastChecked();
		} else {
			// With no rows, recordsLoadedLastTime is 0, so paging never starts and this value goes
			// unused.
			oldestDate = new Date();
		}

		myAdapter = new SiteHistoryListAdapter(_siteHistory, this, _site.getId());

		//Inflate and add footer view if we need it.
		 LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 footerview =  inflater.inflate(R.layout.sitehistoryfooter, null, false);
		 // The footer shows only when the first page was full, so more may exist: 25 rows add it,
		 // 12 rows do not.
		 if (recordsLoadedLastTime >= NUMBER_OF_RECORDS){
			 getListView().addFooterView(footerview);
		 }

		setListAdapter(myAdapter);

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// The last visible position equals the total count only when the final row, footer
				// included, is on screen. Example: first 18 + 8 visible = 26 = 25 rows + footer,
				// so a load starts.
				if (recordsLoadedLastTime >= NUMBER_OF_RECORDS && (lastInScreen == totalItemCount) && !(loadingMore)) {
					loadingMore = true;
					ListMoreItemsTask task = new ListMoreItemsTask(_app, _site.getId(), ViewSiteHistoryActivity.this);
					task.execute(oldestDate);
				}
			}
		});

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.historymenu, menu);

        return true;
    }

	
	/**
	 * Runs on the UI thread from ListMoreItemsTask.onPostExecute.
	 */
	public void addAdditionalHistoryItems(ArrayList<SiteHistory> myListItems){
		myAdapter.addItems(myListItems);
		recordsLoadedLastTime = myListItems.size();
		if (myListItems != null && myListItems.size() > 0){
			oldestDate = myListItems.get(myListItems.size() - 1).getLastChecked();
		}

		// A short page removes the footer, and the same short count also stops onScroll from
		// starting another load.
		if (recordsLoadedLastTime < NUMBER_OF_RECORDS){
			getListView().removeFooterView(footerview);
		}
		loadingMore = false;
	}
	
	private void setShareIntent() {
	    ArrayList<SiteHistory> checked = myAdapter.getCheckedItems();
		
	    // Sharing needs at least one checked row; with none, only a toast is shown.
	    if (checked.size() == 0){
	    	Toast.makeText(this, "Please select an item to share first", Toast.LENGTH_SHORT).show();
  	    	return;
	    }
	    
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);

	    shareIntent.setType("text/plain");
	    
	    StringBuilder b = new StringBuilder();
	    
	    // Each entry becomes four labelled lines followed by a blank line.
	    for (SiteHistory siteHistory : checked) {
	    	b.append("URL: " + siteHistory.getUrl() + "\n");
	    	b.append("Status Code: " + siteHistory.getStatus() + "\n");
	    	b.append("Ran On: " + siteHistory.getLastChecked() + "\n");
	    	b.append("Time Taken: " + siteHistory.getTimeTaken() + " seconds\n\n");
		}
	    
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Test Results for " + _site.getName());
	    shareIntent.putExtra(Intent.EXTRA_TEXT, b.toString());
	    startActivity(Intent.createChooser(shareIntent, "Share History Via:"));
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (!_site.isCloudEnabled()){
    		// Index 0 relies on the order of items in historymenu.
    		menu.getItem(0).setEnabled(false); //Disable get cloud history option.
    	}
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    SiteCheckerApplication app;

	    switch (item.getItemId()) {
        case R.id.history_item_share:
        	app = (SiteCheckerApplication)getApplication();
        	// Without pro, an upgrade dialog is shown instead of the share chooser.
        	if (app.isProInstalled() == false){
        		thisOnlyPro();
        	} else {
        		setShareIntent();
        	}
            break;
	    case R.id.get_site_history:
	    	if (_siteHistory != null && _siteHistory.size() > 0){
	    		// With an empty list, originalSize keeps its previous value, 0 on a first
	    		// download.
	    		originalSize = _siteHistory.size();
	    	}
	    	getSiteHistory();
	    	break;
	    case android.R.id.home:
	        Intent intent = new Intent(this, SiteCheckerActivity.class);
	        // CLEAR_TOP brings back an existing SiteCheckerActivity in the task and finishes the
	        // activities above it.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        return true;
	    default:
	        result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}
	
	private void thisOnlyPro(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Sharing history is available in the pro version.  Would you like to go pro?")
		       .setPositiveButton("Yes, Go Pro", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SiteCheckerActivity.triggerMarketCall(ViewSiteHistoryActivity.this);
		           }
		       })
		       .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void getSiteHistory(){
    	SiteCheckerApplication app = (SiteCheckerApplication) getApplication();

		// This activity is passed as the callback, so each response arrives in SetCloudResult.
		GetCloudHistoryTask task = new GetCloudHistoryTask(this, app.getUserGuid().toString(), CloudAction.GetHistory, this, app);
		task.execute(_site);
	}

	/**
	 * Handles each cloud response. A batch of exactly 10 is taken to mean more remain, so another
	 * request is chained. Any other size ends the chain, refreshes the list and widgets and
	 * reports the count. A missing or unsuccessful result does nothing.
	 */
	@Override
	public void SetCloudResult(CloudHistoryResponse result) {
		if (result != null && result.getSuccess()){
			SiteCheckerApplication app = (SiteCheckerApplication) getApplication();
			app.saveHistory(_site, result, _siteHistory);
			
			if (result.getHistories() != null && result.getHistories().length == 10){
				Toast.makeText(this, "Checking for additional history items", Toast.LENGTH_LONG).show();
				getSiteHistory();
			} else {
				myAdapter.notifyDataSetChanged();
				// Example: 25 rows before the download and 40 after gives 15 reported records.
				int newSize = _siteHistory.size() - originalSize;
				

    			ConfigureSiteWidgetActivity.UpdateSiteWidgets(this, this._site.getId());
				Toast.makeText(this, "History download complete (retrieved " + newSize + " records)", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Loads one page off the UI thread and delivers it to the activity it was given.
	 */
	private class ListMoreItemsTask extends AsyncTask<Date, Void, ArrayList<SiteHistory>> {

		private SiteCheckerApplication _app;
		private final long _siteId;
		private final ViewSiteHistoryActivity _viewSiteHistoryActivity;

		public ListMoreItemsTask(SiteCheckerApplication app, long siteId, ViewSiteHistoryActivity viewSiteHistoryActivity) {
			_app = app;
			_siteId = siteId;
			_viewSiteHistoryActivity = viewSiteHistoryActivity;
		}

		@Override
		protected ArrayList<SiteHistory> doInBackground(Date... from) {
			// Only the first date argument is used.
			Date dateFrom = from[0];
			return _app.getHistory(_siteId, dateFrom, NUMBER_OF_RECORDS);
		}

		@Override
		protected void onPostExecute(ArrayList<SiteHistory> myListItems) {
			_viewSiteHistoryActivity.addAdditionalHistoryItems(myListItems);
		}
	}
}
