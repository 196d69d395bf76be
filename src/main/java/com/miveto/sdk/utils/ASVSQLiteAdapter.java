/*
 * Keeps the set of cached ad asset URLs in a one-column SQLite table whose primary key is the URL.
 * A handle must be obtained with openToRead or openToWrite before insert or isExist, since both
 * use it. close shuts the helper's database, so the handle must be opened again before further
 * calls.
 */
package com.miveto.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The addresses of the ad assets stored in the cache. */
public class ASVSQLiteAdapter {

	private static final String TABLE = "cached_url";
	private static final String KEY_URL = "url";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public ASVSQLiteAdapter(Context context) {
		helper = new SQLiteOpenHelper(context, "asv_cache.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_URL + " TEXT PRIMARY KEY)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void openToRead() {
		db = helper.getReadableDatabase();
	}

	public void openToWrite() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void insert(String url) {
		ContentValues values = new ContentValues();
		values.put(KEY_URL, url);
		// CONFLICT_REPLACE on the URL primary key means inserting the same URL twice leaves one
		// row and raises no constraint error.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean isExist(String url) {
		if (url == null)
			return false;
		Cursor cursor = db.query(TABLE, null, KEY_URL + " = ?", new String[] { url }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
