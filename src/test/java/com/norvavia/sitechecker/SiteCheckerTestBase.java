package com.norvavia.sitechecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvavia.sitechecker.core.CloudAlertSettings;
import com.norvavia.sitechecker.core.Site;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cloud.CloudServer;

/**
 * What the tests share: the cloud stand-in on the port that sitechecker.cloud.url names, a
 * monitored site on loopback ("/" answers 200, "/down" 503), and the app's tasks run inline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformContextImpl.class)
public abstract class SiteCheckerTestBase {
	static final String CLOUD_URL = System.getProperty("sitechecker.cloud.url");
	static final String SITE_URL;
	/** What a broken cloud may answer: an empty body, and a gateway's error page. */
	static final String[] BROKEN_REPLIES = { "", "<html>502 Bad Gateway</html>" };
	static HttpServer cloud;

	static {
		try {
			cloud = CloudServer.start(new URL(CLOUD_URL).getPort());
		} catch (BindException e) {
			// already serving this JVM
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		try {
			HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			site.createContext("/", exchange -> {
				boolean down = exchange.getRequestURI().getPath().equals("/down");
				byte[] body = (down ? "<html>Down for maintenance</html>" : "<html>Site is up</html>").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(down ? 503 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			site.start();
			SITE_URL = "http://127.0.0.1:" + site.getAddress().getPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static SiteCheckerApplication app() {
		return (SiteCheckerApplication) RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Site addLocalSite(String name, String path) {
		return app().AddSite(name, UUID.randomUUID(), SITE_URL + path, false, 5, false, new CloudAlertSettings(0, 1, false, false, false), -1);
	}

	static <T extends Activity> T launch(ActivityController<T> controller) {
		T activity = controller.setup().get();
		idle();
		return activity;
	}

	/** The add screen with the loopback site's address typed in (http, no custom name). */
	static AddSiteActivity openAddScreen(String path) {
		AddSiteActivity add = launch(Robolectric.buildActivity(AddSiteActivity.class));
		((Spinner) add.findViewById(R.id.add_protocol_spinner)).setSelection(1);
		((EditText) add.findViewById(R.id.url_text)).setText(SITE_URL.replace("http://", "") + path);
		return add;
	}

	static void clickMenu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks an entry of the list's action dialog for the site at that row. */
	static void chooseAction(SiteCheckerActivity main, int row, int action) {
		main.getListView().performItemClick(null, row, row);
		idle();
		shadowOf(latestDialog()).clickOnItem(action);
		idle();
	}

	/** Adds the site on the add screen with cloud checking on (content kept); the stand-in checks it once. */
	static Site enableInCloud(String path) {
		AddSiteActivity add = openAddScreen(path);
		((CheckBox) add.findViewById(R.id.chkCloudEnabled)).setChecked(true);
		((CheckBox) add.findViewById(R.id.chkSaveContent)).setChecked(true);
		clickMenu(add, R.id.add_save_menu);
		return app().getSites().get(app().getSites().size() - 1);
	}

	/** A form post straight to the cloud stand-in, as another device or the service would make it. */
	static String postToCloud(String call, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(CLOUD_URL + "/Cloud/" + call).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs the steps while the cloud answers that call with the given body. */
	static void withCloudReply(String call, String body, Runnable steps) {
		HttpContext context = cloud.createContext("/Cloud/" + call, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		try {
			steps.run();
		} finally {
			cloud.removeContext(context);
		}
	}
}
