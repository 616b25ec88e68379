/*
 * Starts a cloud delete of one site when a dialog button wired to this listener is pressed; which
 * button it was is not checked. onClick builds a DeleteCloudSiteTask from the stored activity, the
 * application's user GUID as a string and the DeleteSite action, then runs that task with the
 * stored site.
 */
package com.norvavia.sitechecker.core;

import android.content.DialogInterface;

import com.norvavia.sitechecker.SiteCheckerActivity;
import com.norvavia.sitechecker.SiteCheckerApplication;
import com.norvavia.sitechecker.sitelistadapter.SiteListAdapter;

public class SiteRemoveEventHandler implements DialogInterface.OnClickListener {

	private Site _site;
	private SiteListAdapter _adapter;
	private SiteCheckerApplication _app;
	private SiteCheckerActivity _context;


	public SiteRemoveEventHandler(Site site, SiteListAdapter adapter, SiteCheckerApplication app, SiteCheckerActivity context) {
		_site = site;
		_adapter = adapter;
		_app = app;
		_context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DeleteCloudSiteTask saveCloud = new DeleteCloudSiteTask(_context, _app.getUserGuid().toString(), CloudAction.DeleteSite);
		saveCloud.execute(_site);
	}

}
