/*
 * Tests of C2DM push handling: registration, test pushes sent from the edit screen, and real
 * pushes. enableWithPush saves a cloud-enabled site with ring and vibrate set, checks the REGISTER
 * service intent that the save starts, and then broadcasts a REGISTRATION reply. Pushes are taken
 * from CloudServer's per-device queue and handed to deliver, which turns each key/value map into
 * the extras of a RECEIVE broadcast. The results are read from Robolectric's notification manager
 * shadow, site_history and a placed widget.
 */
package com.norvavia.sitechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.norvavia.sitechecker.core.Site;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNotificationManager;

import cloud.CloudServer;

public class PushTest extends SiteCheckerTestBase {

	/** Enables a site in the cloud with notify-me (ring and vibrate), then answers C2DM's REGISTER. */
	static Site enableWithPush(String registrationId) {
		AddSiteActivity add = openAddScreen("/");
		((CheckBox) add.findViewById(R.id.chkCloudEnabled)).setChecked(true);
		((CheckBox) add.findViewById(R.id.chkNotifyMe)).setChecked(true);
		// Opens the push settings dialog; latestDialog then returns it for the ring and vibrate
		// boxes and its OK button.
		add.findViewById(R.id.add_configure_push).performClick();
		((CheckBox) latestDialog().findViewById(R.id.chkVibrate)).setChecked(true);
		((CheckBox) latestDialog().findViewById(R.id.chkRing)).setChecked(true);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work that the dialog's OK posted before the site is saved.
		idle();
		clickMenu(add, R.id.add_save_menu);

		// Taken right after the save, so the save must have started REGISTER as its first service.
		Intent register = shadowOf(app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		// C2DM's REGISTER needs an "app" extra that identifies the calling app.
		assertNotNull(register.getParcelableExtra("app"));
		// The category names the package, as C2DM addresses its broadcasts to one app's receiver.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app().getPackageName())
				.putExtra("registration_id", registrationId));
		idle();
		// The first site in the list, which is the one just saved only when the list was empty
		// before.
		return app().getSites().get(0);
	}

	static void deliver(Map<String, String> push) {
		// Every push value goes in as a String extra, the form in which C2DM delivers data.
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
		for (Map.Entry<String, String> extra : push.entrySet()) {
			receive.putExtra(extra.getKey(), extra.getValue());
		}
		app().sendBroadcast(receive);
		idle();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void registrationIdIsStoredAndSentToTheCloud() {
		enableWithPush("reg-13");
		// The id is kept in the "RegistrationId" preferences under "Id"; the "" default means it
		// is missing.
		assertEquals("reg-13", app().getSharedPreferences("RegistrationId", 0).getString("Id", ""));
		assertTrue(CloudServer.devices(app().getUserGuid().toString()).contains("reg-13"));
		// Each broken body is served as a 200 reply to AddDeviceId. The new id must still be
		// stored locally, and the broadcast must not throw.
		for (String body : BROKEN_REPLIES) {
			withCloudReply("AddDeviceId", body, () -> {
				app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app().getPackageName())
						.putExtra("registration_id", "reg-13-new"));
				idle();
			});
		}
		assertEquals("reg-13-new", app().getSharedPreferences("RegistrationId", 0).getString("Id", ""));
		// The cloud never recorded the new id, because only the broken handler answered while it
		// was sent.
		assertFalse(CloudServer.devices(app().getUserGuid().toString()).contains("reg-13-new"));
	}

	@Test
	public void simulatedDownPushShowsNotificationAndSavesNoHistory() {
		Site site = enableWithPush("reg-14");
		Intent edit = new Intent(app(), AddSiteActivity.class).putExtra("site_id", site.getId());
		AddSiteActivity add = launch(Robolectric.buildActivity(AddSiteActivity.class, edit));
		// The menu is built by hand so that onPrepareOptionsMenu can decide visibility; the item
		// must show when editing a site with push set up.
		RoboMenu menu = new RoboMenu(add);
		add.onCreateOptionsMenu(menu);
		add.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.edit_test_push_down).isVisible());
		clickMenu(add, R.id.edit_test_push_down);

		// takePushes empties the queue for this device; one push, since the user has one device.
		List<Map<String, String>> pushes = CloudServer.takePushes("reg-14");
		assertEquals(1, pushes.size());
		assertEquals("500", pushes.get(0).get("NewStatus"));
		deliver(pushes.get(0));
		Notification shown = notifications().getNotification(0);
		assertEquals("Attention! " + site.getName() + " is having problems!", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.cloud_image_down, shown.icon);
		// The push carries IsTest "1", and no history row must be saved for it.
		assertEquals("0", DbQuery.first("select count(*) from site_history"));
	}

	@Test
	public void realPushNotifiesSavesHistoryAndRedrawsWidgetUnlessDeviceIsUnknown() throws Exception {
		Site site = enableWithPush("reg-15");
		int widgetId = WidgetTest.placeWidget(0);
		// OldStatus 500 going to NewStatus 200 is a recovery; IsTest "0" marks a real check, and
		// HistoryId is random so the push is new.
		Map<String, String> push = Map.of("SiteId", site.getGuid().toString(), "HistoryId", UUID.randomUUID().toString(), "NewStatus", "200",
				"OldStatus", "500", "DateRan", "2026-01-01 10:00:00", "IsTest", "0", "RegistrationId", "reg-15", "TimeTaken", "2");
		deliver(push);

		Notification shown = notifications().getNotification(0);
		assertEquals("Don't worry, " + site.getName() + " is back up!", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.cloud_image, shown.icon);
		// Masks the defaults to check that the sound bit, set by the ring box, is on.
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);
		assertNotNull(shown.vibrate);
		// ran_from is 1 for a result that came from the cloud; time_taken is the push's "2".
		assertEquals("200|2|1", DbQuery.first("select status || '|' || time_taken || '|' || ran_from from site_history where site_id = ?", String.valueOf(site.getId())));
		assertEquals("Status: 200", WidgetTest.widgetText(widgetId, R.id.widget_server_status));

		// A second site's alert opens the list on that site, not on the first alert's.
		Site other = addLocalSite("Other", "/down");
		// Map.of gives an immutable map, so changed pushes start from a copy.
		Map<String, String> otherPush = new HashMap<String, String>(push);
		otherPush.put("SiteId", other.getGuid().toString());
		deliver(otherPush);
		// Both alerts use id 0, so the second replaces the first; its tap intent must carry the
		// second site's row id.
		Intent tap = shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent();
		assertEquals(other.getId(), tap.getLongExtra("siteId", -1));

		String userId = app().getUserGuid().toString();
		// Registers another device for the same user straight on the cloud, as an older install
		// would.
		postToCloud("AddDeviceId", "userId=" + userId + "&deviceId=old-reg&deviceType=1&deviceDescription=old");
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Map<String, String> stale = new HashMap<String, String>(push);
		stale.put("RegistrationId", "old-reg");
		// The push names a registration id that differs from the stored "reg-15". It must show
		// nothing, and the app must remove that id from the cloud while keeping its own.
		deliver(stale);
		assertEquals(0, notifications().size());
		assertFalse(CloudServer.devices(userId).contains("old-reg"));
		assertTrue(CloudServer.devices(userId).contains("reg-15"));
	}
}
