/*
 * Creates the SQLite file p2psearcher.db the first time it is opened, with one favorites table
 * whose rows carry an auto-numbered id and the item's id, hash and name as text.
 */
package com.qualevik.p2psearcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: the favorites table that Utils.saveFav, isFaved, delFav and getFavs use.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "p2psearcher.db";
	/**
	 * onCreate runs only for a new database, so existing installs see a schema change only through
	 * onUpgrade, which runs when this number rises.
	 */
	private static final int DB_VERSION = 1;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " info_id TEXT, info_hash TEXT, info_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
