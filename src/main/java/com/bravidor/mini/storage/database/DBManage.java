/*
 * Wraps an SQLiteOpenHelper for the app database and gives subclasses one shared handle in db. The
 * constructor builds the helper, and openWrite or openRead then wait until the previous handle is
 * closed, by closeDB or forcibly, before opening another.
 */
package com.bravidor.mini.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBManage {
	private static final String TAG = "DBManager";

	protected SQLiteDatabase db;
	protected Context mContext;
	private DBOpenHelper dbOpenHelper;

	public DBManage(Context con, String dataName, int ver) {
		getInstance(con);
	}

	/**
	 * The second null check under the lock keeps concurrent callers from each building a helper.
	 */
	public DBOpenHelper getInstance(Context con) {
		if (dbOpenHelper == null) {
			synchronized (DBOpenHelper.class) {
				if (dbOpenHelper == null) {
					DBOpenHelper temp = new DBOpenHelper(con, "appes1.db", DBOpenHelper.APP_DB_VERSION);
					dbOpenHelper = temp;
				}
			}
		}
		return dbOpenHelper;
	}

	protected synchronized void openWrite() {
		long time = 0l;
		try {
			// Polls every 5 ms and time counts milliseconds, so past 10000 (about 10 s) the handle
			// is closed here.
			while (db != null && db.isOpen() == true) {
				if (time > (5l * 2000l))
					db.close();
				time += 5l;

				Thread.sleep(5l);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		db = dbOpenHelper.getWritableDatabase();
	}

	protected synchronized void openRead() {
		long time = 0l;
		try {
			while (db != null && db.isOpen() == true) {
				// Force the database closed after waiting more than 10 seconds
				if (time > (5l * 2000l))
					db.close();
				time += 5l;

				Thread.sleep(5l);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db = dbOpenHelper.getReadableDatabase();
	}

	// 关闭数据库
	public void closeDB() {
		if (db != null && db.isOpen()) {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
