package com.norvavia.sitechecker;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norvavia.sitechecker.core.CloudAction;
import com.norvavia.sitechecker.core.CloudHistoryResponse;
import com.norvavia.sitechecker.core.Site;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches one cloud history entry, with its page content, and hands the reply to the history item
 * screen. Null reaches SetCloudResult if the request fails or the reply is empty or not JSON.
 */
public class LoadIndividualSiteHistoryTask extends AsyncTask<Site, Integer, CloudHistoryResponse> {
	private final ViewSiteHistoryItemActivity _activity;
	private final UUID _userGuid;
	private final CloudAction _cloudAction;
	private final UUID _historyGuid;

	public LoadIndividualSiteHistoryTask(ViewSiteHistoryItemActivity activity, UUID userId, CloudAction action, SiteCheckerApplication app, UUID historyGuid) {
		_activity = activity;
		_userGuid = userId;
		_cloudAction = action;
		_historyGuid = historyGuid;
	}

	@Override
	protected CloudHistoryResponse doInBackground(Site... params) {
		Site site = params[0];
		HttpPost httppost = new HttpPost(SiteCheckerApplication.getUrlByAction(_cloudAction));
		CloudHistoryResponse response = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("userId", _userGuid.toString()));
			nameValuePairs.add(new BasicNameValuePair("siteId", site.getGuid().toString()));
			nameValuePairs.add(new BasicNameValuePair("historyId", _historyGuid.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse resp = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
			response = new Gson().fromJson(total.toString(), CloudHistoryResponse.class);
			if (response != null) {
				response.setAction(_cloudAction);
				response.setSiteId(site.getId());
			}
		} catch (IOException e) {
		} catch (JsonParseException e) {
		}
		httpclient.getConnectionManager().shutdown();
		return response;
	}

	@Override
	protected void onPostExecute(CloudHistoryResponse result) {
		_activity.SetCloudResult(result);
	}
}
