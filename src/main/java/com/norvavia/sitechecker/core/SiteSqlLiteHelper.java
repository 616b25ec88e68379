/*
 * Owns the app's SQLite schema of three tables (sites, site_history and users) and the column-name
 * constants that other code uses to query them. SQLiteOpenHelper calls onCreate on a new database,
 * which builds every table at the current schema and seeds one user row with a random UUID. It
 * calls onUpgrade instead when the stored version is older than VERSION. onUpgrade moves the
 * stored version forward one step at a time, so a database at any older version passes through
 * every later step.
 */
package com.norvavia.sitechecker.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.UUID;

public class SiteSqlLiteHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "sitechecker_db.sqlite";
	/**
	 * Bumping this makes SQLiteOpenHelper call onUpgrade with the old number, so any schema change
	 * needs both an edit in createTable and a matching oldVersion step in onUpgrade.
	 */
	public static final int VERSION = 7;
	
	/* "sites" table columns */
	public static final String SITE_TABLE = "sites";
	public static final String SITE_ID = "id";
	public static final String SITE_URL = "url";
	public static final String SITE_NAME = "site_name";
	public static final String SITE_GUID = "site_guid";
	public static final String SITE_SAVE_CONTENT = "save_content";
	public static final String SITE_CLOUD_ALERT_POPUP = "alert_show_popup";
	public static final String SITE_CLOUD_ALERT_VIBRATE = "alert_vibrate";
	public static final String SITE_CLOUD_ALERT_RING = "alert_ring";
	public static final String SITE_CLOUD_ENABLED = "cloud_enabled";
	public static final String SITE_CLOUD_FREQUENCY = "frequency";
	public static final String SITE_CLOUD_NOTIFYTYPE = "notifytype";
	public static final String SITE_CLOUD_NOTIFYAFTERX = "notifyafterxfailures";
	public static final String SITE_REFRESH_FROM_CLOUD = "cloud_refresh_interval";
    /* end "sites" table columns */
	
	/* "site_history" table columns */
	public static final String SITE_HISTORY_TABLE = "site_history";
	public static final String HISTORY_ID = "history_id";	
	/**
	 * Holds the id of the owning row in the sites table and is declared as a foreign key in
	 * createTable.
	 */
	public static final String SITE_ID_FK = "site_id";
	public static final String STATUS = "status";
	public static final String RUN_DATE = "run_date";
	public static final String HISTORY_CONTENT = "content";
	public static final String TIME_TAKEN = "time_taken";
	public static final String SITE_HISTORY_GUID = "history_guid";
	public static final String HISTORY_RAN_FROM = "ran_from";
	/* end "sites_history" table columns */
	
	/* "users" table columns */
	public static final String USER_TABLE = "users";
	public static final String USER_ID = "user_id";
	public static final String USER_GUID = "user_guid";
	/* end "users" table columns */
	 
	public SiteSqlLiteHelper(Context application){
		// The null cursor factory means the default cursors are used; the database file is opened
		// only on the first getReadableDatabase or getWritableDatabase call.
		super(application, DB_NAME, null, VERSION);
	}
	
	/**
	 * creates the tables if they do not exist
	 */
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	// creates the SQLite tables
	private void createTable(SQLiteDatabase db) {
		// SITE_NAME is unique, so inserting a second site with the same name fails; the frequency,
		// notify type, notify-after and refresh columns take -1 when an insert leaves them out.
		db.execSQL("create table " + SITE_TABLE + "( " +
				SITE_ID 				+ " integer primary key autoincrement not null, " + 
				SITE_NAME 				+ " text unique not null, " + 
				SITE_URL 				+ " text, " + 
				SITE_CLOUD_ENABLED 		+ " integer not null, " + 
				SITE_CLOUD_FREQUENCY 	+ " integer not null default -1, " +
				SITE_CLOUD_NOTIFYTYPE 	+ " integer not null default -1, " +
				SITE_CLOUD_NOTIFYAFTERX	+ " integer not null default -1, " +
				SITE_SAVE_CONTENT 		+ " integer not null, " +
				SITE_CLOUD_ALERT_POPUP 	+ " integer not null, " +
				SITE_CLOUD_ALERT_VIBRATE + " integer not null, " +
				SITE_CLOUD_ALERT_RING 	+ " integer not null, " +
				SITE_REFRESH_FROM_CLOUD + " integer not null default -1, " +
				SITE_GUID 				+ " text not null " +
				");");
		
		// run_date is filled by SQLite with the current timestamp when an insert omits it;
		// time_taken and ran_from default to -1.
		db.execSQL("create table " + SITE_HISTORY_TABLE + "( " +
				HISTORY_ID 		+ " integer primary key autoincrement not null, " + 
				SITE_ID_FK 		+ " integer, " + 
				STATUS 	+ " text, " + 
				HISTORY_CONTENT 		+ " text, " + 
				RUN_DATE 		+ " datetime default CURRENT_TIMESTAMP, " +
				TIME_TAKEN +" long not null default -1, " +
				HISTORY_RAN_FROM +" long not null default -1, " +
				SITE_HISTORY_GUID +" text not null, " +
				"FOREIGN KEY (" +
				SITE_ID_FK +
				") REFERENCES " +
				SITE_TABLE +
				" (" +
				SITE_ID +
				")" +
				");");
		
		db.execSQL("create table " + USER_TABLE + "( " +
				USER_ID 		+ " integer primary key autoincrement not null, " +
				USER_GUID		+ " text not null " +
				");");
		
		// Seeds one user row with a random UUID at creation; the upgrade path seeds it the same
		// way at step 3.
		ContentValues userCv = new ContentValues();
		userCv.put(USER_GUID, UUID.randomUUID().toString());
		db.insert(USER_TABLE, null, userCv);
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// each step bumps oldVersion so the following steps run as well
		if(oldVersion == 1) {			
			// Version 1 to 2 adds time_taken, giving existing history rows -1.
			db.execSQL(String.format("alter table %s ADD COLUMN %s long not null default -1", SITE_HISTORY_TABLE, TIME_TAKEN));
			oldVersion++;
		}

		if(oldVersion == 2) {
			// Version 2 to 3 adds site_name, giving existing sites an empty string.
			db.execSQL(String.format("alter table %s ADD COLUMN %s string not null default ''", SITE_TABLE, SITE_NAME));
			oldVersion++;
		}

		if(oldVersion == 3) {
		    // add guid columns
			db.execSQL(String.format("alter table %s ADD COLUMN %s string not null default '00000000-0000-0000-0000-000000000000'", SITE_TABLE, SITE_GUID));
			db.execSQL(String.format("alter table %s ADD COLUMN %s string not null default '00000000-0000-0000-0000-000000000000'", SITE_HISTORY_TABLE, SITE_HISTORY_GUID));

			// add new columns
			db.execSQL(String.format("alter table %s ADD COLUMN %s integer not null default 0", SITE_TABLE, SITE_SAVE_CONTENT));
			db.execSQL(String.format("alter table %s ADD COLUMN %s integer not null default 0", SITE_TABLE, SITE_CLOUD_ALERT_POPUP));
			db.execSQL(String.format("alter table %s ADD COLUMN %s integer not null default 0", SITE_TABLE, SITE_CLOUD_ALERT_VIBRATE));
			db.execSQL(String.format("alter table %s ADD COLUMN %s integer not null default 0", SITE_TABLE, SITE_CLOUD_ALERT_RING));
			db.execSQL(String.format("alter table %s ADD COLUMN %s integer not null default 0", SITE_TABLE, SITE_CLOUD_ENABLED));
			db.execSQL(String.format("alter table %s ADD COLUMN %s integer not null default -1", SITE_TABLE, SITE_CLOUD_FREQUENCY));
			db.execSQL(String.format("alter table %s ADD COLUMN %s integer not null default -1", SITE_TABLE, SITE_CLOUD_NOTIFYTYPE));
			db.execSQL(String.format("alter table %s ADD COLUMN %s integer not null default -1", SITE_TABLE, SITE_CLOUD_NOTIFYAFTERX));

			// assign guids to existing sites
	    	String idQuery = String.format("select %s from %s", SITE_ID, SITE_TABLE);
			// Ids are collected into a list and the cursor is closed before any update runs. On an
			// empty table moveToFirst fails, isAfterLast is true and the loop is skipped.
			Cursor c = db.rawQuery(idQuery, null); 
			
			c.moveToFirst();
			ArrayList<Long> siteIds = new ArrayList<Long>();
			if (!c.isAfterLast()) {
				do {
					long siteIdFound = c.getLong(0); 
					siteIds.add(siteIdFound);
				} while (c.moveToNext());
			}
			
			c.close();
	    	
	    	for(Long siteId : siteIds) {
	    		ContentValues sitesValues = new ContentValues();
	    		sitesValues.put(SITE_GUID, UUID.randomUUID().toString());
	    		// Each update matches one row by its primary key, so each site gets its own UUID;
	    		// for example, three sites mean three updates with three different UUIDs.
	    		db.update(SITE_TABLE, sitesValues, "id=" + siteId, null);
	    	}

	    	// assign guids to existing history
	    	idQuery = String.format("select %s from %s", HISTORY_ID, SITE_HISTORY_TABLE);
			// The same pass runs for history rows; the reused siteIds list now holds history_id
			// values.
			c = db.rawQuery(idQuery, null); 
			
			c.moveToFirst();
			siteIds = new ArrayList<Long>();
			if (!c.isAfterLast()) {
				do {
					long siteIdFound = c.getLong(0); 
					siteIds.add(siteIdFound);
				} while (c.moveToNext());
			}
			
			c.close();
	    	
	    	for(Long siteId : siteIds) {
	    		ContentValues sitesValues = new ContentValues();
	    		sitesValues.put(SITE_HISTORY_GUID, UUID.randomUUID().toString());
	    		db.update(SITE_HISTORY_TABLE, sitesValues, "history_id=" + siteId, null);
	    	}
	    	
	    	// create users table
	    	db.execSQL("create table " + USER_TABLE + "( " +
					USER_ID 		+ " integer primary key autoincrement not null, " +
					USER_GUID		+ " text not null default '00000000-0000-0000-0000-000000000000' " +
					");");
			
			// The users table is new at this step, so it gets its one row here with a random UUID.
			ContentValues userCv = new ContentValues();
			userCv.put(USER_GUID, UUID.randomUUID().toString());
			db.insert(USER_TABLE, null, userCv);
			
	    	oldVersion++;
		}
		
		if(oldVersion == 4) {
			// Version 4 to 5 adds ran_from to history rows, defaulting to -1.
			db.execSQL(String.format("alter table %s ADD COLUMN %s long not null default -1", SITE_HISTORY_TABLE, HISTORY_RAN_FROM));
			
			oldVersion++;
		}
		
		if(oldVersion == 5) {
			// Version 5 to 6 has no schema change; this step only advances oldVersion so that the
			// version 6 step still runs.
			oldVersion++;
		}
		
		if(oldVersion == 6) {
			// Version 6 to 7 adds cloud_refresh_interval with -1. For example, a database at
			// version 4 runs the 4, 5 and 6 steps in order and ends at 7.
			db.execSQL(String.format("alter table %s ADD COLUMN %s long not null default -1", SITE_TABLE, SITE_REFRESH_FROM_CLOUD));
			
			oldVersion++;
		}
	}

	
	
}
