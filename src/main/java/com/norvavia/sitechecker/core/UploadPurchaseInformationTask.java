/*
 * Reports a user's number of purchased sites to the cloud URL of the given action and counts
 * successful reports in shared preferences. All inputs come from the constructor; the execute
 * arguments are not read. doInBackground posts userId and purchasedCount and parses the JSON reply
 * into a CloudUpdateResponse. onPostExecute increments the counter only when that reply reports
 * success.
 */
package com.norvavia.sitechecker.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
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

public class UploadPurchaseInformationTask extends AsyncTask<String, Integer, CloudUpdateResponse> {

	private CloudUpdateResponse _response;
	private final Context _context;
	/**
	 * Boxed from the int parameter so that toString can build the form value.
	 */
	private final Integer _paidSiteCount;
	private final UUID _userId;
	private final CloudAction _action;
	
	public UploadPurchaseInformationTask(Context context, CloudAction action, UUID userId, int paidSiteCount) {
		_context = context; 
		_action = action;
		_userId = userId;
		_paidSiteCount = paidSiteCount;
	}
	
	@Override
	protected CloudUpdateResponse doInBackground(String... nothings) {
		
		HttpClient httpclient = new DefaultHttpClient();
        String url = SiteCheckerApplication.getUrlByAction(_action);
        HttpPost httppost = new HttpPost(url);
        try {
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
       	 	nameValuePairs.add(new BasicNameValuePair("userId", _userId.toString()));
       	 	nameValuePairs.add(new BasicNameValuePair("purchasedCount", _paidSiteCount.toString()));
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
            
            String msg = total.toString();
            Gson gson = new Gson();
            // Plain Gson is used here, with no custom date handling.
            _response = gson.fromJson(msg, CloudUpdateResponse.class);
            _response.setAction(_action);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        
        // On a caught network failure _response stays null and onPostExecute changes nothing.
        return _response;
	}
	
	@Override
	protected void onPostExecute(CloudUpdateResponse result) {
		if(result != null && result.getSuccess()) {
			SharedPreferences prefs = _context.getSharedPreferences("PurchaseInfo", Context.MODE_PRIVATE);
   			
   			// The counter starts at 0 when absent; for example, a stored 2 becomes 3 after a
   			// successful upload.
   			int timesSentToServer = prefs.getInt("timesSent", 0);
   			timesSentToServer++;
   			
   			// commit writes the change synchronously before returning.
   			prefs.edit().putInt("timesSent", timesSentToServer).commit();
		}
	}
	
}
