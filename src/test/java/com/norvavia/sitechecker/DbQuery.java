package com.norvavia.sitechecker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvavia.sitechecker.core.SiteSqlLiteHelper;

/** Reads the app's database as it stands on disk. */
final class DbQuery {
	/** The first column of the first row, or null when there is none. */
	static String first(String sql, String... args) {
		SQLiteDatabase db = new SiteSqlLiteHelper(SiteCheckerTestBase.app()).getReadableDatabase();
		try (Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}
}
