/*
 * Background task that POSTs a user id, plus the device id given as its first argument, to the URL
 * for its CloudAction. The response body is read to the end. Every path returns an empty string,
 * including when an I/O or protocol exception is caught, so the result carries no outcome.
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CloudRemoveDeviceTask extends AsyncTask<String, Integer, String>{	
	
	private String _userGuid;
	private CloudAction _cloudAction;

	public CloudRemoveDeviceTask(String userId, CloudAction action)
	{
		_userGuid = userId;
		_cloudAction = action;		
	}
	
	@Override
	protected String doInBackground(String... params) {
		// Only the first execute argument is read; calling execute with no arguments throws
		// ArrayIndexOutOfBoundsException here.
		String device = params[0];
		HttpClient httpclient = new DefaultHttpClient();
		String url = SiteCheckerApplication.getUrlByAction(_cloudAction);
		HttpPost httppost = new HttpPost(url);

		try {
		    // Add our data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("userId", _userGuid));
		    nameValuePairs.add(new BasicNameValuePair("deviceId", device));
		    // The body is form-encoded with the two fields userId and deviceId.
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
			return "";		    
		    
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// The finally block runs after the return in try and after the caught exceptions, so
			// the client's connections are released on every path.
			httpclient.getConnectionManager().shutdown();
		}
		return "";
	}
	
}
