/*
 * Uploads a site's settings to the cloud while a progress dialog is shown, then hands the parsed
 * reply to AddSiteActivity. onPreExecute shows the dialog. doInBackground posts the site's fields
 * to the action URL and parses the JSON into a CloudUpdateResponse tagged with the action, the
 * local id and the site. onPostExecute marks the task completed, dismisses the dialog and, for a
 * non-null result, adds the refresh settings before calling back. setActivity re-binds the dialog
 * and callback to a new activity, using the completed flag to decide whether to deliver the stored
 * response instead.
 */
package com.norvavia.sitechecker.core;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norvavia.sitechecker.AddSiteActivity;
import com.norvavia.sitechecker.SiteCheckerApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SaveCloudSiteTask extends AsyncTask<Site, Integer, CloudUpdateResponse> {
	/**
	 * The phone refresh choices are not sent to the server; they are copied onto the result in
	 * onPostExecute.
	 */
	private final boolean _refreshPhone;
	private final Integer _refreshInterval;

	private AddSiteActivity activity;

	private CloudUpdateResponse _response;

	private String _userGuid;

	private CloudAction _cloudAction;
	private ProgressDialog dialog;
	/**
	 * Set only in onPostExecute; it lets setActivity tell a finished task from a running one.
	 */
	private boolean completed;


	@Override
	protected void onPreExecute()
	{
		showProgressDialog();
	}


	private void showProgressDialog()
	{
		dialog.setMessage("Uploading information to the cloud...");
		dialog.show();
	}

	public SaveCloudSiteTask(AddSiteActivity act, String userId, CloudAction action, boolean refreshPhone, Integer refreshInterval)
	{
		this.activity = act;
		_userGuid = userId;
		_cloudAction = action;
		_refreshPhone = refreshPhone;
		_refreshInterval = refreshInterval;
		// The dialog is created here against the passed activity so that onPreExecute can show it
		// at once.
		dialog = new ProgressDialog(act);
	}	
	
	private void setActivity(AddSiteActivity activity)
	{
		// A null activity means the host is gone, so only the dialog is dismissed and the old
		// activity reference is kept.
		if (activity == null)
		{
			dialog.dismiss();
		}
		else if (completed)
		{
			notifyActivityTaskCompleted();
		}
		else
		{
			this.activity = activity;
			dialog = new ProgressDialog(activity);	
			showProgressDialog();
		}
	}

	private void notifyActivityTaskCompleted()
	{
		if (_response != null)
		{
			this.activity.SetCloudResult(_response);
		}
	}

	@Override
	protected CloudUpdateResponse doInBackground(Site... params) {
		Site site = params[0];
		HttpClient httpclient = new DefaultHttpClient();
		String url = SiteCheckerApplication.getUrlByAction(_cloudAction);
		HttpPost httppost = new HttpPost(url);

		try
		{
			// Add your data		
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userId", _userGuid));
			nameValuePairs.add(new BasicNameValuePair("siteId", site.getGuid().toString()));
			nameValuePairs.add(new BasicNameValuePair("name", site.getName()));
			nameValuePairs.add(new BasicNameValuePair("url", site.getUrl()));
			// Converts the stored frequency to seconds, for example 5 becomes "300".
			nameValuePairs.add(new BasicNameValuePair("frequencySeconds", site.getFrequencySeconds().toString()));
			nameValuePairs.add(new BasicNameValuePair("saveContent", site.getSaveContent() ? "true" : "false"));
			nameValuePairs.add(new BasicNameValuePair("notifyType", site.getCloudAlertSettings().getNotifyType().toString()));
			nameValuePairs.add(new BasicNameValuePair("notifyAfterXFailuresInARow", site.getCloudAlertSettings().getNotifyAfterXFailures().toString()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse resp = httpclient.execute(httppost);

			InputStream is  = resp.getEntity().getContent();
			StringBuilder total = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is)); 
			String line; 
			while ((line = rd.readLine()) != null) 
			{ 
				total.append(line); 
			} 

			String msg = total.toString();
			// Gson returns null for an empty body, which the check below tolerates.
			_response = new Gson().fromJson(msg, CloudUpdateResponse.class);
			if (_response != null)
			{
				_response.setAction(_cloudAction);
				_response.setSiteId(site.getId());
				_response.setSite(site);
			}
		}
		catch (ClientProtocolException e) {} catch (IOException e) {} catch (JsonParseException e) {}

		// Network and parse failures are swallowed above and leave _response null, in which case
		// the caller gets no callback.
		httpclient.getConnectionManager().shutdown();
		return _response;
	}

	@Override
	protected void onPostExecute(CloudUpdateResponse result) {
		completed = true;
		if (dialog.isShowing()) 
		{
			dialog.dismiss();
		}
		// A failed upload ends here without a callback, after the dialog is gone.
		if (result == null)
		{
			return;
		}
		result.setRefreshEnabled(_refreshPhone);
		result.setRefreshInterval(_refreshInterval);
		this.activity.SetCloudResult(result);
	}
}
