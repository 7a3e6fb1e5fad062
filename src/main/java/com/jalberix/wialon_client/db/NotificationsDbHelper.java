/*
 * Keeps received notifications in a local SQLite table, where each row belongs to a user id and
 * server hash pair and carries a time, unit, text, params and a flags bit set. All access goes
 * through one lazily created instance; getInstance also adds the notification_name column and
 * fills it in when an older table lacks it. Inserts trim each user's rows to the newest 2000 and
 * then tell the registered observers, and marking rows read tells them too. Queries return cursors
 * ordered newest first, and the array helpers turn a cursor into Notification objects or null when
 * nothing matches.
 */
package com.jalberix.wialon_client.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.Session;

import java.util.ArrayList;
import java.util.List;

public class NotificationsDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NOTIFICATIONS = "notifications";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SERVER_HASH = "server_hash";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_UNIT_ID = "unit_id";
    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_PARAMS = "params";
    public static final String COLUMN_CUSTOM_PARAMS = "custom_params";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_NOTIFICATION_NAME = "notification_name";

    /**
     * Preference flag set once the notification_name column check in getInstance has run, so the
     * check is not repeated on later launches.
     */
    private static final String SHARED_PREF_CHECKED_KEY = "shared_pref_checked_key";

    /**
     * Bit 0 of the flags column; a row is unread while (flags & 1) is 0, and marking read ORs this
     * bit in without touching other bits.
     */
    private static final long FLAG_IS_READ = 0x01;

    /**
     * Projection used by every query; cursorToNotifications looks columns up by name, so each
     * column it reads must stay in this list.
     */
    public static final String[] COLUMNS = {
            COLUMN_ID, COLUMN_TIME, COLUMN_USER_ID, COLUMN_UNIT_ID,
            COLUMN_FLAGS, COLUMN_PARAMS, COLUMN_CUSTOM_PARAMS,
            COLUMN_TEXT, COLUMN_SERVER_HASH, COLUMN_NOTIFICATION_NAME
    };

    private static final String DB_NAME = "notifications.bin";
    private static final int DB_VERSION = 3;
    /**
     * Schema for a fresh install at version 3; it already contains server_hash and
     * notification_name, which onUpgrade adds only to older tables.
     */
    private static final String DB_CREATE =
            "CREATE TABLE " +
                    TABLE_NOTIFICATIONS +
                    "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_USER_ID + " INTEGER, " +
                    COLUMN_UNIT_ID + " INTEGER, " +
                    COLUMN_TIME + " INTEGER, " +
                    COLUMN_FLAGS + " INTEGER DEFAULT 0, " +
                    COLUMN_PARAMS + " TEXT, " +
                    COLUMN_CUSTOM_PARAMS + " TEXT, " +
                    COLUMN_SERVER_HASH + " INTEGER DEFAULT 0, " +
                    COLUMN_TEXT + " TEXT, " +
                    COLUMN_NOTIFICATION_NAME + " TEXT" +
                    ");";

    /**
     * Plain holder for one row; when filled from a cursor the Long fields come from getLong, so a
     * NULL column arrives as 0 rather than null.
     */
    public static class Notification {
        public int serverHash;
        public Long userId;
        public Long unitId;
        public String text;
        public String params;
        public Long id;
        public Long flags;
        public String customParams;
        public String notificationName;
        public long time;

        public Notification(
                int serverHash,
                Long userId,
                Long unitId,
                String text, String params,
                Long id,
                Long flags,
                String customParams,
                String notificationName,
                long time
        ) {
            this.serverHash = serverHash;
            this.userId = userId;
            this.unitId = unitId;
            this.text = text;
            this.params = params;
            this.id = id;
            this.flags = flags;
            this.customParams = customParams;
            this.notificationName = notificationName;
            this.time = time;
        }
    }

    /**
     * Callbacks have empty bodies so a subclass overrides only the ones it needs; they run on the
     * thread that changed the data, while mObservers is locked.
     */
    public abstract static class NotificationsObserver {
        public void onChange() {
        }

        public void onNew(long id) {
        }
    }

    /**
     * Callback for deleteNotification; onSuccess has an empty body by default.
     */
    public abstract static class NotificationsHandler {
        public void onSuccess() {
        }
    }

    /* NotificationsDbHelper is a singleton, should not be created directly. */
    private static NotificationsDbHelper mInstance;

    /**
     * Guarded by its own monitor in every method here; an observer must not add or remove
     * observers from inside a callback, since the list is being iterated then and ArrayList throws
     * ConcurrentModificationException.
     */
    private final List<NotificationsObserver> mObservers = new ArrayList<>();

    /**
     * The first call builds the helper on the application context, so it does not hold an
     * activity; later calls return the same instance and skip the column check.
     */
    public static NotificationsDbHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationsDbHelper(context.getApplicationContext());

            SharedPreferences prefs = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);
            boolean checked = prefs.getBoolean(SHARED_PREF_CHECKED_KEY, false);

            if (!checked) {
                // Opening the database runs onCreate or onUpgrade first, so a table that reaches
                // version 3 that way already has the column and this branch only alters tables
                // that still lack it.
                SQLiteDatabase db = mInstance.getReadableDatabase();
                if (!mInstance.isNotificationNameColumnExists(db)) {
                    db.execSQL("ALTER TABLE " +
                            TABLE_NOTIFICATIONS +
                            " ADD COLUMN " +
                            COLUMN_NOTIFICATION_NAME +
                            " TEXT");
                    // Fills the new column from each row's params so existing rows can be found by
                    // getNotificationsCursorByNotificationName.
                    mInstance.updateNotificationNames(db);
                }
                // Set even when the column was already present, so the check runs at most once per
                // preferences store.
                prefs.edit().putBoolean(SHARED_PREF_CHECKED_KEY, true).apply();
            }
        }
        return mInstance;
    }

    private NotificationsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void addObserver(NotificationsObserver observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(NotificationsObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void clearObservers() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DB_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The message is logged on every upgrade; the steps below keep existing rows and only add
        // columns.
        Log.w(NotificationsDbHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");

        // Steps run in order: going from 1 to 3 first adds server_hash here, then
        // notification_name below; going from 2 to 3 runs only the second step.
        if ((newVersion == 2 || newVersion == 3) && oldVersion == 1) {
            db.execSQL("ALTER TABLE " + TABLE_NOTIFICATIONS + " ADD COLUMN " + COLUMN_SERVER_HASH + " INTEGER DEFAULT 0");
        }

        if (newVersion == 3 && (oldVersion == 2 || oldVersion == 1)) {
            db.execSQL("ALTER TABLE " +
                    TABLE_NOTIFICATIONS +
                    " ADD COLUMN " +
                    COLUMN_NOTIFICATION_NAME +
                    " TEXT"
            );
            // Receives the db handle from onUpgrade because getReadableDatabase cannot be called
            // while the helper is itself opening the database.
            updateNotificationNames(db);
        }
    }

    /**
     * userId must be non-null: it is unboxed when passed to clearMoreThanAllowedNotifications.
     * Returns false when insert reports -1, yet the trim and the observer calls still run in that
     * case, with -1 passed to onNew.
     */
    public boolean insertNotification(int hash, Long userId, Long unitId, String text, String params, String customParams, String notificationName, long time) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_UNIT_ID, unitId);
        values.put(COLUMN_PARAMS, params);
        values.put(COLUMN_TEXT, text);
        values.put(COLUMN_SERVER_HASH, hash);
        values.put(COLUMN_CUSTOM_PARAMS, customParams);
        values.put(COLUMN_TIME, time);
        values.put(COLUMN_NOTIFICATION_NAME, notificationName);

        SQLiteDatabase database = getWritableDatabase();
        long newId = database.insert(TABLE_NOTIFICATIONS, "null", values);

        // Trimming happens after the insert so the new row competes for one of the 2000 slots; a
        // row older than the 2000 newest is removed at once.
        clearMoreThanAllowedNotifications(hash, userId);

        synchronized (mObservers) {
            for (NotificationsObserver obs : mObservers) {
                obs.onChange();
                obs.onNew(newId);
            }
        }

        return newId != -1;
    }

    /**
     * Writes only notification_name for the row whose _id matches; other columns in the object are
     * ignored.
     */
    private void updateNotification(SQLiteDatabase db, Notification notification) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTIFICATION_NAME, notification.notificationName);

        db.update(
                TABLE_NOTIFICATIONS,
                values,
                COLUMN_ID + "=?",
                new String[]{String.valueOf(notification.id)}
        );
    }

    /**
     * Deletes rows of all users whose time, in seconds, is more than 30 days before the device
     * clock: 30*24*60*60 = 2,592,000, so at a clock of 1,700,000,000 s rows with time below
     * 1,697,408,000 go.
     */
    public void clearOutOfDateNotifications() {
        long timeDiffFromStartOfTheDay = 30 * 24 * 60 * 60L;
        long messagesOlderThanMyTime = (System.currentTimeMillis() / 1000) - timeDiffFromStartOfTheDay;

        // Nothing is deleted unless the session reports a server time above zero.
        if (Session.getInstance().getServerTime() > 0) {
            SQLiteDatabase database = getWritableDatabase();
            int rowsDeleted = database.delete(TABLE_NOTIFICATIONS, COLUMN_TIME + "<" + messagesOlderThanMyTime, null);

            Log.e("Notifications DB", "Clearing out of date notifications, deleted " + rowsDeleted);
        }

    }

    /**
     * Keeps the 2000 rows with the latest time for this user and hash and deletes the rest; with
     * 2005 rows the 5 oldest are removed. Rows sharing the cutoff time are kept or dropped in
     * whatever order SQLite returns them.
     */
    public void clearMoreThanAllowedNotifications(int hash, long userId) {
        int limit = 2000;
        SQLiteDatabase database = getWritableDatabase();
        int rowsDeleted = database.delete(
                TABLE_NOTIFICATIONS,
                COLUMN_USER_ID + "=" + userId + " AND " + COLUMN_SERVER_HASH + "=" + hash +
                        " AND " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " + TABLE_NOTIFICATIONS +
                        " WHERE " + COLUMN_USER_ID + "=" + userId + " AND " + COLUMN_SERVER_HASH + "=" + hash +
                        " ORDER BY " + COLUMN_TIME + " DESC LIMIT " + limit + ")",
                null
        );

        Log.e("Notifications DB", "Clearing more than allowed notifications per user, deleted " + rowsDeleted);

    }

    /**
     * Every row of every user, newest first; the caller closes the cursor.
     */
    private Cursor getNotificationsCursor() {
        return getNotificationsCursor(getReadableDatabase());
    }

    /**
     * Takes the handle as a parameter so the backfill can run inside onUpgrade with the database
     * being opened.
     */
    private Cursor getNotificationsCursor(SQLiteDatabase database) {
        return database.query(
                TABLE_NOTIFICATIONS,
                COLUMNS,
                null,
                null,
                null,
                null,
                COLUMN_TIME + " DESC"
        );
    }

    /**
     * A limit of -1 passes null, so no LIMIT clause is added and all matching rows are returned;
     * the caller closes the cursor.
     */
    public Cursor getNotificationsCursor(int hash, long userId, int limit) {
        return getReadableDatabase().query(
                TABLE_NOTIFICATIONS,
                COLUMNS,
                COLUMN_USER_ID + "=? AND " +
                        COLUMN_SERVER_HASH + "=?",
                new String[]{
                        String.valueOf(userId),
                        String.valueOf(hash)
                },
                null,
                null,
                COLUMN_TIME + " DESC",
                limit == -1 ? null : String.valueOf(limit)
        );
    }

    /**
     * Same as the user-wide query with an added unit filter; the argument order must follow the
     * placeholders: user, unit, hash.
     */
    public Cursor getNotificationsCursor(int hash, long userId, long unitId, int limit) {
        return getReadableDatabase().query(
                TABLE_NOTIFICATIONS,
                COLUMNS,
                COLUMN_USER_ID + "=? AND " +
                        COLUMN_UNIT_ID + "=? AND " +
                        COLUMN_SERVER_HASH + "=?",
                new String[]{
                        String.valueOf(userId),
                        String.valueOf(unitId),
                        String.valueOf(hash)
                },
                null,
                null,
                COLUMN_TIME + " DESC",
                limit == -1 ? null : String.valueOf(limit)
        );
    }

    /**
     * Matches notification_name exactly; rows whose name was never filled hold NULL and are not
     * matched by this equality test.
     */
    public Cursor getNotificationsCursorByNotificationName(int hash, long userId, String notificationName, int limit) {
        return getReadableDatabase().query(
                TABLE_NOTIFICATIONS,
                COLUMNS,
                COLUMN_USER_ID + "=? AND " +
                        COLUMN_NOTIFICATION_NAME + "=? AND " +
                        COLUMN_SERVER_HASH + "=?",
                new String[]{
                        String.valueOf(userId),
                        notificationName,
                        String.valueOf(hash)
                },
                null,
                null,
                COLUMN_TIME + " DESC",
                limit == -1 ? null : String.valueOf(limit)
        );
    }

    /**
     * Returns null when no row has this id; _id is the primary key, so at most one row can match.
     */
    public Notification getNotification(long notificationId) {
        Cursor cursor = getReadableDatabase().query(
                TABLE_NOTIFICATIONS,
                COLUMNS,
                COLUMN_ID + "=?",
                new String[]{String.valueOf(notificationId)},
                null,
                null,
                null
        );

        Notification[] notifications = cursorToNotifications(cursor);
        cursor.close();

        if (notifications == null) {
            return null;
        } else {
            return notifications[0];
        }
    }

    /**
     * Issues one update per row outside a transaction, recomputing each name with UnitUtils from
     * the stored params; an empty table gives null and nothing is done.
     */
    private void updateNotificationNames(SQLiteDatabase db) {
        Notification[] notifications = getNotifications(db);
        if (notifications != null) {
            for (Notification notification : notifications) {
                notification.notificationName = UnitUtils.getNotificationNameFromParams(notification.params);
                updateNotification(db, notification);
            }
        }
    }

    private Notification[] getNotifications(SQLiteDatabase db) {
        Cursor cursor = getNotificationsCursor(db);
        Notification[] notifications = cursorToNotifications(cursor);
        cursor.close();
        return notifications;
    }

    /**
     * Counts by loading the full unlimited cursor and reading its row count.
     */
    public int getNotificationsCount(int hash, long userId) {
        Cursor cursor = getNotificationsCursor(hash, userId, -1);
        int length = cursor.getCount();
        cursor.close();
        return length;
    }

    public int getNotificationsCount(int hash, long userId, long unitId) {
        Cursor cursor = getNotificationsCursor(hash, userId, unitId, -1);
        int length = cursor.getCount();
        cursor.close();
        return length;
    }

    public Notification[] getNotifications(int hash, long userId) {
        return getNotifications(hash, userId, -1);
    }

    public Notification[] getNotifications(int hash, long userId, int limit) {
        Cursor cursor = getNotificationsCursor(hash, userId, limit);
        Notification[] notifications = cursorToNotifications(cursor);
        cursor.close();

        return notifications;
    }

    /**
     * Passing -1 as unitId selects the query across all units.
     */
    public int getUnreadNotificationsCount(int hash, long userId) {
        Cursor cursor = getUnreadNotificationsCursor(hash, userId, -1, -1);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getUnreadNotificationsCount(int hash, long userId, long unitId) {
        Cursor cursor = getUnreadNotificationsCursor(hash, userId, unitId, -1);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns null rather than an empty array when no unread rows exist.
     */
    public Notification[] getUnreadNotifications(int hash, long userId, int limit) {
        Cursor cursor = getUnreadNotificationsCursor(hash, userId, -1, limit);
        Notification[] notifications = cursorToNotifications(cursor);
        cursor.close();

        return notifications;
    }

    /**
     * unitId of -1 drops the unit filter; the argument arrays list user, hash, then unit to match
     * the placeholder order in each where clause.
     */
    public Cursor getUnreadNotificationsCursor(int hash, long userId, long unitId, int limit) {

        String sqlQuery = unitId == -1 ?
                COLUMN_USER_ID + "=? AND " +
                        COLUMN_SERVER_HASH + "=? AND " +
                        "(" + COLUMN_FLAGS + "&" + FLAG_IS_READ + ")=0"
                :
                COLUMN_USER_ID + "=? AND " +
                        COLUMN_SERVER_HASH + "=? AND " +
                        COLUMN_UNIT_ID + "=? AND " +
                        "(" + COLUMN_FLAGS + "&" + FLAG_IS_READ + ")=0";

        return getReadableDatabase().query(
                TABLE_NOTIFICATIONS,
                COLUMNS,
                sqlQuery,

                unitId == -1 ?
                        new String[]{
                                String.valueOf(userId),
                                String.valueOf(hash)
                        }
                        :
                        new String[]{
                                String.valueOf(userId),
                                String.valueOf(hash),
                                String.valueOf(unitId)
                        },
                null,
                null,
                COLUMN_TIME + " DESC",
                limit == -1 ? null : String.valueOf(limit)
        );
    }

    /**
     * Reads each unread row's current flags and writes them back with FLAG_IS_READ set, all in one
     * transaction; unitId -1 covers every unit. Observers get onChange only when at least one row
     * was unread.
     */
    public void markAsReadNotifications(int hash, long userId, long unitId) {
        ContentValues values = new ContentValues();
        Cursor cursor = getUnreadNotificationsCursor(hash, userId, unitId, -1);
        SQLiteDatabase database = getWritableDatabase();

        if (cursor.moveToFirst()) {
            database.beginTransaction();
            do {
                long flags = cursor.getLong(cursor.getColumnIndex(COLUMN_FLAGS));
                flags = flags | FLAG_IS_READ;

                values.clear();
                values.put(COLUMN_FLAGS, flags);

                database.update(TABLE_NOTIFICATIONS,
                        values,
                        COLUMN_ID + "=?",
                        new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)))}
                );

            } while (cursor.moveToNext());

            database.setTransactionSuccessful();
            database.endTransaction();

            synchronized (mObservers) {
                for (NotificationsObserver obs : mObservers) {
                    obs.onChange();
                }
            }
        }

        cursor.close();
    }

    /**
     * The delete runs in its own transaction and onSuccess is called whether or not a row matched;
     * observers are not notified. handler must be non-null.
     */
    public void deleteNotification(long id, NotificationsHandler handler) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        database.delete(TABLE_NOTIFICATIONS, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
        database.setTransactionSuccessful();
        database.endTransaction();

        handler.onSuccess();
    }

    /**
     * Advances the cursor, leaving it at the end, but does not close it; that stays with the
     * caller. Each row is stored at its cursor position, so index 0 holds the newest row for
     * time-ordered queries.
     */
    private Notification[] cursorToNotifications(Cursor cursor) {

        Notification[] notifications;

        if (cursor.moveToFirst()) {
            notifications = new Notification[cursor.getCount()];
            do {
                notifications[cursor.getPosition()] = new Notification(
                        cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_HASH)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_UNIT_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_TEXT)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PARAMS)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_ID)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_FLAGS)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_PARAMS)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_NAME)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_TIME))
                );
            } while (cursor.moveToNext());
        } else {
            // An empty result gives null, so callers test for null instead of a zero length.
            notifications = null;
        }

        return notifications;
    }

    /**
     * A LIMIT 0 select returns no rows but still reports the table's columns, so getColumnIndex
     * gives -1 when notification_name is absent. Any exception yields false, which leads
     * getInstance to attempt the ALTER.
     */
    private boolean isNotificationNameColumnExists(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NOTIFICATIONS + " LIMIT 0", null);
            int columnIndex = cursor.getColumnIndex(COLUMN_NOTIFICATION_NAME);
            return columnIndex != -1;
        } catch (Exception e) {
            Log.e(NotificationsDbHelper.class.getName(), "When checking whether a column exists in the table, an error occurred", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
