package com.norvavia.sitechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvavia.sitechecker.core.Site;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class CloudTest extends SiteCheckerTestBase {

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	static void removeFromList(SiteCheckerActivity main, int row) {
		chooseAction(main, row, 4);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void removeSiteAsksTheCloudThenRemovesItLocally() {
		addLocalSite("Local only", "/");
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		removeFromList(main, 0);
		assertEquals(0, app().getSites().size());

		AddSiteActivity add = openAddScreen("/");
		((CheckBox) add.findViewById(R.id.chkCloudEnabled)).setChecked(true);
		((CheckBox) add.findViewById(R.id.add_refresh)).setChecked(true);
		clickMenu(add, R.id.add_save_menu);
		addLocalSite("Second local", "/down");
		assertEquals(1, alarms().getScheduledAlarms().size());

		main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		removeFromList(main, 1);
		assertEquals(1, app().getSites().size());
		removeFromList(main, 0);
		assertEquals("Cloud operation completed, removing site locally.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app().getSites().size());
		assertEquals("0", DbQuery.first("select count(*) from sites"));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void enableOnAddThenDisableOnEditWithRefreshAlarm() throws Exception {
		AddSiteActivity add = openAddScreen("/");
		((CheckBox) add.findViewById(R.id.chkCloudEnabled)).setChecked(true);
		((Spinner) add.findViewById(R.id.spinInterval)).setSelection(1);
		((CheckBox) add.findViewById(R.id.chkNotifyMe)).setChecked(true);
		add.findViewById(R.id.add_configure_push).performClick();
		AlertDialog settings = latestDialog();
		((RadioButton) settings.findViewById(R.id.add_notify_onfailure)).setChecked(true);
		((Spinner) settings.findViewById(R.id.add_notify_spinNotifyAfter)).setSelection(2);
		((CheckBox) settings.findViewById(R.id.chkVibrate)).setChecked(true);
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		((CheckBox) add.findViewById(R.id.add_refresh)).setChecked(true);
		((Spinner) add.findViewById(R.id.add_spin_refresh)).setSelection(2);
		clickMenu(add, R.id.add_save_menu);

		Site site = app().getSites().get(0);
		assertEquals("1|10|2|3|1|0", DbQuery.first("select cloud_enabled || '|' || frequency || '|' || notifytype || '|' || notifyafterxfailures || '|' || alert_vibrate || '|' || alert_ring from sites"));
		assertTrue(postToCloud("GetSitesByUserId", "userId=" + app().getUserGuid()).contains("\"SecondsInterval\":\"600\""));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		Robolectric.buildService(AlarmGetHistoryForSite.class, fired).create().startCommand(0, 1);
		idle();
		assertEquals("200", DbQuery.first("select status from site_history where ran_from = 1 and site_id = ?", String.valueOf(site.getId())));

		Intent edit = new Intent(app(), AddSiteActivity.class).putExtra("site_id", site.getId());
		add = launch(Robolectric.buildActivity(AddSiteActivity.class, edit));
		assertTrue(((CheckBox) add.findViewById(R.id.chkCloudEnabled)).isChecked());
		((CheckBox) add.findViewById(R.id.chkCloudEnabled)).setChecked(false);
		clickMenu(add, R.id.add_save_menu);
		assertFalse(site.isCloudEnabled());
		assertEquals("0", DbQuery.first("select cloud_enabled from sites"));
		assertTrue(postToCloud("GetSitesByUserId", "userId=" + app().getUserGuid()).contains("\"CloudEnabled\":false"));
	}

	@Test
	public void brokenCloudRepliesLeaveTheSitesAsTheyWere() {
		addLocalSite("Local only", "/");
		for (String body : BROKEN_REPLIES) {
			withCloudReply("EnableSiteInCloud", body, () -> {
				AddSiteActivity add = openAddScreen("/down");
				((CheckBox) add.findViewById(R.id.chkCloudEnabled)).setChecked(true);
				clickMenu(add, R.id.add_save_menu);
				assertFalse(add.isFinishing());
			});
			withCloudReply("DeleteSiteInCloud", body, () -> removeFromList(launch(Robolectric.buildActivity(SiteCheckerActivity.class)), 0));
			withCloudReply("GetSitesByUserId", body, () -> {
				OptionsActivity options = launch(Robolectric.buildActivity(OptionsActivity.class));
				options.findViewById(R.id.options_btn_get_sites).performClick();
				latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				idle();
				assertFalse(options.isFinishing());
			});
		}
		assertEquals(1, app().getSites().size());
		assertEquals("Local only", DbQuery.first("select site_name from sites"));
	}

	@Test
	public void optionsShowIdVersionTrackingAndSyncReplacesLocalSites() {
		enableInCloud("/");
		addLocalSite("Local only", "/down");
		ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class);
		OptionsActivity options = launch(controller);

		String userId = app().getUserGuid().toString();
		assertEquals(userId, ((TextView) options.findViewById(R.id.options_current_id)).getText().toString());
		assertEquals("2.0", ((TextView) options.findViewById(R.id.options_current_version)).getText().toString());
		options.findViewById(R.id.options_copy_id).performClick();
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(userId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		((CheckBox) options.findViewById(R.id.chkTracking)).setChecked(false);
		controller.pause();
		assertFalse(app().getTracking());
		options.findViewById(R.id.pref_whats_new).performClick();
		assertEquals("What's New", shadowOf(latestDialog()).getTitle().toString());

		options.findViewById(R.id.options_btn_get_sites).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, app().getSites().size());
		assertEquals(Integer.valueOf(5), app().getSites().get(0).getFrequency());
		assertTrue(app().getSites().get(0).isCloudEnabled());
		assertTrue(options.isFinishing());
	}

	@Test
	public void changeUserIdRefusesAnInvalidIdAndSyncsAValidOne() throws Exception {
		String otherUser = UUID.randomUUID().toString();
		postToCloud("EnableSiteInCloud", "userId=" + otherUser + "&siteId=" + UUID.randomUUID() + "&name=Other&url=" + SITE_URL
				+ "&frequencySeconds=1200&saveContent=false&notifyType=1&notifyAfterXFailuresInARow=2");
		addLocalSite("Mine", "/");
		OptionsActivity options = launch(Robolectric.buildActivity(OptionsActivity.class));

		options.findViewById(R.id.options_btn_change_id).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog change = latestDialog();
		((EditText) change.findViewById(R.id.edit_user_newId)).setText("not-an-id");
		change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Id is invalid", ShadowToast.getTextOfLatestToast());
		assertEquals("Mine", app().getSites().get(0).getName());

		((EditText) change.findViewById(R.id.edit_user_newId)).setText(otherUser);
		((CheckBox) change.findViewById(R.id.edit_chk_setSitesFromCloud)).setChecked(true);
		change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(otherUser, app().getUserGuid().toString());
		assertEquals(1, app().getSites().size());
		assertEquals("Other", app().getSites().get(0).getName());
		assertEquals(Integer.valueOf(20), app().getSites().get(0).getFrequency());
	}

	@Test
	public void purchaseUploadedAndGoProHiddenOnlyWithProInstalled() {
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.main_go_pro).isVisible());
		clickMenu(main, R.id.main_go_pro);
		assertEquals("market://details?id=com.norvavia.sitechecker.pro", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(0, app().getSharedPreferences("PurchaseInfo", 0).getInt("timesSent", 0));

		Signature signature = new Signature("0123456789abcdef");
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[] { signature };
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.norvavia.sitechecker.pro";
		pro.signatures = new Signature[] { signature };
		shadowOf(app().getPackageManager()).installPackage(pro);

		main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		assertEquals(1, app().getSharedPreferences("PurchaseInfo", 0).getInt("timesSent", 0));
		assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.main_go_pro).isVisible());
	}
}
