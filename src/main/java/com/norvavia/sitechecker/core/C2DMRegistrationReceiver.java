package com.norvavia.sitechecker.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvavia.sitechecker.DatabaseHelper;

/**
 * Receives C2DM's reply to the REGISTER request that AddSiteActivity.registerForPush sends: the id
 * is kept where registerForPush and PushNotificationReceiver read it, and posted to the cloud.
 */
public class C2DMRegistrationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()) && registrationId != null) {
			context.getSharedPreferences("RegistrationId", Context.MODE_PRIVATE).edit().putString("Id", registrationId).commit();
			SaveRegistrationCloudTask task = new SaveRegistrationCloudTask(DatabaseHelper.getUserId(context).toString(), CloudAction.AddDevice);
			task.execute(new MobileDevice(registrationId));
		}
	}
}
