/*
 * Deletes a site in the cloud without blocking the UI. onPreExecute shows a progress dialog, and
 * doInBackground POSTs the user id and the site's GUID to the URL for the given CloudAction. It
 * then parses the JSON reply into a CloudUpdateResponse stamped with the action and the local site
 * id. onPostExecute closes the dialog and hands the result to the activity. Network and parse
 * errors are caught and dropped, which leaves the result null.
 */
package com.norvavia.sitechecker.core;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norvavia.sitechecker.SiteCheckerActivity;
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

public class DeleteCloudSiteTask extends AsyncTask<Site, Integer, CloudUpdateResponse>{
	private SiteCheckerActivity activity;

	private String _userGuid;
	private CloudUpdateResponse _response;
	private CloudAction _cloudAction;
	/**
	 * Built in the constructor from the activity, so it exists before onPreExecute shows it.
	 */
	private ProgressDialog dialog;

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
	
	public DeleteCloudSiteTask(SiteCheckerActivity act, String userId, CloudAction action)
	{
		this.activity = act;		
		_userGuid = userId;
		_cloudAction = action;		
		
		dialog = new ProgressDialog(act);
	}
	
	@Override
	protected CloudUpdateResponse doInBackground(Site... params) {
		// Only the first Site passed to execute is used.
		Site site = params[0];
		HttpClient httpclient = new DefaultHttpClient();
		String url = SiteCheckerApplication.getUrlByAction(_cloudAction);
		HttpPost httppost = new HttpPost(url);

		try {
		    // Add our data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("userId", _userGuid));
		    // The server receives the site's GUID, while the reply is tagged below with the local
		    // numeric id.
		    nameValuePairs.add(new BasicNameValuePair("siteId", site.getGuid().toString()));
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost);
		    InputStream stream = response.getEntity().getContent();

		    //create string builder for response message		 
			StringBuilder total = new StringBuilder();		
			BufferedReader rd = new BufferedReader(new InputStreamReader(stream));

			String line;		
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}	
			
			String msg = total.toString();
			Gson gson = new Gson();
			_response = gson.fromJson(msg, CloudUpdateResponse.class);
			if (_response != null) {
				_response.setAction(_cloudAction);
				_response.setSiteId(site.getId());
			}
		    
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JsonParseException e) {
		}
		// Runs after the try block whether or not an exception was caught, releasing the client's
		// connections.
		httpclient.getConnectionManager().shutdown();
		
		// Null if the request threw or the reply was empty or not JSON; onPostExecute passes it on
		// unchanged.
		return _response;
	}

    @Override
    protected void onPostExecute(CloudUpdateResponse result) {
    	// The isShowing guard means dismiss runs only on a dialog that is still shown.
    	if (dialog.isShowing()) {
            dialog.dismiss();
        }
		// Called even when result is null, so SetCloudResult has to accept null.
		activity.SetCloudResult(result);
	}
}
