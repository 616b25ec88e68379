/*
 * Registers this device's push registration id with the cloud for the given user. doInBackground
 * posts the user id, the registration id, a fixed device type of "1" and the device model to the
 * URL for the action. It then parses the JSON reply into a CloudUpdateResponse tagged with the
 * action. The parsed result goes to onPostExecute, which does nothing with it, so callers get no
 * completion signal.
 */
package com.norvavia.sitechecker.core;

import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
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

public class SaveRegistrationCloudTask extends AsyncTask<MobileDevice, Integer, CloudUpdateResponse> 
{

	private CloudUpdateResponse _response;
	private String _userGuid;
	
	private CloudAction _cloudAction;
	
	public SaveRegistrationCloudTask(String userId, CloudAction action) 
	{
		_userGuid = userId;
		_cloudAction = action;
	}
	
	
	
	@Override
	protected CloudUpdateResponse doInBackground(MobileDevice... params) {
		// Only the first MobileDevice is sent.
		MobileDevice device = params[0];
		HttpClient httpclient = new DefaultHttpClient();
		String url = SiteCheckerApplication.getUrlByAction(_cloudAction);
		HttpPost httppost = new HttpPost(url);
		
		try
		{		
			// Add your data		
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userId", _userGuid));
			nameValuePairs.add(new BasicNameValuePair("deviceId", device.getRegistrationId().toString()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "1"));
			// Build.MODEL supplies the device's model name as the description.
			nameValuePairs.add(new BasicNameValuePair("deviceDescription", Build.MODEL));
	        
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
			// A null result from an empty body skips the tagging; the network and parse failures
			// caught below also leave _response null.
			_response = new Gson().fromJson(msg, CloudUpdateResponse.class);
			if (_response != null)
			{
				_response.setAction(_cloudAction);
			}
		}
	    catch (ClientProtocolException e) {}
	    catch (IOException e) {}
	    catch (JsonParseException e) {}
	    // Releases the client's connections after success and after each of the caught failures.
	    httpclient.getConnectionManager().shutdown();
	   
		return _response;
	}
	
	@Override
    protected void onPostExecute(CloudUpdateResponse result) 
	{
	}
}
