/*
 * Stores one row per conversation in the "private_chats" SQLite table and gives ChatManager
 * helpers to write, update, delete and read those rows. The single instance registers itself with
 * DatabaseManager when the class loads. create builds the table and a unique index on account and
 * user, which write depends on to replace a row rather than duplicate it. The static cursor
 * getters read each column by name, so they work on any cursor that includes that column.
 */
package com.melvolin.esiatalk.data.xmpp.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.melvolin.esiatalk.data.xmpp.AbstractTable;
import com.melvolin.esiatalk.data.xmpp.DatabaseManager;

import java.util.Date;

public class ChatTable extends AbstractTable {

    static final String NAME = "private_chats";

    public static final String SUBSCRIBE_TO = "to";
    public static final String SUBSCRIBE_NONE = "none";
    public static final String SUBSCRIBE_BOTH = "both";

    /**
     * Lists every column the getters below read, and is handed to the base class through
     * getProjection.
     */
    private static final String[] PROJECTION = new String[]{Fields.ACCOUNT, Fields.USER,
            Fields.DISPLAY_NAME, Fields.TIMESTAMP, Fields.SUBSCRIBE_PRESENCE, Fields.TYPE,};

    private static final ChatTable instance;

    static {
        instance = new ChatTable(DatabaseManager.getInstance());

        DatabaseManager.getInstance().addTable(instance);
    }

    public static ChatTable getInstance() {
        return instance;
    }

    private final DatabaseManager databaseManager;
    /**
     * Guards the shared compiled statement. Binding and executing are separate steps, so two
     * unguarded writers could mix each other's arguments.
     */
    private final Object writeLock;
    /**
     * Compiled on the first write and reused for every later one.
     */
    private SQLiteStatement writeStatement;

    private ChatTable(DatabaseManager databaseManager) {
        super();
        this.databaseManager = databaseManager;
        this.writeStatement = null;
        this.writeLock = new Object();
    }

    @Override
    public void create(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + NAME + " (" + Fields.ACCOUNT + " TEXT," + Fields.TIMESTAMP +
                " INTEGER," + Fields.DISPLAY_NAME + " TEXT," + Fields.SUBSCRIBE_PRESENCE + " TEXT," +
                Fields.TYPE + " INTEGER," + Fields.USER + " TEXT);";
        DatabaseManager.execSQL(db, sql);
        // The index covers account and user only, not type, so a chat row and an SMS row for the
        // same pair cannot coexist.
        sql = "CREATE UNIQUE INDEX " + NAME + "_index ON " + NAME + " (" + Fields.ACCOUNT + ", " +
                Fields.USER + ");";
        DatabaseManager.execSQL(db, sql);
    }

    @Override
    public void migrate(SQLiteDatabase db, int toVersion) {
        super.migrate(db, toVersion);
    }

    void write(String account, String user, String displayName, Date timeStamp, int type) {
        synchronized (writeLock) {
            if (writeStatement == null) {
                // INSERT OR REPLACE removes any row with the same account and user and then
                // inserts the new one, so earlier subscription state is lost.
                writeStatement = databaseManager.getWritableDatabase().compileStatement(
                        "INSERT OR REPLACE INTO " + NAME + " (" + Fields.ACCOUNT + ", "
                                + Fields.USER + ", " + Fields.DISPLAY_NAME + ", " + Fields.TIMESTAMP
                                + ", " + Fields.SUBSCRIBE_PRESENCE + ", " + Fields.TYPE
                                + ") VALUES (?, ?, ?, ?, ?, ?);"
                );
            }

            // Android's bindString rejects null, so account, user and displayName must be
            // non-null.
            writeStatement.bindString(1, account);
            writeStatement.bindString(2, user);
            writeStatement.bindString(3, displayName);
            // Stored as epoch milliseconds; getTimeStamp turns the value back into a Date.
            writeStatement.bindLong(4, timeStamp.getTime());
            // Every write resets presence to SUBSCRIBE_NONE; only the update methods change it
            // afterwards.
            writeStatement.bindString(5, SUBSCRIBE_NONE);
            writeStatement.bindLong(6, type);
            writeStatement.execute();
        }
    }

    void update(String account, String user, String presence) {
        final SQLiteDatabase db = databaseManager.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(Fields.SUBSCRIBE_PRESENCE, presence);
        db.update(NAME, cv, Fields.ACCOUNT + " = ? AND " + Fields.USER + " = ?",
                new String[]{account, user});
    }

    /**
     * Matches by user and type across all accounts. The type is bound as its decimal string, and
     * the INTEGER column's affinity lets SQLite compare it as a number.
     */
    void update(String user, int type, String presence) {
        final SQLiteDatabase db = databaseManager.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(Fields.SUBSCRIBE_PRESENCE, presence);
        db.update(NAME, cv, Fields.TYPE + " = ? AND " + Fields.USER + " = ?",
                new String[]{String.valueOf(type), user});
    }

    public static String getAccount(Cursor cursor) {
        // The column index is looked up by name on each call, so the cursor must include the
        // column, as PROJECTION does.
        return cursor.getString(cursor.getColumnIndex(Fields.ACCOUNT));
    }

    public static String getUser(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.USER));
    }

    public static Date getTimeStamp(Cursor cursor) {
        return new Date(cursor.getLong(cursor.getColumnIndex(Fields.TIMESTAMP)));
    }

    public static String getDisplayName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.DISPLAY_NAME));
    }

    public static String getSubscribePresence(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.SUBSCRIBE_PRESENCE));
    }

    public static int getType(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.TYPE));
    }

    public void remove(String account, String user) {
        final SQLiteDatabase db = databaseManager.getWritableDatabase();
        db.delete(NAME, Fields.ACCOUNT + " = ? AND " + Fields.USER + " = ?", new String[]{account, user});
    }

    /**
     * Deletes the user's rows of this type in every account.
     */
    public void remove(String user, int type) {
        final SQLiteDatabase db = databaseManager.getWritableDatabase();
        db.delete(NAME, Fields.USER + " = ? AND " + Fields.TYPE + " = ?", new String[]{user, String.valueOf(type)});
    }

    /**
     * Deletes every row belonging to the account, whatever its user or type.
     */
    public void remove(String account) {
        final SQLiteDatabase db = databaseManager.getWritableDatabase();
        db.delete(NAME, Fields.ACCOUNT + " = ?", new String[]{account});
    }

    @Override
    protected String getTableName() {
        return NAME;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    /**
     * Column names used by the schema, the index, PROJECTION and every query.
     */
    static final class Fields implements BaseColumns {

        public static final String ACCOUNT = "account";
        public static final String USER = "user";
        public static final String TIMESTAMP = "timestamp";
        public static final String DISPLAY_NAME = "displayname";
        public static final String SUBSCRIBE_PRESENCE = "subscribepresence";
        public static final String TYPE = "type";

        private Fields() {
            super();
        }
    }
}
