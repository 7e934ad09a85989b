/*
 * Stores messages in one SQLite table keyed by account and user. An index on account, user and row
 * id lets a conversation be read in pages by id. The single instance hands itself to
 * DatabaseManager through addTable. add writes a row and returns the id that callers keep on the
 * MessageItem. The mark methods later set flag columns to 1 in one transaction. Rows read with
 * list become MessageItems through createMessageItem.
 */
package com.melvolin.esiatalk.data.xmpp.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvolin.esiatalk.data.xmpp.AbstractTable;
import com.melvolin.esiatalk.data.xmpp.DatabaseManager;
import com.melvolin.esiatalk.data.xmpp.chat.AbstractChat;
import com.melvolin.esiatalk.data.xmpp.chat.ChatAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The messages of the chats and the SMS conversations.
 */
public class MessageTable extends AbstractTable {

    static final String NAME = "messages";

    /**
     * Readers look columns up by name, so this order can change without breaking
     * createMessageItem.
     */
    private static final String[] PROJECTION = new String[]{Fields._ID, Fields.ACCOUNT,
            Fields.USER, Fields.PACKET_ID, Fields.RESOURCE, Fields.TEXT, Fields.ACTION,
            Fields.TIMESTAMP, Fields.DELAY_TIMESTAMP, Fields.INCOMING, Fields.READ, Fields.SENT,
            Fields.ERROR, Fields.DELIVERED,};

    private static final MessageTable instance;

    static {
        instance = new MessageTable(DatabaseManager.getInstance());

        DatabaseManager.getInstance().addTable(instance);
    }

    public static MessageTable getInstance() {
        return instance;
    }

    private final DatabaseManager databaseManager;

    private MessageTable(DatabaseManager databaseManager) {
        super();
        this.databaseManager = databaseManager;
    }

    @Override
    public void create(SQLiteDatabase db) {
        // Booleans are stored as INTEGER 0 or 1 and dates as INTEGER milliseconds since the epoch.
        // action holds a ChatAction constant name.
        String sql = "CREATE TABLE " + NAME + " (" + Fields._ID + " INTEGER PRIMARY KEY,"
                + Fields.ACCOUNT + " TEXT," + Fields.USER + " TEXT," + Fields.PACKET_ID
                + " TEXT," + Fields.RESOURCE + " TEXT," + Fields.TEXT + " TEXT," + Fields.ACTION
                + " TEXT," + Fields.TIMESTAMP + " INTEGER," + Fields.DELAY_TIMESTAMP
                + " INTEGER," + Fields.INCOMING + " INTEGER," + Fields.READ + " INTEGER,"
                + Fields.SENT + " INTEGER," + Fields.ERROR + " INTEGER," + Fields.DELIVERED
                + " INTEGER);";
        DatabaseManager.execSQL(db, sql);
        // The index covers the account and user filter and the _id range and order used by list
        // and getIds.
        sql = "CREATE INDEX " + NAME + "_list ON " + NAME + " (" + Fields.ACCOUNT + ", "
                + Fields.USER + ", " + Fields._ID + ");";
        DatabaseManager.execSQL(db, sql);
    }

    /**
     * @return the new row's id.
     */
    public long add(String account, String user, String packetId, String resource, String text,
                    ChatAction action, Date timeStamp, Date delayTimeStamp, boolean incoming,
                    boolean read, boolean sent, boolean error, boolean delivered) {
        ContentValues values = new ContentValues();
        values.put(Fields.ACCOUNT, account);
        values.put(Fields.USER, user);
        values.put(Fields.PACKET_ID, packetId);
        values.put(Fields.RESOURCE, resource);
        values.put(Fields.TEXT, text);
        // Stored by name, so renaming a ChatAction constant makes older rows fail in
        // ChatAction.valueOf when read back.
        values.put(Fields.ACTION, action == null ? null : action.name());
        // timeStamp must not be null. The delay time may be null, and is then stored as SQL NULL.
        values.put(Fields.TIMESTAMP, timeStamp.getTime());
        values.put(Fields.DELAY_TIMESTAMP, delayTimeStamp == null ? null : delayTimeStamp.getTime());
        values.put(Fields.INCOMING, incoming ? 1 : 0);
        values.put(Fields.READ, read ? 1 : 0);
        values.put(Fields.SENT, sent ? 1 : 0);
        values.put(Fields.ERROR, error ? 1 : 0);
        values.put(Fields.DELIVERED, delivered ? 1 : 0);
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        return databaseManager.getWritableDatabase().insert(NAME, null, values);
    }

    /**
     * Sets one flag column to 1 for every given id inside one transaction, so the rows change
     * together or not at all. Nothing here sets a flag back to 0.
     */
    private void markAs(String field, Collection<Long> ids) {
        SQLiteDatabase db = databaseManager.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(field, 1);
        db.beginTransaction();
        try {
            // Null ids, such as those of messages never written, are skipped.
            for (Long id : new ArrayList<>(ids))
                if (id != null)
                    db.update(NAME, values, Fields._ID + " = ?", new String[]{String.valueOf(id)});
            // Without this call, endTransaction in the finally block rolls every update back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static List<Long> single(long id) {
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        return ids;
    }

    /**
     * A message with no row id yet has nothing to mark.
     */
    public void markAsError(Long id) {
        if (id != null)
            markAs(Fields.ERROR, single(id));
    }

    public void markAsSent(Collection<Long> ids) {
        markAs(Fields.SENT, ids);
    }

    public void markAsRead(Collection<Long> ids) {
        markAs(Fields.READ, ids);
    }

    public void markAsDelivery(long id) {
        markAs(Fields.DELIVERED, single(id));
    }

    public void markAsDelivery(Collection<Long> ids) {
        markAs(Fields.DELIVERED, ids);
    }

    public void remove(long id) {
        databaseManager.getWritableDatabase().delete(NAME, Fields._ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every conversation of the account.
     */
    public void removeMessages(String account) {
        databaseManager.getWritableDatabase().delete(NAME, Fields.ACCOUNT + " = ?",
                new String[]{account});
    }

    public void removeMessages(String account, String user) {
        databaseManager.getWritableDatabase().delete(NAME,
                Fields.ACCOUNT + " = ? AND " + Fields.USER + " = ?", new String[]{account, user});
    }

    /**
     * At most limit messages of the conversation with an id below beforeId, newest first.
     */
    public Cursor list(String account, String user, long beforeId, int limit) {
        // For paging, pass the smallest id of the previous page as beforeId. E.g. if a
        // conversation owns ids 1 to 100 and limit is 20, beforeId 101 gives ids 100 down to 81,
        // then beforeId 81 gives 80 down to 61.
        return databaseManager.getReadableDatabase().query(NAME, PROJECTION,
                Fields.ACCOUNT + " = ? AND " + Fields.USER + " = ? AND " + Fields._ID + " < ?",
                new String[]{account, user, String.valueOf(beforeId)}, null, null,
                Fields._ID + " DESC", String.valueOf(limit));
    }

    /**
     * Ids of the conversation's messages with an id below beforeId.
     */
    public List<Long> getIds(String account, String user, long beforeId) {
        // Unlike list, there is no limit and no order, so every matching id is returned.
        List<Long> ids = new ArrayList<>();
        Cursor cursor = databaseManager.getReadableDatabase().query(NAME,
                new String[]{Fields._ID},
                Fields.ACCOUNT + " = ? AND " + Fields.USER + " = ? AND " + Fields._ID + " < ?",
                new String[]{account, user, String.valueOf(beforeId)}, null, null, null);
        try {
            while (cursor.moveToNext())
                ids.add(cursor.getLong(0));
        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            cursor.close();
        }
        return ids;
    }

    /**
     * The message of a row read by list.
     */
    public static MessageItem createMessageItem(AbstractChat chat, Cursor cursor) {
        // Columns are found by name, so the cursor must come from a query that selects all of
        // them, such as list.
        String action = cursor.getString(cursor.getColumnIndex(Fields.ACTION));
        int delayIndex = cursor.getColumnIndex(Fields.DELAY_TIMESTAMP);
        boolean incoming = getBoolean(cursor, Fields.INCOMING);
        MessageItem messageItem = new MessageItem(chat, null,
                cursor.getString(cursor.getColumnIndex(Fields.RESOURCE)),
                cursor.getString(cursor.getColumnIndex(Fields.TEXT)),
                action == null ? null : ChatAction.valueOf(action),
                new Date(cursor.getLong(cursor.getColumnIndex(Fields.TIMESTAMP))),
                cursor.isNull(delayIndex) ? null : new Date(cursor.getLong(delayIndex)),
                incoming, getBoolean(cursor, Fields.READ), getBoolean(cursor, Fields.SENT),
                getBoolean(cursor, Fields.ERROR), getBoolean(cursor, Fields.DELIVERED), incoming,
                false, false);
        // The row id and packet id are set after construction because the constructor does not
        // take them.
        messageItem.setId(cursor.getLong(cursor.getColumnIndex(Fields._ID)));
        messageItem.setPacketID(cursor.getString(cursor.getColumnIndex(Fields.PACKET_ID)));
        return messageItem;
    }

    private static boolean getBoolean(Cursor cursor, String field) {
        // Any non-zero value counts as true.
        return cursor.getInt(cursor.getColumnIndex(field)) != 0;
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
     * Column names, with _ID inherited from BaseColumns.
     */
    private static final class Fields implements BaseColumns {

        public static final String ACCOUNT = "account";
        public static final String USER = "user";
        public static final String PACKET_ID = "packet_id";
        public static final String RESOURCE = "resource";
        public static final String TEXT = "text";
        public static final String ACTION = "action";
        public static final String TIMESTAMP = "timestamp";
        public static final String DELAY_TIMESTAMP = "delay_timestamp";
        public static final String INCOMING = "incoming";
        public static final String READ = "read";
        public static final String SENT = "sent";
        public static final String ERROR = "error";
        public static final String DELIVERED = "delivered";

        private Fields() {
        }
    }
}
