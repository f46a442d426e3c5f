/*
 * Defines the SQLite schema. When a database file is first created, onCreate builds an appes table
 * holding name, package, flag and a required icon blob, and a meta_appes table holding package and
 * flag.
 */
package com.bravidor.mini.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	public static final String APP_DB_NAME = "appes1.db";
	public static final int APP_DB_VERSION = 1;

	public static final String META_DB_NAME = "meta1.db";
	public static final int META_DB_VERSION = 1;

	public static final String TABLE_APPES = "appes";
	public static final String META_APPES = "meta_appes";

	private static final String CREATE_APP_TABLE = "create table " + TABLE_APPES
			+ " ( id integer primary key autoincrement, name varchar(20), "
			+ "packagename varchar(20),ismain varcar(10), " + "icon blob not null);";

	private static final String CREATE_META_TABLE = "create table " + META_APPES
			+ " ( id integer primary key autoincrement, "
			+ "packagename varchar(20), ismain varchar(10));";

	public static DBOpenHelper mHepler;

	/**
	 * Passing a null cursor factory makes queries use the default cursor.
	 */
	public DBOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_APP_TABLE);
		db.execSQL(CREATE_META_TABLE);
	}

	/**
	 * Does nothing, so raising a version number leaves existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
