/*
 * Binds a list of Site objects to SiteListItem rows, reusing a row when the list offers one. For
 * each row it looks for a cached favicon file named after the site id in the app's private
 * "favicons" directory. It passes on that file's absolute path, or an empty string when the file
 * is absent, which the row takes as having no favicon.
 */
package com.norvavia.sitechecker.sitelistadapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.views.SiteListItem;

import java.io.File;
import java.util.ArrayList;

public class SiteListAdapter extends BaseAdapter {
    private ArrayList<Site> _sites;
    private Context _context;



	
	public SiteListAdapter(ArrayList<Site> sites, Context context)
	{
	    _sites = sites;
		_context = context;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SiteListItem tli;
		if(convertView == null)
		{
			tli = (SiteListItem)View.inflate(_context, R.layout.site_list_item, null);
		}
		else 
		{
			tli = (SiteListItem)convertView;
		}
		Site site = _sites.get(position);
        // For example, site id 7 gives favicon_7.ico.
        String FILENAME = "favicon_" + site.getId() + ".ico";
		File directory = new ContextWrapper(_context).getDir("favicons", Context.MODE_PRIVATE);
		File file = new File(directory, FILENAME);
		String path = "";
		if (file.exists())
		{
			path = file.getAbsolutePath();
		}
	
		tli.setSite(site, path);
		return tli;
	}

}
