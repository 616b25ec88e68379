/*
 * Reads the new user id and the sync-sites choice from a dialog view, finding each widget once on
 * first use. It also checks that the id parses as a UUID.
 */
package com.norvavia.sitechecker.core;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norvavia.sitechecker.R;

import java.util.UUID;

public class EditUserIdDialogWrapper 
{
	private EditText _userIdField;
	private CheckBox _chkSyncSites;
	private View _view;
	
	public EditUserIdDialogWrapper(View view)
	{
		_view = view;
	}	
	
	public String getNewUserId()
	{
		if (_userIdField == null)
			_userIdField = (EditText)_view.findViewById(R.id.edit_user_newId);
		
		return _userIdField.getText().toString();
	}
	
	public boolean getSyncSites()
	{
		if (_chkSyncSites == null)
			_chkSyncSites = (CheckBox)_view.findViewById(R.id.edit_chk_setSitesFromCloud);		
		
		return _chkSyncSites.isChecked();		
	}
	
	/**
	 * On failure it shows an error on the id field. getNewUserId has already looked the field up,
	 * so the field is set by then.
	 */
	public boolean isNewIdValid()
	{
		try
		{
			UUID.fromString(getNewUserId());
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			_userIdField.setError("Please enter a valid id");
			return false;
		}
	}
	
	public View getView()
	{
		return _view;
	}
}
