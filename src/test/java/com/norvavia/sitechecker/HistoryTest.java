package com.norvavia.sitechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvavia.sitechecker.core.CloudHistoryResponse;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.core.SiteHistory;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends SiteCheckerTestBase {

	/** Stores checks made a minute apart, as a cloud history download stores them. */
	static void storeChecks(Site site, int count, String content, String firstId) {
		StringBuilder json = new StringBuilder("{\"Success\":true,\"Histories\":[");
		for (int i = 0; i < count; i++) {
			json.append(i == 0 ? "" : ",").append("{\"Id\":\"").append(i == 0 && firstId != null ? firstId : UUID.randomUUID().toString()).append("\",\"Status\":\"").append(i % 2 == 0 ? "200" : "500")
					.append("\",\"TimeTaken\":1,\"DateRanStr\":\"2026-01-01 10:").append(String.format("%02d", i)).append(":00\"")
					.append(content == null ? "" : ",\"SiteContent\":\"" + content + "\"").append("}");
		}
		CloudHistoryResponse response = new Gson().fromJson(json.append("]}").toString(), CloudHistoryResponse.class);
		response.setSiteId(site.getId());
		app().saveHistory(site, response, new ArrayList<SiteHistory>());
	}

	static ViewSiteHistoryActivity openHistory(Site site) {
		Intent intent = new Intent(app(), ViewSiteHistoryActivity.class).putExtra("site_id", site.getId());
		return launch(Robolectric.buildActivity(ViewSiteHistoryActivity.class, intent));
	}

	static ViewSiteHistoryItemActivity openEntry(ViewSiteHistoryActivity history, int row) {
		ListView list = history.getListView();
		list.getAdapter().getView(row, null, list).findViewById(R.id.hist_layout_fullwrap).performClick();
		return launch(Robolectric.buildActivity(ViewSiteHistoryItemActivity.class, shadowOf(history).getNextStartedActivity()));
	}

	@Test
	public void historyPagesNewestFirstAndShareNeedsPro() {
		Site site = addLocalSite("Paged", "/");
		storeChecks(site, 30, null, null);
		ViewSiteHistoryActivity history = openHistory(site);
		ListView list = history.getListView();

		assertEquals(25, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("500", MainScreenTest.text(list.getAdapter().getView(0, null, list), R.id.history_list_item_status));
		list.setSelection(24);
		idle();
		assertEquals(30, list.getAdapter().getCount());
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("200", ((SiteHistory) list.getAdapter().getItem(29)).getStatus());
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.hist_check)).setChecked(true);
		assertFalse(((CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.hist_check)).isChecked());

		clickMenu(history, R.id.history_item_share);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.norvavia.sitechecker.pro", shadowOf(history).getNextStartedActivity().getDataString());
	}

	@Test
	public void historyEntryShowsLocalContentOrSaysThereIsNone() throws InterruptedException {
		Site site = addLocalSite("Local", "/");
		storeChecks(site, 1, "Stored page", null);
		app().saveHistory(site);
		Thread.sleep(1100);
		ViewSiteHistoryActivity history = openHistory(site);

		ViewSiteHistoryItemActivity entry = openEntry(history, 0);
		assertEquals("There is no page content available for this history entry.", ((TextView) entry.findViewById(R.id.site_preview_page)).getText().toString());
		entry = openEntry(history, 1);
		assertEquals("Stored page", ((TextView) entry.findViewById(R.id.site_preview_page)).getText().toString());
	}

	@Test
	public void cloudEntryWithoutContentIsFetchedFromTheCloudAndStored() throws Exception {
		Site site = enableInCloud("/");
		String latest = postToCloud("GetLatestSiteHistoryCloud", "userId=" + app().getUserGuid() + "&siteId=" + site.getGuid() + "&numberOfResults=1");
		String checkId = new Gson().fromJson(latest, CloudHistoryResponse.class).getHistories()[0].getId();
		storeChecks(site, 1, null, checkId);

		ViewSiteHistoryItemActivity entry = openEntry(openHistory(site), 0);
		assertEquals("<html>Site is up</html>", ((TextView) entry.findViewById(R.id.site_preview_page)).getText().toString());
		assertEquals("<html>Site is up</html>", DbQuery.first("select content from site_history where history_guid = ?", checkId));
	}

	@Test
	public void brokenCloudRepliesLeaveTheHistoryAsItWas() {
		Site site = enableInCloud("/");
		storeChecks(site, 1, null, UUID.randomUUID().toString());
		for (String body : BROKEN_REPLIES) {
			withCloudReply("GetSiteHistoryCloud2", body, () -> clickMenu(openHistory(site), R.id.get_site_history));
			withCloudReply("GetSpecificCloudHistory", body, () -> {
				ViewSiteHistoryItemActivity entry = openEntry(openHistory(site), 0);
				assertEquals("Page Content not available.", ((TextView) entry.findViewById(R.id.site_preview_page)).getText().toString());
			});
		}
		assertEquals("1", DbQuery.first("select count(*) from site_history"));
	}

	@Test
	public void cloudHistoryIsDownloadedInBatchesOfTen() throws Exception {
		Site site = enableInCloud("/");
		Thread.sleep(1000 - site.getLastChecked().getTime() % 1000 + 50);
		for (int i = 0; i < 11; i++) {
			postToCloud("GetLatestSiteHistoryCloud", "userId=" + app().getUserGuid() + "&siteId=" + site.getGuid() + "&numberOfResults=1");
		}
		ViewSiteHistoryActivity history = openHistory(site);
		clickMenu(history, R.id.get_site_history);

		assertTrue(ShadowToast.showedToast("Checking for additional history items"));
		int stored = Integer.parseInt(DbQuery.first("select count(*) from site_history where ran_from = 1"));
		assertTrue(stored >= 10);
		assertEquals("History download complete (retrieved " + stored + " records)", ShadowToast.getTextOfLatestToast());
		assertEquals(stored, history.getListView().getAdapter().getCount());
	}
}
