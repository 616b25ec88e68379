/*
 * Runs the settings screen: it reads the tracking flag, the user GUID and the app version from the
 * application object into views, reloads the tracking box on resume and saves it on pause. Two
 * destructive actions each sit behind a confirmation dialog: changing the user id, which stores
 * the entered id and may start a sync, and re-downloading sites for the current id. Both start a
 * SyncSitesTask built with this activity. SetCloudResult takes a sync response, replaces all local
 * sites with the cloud ones and closes the screen. Copying the id to the clipboard is offered only
 * on Honeycomb and later.
 */
package com.norvavia.sitechecker;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavia.sitechecker.core.BaseSiteCheckerActivity;
import com.norvavia.sitechecker.core.CloudAction;
import com.norvavia.sitechecker.core.CloudAlertSettings;
import com.norvavia.sitechecker.core.CloudSite;
import com.norvavia.sitechecker.core.CloudSiteSyncResponse;
import com.norvavia.sitechecker.core.EditUserIdDialogWrapper;
import com.norvavia.sitechecker.core.SyncSitesTask;

import java.util.UUID;

public class OptionsActivity extends BaseSiteCheckerActivity
{
	private CheckBox _track;
	private ImageView _helpTracking;
	private TextView _txtCurrentId, _version;
	private ImageButton _copy;
	/**
	 * Set only while the change-id popup is open. The Ok button clears it after a valid id and the
	 * Cancel button always clears it, so its listeners always read the wrapper of the dialog
	 * currently showing.
	 */
	private EditUserIdDialogWrapper _wrapper;
	private Button _btnSetUserId, _whatsNew;
	private View _btnGetSites;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_preferences);
		setActionBarText("Settings");
		setBackOnActionBar();

		setupViews();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		// The action bar home button goes back to SiteCheckerActivity with CLEAR_TOP, so an
		// instance already in the task is brought forward and the activities above it are closed.
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent intent = new Intent(OptionsActivity.this, SiteCheckerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The new id is stored first. A sync runs only when the wrapper reports that one was
	 * requested, and it receives the new id directly rather than reading it back from the
	 * application.
	 */
	private void processUserId(EditUserIdDialogWrapper wrapper)
	{
		getSiteCheckerApplication().setUserId(wrapper.getNewUserId());

		if (wrapper.getSyncSites())
		{
			syncSites(wrapper.getNewUserId());
		}
	}

	private void syncSites(String userId)
	{

		// A new task is built on each call with this activity and the SyncSites action, and the
		// user id is its only argument.
		SyncSitesTask sync = new SyncSitesTask(this, CloudAction.SyncSites);
		sync.execute(userId);
	}

	private void setupViews()
	{
		_track = (CheckBox) findViewById(R.id.chkTracking);

		// This only fills the initial state. onResume reloads it and onPause writes it back, so
		// the box needs no change listener.
		_track.setChecked(getSiteCheckerApplication().getTracking());

		_btnSetUserId = (Button) findViewById(R.id.options_btn_change_id);

		_btnSetUserId.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				confirmUserIdChange();
			}
		});
		
		_btnGetSites = (Button) findViewById(R.id.options_btn_get_sites);

		_btnGetSites.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				confirmOverwrite();
			}
		});
		
		
		_whatsNew = (Button) findViewById(R.id.pref_whats_new);
		
		_whatsNew.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v) {
				
				SiteCheckerActivity.showWhatsNew(OptionsActivity.this);
				
			}
		});
		
		

		_helpTracking = (ImageView) findViewById(R.id.pref_help_tracking);
		_helpTracking.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(OptionsActivity.this);
				builder.setMessage(
					"Enabling this anonymous reporting functionality allows Northgate Labs to determine which features are used most often to better serve our clients.")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();

				alert.show();

			}
		});

		// copyToClipboard reads the id back from this text view rather than from the application.
		String id = getSiteCheckerApplication().getUserGuid().toString();
		_txtCurrentId = (TextView) findViewById(R.id.options_current_id);
		_txtCurrentId.setText(id);

		_copy = (ImageButton) findViewById(R.id.options_copy_id);
		_copy.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				copyToClipboard();
			}
		});

		// Below API 11 the copy button is hidden, because android.content.ClipboardManager and
		// ClipData do not exist there.
		if (!SupportsClipboard())
		{

			_copy.setVisibility(View.GONE);
		}
		
		
		SiteCheckerApplication.getVersion(this);

		_version = (TextView) findViewById(R.id.options_current_version);
		_version.setText(SiteCheckerApplication.getVersion(this));
	}

	protected void copyToClipboard()
	{
		// The version check is repeated because this method is protected and can be reached
		// without the button.
		if (SupportsClipboard())
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("simple text", _txtCurrentId.getText().toString());
			clipboard.setPrimaryClip(clip);
			Toast.makeText(this, "User Id has been copied to clipboard", Toast.LENGTH_SHORT).show();
		}

	}
	
	@SuppressWarnings("deprecation")
	private boolean SupportsClipboard()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * First step of a two-dialog flow. Yes opens the edit popup; No has an empty handler and just
	 * lets the dialog dismiss.
	 */
	protected void confirmUserIdChange()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
			"Please only use this feature under the advice of a Northgate Labs representive.  Your existing sites and history will be removed and your pro license may be affected (if applicable)."
					+ "\n\nAre you sure that you want to continue?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Change Id?")
				.setPositiveButton("Yes, Continue", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						showChangeUserIdPopup();
					}
				})
				.setNegativeButton("No, Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	private void showChangeUserIdPopup()
	{
		// The layout is inflated with no parent because the dialog takes it through setView.
		View view = getLayoutInflater().inflate(R.layout.edit_userid, null);

		TextView currentId = (TextView) view.findViewById(R.id.edit_user_currentId);

		String id = getSiteCheckerApplication().getUserGuid().toString();

		currentId.setText(id);

		_wrapper = new EditUserIdDialogWrapper(view);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setView(view)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Only a valid id is cancelled, stored and released. For an invalid id the
						// listener only shows a toast, and _wrapper stays set.
						if (_wrapper.isNewIdValid())
						{
							dialog.cancel();
							processUserId(_wrapper);
							_wrapper = null;
						}
						else
						{
							Toast.makeText(OptionsActivity.this, "Id is invalid", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
						_wrapper = null;
					}
				});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void confirmOverwrite()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
			"Please use this feature carefully.  Your existing sites and history will be removed." + "\n\nAre you sure that you want to continue?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Delete Local Sites?")
				.setPositiveButton("Yes, Continue", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// This reuses the current GUID, unlike the change-id path, which passes
						// the newly entered id.
						syncSites(getSiteCheckerApplication().getUserGuid().toString());
					}
				})
				.setNegativeButton("No, Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}// end confirm method

	@Override
	protected void onPause()
	{

		super.onPause();
		// The checkbox state is persisted each time the screen leaves the foreground.
		getSiteCheckerApplication().setTracking(_track.isChecked());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads the flag so that a value changed while this screen was paused is shown.
		_track.setChecked(getSiteCheckerApplication().getTracking());
	}

	/**
	 * A null response or getSuccess() false leaves everything untouched.
	 */
	public void SetCloudResult(CloudSiteSyncResponse result)
	{
		if (result != null && result.getSuccess())
		{
			SiteCheckerApplication app = (SiteCheckerApplication) getApplication();
			// All existing sites are deleted before any cloud site is added, so the response fully
			// replaces the local list instead of merging with it.
			app.DeleteExistingSites();

			for (CloudSite cloudSite : result.getCloudSites())
			{

				// Frequency values arrive as strings and are parsed here. A non-numeric value
				// makes parseInt throw NumberFormatException partway through the loop, after the
				// deletion above.
				Integer afterX = Integer.parseInt(cloudSite.getFrequency().getNotifyAfterXFailuresInARow());

				// The interval is converted from seconds to minutes by integer division: for
				// example 300 gives 5 and 90 gives 1. The alert settings use the parsed notify
				// type and failure count with three false flags, and -1 is passed as the last
				// argument.
				app.AddExistingSite(UUID.fromString(cloudSite.getSiteId()), cloudSite.getName(), cloudSite.getUrl(), cloudSite.isCloudEnabled(),
					Integer.parseInt(cloudSite.getFrequency().getSecondsInterval()) / 60, cloudSite.isSaveContent(),
					new CloudAlertSettings(Integer.parseInt(cloudSite.getFrequency().getNotifyType()), afterX, false, false, false), -1);

			}
			
			Toast.makeText(this, "Sites successfully downloaded from the cloud.", Toast.LENGTH_LONG).show();
			// The activity closes only after a successful download. When there is no result or
			// getSuccess() is false, nothing is changed and no message is shown.
			finish();

		}
	}

}// end Options
