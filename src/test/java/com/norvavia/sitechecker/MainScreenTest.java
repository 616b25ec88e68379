package com.norvavia.sitechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends SiteCheckerTestBase {

	@Test
	public void startShowsEmptyListAndWhatsNewOncePerVersion() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		SiteCheckerActivity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class, launcher));

		assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_items).getVisibility());
		assertTrue(main.findViewById(R.id.empty_add).isShown());
		AlertDialog whatsNew = latestDialog();
		assertTrue(whatsNew.isShowing());
		assertEquals("What's New", shadowOf(whatsNew).getTitle().toString());

		whatsNew.findViewById(R.id.whats_new_pro_button).performClick();
		assertEquals("market://details?id=com.norvavia.sitechecker.pro", shadowOf(app()).getNextStartedActivity().getDataString());

		whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		launch(Robolectric.buildActivity(SiteCheckerActivity.class, launcher));
		assertEquals(whatsNew, latestDialog());

		main.findViewById(R.id.empty_add).performClick();
		assertEquals(AddSiteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
