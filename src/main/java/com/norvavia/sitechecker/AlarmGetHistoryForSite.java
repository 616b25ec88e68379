package com.norvavia.sitechecker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norvavia.sitechecker.core.CloudAction;
import com.norvavia.sitechecker.core.CloudHistoryResponse;
import com.norvavia.sitechecker.core.GetLatestCloudHistoryTask;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.core.SiteHistory;

import java.util.ArrayList;

/**
 * Started by the phone refresh alarm that AddSiteActivity schedules for a cloud site: fetches the
 * site's latest cloud history, stores it and redraws the site's widgets.
 */
public class AlarmGetHistoryForSite extends Service implements ICloudGetHistory {
	private Site _site;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SiteCheckerApplication app = (SiteCheckerApplication) getApplication();
		_site = app.getSiteById(intent.getLongExtra("siteId", -1));
		if (_site == null) {
			stopSelf();
		} else {
			new GetLatestCloudHistoryTask(this, app.getUserGuid().toString(), CloudAction.GetLatestHistory, 1).execute(_site);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void SetCloudResult(CloudHistoryResponse result) {
		if (result != null) {
			((SiteCheckerApplication) getApplication()).saveHistory(_site, result, new ArrayList<SiteHistory>());
			ConfigureSiteWidgetActivity.UpdateSiteWidgets(this, _site.getId());
		}
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
