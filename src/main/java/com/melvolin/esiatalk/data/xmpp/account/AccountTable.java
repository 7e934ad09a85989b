/*
 * Stores one row per chat account with everything needed to rebuild its AccountItem. The instance
 * is created and registered with DatabaseManager when the class loads, and DatabaseManager
 * triggers that before it first opens the database. AccountManager reads rows through list and the
 * static cursor getters. It writes through add and remove, which are package-private.
 */
package com.melvolin.esiatalk.data.xmpp.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvolin.esiatalk.data.xmpp.AbstractTable;
import com.melvolin.esiatalk.data.xmpp.DatabaseManager;

/**
 * The chat accounts with what they need to connect.
 */
public class AccountTable extends AbstractTable {

    static final String NAME = "accounts";

    /**
     * The order of the columns here does not matter to the getters, because each getter looks its
     * column up by name.
     */
    private static final String[] PROJECTION = new String[]{Fields._ID, Fields.PROTOCOL,
            Fields.USER_NAME, Fields.SERVER_NAME, Fields.RESOURCE, Fields.PASSWORD, Fields.HOST,
            Fields.PORT,};

    private static final AccountTable instance;

    static {
        // The manager is passed in and kept, and add and remove open the database through it.
        instance = new AccountTable(DatabaseManager.getInstance());

        DatabaseManager.getInstance().addTable(instance);
    }

    public static AccountTable getInstance() {
        return instance;
    }

    private final DatabaseManager databaseManager;

    private AccountTable(DatabaseManager databaseManager) {
        super();
        this.databaseManager = databaseManager;
    }

    @Override
    public void create(SQLiteDatabase db) {
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert.
        String sql = "CREATE TABLE " + NAME + " (" + Fields._ID + " INTEGER PRIMARY KEY,"
                + Fields.PROTOCOL + " TEXT," + Fields.USER_NAME + " TEXT," + Fields.SERVER_NAME
                + " TEXT," + Fields.RESOURCE + " TEXT," + Fields.PASSWORD + " TEXT,"
                + Fields.HOST + " TEXT," + Fields.PORT + " INTEGER);";
        DatabaseManager.execSQL(db, sql);
    }

    long add(AccountProtocol protocol, String userName, String serverName, String resource,
             String password, String host, int port) {
        ContentValues values = new ContentValues();
        // The protocol is stored by its enum name, and getProtocol turns it back with valueOf.
        values.put(Fields.PROTOCOL, protocol.name());
        values.put(Fields.USER_NAME, userName);
        values.put(Fields.SERVER_NAME, serverName);
        values.put(Fields.RESOURCE, resource);
        values.put(Fields.PASSWORD, password);
        values.put(Fields.HOST, host);
        values.put(Fields.PORT, port);
        // Returns the new row id, which AccountManager sets on the item; SQLiteDatabase.insert
        // gives -1 when the insert fails.
        return databaseManager.getWritableDatabase().insert(NAME, null, values);
    }

    void remove(long id) {
        // The id is bound as an argument instead of being written into the SQL text.
        databaseManager.getWritableDatabase().delete(NAME, Fields._ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    @Override
    protected String getTableName() {
        return NAME;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    static long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(Fields._ID));
    }

    static AccountProtocol getProtocol(Cursor cursor) {
        // valueOf throws IllegalArgumentException for a stored name that is not an AccountProtocol
        // constant.
        return AccountProtocol.valueOf(cursor.getString(cursor.getColumnIndex(Fields.PROTOCOL)));
    }

    public static String getUserName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.USER_NAME));
    }

    public static String getServerName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.SERVER_NAME));
    }

    public static String getResource(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.RESOURCE));
    }

    static String getPassword(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.PASSWORD));
    }

    static String getHost(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.HOST));
    }

    static int getPort(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.PORT));
    }

    /**
     * Implements BaseColumns to inherit the _ID column name "_id".
     */
    private static final class Fields implements BaseColumns {

        public static final String PROTOCOL = "protocol";
        public static final String USER_NAME = "user_name";
        public static final String SERVER_NAME = "server_name";
        public static final String RESOURCE = "resource";
        public static final String PASSWORD = "password";
        public static final String HOST = "host";
        public static final String PORT = "port";

        private Fields() {
        }
    }
}
