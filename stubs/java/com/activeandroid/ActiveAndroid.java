// Stand-in for ActiveAndroid's ActiveAndroid class (ActiveAndroid: a small ORM over
// android.database.sqlite): opens the app's database and wraps its transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    /**
     * Fixed here; real ActiveAndroid reads the name from the AA_DB_NAME manifest meta-data, with
     * Application.db only as its default.
     */
    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (database == null) {
            database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return database;
    }

    public static synchronized void dispose() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
