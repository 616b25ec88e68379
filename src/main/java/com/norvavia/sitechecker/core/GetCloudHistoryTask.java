/*
 * Fetches a site's history from the cloud in the background. First it picks a start time: the
 * last-checked time of the newest cloud history the app holds for the site, or the site's own
 * last-checked time when there is none. That time is formatted in GMT. It then POSTs the user id,
 * the site GUID and that time, and parses the JSON into a CloudHistoryResponse tagged with the
 * action and the local site id. onPostExecute closes the progress dialog and passes the result,
 * which is null after any error, to the ICloudGetHistory listener.
 */
package com.norvavia.sitechecker.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.norvavia.sitechecker.ICloudGetHistory;
import com.norvavia.sitechecker.SiteCheckerApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GetCloudHistoryTask extends AsyncTask<Site, Integer, CloudHistoryResponse>{
	/**
	 * Receives the result; it can be any ICloudGetHistory implementer.
	 */
	private ICloudGetHistory activity;

	private String _userGuid;
	private CloudHistoryResponse _response;
	private CloudAction _cloudAction;
	private ProgressDialog dialog;
	/**
	 * Used to look up the newest stored cloud history for the site.
	 */
	private final SiteCheckerApplication _app;

	@Override
	protected void onPreExecute()
	{
		showProgressDialog();
	}
	
	private void showProgressDialog()
	{
		dialog.setMessage("Retrieving history from the cloud...");
        dialog.show();				
	}
	
	public GetCloudHistoryTask(ICloudGetHistory act, String userId, CloudAction action, Context context, SiteCheckerApplication app)
	{
		this.activity = act;		
		_userGuid = userId;
		_cloudAction = action;		
		_app = app;
		
		// The dialog uses the separate context because the listener need not be a Context.
		dialog = new ProgressDialog(context);
	}
	
	@Override
	protected CloudHistoryResponse doInBackground(Site... params) {
		
		//update based on our last known history
		String historyFrom;
		Site site = params[0];
		// Called on the background thread, before any network work.
		SiteHistory history = _app.getLatestCloudHistory(site.getId());
		if (history != null)
		{			
			// Uses the same pattern and GMT zone that CloudHistory uses to parse dates, so a time
			// of 14:05:09 UTC is sent as 14:05:09 whatever the phone's zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			historyFrom = sdf.format(history.getLastChecked());			
		}
		else
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			historyFrom = sdf.format(site.getLastChecked());	
		}
		
		HttpClient httpclient = new DefaultHttpClient();
		String url = SiteCheckerApplication.getUrlByAction(_cloudAction);
		HttpPost httppost = new HttpPost(url);

		try {
		    // Add our data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("userId", _userGuid));
		    nameValuePairs.add(new BasicNameValuePair("siteId", site.getGuid().toString()));
		    // historySince carries the start time chosen above.
		    nameValuePairs.add(new BasicNameValuePair("historySince", historyFrom));
		    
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
			// A builder with no options, so this Gson behaves like new Gson().
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.create();
			_response = gson.fromJson(msg, CloudHistoryResponse.class);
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
    protected void onPostExecute(CloudHistoryResponse result) {
    	// The isShowing guard means dismiss runs only on a dialog that is still shown.
    	if (dialog.isShowing()) {
            dialog.dismiss();
        }
		// Called even when result is null, so the listener has to accept null.
		activity.SetCloudResult(result);
	}
}
