/*
 * Opens the SQLite file cache.db at schema version 1 and, when that file is first created, builds
 * the image cache table from ImageCacheTable's statement.
 */
package com.lanlaren.ideacrash.bitmap.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "cache.db";
	private final static int DATABASE_VERSION = 1;

	public CacheDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ImageCacheTable.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
