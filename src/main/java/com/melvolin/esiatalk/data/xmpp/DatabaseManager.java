/*
 * Opens the SQLite database and creates or migrates its tables. Both database getters run
 * loadTables before reaching the helper, which forces AccountTable, MessageTable and ChatTable to
 * load, and each of them calls addTable as it loads. This puts them in registeredTables before
 * onCreate or onUpgrade can run. The class keeps one instance, built when the class loads.
 */
package com.melvolin.esiatalk.data.xmpp;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.xmpp.account.AccountTable;
import com.melvolin.esiatalk.data.xmpp.chat.ChatTable;
import com.melvolin.esiatalk.data.xmpp.message.MessageTable;

import java.util.ArrayList;

/**
 * The chat database. Each table registers itself with addTable when its class loads; the tables
 * are loaded before the database is first opened, so that create and migrate reach all of them.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "xmpp.db";
    /**
     * Raising this makes the helper run onUpgrade on an existing database, one step per version in
     * between.
     */
    private static final int DATABASE_VERSION = 1;

    private static final DatabaseManager instance;

    static {
        instance = new DatabaseManager();
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    private final ArrayList<AbstractTable> registeredTables = new ArrayList<>();
    /**
     * Set before the tables load, so any later call returns at once; the method is synchronized,
     * so a concurrent caller waits until loading is done.
     */
    private boolean tablesLoaded = false;

    private DatabaseManager() {
        super(Application.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void addTable(AbstractTable table) {
        registeredTables.add(table);
    }

    private synchronized void loadTables() {
        if (tablesLoaded)
            return;
        tablesLoaded = true;
        AccountTable.getInstance();
        MessageTable.getInstance();
        ChatTable.getInstance();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        loadTables();
        return super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        loadTables();
        return super.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (AbstractTable table : registeredTables)
            table.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 to 3 this calls migrate with 2 and then with 3, and each call reaches
        // every table in registration order.
        for (int version = oldVersion + 1; version <= newVersion; version++)
            for (AbstractTable table : registeredTables)
                table.migrate(db, version);
    }

    public static void execSQL(SQLiteDatabase db, String sql) {
        // Each statement is logged before it runs.
        LogManager.d(DatabaseManager.class.getSimpleName(), sql);
        db.execSQL(sql);
    }
}
