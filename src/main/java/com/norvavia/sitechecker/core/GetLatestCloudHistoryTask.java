/*
 * Fetches a site's recent cloud check history off the UI thread and hands it to the caller.
 * doInBackground posts the user id, the site's GUID and a result count to the URL chosen for the
 * action. It reads the whole reply body, parses it with Gson into a CloudHistoryResponse and tags
 * it with the action and the local site id. onPostExecute then passes that result, which may be
 * null, to the ICloudGetHistory callback.
 */
package com.norvavia.sitechecker.core;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvavia.sitechecker.ICloudGetHistory;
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

public class GetLatestCloudHistoryTask extends AsyncTask<Site, Integer, CloudHistoryResponse>
{
	/**
	 * Sent as the numberOfResults form field; it is boxed so toString can build the value.
	 */
	private final Integer _numberOfResults;

	private ICloudGetHistory activity;
	/**
	 * Holds the parsed reply and stays null when the request or the parse fails before it is
	 * assigned.
	 */
	private CloudHistoryResponse _response;
	private String _userGuid;
	private CloudAction _cloudAction;

	public GetLatestCloudHistoryTask(ICloudGetHistory returnActivity, String userId, CloudAction action, int numberOfResults)
	{
		_numberOfResults = numberOfResults;
		this.activity = returnActivity;
		_userGuid = userId;
		_cloudAction = action;
	}

	@Override
	protected CloudHistoryResponse doInBackground(Site... params)
	{
		// Only the first Site is used; executing with no argument throws here.
		Site site = params[0];
		HttpClient httpclient = new DefaultHttpClient();
		String url = SiteCheckerApplication.getUrlByAction(_cloudAction);
		HttpPost httppost = new HttpPost(url);
		CloudHistoryResponse response = null;

		try
		{
			// Add your data		
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userId", _userGuid));
			nameValuePairs.add(new BasicNameValuePair("siteId", site.getGuid().toString()));
			nameValuePairs.add(new BasicNameValuePair("numberOfResults", _numberOfResults.toString()));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse resp = httpclient.execute(httppost);

			// Lines are joined without separators, which keeps JSON intact because line breaks
			// carry no meaning there.
			InputStream is = resp.getEntity().getContent();
			StringBuilder total = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null)
			{
				total.append(line);
			}
			String msg = total.toString();
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();
			_response = gson.fromJson(msg, CloudHistoryResponse.class);
			// If the body parsed to null, for example an empty reply, this call throws and the
			// generic catch below returns null.
			_response.setAction(_cloudAction);
			_response.setSiteId(site.getId());
		}

		catch (ClientProtocolException e)
		{
		}

		catch (IOException e)
		{
		}

		catch (Exception e)
		{
			return response;
		}

		finally
		{
			// Runs on every path, including the early return, so the client's connections are
			// released.
			httpclient.getConnectionManager().shutdown();
		}

		response = _response;
		return response;
	}

	@Override
	protected void onPostExecute(CloudHistoryResponse result)
	{
		// The callback receives null when anything failed, so it must handle that case.
		this.activity.SetCloudResult(result);
	}
}
