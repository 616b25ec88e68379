package com.norvavia.sitechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norvavia.sitechecker.core.Site;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AddSiteTest extends SiteCheckerTestBase {

	@Test
	public void addSiteChecksItsFieldsThenSavesIt() {
		AddSiteActivity add = openAddScreen("");
		EditText url = add.findViewById(R.id.url_text);
		EditText name = add.findViewById(R.id.site_name);

		url.setText(" ");
		clickMenu(add, R.id.add_save_menu);
		assertEquals("Please specify a valid url", url.getError().toString());
		url.setText("bad|host");
		clickMenu(add, R.id.add_save_menu);
		assertEquals("Invalid URL specified", url.getError().toString());

		url.setText(SITE_URL.replace("http://", ""));
		((CheckBox) add.findViewById(R.id.add_check_changeName)).setChecked(true);
		clickMenu(add, R.id.add_save_menu);
		assertEquals("Please specify a name", name.getError().toString());
		assertEquals(0, app().getSites().size());

		name.setText("Loopback");
		clickMenu(add, R.id.add_save_menu);
		Site site = app().getSites().get(0);
		assertEquals("Loopback", site.getName());
		assertEquals(SITE_URL, site.getUrl());
		assertEquals("Loopback|" + SITE_URL, DbQuery.first("select site_name || '|' || url from sites"));
		assertEquals(SiteCheckerActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editSiteFromTheListUpdatesIt() {
		addLocalSite("Old name", "/");
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		chooseAction(main, 0, 3);
		Intent edit = shadowOf(main).getNextStartedActivity();
		AddSiteActivity add = launch(Robolectric.buildActivity(AddSiteActivity.class, edit));

		assertEquals(SITE_URL.replace("http://", "") + "/", ((EditText) add.findViewById(R.id.url_text)).getText().toString());
		assertEquals("Old name", ((EditText) add.findViewById(R.id.site_name)).getText().toString());
		((EditText) add.findViewById(R.id.site_name)).setText("New name");
		((EditText) add.findViewById(R.id.url_text)).setText(SITE_URL.replace("http://", "") + "/down");
		clickMenu(add, R.id.add_save_menu);

		assertEquals(1, app().getSites().size());
		assertEquals("New name", app().getSites().get(0).getName());
		assertEquals("New name|" + SITE_URL + "/down", DbQuery.first("select site_name || '|' || url from sites"));
	}

	@Test
	public void testSiteOnAddScreenShowsStatusAndPage() {
		AddSiteActivity add = openAddScreen("/down");
		clickMenu(add, R.id.add_test_menu);
		assertEquals("Status Code: 503", ((TextView) add.findViewById(R.id.status_text)).getText().toString());
		assertEquals("<html>Down for maintenance</html>", ((TextView) add.findViewById(R.id.page_text)).getText().toString());
		assertEquals(0, app().getSites().size());
	}

	@Test
	public void openInBrowserFromAddScreenAndList() {
		AddSiteActivity add = openAddScreen("/page");
		clickMenu(add, R.id.test_browser_menu);
		Intent view = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(SITE_URL + "/page", view.getDataString());

		((EditText) add.findViewById(R.id.url_text)).setText("bad|host");
		clickMenu(add, R.id.test_browser_menu);
		assertEquals("Invalid URL specified", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());

		addLocalSite("Listed", "/listed");
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class));
		chooseAction(main, 0, 1);
		assertEquals(SITE_URL + "/listed", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
