/*
 * Maps CommonApp objects to rows of the COMMON_APP SQLite table for greenDAO. Writing goes through
 * bindValues, which binds columns 1 to 8 in Properties order, and reading goes through readEntity,
 * which reads the same columns from an offset. The column order in createTable, Properties and
 * both methods must therefore stay the same. The key is the autoincrement _id, which
 * updateKeyAfterInsert copies back into the entity.
 */
package com.bravidor.mini.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table COMMON_APP, in greenDAO's generated form.
 */
public class CommonAppDao extends AbstractDao<CommonApp, Long> {

    public static final String TABLENAME = "COMMON_APP";

    /**
     * Properties of entity CommonApp.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position relative to the offset used by readEntity;
         * only Id is the primary key, and it maps to the column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Packagename = new Property(2, String.class, "packagename", false, "PACKAGENAME");
        public final static Property Icon = new Property(3, byte[].class, "icon", false, "ICON");
        public final static Property LastUsedDate = new Property(4, java.util.Date.class, "lastUsedDate", false, "LAST_USED_DATE");
        public final static Property ClickNum = new Property(5, Long.class, "clickNum", false, "CLICK_NUM");
        public final static Property Order = new Property(6, Long.class, "order", false, "ORDER");
        public final static Property Installed = new Property(7, Boolean.class, "installed", false, "INSTALLED");
    };

    public CommonAppDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table is present; with false
        // SQLite fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'COMMON_APP' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'PACKAGENAME' TEXT," + // 2: packagename
                "'ICON' BLOB," + // 3: icon
                "'LAST_USED_DATE' INTEGER," + // 4: lastUsedDate
                "'CLICK_NUM' INTEGER," + // 5: clickNum
                "'ORDER' INTEGER," + // 6: order
                "'INSTALLED' INTEGER);"); // 7: installed
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COMMON_APP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CommonApp entity) {
        // Clears the bindings left from the previous entity, because null fields below are skipped
        // and would otherwise keep an old value; a skipped column is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String packagename = entity.getPackagename();
        if (packagename != null) {
            stmt.bindString(3, packagename);
        }
        byte[] icon = entity.getIcon();
        if (icon != null) {
            stmt.bindBlob(4, icon);
        }
        java.util.Date lastUsedDate = entity.getLastUsedDate();
        if (lastUsedDate != null) {
            // Stored as milliseconds since the epoch, the same long that readEntity turns back
            // into a Date.
            stmt.bindLong(5, lastUsedDate.getTime());
        }
        Long clickNum = entity.getClickNum();
        if (clickNum != null) {
            stmt.bindLong(6, clickNum);
        }
        Long order = entity.getOrder();
        if (order != null) {
            stmt.bindLong(7, order);
        }
        Boolean installed = entity.getInstalled();
        if (installed != null) {
            // SQLite has no boolean type, so true is written as 1 and false as 0; readEntity maps
            // any nonzero value back to true.
            stmt.bindLong(8, installed ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start at any cursor column; the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected CommonApp readEntity(Cursor cursor, int offset) {
        CommonApp entity = new CommonApp();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, CommonApp entity, int offset) {
        // Each column is tested with isNull first, so a NULL column becomes a null field rather
        // than whatever getLong or getShort would give for it.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPackagename(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIcon(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setLastUsedDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setClickNum(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setOrder(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setInstalled(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CommonApp entity, long rowId) {
        // Called after an insert with SQLite's new row id, which becomes the entity's id so that
        // later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    protected Long getKey(CommonApp entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
