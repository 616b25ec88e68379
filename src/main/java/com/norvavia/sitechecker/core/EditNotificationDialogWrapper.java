/*
 * Binds the alert settings dialog to a CloudAlertSettings object. The constructor finds the
 * widgets, fills the spinner with 1 to 10 and copies the settings onto the widgets. getSettings
 * copies the widget state back into that same object and returns it. When no settings are passed,
 * it uses a default with type 0, count 0 and every flag off.
 */
package com.norvavia.sitechecker.core;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.norvavia.sitechecker.R;

public class EditNotificationDialogWrapper
{
	private final View _view;
	private RadioButton onChangeRadio;
	private Spinner notifyAfterSpinner;
	private RadioButton onFailureRadio;
	private Button btnTestPush;
	private Button btnTestPushFail;
	private CheckBox chkShowPopup;
	private CheckBox chkVibrate;
	private CheckBox chkRing;	
	private final Context _context;
	private final CloudAlertSettings _alertSettings;
	
	private void setupViews()
	{
		onChangeRadio = (RadioButton)_view.findViewById(R.id.add_notify_onchange);		
		// Checked by default, then overridden below by the stored notify type.
		onChangeRadio.setChecked(true);
		onFailureRadio = (RadioButton)_view.findViewById(R.id.add_notify_onfailure);		
		notifyAfterSpinner = (Spinner)_view.findViewById(R.id.add_notify_spinNotifyAfter);
		chkShowPopup = (CheckBox)_view.findViewById(R.id.chkPopupMessage);
		chkVibrate = (CheckBox)_view.findViewById(R.id.chkVibrate);
		chkRing = (CheckBox)_view.findViewById(R.id.chkRing);
		
		// The spinner items are the Integers 1 to 10, so an item's position equals its value minus
		// one.
		ArrayAdapter<Integer> notifyintervals = new ArrayAdapter<Integer>(_context, android.R.layout.simple_spinner_item);
		notifyintervals.add(1);
		notifyintervals.add(2);
		notifyintervals.add(3);
		notifyintervals.add(4);
		notifyintervals.add(5);
		notifyintervals.add(6);
		notifyintervals.add(7);
		notifyintervals.add(8);
		notifyintervals.add(9);
		notifyintervals.add(10);		
		notifyintervals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		notifyAfterSpinner.setAdapter(notifyintervals);	
		
		chkShowPopup.setChecked(_alertSettings.isShowPopup());
		chkVibrate.setChecked(_alertSettings.isVibrate());
		chkRing.setChecked(_alertSettings.isRing());
		
		// Type 1 selects on-change; 0, 2 or any other value selects on-failure.
		RadioButton notifyRadio = _alertSettings.getNotifyType() == 1 ? onChangeRadio : onFailureRadio;
		notifyRadio.setChecked(true);		

		// getPosition finds the stored count among the items; for example, a count of 3 gives
		// position 2.
		int notifyposition = notifyintervals.getPosition(_alertSettings.getNotifyAfterXFailures());		
		notifyAfterSpinner.setSelection(notifyposition);				
	}
	
	public EditNotificationDialogWrapper(Context context, View view, CloudAlertSettings alertSettings)
	{
		_context = context;
		_view = view;
		_alertSettings = alertSettings == null ? new CloudAlertSettings(0, 0, false, false, false) : alertSettings;		
		setupViews();
	}	
	
	/**
	 * Changes the passed-in settings object in place as well as returning it.
	 */
	public CloudAlertSettings getSettings()
	{				
		// Writes 1 for on-change and 2 otherwise, so a default type of 0 becomes 2 once saved.
		_alertSettings.setNotifyType(onChangeRadio.isChecked() ? 1 : 2);		
		// The items are Integer objects, so the selected item casts directly.
		_alertSettings.setNotifyAfterXFailures((Integer)notifyAfterSpinner.getSelectedItem());
		_alertSettings.setShowPopup(chkShowPopup.isChecked());
		_alertSettings.setVibrate(chkVibrate.isChecked());
		_alertSettings.setRing(chkRing.isChecked());
		
		return _alertSettings;
	}
}
