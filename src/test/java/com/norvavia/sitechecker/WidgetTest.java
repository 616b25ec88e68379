/*
 * Tests of the home-screen site widget through Robolectric's app widget manager shadow: placing
 * and configuring it, running checks from its buttons, the quick-launch popup, and cleanup when a
 * widget or site is deleted. placeWidget creates a widget, runs the configure screen with its id
 * and picks a row. The widget's views are then read back with getViewFor, which reflects the last
 * update sent to it. Robolectric only records services that are started, so runFromWidget builds
 * and runs TestSiteService itself from the recorded intent. PushTest reuses placeWidget and
 * widgetText.
 */
package com.norvavia.sitechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.service.TestSiteService;
import com.norvavia.sitechecker.widget.MonitorSiteWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends SiteCheckerTestBase {

	static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/** Places a widget and picks the site at that row on its configure screen. */
	static int placeWidget(int row) {
		// Creates the provider and inflates the layout, returning a new widget id.
		int widgetId = widgets().createWidget(MonitorSiteWidget.class, R.layout.widget_check_server_1x2);
		// setClass makes the configure action explicit.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app(), ConfigureSiteWidgetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		ConfigureSiteWidgetActivity activity = launch(Robolectric.buildActivity(ConfigureSiteWidgetActivity.class, configure));
		// No view is passed; the row serves as both position and id.
		activity.getListView().performItemClick(null, row, row);
		// A configure screen must return RESULT_OK with the same widget id, or the host drops the
		// widget.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return widgetId;
	}

	static String widgetText(int widgetId, int viewId) {
		return ((TextView) widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	static int widgetIcon(int widgetId) {
		// The resource the icon was created from identifies which state drawable is shown.
		return shadowOf(((ImageView) widgets().getViewFor(widgetId).findViewById(R.id.widget_server_icon)).getDrawable()).getCreatedFromResId();
	}

	/** Clicks a view of the widget and runs the service its pending intent starts. */
	static void runFromWidget(int widgetId, int viewId) {
		widgets().getViewFor(widgetId).findViewById(viewId).performClick();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(TestSiteService.class.getName(), started.getComponent().getClassName());
		// Runs onStartCommand with flags 0 and start id 1; idle then runs the posted widget update
		// and toast.
		Robolectric.buildService(TestSiteService.class, started).create().startCommand(0, 1);
		idle();
	}

	@Test
	public void configureDrawsTheWidgetAndItsMenuAddsASite() {
		Site local = addLocalSite("Plain", "/");
		// A second, cloud-enabled site, which is row 1 on the configure screen.
		enableInCloud("/");
		int plainWidget = placeWidget(0);
		assertEquals("Plain", widgetText(plainWidget, R.id.widget_server_name));
		// A site that was never checked shows N/A, "never" and the down icon.
		assertEquals("Status: N/A", widgetText(plainWidget, R.id.widget_server_status));
		assertEquals("Ran on: never", widgetText(plainWidget, R.id.widget_server_url));
		assertEquals(R.drawable.server_down, widgetIcon(plainWidget));
		// The widget id is mapped to the site's row id in preferences.
		assertEquals(Long.valueOf(local.getId()), ConfigureSiteWidgetActivity.loadSiteIdPref(app(), plainWidget));
		// The enabled broadcast is sent by hand; it must leave the provider component enabled.
		widgets().getAppWidgetProviderFor(plainWidget).onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), MonitorSiteWidget.class)));

		int cloudWidget = placeWidget(1);
		Spanned name = (Spanned) ((TextView) widgets().getViewFor(cloudWidget).findViewById(R.id.widget_server_name)).getText();
		// A cloud site's name carries one style span and a cloud icon.
		assertEquals(1, name.getSpans(0, name.length(), StyleSpan.class).length);
		assertEquals(R.drawable.server_down_cloud, widgetIcon(cloudWidget));

		int widgetId = widgets().createWidget(MonitorSiteWidget.class, R.layout.widget_check_server_1x2);
		Intent configure = new Intent(app(), ConfigureSiteWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		ConfigureSiteWidgetActivity activity = launch(Robolectric.buildActivity(ConfigureSiteWidgetActivity.class, configure));
		clickMenu(activity, R.id.widget_add_site);
		// The add screen is started for a result with "widget" set to true.
		Intent addIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(addIntent.getBooleanExtra("widget", false));
		AddSiteActivity add = launch(Robolectric.buildActivity(AddSiteActivity.class, addIntent));
		((Spinner) add.findViewById(R.id.add_protocol_spinner)).setSelection(1);
		((EditText) add.findViewById(R.id.url_text)).setText("127.0.0.1/new");
		clickMenu(add, R.id.add_save_menu);
		assertTrue(add.isFinishing());
		// Feeds the add screen's result back; the list then holds the two earlier sites plus the
		// new one.
		shadowOf(activity).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals(3, activity.getListAdapter().getCount());
	}

	@Test
	public void runButtonChecksTheSiteAndOpenToolShowsIt() {
		Site site = addLocalSite("Plain", "/");
		int widgetId = placeWidget(0);
		runFromWidget(widgetId, R.id.widget_server_run);

		assertEquals("200", DbQuery.first("select status from site_history"));
		assertEquals("Status: 200", widgetText(widgetId, R.id.widget_server_status));
		assertEquals(R.drawable.server_up, widgetIcon(widgetId));
		assertEquals("Plain", widgetText(widgetId, R.id.widget_server_name));
		assertEquals("Site check finished", ShadowToast.getTextOfLatestToast());

		// Sets this Site object to "-1"; after the list screen opens from the widget, the same
		// object must read "200" again.
		site.setStatus("-1");
		widgets().getViewFor(widgetId).findViewById(R.id.widget_server_open_tool).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		launch(Robolectric.buildActivity(SiteCheckerActivity.class, open));
		assertEquals("200", site.getStatus());
	}

	@Test
	public void quickLaunchPopupShowsStatusAndItsButtonsWork() {
		Site site = addLocalSite("Plain", "/");
		int widgetId = placeWidget(0);
		// Tapping the widget body opens the quick-launch popup.
		widgets().getViewFor(widgetId).findViewById(R.id.widget_layout).performClick();
		Intent tap = shadowOf(app()).getNextStartedActivity();
		WidgetQuickLaunchActivity popup = launch(Robolectric.buildActivity(WidgetQuickLaunchActivity.class, tap));
		assertEquals("(code: N/A)", ((TextView) popup.findViewById(R.id.q_status_1)).getText().toString());
		assertEquals("never", ((TextView) popup.findViewById(R.id.q_last_ran)).getText().toString());

		runFromWidget(widgetId, R.id.widget_server_run);
		// Relaunched with the same intent so that it reads the status after the run.
		popup = launch(Robolectric.buildActivity(WidgetQuickLaunchActivity.class, tap));
		assertEquals("(code: 200)", ((TextView) popup.findViewById(R.id.q_status_1)).getText().toString());
		assertEquals(Color.GREEN, ((TextView) popup.findViewById(R.id.q_status_1)).getCurrentTextColor());
		assertNotEquals("never", ((TextView) popup.findViewById(R.id.q_last_ran)).getText().toString());

		popup.findViewById(R.id.q_btn_edit).performClick();
		assertEquals(site.getId(), shadowOf(popup).getNextStartedActivity().getLongExtra("site_id", 0));
		popup.findViewById(R.id.q_btn_history).performClick();
		assertEquals(ViewSiteHistoryActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
		popup.findViewById(R.id.q_btn_browser).performClick();
		// The site was added with path "/", so the browser opens SITE_URL plus "/".
		assertEquals(SITE_URL + "/", shadowOf(popup).getNextStartedActivity().getDataString());
		// The test button starts the check service for this site and closes the popup.
		popup.findViewById(R.id.q_btn_test).performClick();
		assertEquals(site.getId(), shadowOf(app()).getNextStartedService().getLongExtra("site_id", 0));
		assertTrue(popup.isFinishing());

		// A new popup, since the last one is finishing.
		popup = launch(Robolectric.buildActivity(WidgetQuickLaunchActivity.class, tap));
		popup.findViewById(R.id.q_btn_close).performClick();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void deletingWidgetOrSiteUpdatesTheWidget() {
		addLocalSite("First", "/");
		addLocalSite("Second", "/");
		int first = placeWidget(0);
		int second = placeWidget(1);

		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		// Tests the second site, which the second widget must show.
		chooseAction(main, 1, 0);
		assertEquals("Status: 200", widgetText(second, R.id.widget_server_status));

		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first);
		// The deleted broadcast must clear that widget's stored site to -1.
		widgets().getAppWidgetProviderFor(first).onReceive(app(), deleted);
		assertEquals(Long.valueOf(-1), ConfigureSiteWidgetActivity.loadSiteIdPref(app(), first));

		// Removing the site from the list must leave its widget with "Site N/A" and clear the
		// stored site.
		CloudTest.removeFromList(main, 1);
		assertEquals("Site N/A", widgetText(second, R.id.widget_server_name));
		assertEquals(Long.valueOf(-1), ConfigureSiteWidgetActivity.loadSiteIdPref(app(), second));
	}
}
