/*
 * Opens the QBMini-db database once through DaoMaster.DevOpenHelper and keeps it in a static
 * field. Each getDao call wraps that same database in a new DaoMaster and session and replaces the
 * stored ones.
 */
package com.bravidor.mini.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DaoUtil {
    private static final String DB_NAME = "QBMini-db";

    protected static SQLiteDatabase db;
    protected static DaoMaster daoMaster;
    protected static DaoSession daoSession;

    public static DaoSession getDao(Context context) {
        db = getDb(context);
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        return daoSession;
    }

    public static SQLiteDatabase getDb(Context context) {
        if (db == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
            db = helper.getWritableDatabase();
        }
        return db;
    }

}
