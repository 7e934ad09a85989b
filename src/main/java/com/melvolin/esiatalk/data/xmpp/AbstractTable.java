package com.melvolin.esiatalk.data.xmpp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A table of the application database, created and migrated by DatabaseManager.
 */
public abstract class AbstractTable {

    public abstract void create(SQLiteDatabase db);

    /**
     * Called once for each version step up to toVersion.
     */
    public void migrate(SQLiteDatabase db, int toVersion) {
    }

    protected abstract String getTableName();

    protected abstract String[] getProjection();

    /**
     * Every row of the table with the projection's columns.
     */
    public Cursor list() {
        SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
        return db.query(getTableName(), getProjection(), null, null, null, null, null);
    }
}
