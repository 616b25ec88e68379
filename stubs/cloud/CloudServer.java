/*
 * Stand-in for the site checker's cloud service, which can't be reached from here: a small working
 * server on loopback with the endpoints that the app's core tasks post to (form posts, JSON
 * replies with the keys those tasks read). It keeps users, their sites and devices in memory,
 * checks a site's URL for real when the site is enabled and before it answers each history
 * request (standing in for the service's own schedule), and queues for a user's devices the pushes
 * that C2DM would deliver. It also serves the favicon path that the app asks Google for. The app
 * reaches it through the sitechecker.cloud.url and sitechecker.favicon.url settings.
 */
package cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CloudServer {
	/** One check of a site, with the keys of the app's CloudHistory. */
	static class Check {
		String Id = UUID.randomUUID().toString();
		String Status;
		String SiteContent;
		long TimeTaken;
		String DateRanStr;
	}

	static class Site {
		String siteId, name, url, frequencySeconds, notifyType, notifyAfter;
		boolean saveContent, enabled;
		final List<Check> checks = new ArrayList<Check>();
	}

	static class User {
		final Map<String, Site> sites = new LinkedHashMap<String, Site>();
		final Set<String> devices = new LinkedHashSet<String>();
		String purchasedCount;
	}

	private static final Map<String, User> USERS = new HashMap<String, User>();
	private static final Map<String, List<Map<String, String>>> PUSHES = new HashMap<String, List<Map<String, String>>>();
	private static final Gson GSON = new Gson();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", CloudServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** The pushes queued for a device since the last call, each as the extras C2DM delivers. */
	public static synchronized List<Map<String, String>> takePushes(String deviceId) {
		List<Map<String, String>> pushes = PUSHES.remove(deviceId);
		return pushes == null ? new ArrayList<Map<String, String>>() : pushes;
	}

	/** The devices registered for a user. */
	public static synchronized Set<String> devices(String userId) {
		User user = USERS.get(userId);
		return user == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(user.devices);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), p);
		parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/s2/favicons")) {
				reply(exchange, 200, "image/png", favicon(p.get("domain")));
			} else if (path.startsWith("/Cloud/")) {
				Object answer = answer(path.substring("/Cloud/".length()), p);
				reply(exchange, answer == null ? 404 : 200, "application/json",
						GSON.toJson(answer == null ? result(false, "Unknown call") : answer).getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, "application/json", GSON.toJson(result(false, e.toString())).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Object answer(String call, Map<String, String> p) {
		String userId = p.get("userId");
		switch (call) {
			case "EnableSiteInCloud":
			case "DisableSiteInCloud":
				Site site = saveSite(userId, p, call.startsWith("Enable"));
				if (site.enabled) {
					check(site);
				}
				return result(true, "Site saved.");
			case "DeleteSiteInCloud":
				return deleteSite(userId, p.get("siteId"));
			case "GetSiteHistoryCloud2":
				return histories(userId, p.get("siteId"), p.get("historySince"), 10, null);
			case "GetLatestSiteHistoryCloud":
				return histories(userId, p.get("siteId"), null, Integer.parseInt(p.get("numberOfResults")), null);
			case "GetSpecificCloudHistory":
				return histories(userId, p.get("siteId"), null, 1, p.get("historyId"));
			case "GetSitesByUserId":
				return sites(userId);
			case "AddDeviceId":
				return device(userId, p.get("deviceId"), true);
			case "RemoveDeviceId":
				return device(userId, p.get("deviceId"), false);
			case "SetPurchasedCount":
				return purchased(userId, p.get("purchasedCount"));
			case "TestPush":
				return testPush(p.get("siteId"), p.get("newStatus"));
			default:
				return null;
		}
	}

	private static synchronized Site saveSite(String userId, Map<String, String> p, boolean enabled) {
		User user = USERS.computeIfAbsent(userId, id -> new User());
		Site site = user.sites.computeIfAbsent(p.get("siteId"), id -> new Site());
		site.siteId = p.get("siteId");
		site.name = p.get("name");
		site.url = p.get("url");
		site.frequencySeconds = p.get("frequencySeconds");
		site.saveContent = Boolean.parseBoolean(p.get("saveContent"));
		site.notifyType = p.get("notifyType");
		site.notifyAfter = p.get("notifyAfterXFailuresInARow");
		site.enabled = enabled;
		return site;
	}

	private static synchronized Map<String, Object> deleteSite(String userId, String siteId) {
		User user = USERS.get(userId);
		if (user == null) {
			return result(false, "User not found");
		}
		return user.sites.remove(siteId) == null ? result(false, "Site not found.") : result(true, "Site deleted.");
	}

	private static synchronized Site findSite(String userId, String siteId) {
		User user = USERS.get(userId);
		return user == null ? null : user.sites.get(siteId);
	}

	/**
	 * Checks the site, then answers with its checks oldest first: those after "since" (GMT text,
	 * whole seconds) up to the limit, or the newest ones, or only the one with the given id.
	 */
	private static Map<String, Object> histories(String userId, String siteId, String since, int limit, String historyId) {
		Site site = findSite(userId, siteId);
		if (site == null) {
			return result(false, "Site not found.");
		}
		if (historyId == null) {
			check(site);
		}
		List<Check> found = new ArrayList<Check>();
		synchronized (CloudServer.class) {
			for (Check check : site.checks) {
				if ((since == null || check.DateRanStr.compareTo(since) > 0) && (historyId == null || check.Id.equals(historyId))) {
					found.add(check);
				}
			}
		}
		if (since != null && found.size() > limit) {
			found = found.subList(0, limit);
		} else if (found.size() > limit) {
			found = found.subList(found.size() - limit, found.size());
		}
		Map<String, Object> answer = result(true, "");
		answer.put("Histories", found);
		return answer;
	}

	private static synchronized Map<String, Object> sites(String userId) {
		User user = USERS.get(userId);
		if (user == null) {
			return result(false, "User not found");
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Site site : user.sites.values()) {
			Map<String, Object> frequency = new LinkedHashMap<String, Object>();
			frequency.put("SecondsInterval", site.frequencySeconds);
			frequency.put("NotifyType", site.notifyType);
			frequency.put("NotifyAfterXFailuresInARow", site.notifyAfter);
			Map<String, Object> cloudSite = new LinkedHashMap<String, Object>();
			cloudSite.put("SiteId", site.siteId);
			cloudSite.put("Name", site.name);
			cloudSite.put("Url", site.url);
			cloudSite.put("Frequency", frequency);
			cloudSite.put("CloudEnabled", site.enabled);
			cloudSite.put("SaveContent", site.saveContent);
			list.add(cloudSite);
		}
		Map<String, Object> answer = result(true, "");
		answer.put("CloudSites", list);
		return answer;
	}

	private static synchronized Map<String, Object> device(String userId, String deviceId, boolean add) {
		User user = USERS.computeIfAbsent(userId, id -> new User());
		if (add) {
			user.devices.add(deviceId);
		} else {
			user.devices.remove(deviceId);
		}
		return result(true, "");
	}

	private static synchronized Map<String, Object> purchased(String userId, String count) {
		USERS.computeIfAbsent(userId, id -> new User()).purchasedCount = count;
		return result(true, "");
	}

	/** Queues, for every device of the site's user, the push that a status change would send. */
	private static synchronized Map<String, Object> testPush(String siteId, String newStatus) {
		for (User user : USERS.values()) {
			Site site = user.sites.get(siteId);
			if (site == null) {
				continue;
			}
			String oldStatus = site.checks.isEmpty() ? "" : site.checks.get(site.checks.size() - 1).Status;
			for (String device : user.devices) {
				Map<String, String> push = new HashMap<String, String>();
				push.put("SiteId", siteId);
				push.put("HistoryId", UUID.randomUUID().toString());
				push.put("NewStatus", newStatus);
				push.put("OldStatus", oldStatus);
				push.put("DateRan", gmt(new Date()));
				push.put("IsTest", "1");
				push.put("RegistrationId", device);
				push.put("TimeTaken", "0");
				PUSHES.computeIfAbsent(device, d -> new ArrayList<Map<String, String>>()).add(push);
			}
			return result(true, "Push queued.");
		}
		return result(false, "Site not found.");
	}

	/** Fetches the site's URL and records the status, whole seconds taken and, if kept, the body. */
	private static void check(Site site) {
		Check check = new Check();
		long start = System.currentTimeMillis();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(site.url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			check.Status = String.valueOf(connection.getResponseCode());
			InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			String content = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
			check.SiteContent = site.saveContent ? content : null;
		} catch (IOException e) {
			check.Status = "0";
		}
		Date ran = new Date();
		check.TimeTaken = (ran.getTime() - start) / 1000;
		check.DateRanStr = gmt(ran);
		synchronized (CloudServer.class) {
			site.checks.add(check);
		}
	}

	/** The site's own /favicon.ico, or a plain grey square where it has none. */
	private static byte[] favicon(String domain) throws IOException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + domain + "/favicon.ico").openConnection();
			connection.setConnectTimeout(5000);
			if (connection.getResponseCode() == 200) {
				byte[] icon = connection.getInputStream().readAllBytes();
				if (icon.length > 0) {
					return icon;
				}
			}
		} catch (IOException e) {
		}
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				image.setRGB(x, y, 0x808080);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static Map<String, Object> result(boolean success, String message) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("Success", success);
		result.put("Message", message);
		return result;
	}

	private static String gmt(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
