/*
 * Provides the screen for adding a new monitored site, or for editing one picked by a "site_id"
 * extra. It can test the URL in a browser or with a background HTTP GET, and it can turn on
 * server-side ("cloud") checking with notification and refresh options. setupViews wires the
 * widgets and, in edit mode, fills them from the stored Site. saveSite validates the input and
 * then either stores the site locally at once or starts a SaveCloudSiteTask, whose result arrives
 * later in SetCloudResult. TestSiteTask runs the GET, survives configuration changes through
 * onRetainNonConfigurationInstance and setActivity, and reports back through SetResult; after a
 * successful cloud save, a per-site periodic alarm is rescheduled.
 */
package com.norvavia.sitechecker;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.norvavia.sitechecker.core.BaseSiteCheckerActivity;
import com.norvavia.sitechecker.core.CloudAction;
import com.norvavia.sitechecker.core.CloudAlertSettings;
import com.norvavia.sitechecker.core.CloudUpdateResponse;
import com.norvavia.sitechecker.core.EditNotificationDialogWrapper;
import com.norvavia.sitechecker.core.SaveCloudSiteTask;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.core.SiteResponse;
import com.norvavia.sitechecker.core.TestPushTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AddSiteActivity extends BaseSiteCheckerActivity {
	private EditText textBox;
	private EditText siteName;
	private TextView statusText;
	private TextView pageText;
	private TextView siteNameLabel;
	/**
	 * The test task currently running, or null when none is. SetResult clears it, and
	 * onRetainNonConfigurationInstance hands it to the next instance of this screen after a
	 * configuration change.
	 */
	private TestSiteTask _runTest;
	private Button testButton;
	private Button testApiButton;
	private Button saveButton;
	private Button btnConfigureNotifications;
	private ProgressBar progress;
	private CompoundButton chkEnableCloud;
	private CompoundButton chkSaveContent;
	private CompoundButton chkNotifyMe; 
	private CompoundButton setCustomName;
	private LinearLayout cloudSettings;
	private Spinner spinnerInterval;
	private Spinner protocolSpinner;
	/**
	 * Null while adding a site. It is set when editing (from "site_id") or once a save succeeds,
	 * so any later save on the same screen takes the edit path.
	 */
	private Site _site;
	/**
	 * Notification settings edited through the dialog. They start as
	 * CloudAlertSettings(0,1,false,false,false) for a new site, or as the site's own settings when
	 * editing; saveSite reads the notify type and failure count from them only when chkNotifyMe is
	 * checked.
	 */
	private CloudAlertSettings _settings;
	private EditNotificationDialogWrapper _wrapper;
	/**
	 * Taken from the "widget" extra. When true, finish() reports RESULT_OK and a successful save
	 * finishes this screen instead of returning to the list.
	 */
	private boolean isFromWidget;
	private Spinner refreshSpinner;
	private CheckBox refreshCheck;
	private TextView refreshHours;
	private TextView refreshEvery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.add_site);
        setBackOnActionBar();
        setupViews();

        // An object retained from the previous instance after a configuration change; if it is a
        // running test task, re-attach it so its dialog and result reach this instance.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof TestSiteTask)
        {
        	_runTest = (TestSiteTask)retained;
			_runTest.setActivity(this);
        }
        
        Bundle b = getIntent().getExtras();
        // Defaults to false when the intent carries no extras.
        isFromWidget = false;
        if (b != null)
        {
        	isFromWidget = b.getBoolean("widget");
        }
    }
    
  @Override
  	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.edit_site_menu, menu);
	  return true;
  	}
  
  @Override
  	public boolean onPrepareOptionsMenu(Menu menu) {
	  // The test-push items are only enabled and shown for an existing cloud-enabled site, which
	  // is what lets simulatePushNotification assume _site is set.
	  if (_site != null && _site.isCloudEnabled())
	  {
		  menu.findItem(R.id.edit_test_push_up).setEnabled(true);
		  menu.findItem(R.id.edit_test_push_down).setEnabled(true);
		  menu.findItem(R.id.edit_test_push_up).setVisible(true);
		  menu.findItem(R.id.edit_test_push_down).setVisible(true);
	  }
	  return true;
  	}

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home button returns to the site list and clears any activities above it.
		case android.R.id.home:
			final Intent intent = new Intent(this, SiteCheckerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case R.id.add_save_menu: {
			saveSite();
			return true;
		}
		case R.id.add_test_menu: {
			testSite();
			return true;
		}
		case R.id.test_browser_menu: {
			testSiteBrowser();
			return true;
		}
		case R.id.edit_test_push_up: {
			// The status string passed to TestPushTask differs between the "up" and "down" test
			// items.
			simulatePushNotification("200");
			return true;
		}
		case R.id.edit_test_push_down: {
			simulatePushNotification("500");
			return true;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    private void simulatePushNotification(String status)
    {    	
    	// Sends the site's GUID to the server; the toast shows at once, without waiting for the
    	// task to finish.
    	TestPushTask task = new TestPushTask(CloudAction.TestPush, status);
    	task.execute(_site.getGuid());
    	Toast.makeText(this, "Test notification initiated", Toast.LENGTH_SHORT).show();    	    	
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        // Keys match onSaveInstanceState; a key skipped there because its text was empty comes
        // back as null here.
        textBox.setText(bundle.getString("SiteUrl"));
	    statusText.setText(bundle.getString("SiteResponseStatus"));
	    pageText.setText(bundle.getString("SiteResponseMessage"));
	    siteName.setText(bundle.getString("SiteName"));
	    // The result views start as GONE in setupViews, so only those with restored text are shown
	    // again.
	    if (statusText.getText().toString().length() > 0)
	    {
	    	statusText.setVisibility(View.VISIBLE);
	    }
	    if (pageText.getText().toString().length() > 0)
	    {
	    	pageText.setVisibility(View.VISIBLE);
	    }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Only non-empty values are saved; empty fields are simply left out of the bundle.
        if (statusText.getText().length() > 0)
		{
			bundle.putString("SiteResponseStatus", statusText.getText().toString());
		}
		if (pageText.getText().length() > 0)
		{
			bundle.putString("SiteResponseMessage", pageText.getText().toString());
		}
		if (textBox.getText().length() > 0)
		{
			bundle.putString("SiteUrl", textBox.getText().toString());
		}
		if (siteName.getText().length() > 0)
		{
			bundle.putString("SiteName", siteName.getText().toString());
		}
    }
    
    private void setupViews()
    {
    	testButton = (Button)findViewById(R.id.test_site);
		textBox = (EditText)findViewById(R.id.url_text);
		testApiButton = (Button)findViewById(R.id.test_api);
		saveButton = (Button)findViewById(R.id.save);
		statusText = (TextView)findViewById(R.id.status_text);
		pageText = (TextView)findViewById(R.id.page_text);
		progress = (ProgressBar)findViewById(R.id.progressBar1);
		siteName = (EditText)findViewById(R.id.site_name);
		siteNameLabel = (TextView)findViewById(R.id.site_name_label);
		
		// The result text and progress bar stay hidden until a test returns.
		statusText.setVisibility(View.GONE);
		pageText.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		chkEnableCloud = (CompoundButton)findViewById(R.id.chkCloudEnabled);
		chkSaveContent = (CompoundButton)findViewById(R.id.chkSaveContent);
		spinnerInterval = (Spinner)findViewById(R.id.spinInterval);
		cloudSettings = (LinearLayout)findViewById(R.id.cloud_settings_layout);
		chkNotifyMe = (CompoundButton)findViewById(R.id.chkNotifyMe);
		btnConfigureNotifications = (Button)findViewById(R.id.add_configure_push);
		protocolSpinner = (Spinner)findViewById(R.id.add_protocol_spinner);
		setCustomName = (CompoundButton)findViewById(R.id.add_check_changeName);
		setCustomName.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				displayNameFields(isChecked);
			}
		});
		
		// When an action bar is available, its menu items replace these three buttons.
		if (supportsActionBar())
		{
			testButton.setVisibility(View.GONE);
			testApiButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		}
		
		btnConfigureNotifications.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showNotificationSettingsDialog();
			}
		});
		
		// Check frequencies are stored as Integer so that getPosition can find the site's
		// frequency and saveSite can cast the selected item back to Integer; a frequency missing
		// from this list gives position -1.
		ArrayAdapter<Integer> intervals = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item);
		intervals.add(5);
		intervals.add(10);
		intervals.add(20);
		intervals.add(30);
		intervals.add(60);
		intervals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerInterval.setAdapter(intervals);
		
		ArrayAdapter<String> protocols = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		// Index 0 is https and index 1 is http; the edit path below selects by these indices.
		protocols.add("https://");
		protocols.add("http://");
		protocols.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		protocolSpinner.setAdapter(protocols);
		
		refreshSpinner = (Spinner)findViewById(R.id.add_spin_refresh);
		refreshCheck = (CheckBox)findViewById(R.id.add_refresh);
		refreshHours = (TextView)findViewById(R.id.add_refresh_time);
		refreshEvery = (TextView)findViewById(R.id.add_refresh_every);
		refreshCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setRefreshState(isChecked);
			}
		});
		
		// Refresh periods in hours, which configurePeriodicAlarm maps to alarm intervals.
		ArrayAdapter<Integer> refreshIntervals = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item);
		refreshIntervals.add(1);
		refreshIntervals.add(3);
		refreshIntervals.add(6);
		refreshIntervals.add(12);
		refreshIntervals.add(24);
		refreshIntervals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		refreshSpinner.setAdapter(refreshIntervals);
				
		cloudSettings.setVisibility(View.GONE);
		chkNotifyMe.setVisibility(View.GONE);
		chkEnableCloud.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked)
				{
					cloudSettings.setVisibility(View.GONE);
					chkNotifyMe.setVisibility(View.GONE);
				}
				else
				{
					cloudSettings.setVisibility(View.VISIBLE);
					chkNotifyMe.setVisibility(View.VISIBLE);
				}
			}
		});
		
		chkNotifyMe.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnConfigureNotifications.setEnabled(isChecked);	
			}
		});
			
		Bundle bundle = getIntent().getExtras();
		// Configuring notifications stays disabled until Notify Me is checked.
		btnConfigureNotifications.setEnabled(false);
		_settings = new CloudAlertSettings(0,1,false,false,false);
		setActionBarText("Add Site");
			
		// Default state: the name fields are hidden (so the name comes from the URL) and the
		// refresh controls are disabled.
		displayNameFields(false);
		setRefreshState(false);
		if (bundle != null)
		{
			long siteId = bundle.getLong("site_id");
			// getLong returns 0 when the key is absent, so 0 means add mode.
			if (siteId != 0)
			{
				_site = getSiteCheckerApplication().getSiteById(siteId);
				setActionBarText("Editing Site");
				setActionBarSubText(_site.getName());
								
				_settings = _site.getCloudAlertSettings();
				// A notify type above 0 means notifications were on; checking chkNotifyMe also
				// fires its listener, which enables the button.
				if (_settings.getNotifyType() > 0)
				{
					btnConfigureNotifications.setEnabled(true);
					chkNotifyMe.setChecked(true);
				}
				else
				{
					btnConfigureNotifications.setEnabled(false);
				}
				
				if (_site.getSaveContent())
				{
					chkSaveContent.setChecked(true);
				}
				if (_site.isCloudEnabled())
				{
					cloudSettings.setVisibility(View.VISIBLE);
					chkNotifyMe.setVisibility(View.VISIBLE);
					chkEnableCloud.setChecked(true);
					
					// If we're refreshing refresh (heh) settings
					if (_site.getCloudRefreshInterval() > -1)
					{
						setRefreshState(true);
						refreshCheck.setChecked(true);
						// Gives -1 if the stored interval is not one of the listed hours.
						int refreshposition = refreshIntervals.getPosition(_site.getCloudRefreshInterval());
						refreshSpinner.setSelection(refreshposition);
					}
					
					int position = intervals.getPosition(_site.getFrequency());
					spinnerInterval.setSelection(position);
				}
				else
				{
					cloudSettings.setVisibility(View.GONE);
				}
				
				siteName.setText(_site.getName());
				String partialUrl = _site.getUrl().replaceFirst("https?://", "");				
				boolean useCustomName = _site.getName().equalsIgnoreCase(partialUrl) == false;
				setCustomName.setChecked(useCustomName);
				displayNameFields(useCustomName);
				try {
					// The URL is parsed only to pick the protocol; if it is malformed, neither the
					// spinner nor the URL box is filled.
					URL url = new URL(_site.getUrl());
					if (url.getProtocol().equalsIgnoreCase("https"))
					{
						protocolSpinner.setSelection(0);
					}
					else
					{
						protocolSpinner.setSelection(1);
					}
					textBox.setText(partialUrl);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			}
		}
		
    	testButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				testSiteBrowser();
			}
		});
		
		testApiButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				testSite();
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				saveSite();
			}
		});
	}

	/**
	 * Only enables or disables the refresh controls; the checkbox's checked state is set
	 * separately.
	 */
	protected void setRefreshState(boolean isChecked) {
		refreshSpinner.setEnabled(isChecked);
		refreshHours.setEnabled(isChecked);
		refreshEvery.setEnabled(isChecked);
	}

	protected void displayNameFields(boolean isChecked) {
		int visibility = isChecked ? View.VISIBLE : View.GONE;
		
		siteName.setEnabled(isChecked);
		siteName.setVisibility(visibility);
		siteNameLabel.setEnabled(isChecked);
		siteNameLabel.setVisibility(visibility);		
	}
	
	/***
	 * Get the name of the site based on either the text box or url depending on whether name is custom.
	 */
	private String getName()
	{
		// Without a custom name, the URL text as typed (untrimmed, without the scheme from the
		// spinner) becomes the name.
		return setCustomName.isChecked() ? siteName.getText().toString().trim() : textBox.getText().toString();
	}
    
    private void showNotificationSettingsDialog()
    {
    	View editLayout = getLayoutInflater().inflate(R.layout.notify_settings, null);
		// The wrapper is kept in a field so the OK handler can read the values edited in the
		// dialog's view.
		_wrapper = new EditNotificationDialogWrapper(this, editLayout, _settings);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Notification Settings").setView(editLayout)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Only OK copies the edited settings back; Cancel leaves _settings
						// unchanged.
						processNotificationSettings(_wrapper);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    private void processNotificationSettings(EditNotificationDialogWrapper wrapper)
    {
    	_settings = wrapper.getSettings();
    }
    
    public void registerForPush()
    {    	
    	// Registration is requested only when no id is stored under "Id"; the empty default means
    	// none has been saved.
    	String id = getSharedPreferences("RegistrationId", MODE_PRIVATE).getString("Id", "");
    	if (id.equals(""))
    	{
	    	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    	// The broadcast PendingIntent identifies this app to the push registration service.
	    	registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
	    	registrationIntent.putExtra("sender", "push-sender@mail.example");
	    	startService(registrationIntent);
	    }
    }
    
    @Override
    public void finish()
    {
    	// For a widget launch, the result has to be set before super.finish() for the caller to
    	// receive RESULT_OK.
    	if (isFromWidget)
    	{
    		  Intent mIntent = new Intent();
			  setResult(RESULT_OK, mIntent);				
    	}
    	
    	super.finish();
    }
    
	/**
	 * A URL counts as valid when HttpGet accepts it as a URI; no network request is made here.
	 */
	private boolean validUrl(String url) {
		boolean isValid = false;
		try {
			HttpGet request = new HttpGet(url);
			isValid = true;
		} catch (IllegalArgumentException ex) {

		}
		return isValid;
	}
    
    protected String getUrl()
    {
    	String protocol = protocolSpinner.getSelectedItem().toString();
    	String url = textBox.getText().toString().trim().replaceFirst("https?://", "").replace(" ", "");
    	return protocol + url;
    }
    
    /**
     * Called on the UI thread when the task completes or is re-attached; clearing _runTest means
     * nothing is retained on the next configuration change.
     */
    public void SetResult(SiteResponse result) {
		statusText.setText("Status Code: " + Integer.toString(result.getStatusCode()));
		pageText.setText(result.getMessage());
		statusText.setVisibility(View.VISIBLE);
		pageText.setVisibility(View.VISIBLE);
		_runTest = null;
	}
    
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching dismisses the progress dialog tied to the old activity before the task is
		// passed to the new instance.
		if (_runTest != null)
			_runTest.setActivity(null);

		return _runTest;
	}
    
    public void SetCloudResult(CloudUpdateResponse response)
    {
    	// Push registration is requested only after a successful EnableSite response with Notify
    	// Me checked.
    	if (response.getSuccess() && response.getAction() == CloudAction.EnableSite && chkNotifyMe.isChecked())
    	{
    		registerForPush();
    	}
    	
    	if (response.getSuccess())
    	{
    		// For a new site, the server's copy is added to local storage and becomes _site, so
    		// the alarm below gets the id assigned locally.
    		if (this._site == null)
    		{
    			_site = response.getSite();
	    		_site = getSiteCheckerApplication().AddSite(_site.getName(), _site.getGuid(), _site.getUrl(), _site.isCloudEnabled(), _site.getFrequency(), _site.getSaveContent(), _site.getCloudAlertSettings(), _site.getCloudRefreshInterval());
    		}
    		else
    		{    			
    			Site site = response.getSite();
    			_site.setName(site.getName());
    			_site.setUrl(site.getUrl());
    			_site.setCloudEnabled(site.isCloudEnabled());
    			_site.setSaveContent(site.getSaveContent());
    			_site.setCloudAlertSettings(site.getCloudAlertSettings());
    			_site.setCloudRefreshInterval(site.getCloudRefreshInterval());
    			// The check frequency is taken from the spinner rather than from the response.
    			int freq = (Integer)spinnerInterval.getSelectedItem();
    	    	_site.setFrequency(freq);
    			    	
    			getSiteCheckerApplication().UpdateSite(_site);
				ConfigureSiteWidgetActivity.UpdateSiteWidgets(this, _site.getId());
    		}
    		// Uses the refresh flag and interval from the server response. The existing alarm is
    		// cancelled first, so a disabled refresh removes any earlier schedule.
    		configurePeriodicAlarm(response.isRefreshEnabled(), _site.getId(), response.getRefreshInterval());
    		if (isFromWidget)
    		{
    			finish();
    		}
    		else
    		{
    			final Intent intent = new Intent(AddSiteActivity.this, SiteCheckerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
    		}
    	}
    	else
    	{
    		// On failure, the server's message is shown and the user stays on this screen to
    		// retry.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(response.getMessage())
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
    	}
    }
    
    private void testSiteBrowser()
    {
    	// The same validation guards both the browser test and the API test.
    	if (validUrl(getUrl()) == false)
		{
			Toast.makeText(AddSiteActivity.this, "Invalid URL specified", Toast.LENGTH_SHORT).show();
		}
    	else
    	{
    		EasyTracker.getTracker().trackEvent("AddEdit", "TestInBrowser", "", -1);
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		Uri url = Uri.parse(getUrl());
    		i.setData(url);
    		startActivity(i);
    	}
    }
    
    private void testSite()
    {	
		if (validUrl(getUrl()) == false)
		{
			Toast.makeText(AddSiteActivity.this, "Invalid URL specified", Toast.LENGTH_SHORT).show();
		}
		else
		{
			EasyTracker.getTracker().trackEvent("AddEdit", "TestApi", "",-1);		
			// Previous results are hidden while the new test runs.
			statusText.setVisibility(View.GONE);
			pageText.setVisibility(View.GONE);
			_runTest = new TestSiteTask(this);
			_runTest.execute(getUrl());
		}
    }
    
    private void saveSite()
    {
    	// Validation order is empty text, then an invalid URL, then an empty name; the first
    	// failure sets an error on its field and nothing is saved.
    	if (textBox.getText().toString().replace(" ", "").trim().length() == 0)
    	{
    		textBox.setError("Please specify a valid url");    		
    	}
    	else if (!validUrl(getUrl()))
    	{
    		textBox.setError("Invalid URL specified");
    	}
    	else if (getName().length() == 0) {
			siteName.setError("Please specify a name");
		}
    	else
    	{
			SiteCheckerApplication s = getSiteCheckerApplication();
	    	boolean currentCloudState = false;
	    	boolean isCloud = chkEnableCloud.isChecked();
	    	EasyTracker.getTracker().trackEvent("AddEdit", "EnableInCloud", String.valueOf(isCloud), -1);
	    	boolean isSaveContent = chkSaveContent.isChecked();
	    	boolean showPopup = _settings.isShowPopup();
	    	boolean vibrate = _settings.isVibrate();
	    	boolean ring = _settings.isRing();
	    	int notifyType = 0;
	    	int notifyAfterX = 0;
	    	// -1 means no cloud refresh, matching the "> -1" check used when loading the site in
	    	// setupViews.
	    	int refreshCloudInterval = -1;
	    	if (refreshCheck.isChecked())
	    	{
	    		refreshCloudInterval = (Integer)refreshSpinner.getSelectedItem();
	    	}
	    	
	    	// Without Notify Me, the type and failure count are zero, while popup, vibrate and
	    	// ring are still copied from _settings.
	    	if (chkNotifyMe.isChecked())
	    	{
	    		notifyType = _settings.getNotifyType();
	    		notifyAfterX = _settings.getNotifyAfterXFailures();
	    	}
	    	
	    	if (_site == null)
	    	{
		    	int freq = (Integer)spinnerInterval.getSelectedItem();
		    	// If we don't have _site then we're doing an add
		    	Site site = new Site(getName(), -1, getUrl(), "-1", new Date(), UUID.randomUUID(), isCloud, freq, isSaveContent, new CloudAlertSettings(notifyType, notifyAfterX, showPopup, vibrate, ring), refreshCloudInterval);
		    	
		    	// Cloud adds go through the server, and the local store happens in SetCloudResult
		    	// after a successful response.
		    	if (isCloud)
		    	{
		    		SaveCloudSiteTask saveCloud = new SaveCloudSiteTask(this, s.getUserGuid().toString(), CloudAction.EnableSite, refreshCheck.isChecked(), refreshCloudInterval);
			    	saveCloud.execute(site);
		    	}
		    	else
		    	{
		    		_site = s.AddSite(site.getName(), site.getGuid(), site.getUrl(), site.isCloudEnabled(), site.getFrequency(), site.getSaveContent(), site.getCloudAlertSettings(), refreshCloudInterval);
		    	}
	    	}
	    	else
	    	{
	    		currentCloudState = _site.isCloudEnabled();
	    		// We're editing
		    	int freq = (Integer)spinnerInterval.getSelectedItem();
	    		Site site = new Site(getName(), _site.getId(), getUrl(), "-1", new Date(), _site.getGuid(), isCloud, freq, isSaveContent, new CloudAlertSettings(notifyType, notifyAfterX, showPopup, vibrate, ring), refreshCloudInterval);
	    		
	    		// The update is purely local only when the cloud setting stays off. Turning cloud
	    		// on or off, or editing a cloud site, goes through the server with EnableSite or
	    		// DisableSite.
	    		if (!isCloud && isCloud == currentCloudState)
	    		{
	    			// Cloud state unchanged and off -- just update locally.
	    			_site.setName(site.getName());
	    			_site.setUrl(site.getUrl());
	    			_site.setFrequency(site.getFrequency());
	    			_site.setCloudEnabled(site.isCloudEnabled());
	    			_site.setSaveContent(site.getSaveContent());
	    			_site.setCloudAlertSettings(site.getCloudAlertSettings());
	    			_site.setCloudRefreshInterval(refreshCloudInterval);
	    			s.UpdateSite(site);
	    		}
	    		else
	    		{
	    			String userId = getSiteCheckerApplication().getUserGuid().toString();
	    			CloudAction action = isCloud ? CloudAction.EnableSite : CloudAction.DisableSite;
	    			SaveCloudSiteTask saveCloud = new SaveCloudSiteTask(this, userId, action, refreshCheck.isChecked(), (Integer)refreshSpinner.getSelectedItem());
	    	    	saveCloud.execute(site);
	    		}
	    	}
	    	
	    	// Call back will notify us through our delegate
	    	if (!isCloud && isCloud == currentCloudState)
	    	{
	    		if (isFromWidget)
	    		{
	    			finish();
	    		}
	    		else
	    		{
	    			final Intent intent = new Intent(AddSiteActivity.this, SiteCheckerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
	    		}
	    	}
    	}
    }
	
	/**
	 * The intent data "timer:<siteId>" makes each site's PendingIntent distinct, since extras are
	 * ignored when matching PendingIntents; removeScheduledAlarm builds the same intent so it
	 * cancels the same alarm.
	 */
	private void configurePeriodicAlarm(boolean enable, long siteId, int interval)
	{
		Intent i = new Intent(this, AlarmGetHistoryForSite.class);
		i.setData(Uri.parse("timer:" + siteId));
		i.putExtra("siteId", siteId);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);		
		
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Always cancel any existing alarms.
		removeScheduledAlarm(siteId, this);
		
		if (enable)
		{
			// An interval not listed falls back to one day, and 0 gives one minute. For example, 6
			// gives 6 × INTERVAL_HOUR = 21,600,000 ms.
			long intervalStamp = AlarmManager.INTERVAL_DAY;
			switch (interval) {
			case 0:
				intervalStamp = 60 * (1000); // 1 minute
				break;
			case 1:
				intervalStamp = AlarmManager.INTERVAL_HOUR;
				break;
			case 3:
				intervalStamp = 3 * (AlarmManager.INTERVAL_HOUR);
				break;
			case 6:
				intervalStamp = 6 * (AlarmManager.INTERVAL_HOUR);
				break;
			case 12:
				intervalStamp = 12 * (AlarmManager.INTERVAL_HOUR);
				break;
			case 24:
				intervalStamp = AlarmManager.INTERVAL_DAY;
				break;
			}
			// The first run comes one interval from now, and later runs repeat at that period; the
			// alarm is inexact and wakes the device.
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalStamp, intervalStamp, pi);
		}
	}
	
	public static void removeScheduledAlarm(long siteId, Context context)
	{
		Intent i = new Intent(context, AlarmGetHistoryForSite.class);
		i.setData(Uri.parse("timer:" + siteId));
		i.putExtra("siteId", siteId);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);		
		am.cancel(pi);
		
	}
	
	/**
	 * Holds an activity reference that is swapped across configuration changes. The completed flag
	 * lets a re-attached activity receive a result that arrived while the task was detached.
	 */
	private class TestSiteTask extends AsyncTask<String, Integer, SiteResponse> {
		private SiteResponse _response;
		private AddSiteActivity activity;
		private ProgressDialog dialog;
		private boolean completed;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		private void showProgressDialog()
		{
			dialog.setMessage("Testing Site...");
			dialog.show();
		}
		
		public TestSiteTask(AddSiteActivity act) {
			activity = act;
			dialog = new ProgressDialog(act);
		}

		/**
		 * A null activity means detach, so the dialog is dismissed. If the task has already
		 * finished, the stored result goes to the new activity; otherwise a new progress dialog is
		 * shown on it.
		 */
		private void setActivity(AddSiteActivity activity) {
			if (activity == null)
			{
				dialog.dismiss();
			}
			else if (completed)
			{
				this.activity = activity;
				notifyActivityTaskCompleted();
			}
			else
			{
				this.activity = activity;
				this.dialog = new ProgressDialog(activity);
				showProgressDialog();
			}
		}

		private void notifyActivityTaskCompleted() {
			if (null != _response) {
				activity.SetResult(_response);
			}
		}

		@Override
		protected SiteResponse doInBackground(String... arg0) {
			HttpResponse response;
			String url = "";
			String responseString = "";
			int statusCode = 0;
			Date start = new Date();
			for (String s : arg0) {
				url = s;
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = null;
				try {
					httpGet = new HttpGet(s);
					response = client.execute(httpGet);
					StatusLine statusLine = response.getStatusLine();
					statusCode = statusLine.getStatusCode();
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					BufferedReader buff = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";

					while ((line = buff.readLine()) != null) {
						responseString += line;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				client.getConnectionManager().shutdown();
			}
			Date end = new Date();
			// Whole seconds by integer division, so 1.9 s becomes 1.
			long timeTaken = (end.getTime() - start.getTime()) / 1000;
			
			_response = new SiteResponse(statusCode, responseString, url, timeTaken);
			return _response;
		}

		protected void onPostExecute(SiteResponse result) {			
			// Completed is set before delivering the result so that setActivity knows to hand the
			// stored result to any later activity instead of reopening the dialog.
			completed = true;
			activity.SetResult(result);
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
