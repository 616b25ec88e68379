/*
 * Acts as the app-wide owner of the site list and the local SQLite store. onCreate opens a
 * writable database and fills an in-memory list of Site objects from the sites table, and the add,
 * update and remove methods write to both the table and that list so they stay in step. History
 * rows go into site_history either from a local check or from a cloud response. They are read back
 * through one shared query builder that joins sites to history, with an optional row limit,
 * cloud-only filter and date cutoff. It also maps each CloudAction to an endpoint URL, keeps the
 * tracking flag and purchase-upload count in shared preferences, and can wipe all sites and
 * history.
 */
package com.norvavia.sitechecker;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.norvavia.sitechecker.core.CloudAction;
import com.norvavia.sitechecker.core.CloudAlertSettings;
import com.norvavia.sitechecker.core.CloudHistory;
import com.norvavia.sitechecker.core.CloudHistoryResponse;
import com.norvavia.sitechecker.core.Site;
import com.norvavia.sitechecker.core.SiteHistory;
import com.norvavia.sitechecker.core.SiteSqlLiteHelper;
import com.norvavia.sitechecker.core.UploadPurchaseInformationTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class SiteCheckerApplication extends Application {
    /**
     * The cloud host can be overridden by the sitechecker.cloud.url system property; every
     * endpoint below is built from it once, at class initialisation, so setting the property later
     * has no effect.
     */
    private static final String BASE_URL = System.getProperty("sitechecker.cloud.url", "https://cloud.example");
    private static final String CLOUD_ENABLE_URL = BASE_URL + "/Cloud/EnableSiteInCloud";
    private static final String CLOUD_DISABLE_URL = BASE_URL + "/Cloud/DisableSiteInCloud";
    private static final String CLOUD_DELETE_SITE_URL = BASE_URL + "/Cloud/DeleteSiteInCloud";
    private static final String CLOUD_GET_HISTORY_URL = BASE_URL + "/Cloud/GetSiteHistoryCloud2";
    private static final String CLOUD_GET_LATEST_HISTORY_URL = BASE_URL + "/Cloud/GetLatestSiteHistoryCloud";
    private static final String CLOUD_GET_SPECIFIC_HISTORY_URL = BASE_URL + "/Cloud/GetSpecificCloudHistory";
    private static final String CLOUD_ADD_DEVICE = BASE_URL + "/Cloud/AddDeviceId";
    private static final String CLOUD_GET_SITES = BASE_URL + "/Cloud/GetSitesByUserId";
    private static final String CLOUD_TEST_PUSH = BASE_URL + "/Cloud/TestPush";
	private static final String CLOUD_REMOVE_DEVICE = BASE_URL + "/Cloud/RemoveDeviceId";
	private static final String CLOUD_SET_PURCHASED = BASE_URL + "/Cloud/SetPurchasedCount";


    public static final int WHATS_NEW_VERSION = 2;
	
	/**
	 * Count sent with the SetPurchased action when the pro package is detected.
	 */
	private static final int PAID_SITE_COUNT = 20;

    /**
     * Package names whose signing certificates isProInstalled compares.
     */
    private static final String FREE_SITE = "com.norvavia.sitechecker";
    private static final String PAID_SITE = "com.norvavia.sitechecker.pro";

    /**
     * In-memory copy of the sites table; null until loadSites runs, and getSites hands out this
     * same list, not a copy.
     */
    private ArrayList<Site> currentSites;
    /**
     * Values stored in site_history.ran_from: 1 marks rows that came from the cloud, 0 rows from a
     * check run on the device.
     */
    public static int FROM_CLOUD = 1;
    private static int FROM_LOCAL = 0;

    /**
     * Opened in onCreate and used by every data method, so none of them can run before onCreate.
     */
    private SQLiteDatabase database;
	
	/**
	 * Used both as the preferences file name and as the key inside it.
	 */
	private static final String ALLOW_TRACKING = "TRACKING";

	
	public static final String PREFS_NAME = "PurchaseInfo";
	public static final String REG_STAMP = "time";
	public static final String REG_TIMES_SENT = "timesSent";
	
	@Override
	public void onCreate() {
		super.onCreate();

		SiteSqlLiteHelper dbHelper = new SiteSqlLiteHelper(this);
		database = dbHelper.getWritableDatabase();
		if (currentSites == null) {
			loadSites();
		}
	}

	/**
	 * Appends one Site per row to currentSites, creating the list if needed; it never clears the
	 * list, so callers clear it first to avoid duplicates. Status starts as "-1" and the date as
	 * the load time because the sites table does not hold them.
	 */
	private void loadSites() {
		if (currentSites == null) {
			currentSites = new ArrayList<Site>();
		}

		// The column order here fixes the indexes 0 to 12 read below; adding or reordering a
		// column means updating every getX index.
		Cursor siteCursor = database.query("sites",
				new String[] { "id", "url", "site_name", "cloud_enabled", "frequency", "site_guid", "save_content", "notifytype", "notifyafterxfailures", "alert_show_popup", "alert_vibrate", "alert_ring", "cloud_refresh_interval" },
				null, null, null, null, null);

		// On an empty table moveToFirst leaves the cursor after the last row, so the isAfterLast
		// check skips the loop.
		siteCursor.moveToFirst();
		if (!siteCursor.isAfterLast()) {
			do {
				long id = siteCursor.getLong(0);
				String url = siteCursor.getString(1);
				String name = siteCursor.getString(2);
				boolean cloudEnabled = false;
				// Booleans are stored as integers; any non-zero value counts as true.
				if (siteCursor.getInt(3) == 0) {
                    cloudEnabled = false;
                } else {
                    cloudEnabled = true;
                }
				int freq = siteCursor.getInt(4);
                // UUID.fromString throws on a missing or malformed guid, which stops loading of
                // every later site.
                UUID siteGuid = UUID.fromString(siteCursor.getString(5));

				boolean saveContent;
				if (siteCursor.getInt(6) == 0) {
                    saveContent = false;
                } else {
                    saveContent = true;
                }
				
				int notifyType = siteCursor.getInt(7);
				int notifyAfterXFailures = siteCursor.getInt(8);
				
				boolean showPopup;
				if (siteCursor.getInt(9) == 0) {
                    showPopup = false;
                } else {
                    showPopup = true;
                }
				
				boolean vibrate;
				if (siteCursor.getInt(10) == 0) {
                    vibrate = false;
                } else {
                    vibrate = true;
                }
				
				boolean ring;
				if (siteCursor.getInt(11) == 0) {
                    ring = false;
                } else {
                    ring = true;
                }
				
				int cloudRefresh = siteCursor.getInt(12);

                currentSites.add(new Site(name, id, url, "-1", new Date(), siteGuid, cloudEnabled, freq, saveContent, new CloudAlertSettings(notifyType, notifyAfterXFailures, showPopup, vibrate, ring), cloudRefresh));
			} while (siteCursor.moveToNext());
		}
		siteCursor.close();
	}

	/**
	 * Inserts a new row, mirrors it into currentSites under the row id SQLite returns (-1 if the
	 * insert fails), then looks it up again by that id. Boolean values are stored by SQLite as 1
	 * or 0.
	 */
	public Site AddSite(String name, UUID siteGuid, String url, boolean cloudEnabled, Integer frequency, boolean saveContent, CloudAlertSettings alertSettings, int refreshFromCloud) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("site_name", name);
		values.put("site_guid", siteGuid.toString());
		values.put("cloud_enabled", cloudEnabled);
		values.put("frequency", frequency);
		values.put("save_content", saveContent);
		
		values.put("notifytype", alertSettings.getNotifyType());
		values.put("notifyafterxfailures", alertSettings.getNotifyAfterXFailures());
		values.put("alert_show_popup", alertSettings.isShowPopup());
		values.put("alert_vibrate", alertSettings.isVibrate());
		values.put("alert_ring", alertSettings.isRing());
		values.put("cloud_refresh_interval", refreshFromCloud);

		long newSiteId = database.insert("sites", null, values);

		currentSites.add(new Site(name, newSiteId, url, "-1", new Date(), siteGuid, cloudEnabled, frequency, saveContent, alertSettings, refreshFromCloud));

		// Returns the cached list entry, so later edits to the result change the site held in
		// memory.
		return getSiteById(newSiteId);
	}

	/**
	 * Same as AddSite except that the name is first made unique against the loaded sites.
	 */
	public Site AddExistingSite(UUID siteGuid, String name, String url, boolean cloudEnabled, Integer frequency, boolean saveContent, CloudAlertSettings alertSettings, int refreshFromCloud) {
		// make sure that we have a unique site name
		for (Site site : currentSites) {
			if (site.getGuid() == siteGuid) {
				// todo check to see if site is already loaded
			}

			// Comparison ignores case; a match appends the current millisecond count, so "Home"
			// becomes "Home" followed by that number, and later sites in the loop are compared
			// against the extended name.
			if (name.equalsIgnoreCase(site.getName())) {
				name += (new Date()).getTime(); // if name exists, just add a timestamp to the end
			}
		}

		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("site_name", name);
		values.put("site_guid", siteGuid.toString());
		values.put("cloud_enabled", cloudEnabled);
		values.put("frequency", frequency);
		values.put("save_content", saveContent);
		
		values.put("notifytype", alertSettings.getNotifyType());
		values.put("notifyafterxfailures", alertSettings.getNotifyAfterXFailures());
		values.put("alert_show_popup", alertSettings.isShowPopup());
		values.put("alert_vibrate", alertSettings.isVibrate());
		values.put("alert_ring", alertSettings.isRing());
		values.put("cloud_refresh_interval", refreshFromCloud);

		long newSiteId = database.insert("sites", null, values);

		currentSites.add(new Site(name, newSiteId, url, "-1", new Date(), siteGuid, cloudEnabled, frequency, saveContent, alertSettings, refreshFromCloud));

		return getSiteById(newSiteId);
	}


	/**
	 * Callers get the live list, so changes they make to it affect every other user of the
	 * application.
	 */
	public ArrayList<Site> getSites() {
		return currentSites;
	}


	/**
	 * A null site is ignored; the list entry is removed by Site.equals while the row is deleted by
	 * id.
	 */
	public void removeSite(Site site) {
		if (site != null) {
			this.currentSites.remove(site);
			database.delete("sites", "id=" + site.getId(), null);
		}
	}

	/**
	 * Scans the cached list, not the database, and returns the first match or null.
	 */
	public Site getSiteById(long Id) {
		for (Site site : currentSites) {
			if (site.getId() == Id) {
				return site;
			}
		}

		return null;
	}

	/**
	 * Records one local check with a fresh random guid; run_date is left out of the values, unlike
	 * the cloud overload below.
	 */
	public void saveHistory(Site site) {
		ContentValues values = new ContentValues();
		values.put("site_id", site.getId());
		values.put("status", site.getStatus());
		values.put("content", site.getContent());
		values.put("time_taken", site.getSeconds());
		values.put("ran_from", FROM_LOCAL);
		values.put("history_guid", UUID.randomUUID().toString());

		database.insert("site_history", null, values);
	}

	/**
	 * A limit of -1 adds no LIMIT clause, so every history row for the site is returned, newest
	 * first.
	 */
	public ArrayList<SiteHistory> getHistory(long siteID) {
        return getHistoryInfo(siteID, -1, false, null);
	}
	
	/**
	 * Limit 1 with newest-first order gives the most recent row from either source.
	 */
	public SiteHistory getLatestHistory(long id) {
		ArrayList<SiteHistory> history = getHistoryInfo(id, 1, false, null);

		if (history != null && history.size() > 0) {
            return history.get(0);
        } else {
            return null;
        }
	}

    /**
     * Fetches up to 10 cloud rows but uses only the first, which is the newest.
     */
    public SiteHistory getLatestCloudHistory(long id) {
        ArrayList<SiteHistory> history = getHistoryInfo(id, 10, true, null);

        if (history != null && history.size() > 0) {
            return history.get(0);
        } else {
            return null;
        }
    }

	/**
	 * Pages backward: up to numRecords rows whose run_date is strictly earlier than startDate; a
	 * numRecords of 0 or less returns every earlier row.
	 */
	public ArrayList<SiteHistory> getHistory(long id, Date startDate, int numRecords) {
		ArrayList<SiteHistory> history = getHistoryInfo(id, numRecords, false, startDate);

		return history;
	}
	
	
	/**
	 * Builds one SQL string for the site id from optional clauses and maps each row to a
	 * SiteHistory. limit is unboxed for the comparison, so it must not be null.
	 */
	private ArrayList<SiteHistory> getHistoryInfo(long id, Integer limit, boolean cloudOnly, Date startDate) {
		ArrayList<SiteHistory> history = new ArrayList<SiteHistory>();

		// get top number of records...
		String topClause = "";
		if (limit > 0) {
			topClause = "LIMIT " + limit.toString();
		}
		
		
		// get records before this date
		String startDateClause = "";
		if (startDate != null) {
			// Dates are compared as text in the same GMT yyyy-MM-dd HH:mm:ss form used when
			// storing, and that form sorts in time order.
			SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			startDateClause = " and run_date<'" + sourceFormat.format(startDate) + "'";
		}
		
		// either get history ran from local or cloud
		String cloudRan = "";
		if (cloudOnly) {
			cloudRan = " and ran_from=" + FROM_CLOUD + " ";
		}

		// For id 5, limit 1, cloudOnly true and no date this yields "... where s.id = 5  and
		// ran_from=1   order by run_date desc LIMIT 1".
		String selectQuery = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s from %s s inner join %s h on s.%s=h.%s where s.%s = %s %s %s order by %s desc %s",
				"history_id", "id", "status", "content", "run_date",
				"url", "time_taken", "ran_from", "history_guid",
				"sites", "site_history",
				"id", "site_id",
				"id", id,
				cloudRan, startDateClause,
				"run_date",
				topClause);

		Cursor siteCursor = database.rawQuery(selectQuery, null);

		siteCursor.moveToFirst();
		if (!siteCursor.isAfterLast()) {
			do {
				// Index 1, the site id, is selected but not read.
				long history_id = siteCursor.getLong(0);
				String status = siteCursor.getString(2);
				String content = siteCursor.getString(3);
				String dateRanString = siteCursor.getString(4);
				String url = siteCursor.getString(5);
				long timeTaken = siteCursor.getLong(6);
				int ranFrom = siteCursor.getInt(7);
				UUID historyGuid = UUID.fromString(siteCursor.getString(8));

                // A date that fails to parse leaves dateRan as the current time rather than
                // failing the whole read.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date dateRan = new Date();
                try {
                    dateRan = dateFormat.parse(dateRanString);
                } catch (ParseException ex) {
                }

				history.add(new SiteHistory(history_id, url, status, dateRan, content, timeTaken, ranFrom, historyGuid));
			} while (siteCursor.moveToNext());
		}
		siteCursor.close();
        return history;
	}

	/**
	 * Writes the edited fields back to the row by id; guid and cloud_refresh_interval are not
	 * written, and the alert columns keep their old values when the site has no alert settings.
	 * Only the database is changed here, not currentSites.
	 */
	public void UpdateSite(Site site) {
		ContentValues values = new ContentValues();
		values.put("url", site.getUrl());
		values.put("site_name", site.getName());
		values.put("cloud_enabled", site.isCloudEnabled());
		values.put("frequency", site.getFrequency());
		values.put("save_content", site.getSaveContent());
		
		if (site.getCloudAlertSettings() != null) {
			values.put("notifytype", site.getCloudAlertSettings().getNotifyType());
			values.put("notifyafterxfailures", site.getCloudAlertSettings().getNotifyAfterXFailures());
			values.put("alert_show_popup", site.getCloudAlertSettings().isShowPopup());
			values.put("alert_vibrate", site.getCloudAlertSettings().isVibrate());
			values.put("alert_ring", site.getCloudAlertSettings().isRing());
		}

		database.update("sites", values, "id=" + site.getId(), null);
	}
	
	
	
	/**
	 * True only when both packages are present and signed with the same certificate;
	 * checkSignatures returns a non-match code if either package is missing.
	 */
	public boolean isProInstalled() {
		if (getPackageManager().checkSignatures(FREE_SITE, PAID_SITE) == PackageManager.SIGNATURE_MATCH) {
			return true;
		} else {
			return false;
		}
	}
	
	public void uploadPurchaseInfoIfNeeded() {
		
		if (isProInstalled()) {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			
			// drop a value stored as a long so that getInt below can read the key
			try {
	            long updatedTimeStamp = settings.getLong(REG_TIMES_SENT, -1);
				
	            if (updatedTimeStamp != -1) {
	                settings.edit().remove(REG_TIMES_SENT).commit();
	            }
			} catch (ClassCastException ex) {
				// the value is already stored as an int
			}
			
            int timesSentToServer = settings.getInt(REG_TIMES_SENT, 0);

            // The count is read here but not changed, so the upload repeats on each call while it
            // stays below 2.
            boolean sendToServer = timesSentToServer < 2 ? true : false;
            
            if (sendToServer) {
		            // The task gets the SetPurchased action, the user's guid and PAID_SITE_COUNT;
		            // the toast is shown before it is started.
		            UploadPurchaseInformationTask task = new UploadPurchaseInformationTask(this, CloudAction.SetPurchased, getUserGuid(), PAID_SITE_COUNT);
		            Toast.makeText(this, "Updating your information...", Toast.LENGTH_LONG).show();

                    task.execute();
            }
		}
	}

    public UUID getUserGuid() {
        return DatabaseHelper.getUserId(this);
    }
	
	/**
	 * Stores each cloud record as a cloud-sourced row and prepends it to the caller's list, so the
	 * last record in the response ends up first. Nothing is written when the response failed or
	 * has no records. site_id comes from the response, not from currentSite, and the site's date
	 * ends as the last record's run time.
	 */
	public void saveHistory(Site currentSite, CloudHistoryResponse cloudHistory, ArrayList<SiteHistory> history) {
		if (cloudHistory.getSuccess() && cloudHistory.getHistories() != null) {
			for (CloudHistory cloudHist : cloudHistory.getHistories()) {

                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

				ContentValues values = new ContentValues();
				values.put("site_id", cloudHistory.getSiteId());
				values.put("status", cloudHist.getStatus());
				values.put("content", cloudHist.getSiteContent());
				values.put("time_taken", cloudHist.getTimeTaken());
				values.put("history_guid", cloudHist.getId());
				// Written in the same GMT text form that getHistoryInfo parses and compares
				// against.
				values.put("run_date", sourceFormat.format(cloudHist.getDateRan()));
				values.put("ran_from", FROM_CLOUD);
				
				database.insert("site_history", null, values);
				
				// Prepended entries use -1 as history id because the inserted row id is not kept;
				// a non-UUID record id throws here, after its row has already been inserted.
				history.add(0, new SiteHistory(-1, currentSite.getUrl(), cloudHist.getStatus(), cloudHist.getDateRan(), cloudHist.getSiteContent(), cloudHist.getTimeTaken(), FROM_CLOUD, UUID.fromString(cloudHist.getId())));
				currentSite.setDate(cloudHist.getDateRan());
			}
		}
	}
	
	/**
	 * Replaces only the content column of the single row with this history_id.
	 */
	public void updateHistoryContent(long id, String content) {
		ContentValues values = new ContentValues();
		values.put("content", content);
		
		database.update("site_history", values, "history_id=" + id, null);
	}
	
	/**
	 * Any action not matched below, including null, falls back to the enable URL.
	 */
	public static String getUrlByAction(CloudAction cloudAction) {
		String toReturn = CLOUD_ENABLE_URL;
		
		if (CloudAction.DisableSite == cloudAction) {
			toReturn = CLOUD_DISABLE_URL;
		} else if (CloudAction.DeleteSite == cloudAction) {
			toReturn = CLOUD_DELETE_SITE_URL;
		} else if (CloudAction.GetHistory == cloudAction) {
			toReturn = CLOUD_GET_HISTORY_URL;
		} else if (CloudAction.AddDevice == cloudAction) {
			toReturn = CLOUD_ADD_DEVICE;
		} else if (CloudAction.SyncSites == cloudAction) {
			toReturn = CLOUD_GET_SITES;
		} else if (CloudAction.TestPush == cloudAction) {
			toReturn = CLOUD_TEST_PUSH;
		} else if (CloudAction.RemoveDevice == cloudAction) {
			toReturn = CLOUD_REMOVE_DEVICE;
		} else if (CloudAction.SetPurchased == cloudAction) {
			toReturn = CLOUD_SET_PURCHASED;
		} else if (CloudAction.GetLatestHistory == cloudAction) {
            toReturn = CLOUD_GET_LATEST_HISTORY_URL;
        } else if (CloudAction.GetSpecificHistory == cloudAction) {
            toReturn = CLOUD_GET_SPECIFIC_HISTORY_URL;
        }

        return toReturn;
	}

	/**
	 * Rewrites user_guid on the row that holds the current guid, which is read before the update.
	 */
	public void setUserId(String userIdText) {
		ContentValues values = new ContentValues();
		values.put("user_guid", userIdText);

		database.update("users", values, "user_guid='" + getUserGuid().toString() + "'", null);
	}
	
	/**
	 * Returns the installed versionName, or "Current" if the package lookup fails.
	 */
	public static String getVersion(Context currentActivity) {
        String app_ver = "Current";
        try {
            app_ver = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        
        return app_ver;
    }
	
	public boolean getTracking() {
		return isTrackingEnabled(this);
	}

	public void setTracking(boolean allowLogging) {
        SharedPreferences.Editor prefs = getSharedPreferences(ALLOW_TRACKING, MODE_PRIVATE).edit();
        prefs.putBoolean(ALLOW_TRACKING, allowLogging);
        prefs.commit();
	}

    /**
     * Tracking counts as on when no value has been saved.
     */
    public static boolean isTrackingEnabled(Context context) {
        return context.getSharedPreferences(ALLOW_TRACKING, MODE_PRIVATE).getBoolean(ALLOW_TRACKING, true);
    }

	/**
	 * Clears both tables and the cached list and removes site widgets; the final loadSites leaves
	 * the list empty but non-null.
	 */
	public void DeleteExistingSites() {
		database.delete("site_history", null, null);
		database.delete("sites", null, null);

		// remove from list
		currentSites.clear();

		ConfigureSiteWidgetActivity.removeSiteWidgets(this);

		loadSites();
	}
}
