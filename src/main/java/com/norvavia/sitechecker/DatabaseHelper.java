package com.norvavia.sitechecker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvavia.sitechecker.core.SiteSqlLiteHelper;

import java.util.UUID;

public class DatabaseHelper {

	/**
	 * The user guid kept in the "users" table, which SiteSqlLiteHelper fills with one row when it
	 * creates the database.
	 */
	public static UUID getUserId(Context context) {
		SQLiteDatabase db = new SiteSqlLiteHelper(context).getReadableDatabase();
		Cursor c = db.query(SiteSqlLiteHelper.USER_TABLE, new String[] { SiteSqlLiteHelper.USER_GUID }, null, null, null, null, SiteSqlLiteHelper.USER_ID, "1");
		c.moveToFirst();
		UUID userId = UUID.fromString(c.getString(0));
		c.close();
		db.close();
		return userId;
	}
}
