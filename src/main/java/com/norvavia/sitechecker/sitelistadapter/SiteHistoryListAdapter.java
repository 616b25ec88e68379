/*
 * Feeds a list of SiteHistory records into a list view, one SiteHistoryListItem row per record,
 * and collects the records whose check box is ticked. The check state lives on each SiteHistory
 * object and is written there by the row's check box, so getCheckedItems reads it straight from
 * the backing list.
 */
package com.norvavia.sitechecker.sitelistadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.core.SiteHistory;
import com.norvavia.sitechecker.views.SiteHistoryListItem;

import java.util.ArrayList;

public class SiteHistoryListAdapter extends BaseAdapter {
    private ArrayList<SiteHistory> _sites;
    private Context _context;
    /**
     * Id of the parent site, handed to every row so that a tapped row can pass it on.
     */
    private final long _siteId;

	public SiteHistoryListAdapter(ArrayList<SiteHistory> sites, Context context, long siteId)
	{
	    _sites = sites;
		_context = context;
		_siteId = siteId;
	}
	
	public void add(SiteHistory site)
	{
		_sites.add(site);
	}
	
	@Override
	public int getCount() {
		return _sites.size();
	}

	@Override
	public Object getItem(int position) {
		return _sites == null ? null : _sites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays stable only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SiteHistoryListItem tli;
		if(convertView == null)
		{
			tli = (SiteHistoryListItem)View.inflate(_context, R.layout.site_history_list_item, null);
		}
		else 
		{
			tli = (SiteHistoryListItem)convertView;
		}
		tli.setSite(_sites.get(position), this._siteId);
		return tli;
	}
	
	public ArrayList<SiteHistory> getCheckedItems() {
		ArrayList<SiteHistory> toReturn = new ArrayList<SiteHistory>();
	    for(SiteHistory item: _sites) {
	        if (item.isChecked())
	        	toReturn.add(item);
	    }
	    return toReturn;
	}

	public void addItems(ArrayList<SiteHistory> myListItems) {
		if (myListItems != null) {
			for (SiteHistory item: myListItems) {
				this.add(item);
			}
			// Called once after the whole batch, so the list view refreshes a single time instead
			// of once per added item.
			this.notifyDataSetChanged();
		}
	}
	

}
