/*
 * Robolectric tests of the main list screen: the first launch, testing sites from a row or from
 * the menu, and viewing fetched content. Each test adds sites that point at the loopback server
 * through the base class helpers and launches SiteCheckerActivity. It then drives the screen with
 * clicks and checks three things: row views built by the list adapter, rows written to
 * site_history (read through DbQuery), and files in the app's private folders.
 */
package com.norvavia.sitechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavia.sitechecker.core.Site;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends SiteCheckerTestBase {

	@Test
	public void startShowsEmptyListAndWhatsNewOncePerVersion() {
		// The manifest's launcher intent, so the screen starts as it would from the home screen;
		// it is reused for the second launch below.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class, launcher));

		assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_items).getVisibility());
		assertTrue(main.findViewById(R.id.empty_add).isShown());
		AlertDialog whatsNew = latestDialog();
		assertTrue(whatsNew.isShowing());
		assertEquals("What's New", shadowOf(whatsNew).getTitle().toString());

		whatsNew.findViewById(R.id.whats_new_pro_button).performClick();
		// getNextStartedActivity removes the intent it returns, so later calls see only newer
		// starts.
		assertEquals("market://details?id=com.norvavia.sitechecker.pro", shadowOf(app()).getNextStartedActivity().getDataString());

		// After the dialog is confirmed, a second launch must not show a new dialog: the latest
		// dialog is still the same object.
		whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		launch(Robolectric.buildActivity(SiteCheckerActivity.class, launcher));
		assertEquals(whatsNew, latestDialog());

		main.findViewById(R.id.empty_add).performClick();
		assertEquals(AddSiteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void testSiteFromListShowsResultSavesHistoryAndFavicon() {
		Site site = addLocalSite("Up", "/");
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		// Row 0, action 0 of the row's dialog; for a site on "/" the row then shows status 200,
		// which is what tests the site.
		chooseAction(main, 0, 0);

		View row = row(main, 0);
		assertEquals("200", text(row, R.id.list_item_status));
		// The loopback server answers in well under a second, so the whole-second time reads 0.
		assertEquals("0 seconds", text(row, R.id.list_item_time));
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_date).getVisibility());
		assertEquals(Color.parseColor("#7BB012"), ((ColorDrawable) row.getBackground()).getColor());
		// Joining the columns with '|' in SQL checks status, content and ran_from in one query;
		// ran_from is 0 for a check run on the device, while PushTest expects 1 for a cloud
		// result.
		assertEquals("200|<html>Site is up</html>|0", DbQuery.first("select status || '|' || content || '|' || ran_from from site_history where site_id = ?", String.valueOf(site.getId())));
		// A non-empty favicon_<id>.ico in the "favicons" folder shows the icon was fetched and
		// stored for this site.
		assertTrue(new File(app().getDir("favicons", 0), "favicon_" + site.getId() + ".ico").length() > 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.favicon_image).getVisibility());
	}

	@Test
	public void testAllThenClearStatus() {
		addLocalSite("Up", "/");
		addLocalSite("Down", "/down");
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		clickMenu(main, R.id.test_all);

		assertEquals("200", text(row(main, 0), R.id.list_item_status));
		assertEquals("503", text(row(main, 1), R.id.list_item_status));
		assertEquals(Color.parseColor("#BC0000"), ((ColorDrawable) row(main, 1).getBackground()).getColor());
		// One history row per tested site.
		assertEquals("2", DbQuery.first("select count(*) from site_history"));

		clickMenu(main, R.id.clear_status);
		// Clearing resets the stored status to "-1", and the row then hides its status text.
		assertEquals("-1", app().getSites().get(1).getStatus());
		assertEquals(View.GONE, row(main, 1).findViewById(R.id.list_item_status).getVisibility());
	}

	@Test
	public void viewSiteShowsLastFetchedContent() {
		Site site = addLocalSite("Up", "/down");
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		chooseAction(main, 0, 0);

		// The site points at "/down", which answers 503 with a body; the view screen must show
		// that last fetched body.
		Intent intent = new Intent(app(), ViewSiteActivity.class).putExtra("site_id", site.getId());
		ViewSiteActivity view = launch(Robolectric.buildActivity(ViewSiteActivity.class, intent));
		assertEquals("<html>Down for maintenance</html>", ((TextView) view.findViewById(R.id.site_preview_page)).getText().toString());
	}

	/**
	 * Builds a fresh row through the adapter (no view to reuse), so it reflects the adapter's
	 * current data even if the on-screen row was not redrawn.
	 */
	static View row(SiteCheckerActivity main, int position) {
		ListView list = main.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
