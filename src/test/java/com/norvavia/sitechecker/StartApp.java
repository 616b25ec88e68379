/*
 * Not a check but a runnable start: it launches the main screen through the launcher intent,
 * prints the action bar title and every visible text, and renders the screen into a PNG. Any
 * dialog still showing is printed and drawn on top. Native graphics mode makes draw() paint real
 * pixels.
 */
package com.norvavia.sitechecker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (see README): launches the manifest's launcher activity with the cloud stand-in up,
 * prints what the screen shows and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SiteCheckerTestBase {

	@Test
	public void start() throws IOException {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity main = launch(Robolectric.buildActivity(SiteCheckerActivity.class, launcher));
		View screen = main.getWindow().getDecorView();
		System.out.println("== " + main.getActionBar().getTitle() + " (" + main.getActionBar().getSubtitle() + ")");
		print(screen);

		// The bitmap takes the size that Robolectric laid the window out at.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("== dialog on top:");
			print(dialogView);
			// The dialog has its own window, so it is centred by shifting half the size
			// difference; a 480-wide screen with a 400-wide dialog shifts it 40.
			canvas.translate((shot.getWidth() - dialogView.getWidth()) / 2f, (shot.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// A relative path, resolved against the working directory; the target folder must already
		// exist.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees are
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
