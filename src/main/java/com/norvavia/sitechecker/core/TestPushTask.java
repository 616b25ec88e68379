/*
 * Posts a site's id and a new status string to the cloud URL for the given action on a background
 * thread. The status and action come from the constructor, and the site UUID comes from execute.
 * The reply body is read but not returned, and the task yields an empty string whether the request
 * succeeds or fails.
 */
package com.norvavia.sitechecker.core;

import android.os.AsyncTask;

import com.norvavia.sitechecker.SiteCheckerApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TestPushTask extends AsyncTask<UUID, Integer, String> {

	private String _status;
	private CloudAction _cloudAction;
	
	public TestPushTask(CloudAction action, String status) {
		_status = status;
		_cloudAction = action;
	}
	
	@Override
	protected String doInBackground(UUID... siteIds) {
		// Only the first UUID is read, and the form sends its string form.
		String siteid = siteIds[0].toString();
		
		HttpClient httpclient = new DefaultHttpClient();
       	 
        String url = SiteCheckerApplication.getUrlByAction(_cloudAction);

        HttpPost httppost = new HttpPost(url);
        try {
        	// Two form fields, siteId and newStatus, are sent URL-encoded in the POST body.
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
       	 	nameValuePairs.add(new BasicNameValuePair("siteId", siteid));
       	 	nameValuePairs.add(new BasicNameValuePair("newStatus", _status));
       	 	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
       	 
       	 	// Execute HTTP Post Request
       	 	HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            
            StringBuilder total = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(content));
            String line = null;
            while ((line = rd.readLine()) != null) {
              total.append(line);
            }
            
            total.toString();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        // Runs after the caught exceptions too, so the connection manager is shut down on each
        // handled failure.
        httpclient.getConnectionManager().shutdown();
		
		return "";
	}

}
