/*
 * Fetches the user's sites from the cloud in the background while a progress dialog is shown, then
 * hands the parsed result to OptionsActivity. The constructor builds the dialog from the activity
 * and onPreExecute shows it. doInBackground posts the user id to the URL for the given action and
 * parses the JSON reply. onPostExecute dismisses the dialog and calls SetCloudResult. The result
 * is null when the request or the parse fails, and the activity receives it either way.
 */
package com.norvavia.sitechecker.core;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.norvavia.sitechecker.OptionsActivity;
import com.norvavia.sitechecker.SiteCheckerApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SyncSitesTask extends AsyncTask<String, Integer, CloudSiteSyncResponse> {

	private CloudSiteSyncResponse _response;
	private OptionsActivity activity;
	private CloudAction _cloudAction;
	/**
	 * Created in the constructor so that it exists before onPreExecute shows it.
	 */
	private ProgressDialog dialog;
	
	@Override
	protected void onPreExecute () {
		showProgressDialog();
	}
	
	private void showProgressDialog() {
	    dialog.setMessage("Retrieving existing sites from the cloud...");
	    dialog.show();
	}
	
	public SyncSitesTask(OptionsActivity act, CloudAction action) {
		activity = act;
		_cloudAction = action;
		
		dialog = new ProgressDialog(act);
	}
	
	@Override
	protected CloudSiteSyncResponse doInBackground(String... userIds) {
		// Only the first argument is read; execute needs at least one user id, or this indexing
		// throws.
		String userId = userIds[0];
		
		HttpClient httpclient = new DefaultHttpClient();
        String url = SiteCheckerApplication.getUrlByAction(_cloudAction);
        HttpPost httppost = new HttpPost(url);
        try {
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
       	 	nameValuePairs.add(new BasicNameValuePair("userId", userId));
       	 	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
       	 
       	 	// Execute HTTP Post Request
       	 	HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            
            StringBuilder total = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(content));
            String line = null;
            // readLine drops line breaks, so the JSON arrives joined into one string.
            while ((line = rd.readLine()) != null) {
              total.append(line);
            }
            
            String msg = total.toString();
            GsonBuilder gsonb = new GsonBuilder();
            // Date fields in the reply go through DateDeserializer instead of Gson's default date
            // parsing.
            gsonb.registerTypeAdapter(Date.class, new DateDeserializer());  
            Gson gson = gsonb.create();
            _response = gson.fromJson(msg, CloudSiteSyncResponse.class);
            // fromJson returns null for an empty body, so the action and user id are set only on a
            // parsed response.
            if (_response != null) {
                _response.setAction(_cloudAction);
                _response.setUserId(userId); // quickly stuff this in the response for easy access in the activity 
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (JsonParseException e) {
        }
        // Reached after a caught exception as well as on success, so the connection manager is
        // shut down on each handled path.
        httpclient.getConnectionManager().shutdown();
        
        return _response;
	}
	
	@Override
	protected void onPostExecute(CloudSiteSyncResponse result) {
		if (dialog.isShowing()) { 
			dialog.dismiss(); 
		}
		
		// Called even when result is null, so SetCloudResult receives failed syncs too.
		activity.SetCloudResult(result);
	}
	
}
