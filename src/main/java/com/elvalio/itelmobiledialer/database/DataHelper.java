package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Instances come only from getInstance, which keeps one shared object until close2 clears it; the
 * next getInstance then builds a fresh helper and reruns resetPresence.
 */
public final class DataHelper {

    /**
     * Here these Uris serve only as keys for notifyChange, so an observer registered on, for
     * example, LOG_URI hears about writes to the log table.
     */
    public static final Uri LOG_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/log");
    public static final Uri SMS_LOG_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/sms_log");
    public static final Uri SUBSCRIBER_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/subscriber");
    /**
     * MESSAGES_URI is notified for both message tables and for group_table changes, so one
     * observer on it covers chats and group metadata.
     */
    public static final Uri MESSAGES_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/messages");
    public static final Uri TOPUP_LOG_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/topuplog");
    public static final Uri MOBILE_MONEY_LOG_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/mobilemoneylog");
    /**
     * Holds the shared instance; getInstance sets it and close2 resets it to null.
     */
    private static DataHelper instance = null;
    /**
     * Package-private helper opened on "mobiledialer.db"; most reads and writes go through its
     * readable or writable database.
     */
    DatabaseHelper dbHelper;
    private Context context;

    private DataHelper(final Context context) {
        // Keeping the application context instead of the caller's lets this long-lived singleton
        // outlive any Activity that first requested it.
        this.context = context.getApplicationContext();
        this.dbHelper = new DatabaseHelper(context,
                "mobiledialer.db");
        // Runs contact lookups and a full subscriber update on the thread that calls getInstance
        // the first time, before the constructor returns.
        resetPresence();
    }

    /**
     * Closes the helper's database and drops the shared instance, so the next getInstance call
     * creates a new DataHelper and repeats the presence reset.
     */
    public void close2() {
        dbHelper.close();
        instance = null;
    }

    /**
     * The context argument matters only on the first call, or the first call after close2; later
     * calls return the existing instance and ignore it.
     */
    public static DataHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new DataHelper(context);
        }

        return instance;
    }

    /**
     * Writes one row to log and notifies LOG_URI; any failure is only printed, so the caller
     * cannot tell whether the row was stored.
     */
    public void insertCallLog(final CallLog calllog) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", calllog.number);
            values.put("type", calllog.type);
            values.put("date", calllog.date);
            values.put("duration", calllog.duration);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // SQLiteDatabase.insert reports a constraint failure by returning -1 instead of
            // throwing, so the notification below still fires in that case.
            db.insert("log", null, values);
            context.getContentResolver().notifyChange(LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Groups sms_log by number so each number appears once, orders those groups by date descending
     * and keeps at most count of them. The other columns are bare, so SQLite fills them from one
     * row of each group that it picks. For example, count 10 with 25 distinct numbers returns 10
     * rows.
     */
    public Cursor getRecentSms(final int count) {
        Cursor cursor = null;
        try {

            final SQLiteDatabase db = dbHelper.getReadableDatabase();

            cursor = db.query("sms_log",
                    new String[]{
                            "_id",
                            "number",
                            "date",
                            "type",
                            "content"
                    },
                    null, null,
                    "number",
                    null,
                    "date desc",
                    String.valueOf(count));

            // Calling getCount makes the cursor run the query and fill its first window now,
            // inside the try, so query errors are caught here rather than when the caller first
            // reads rows.
            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is null when the query threw; otherwise the caller owns the open cursor and
        // must close it.
        return cursor;
    }

    /**
     * Adds one SMS log row and notifies SMS_LOG_URI; failures are printed and swallowed.
     */
    public void insertSms(final SmsLogEntry sms) {

        try {
            ContentValues values = new ContentValues();
            values.put("number", sms.number);
            values.put("date", sms.date);
            values.put("type", sms.type);
            values.put("content", sms.content);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("sms_log", null, values);
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all subscribers ordered by presencestate ascending, so state 0 rows come before
     * state 4 rows, then by name ignoring case. The result is null when the query fails.
     */
    public Cursor getSubscribers() {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();

            // NOCASE collation makes "alice" and "Bob" sort as a, b rather than putting every
            // capitalised name first.
            cursor = db.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber"
                    + " ORDER BY presencestate ASC, name COLLATE NOCASE ASC",
                    null);
            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Walks every subscriber row and, for each number, looks up the device contact's id, display
     * name and lookup key, then writes them back into that subscriber row. Both subscriber and
     * message observers are notified once per row, so n subscribers produce 2n notifications.
     */
    public void refreshSubscribers() {
        Cursor cur = getSubscribers();
        if (cur != null && cur.moveToFirst()) {
            do {
                String number = cur
                        .getString(cur
                                .getColumnIndex("number"));
                String name = cur
                        .getString(cur
                                .getColumnIndex("name"));
                String android_contact_name = ContactUtils.getContactName(
                        context, number);
                if (name != null) {
                    name.equalsIgnoreCase(android_contact_name);
                }

                try {
                    ContentValues values = new ContentValues();

                    // The row's _id is overwritten with the device contact id, so subscriber ids
                    // follow the contact store rather than staying as first inserted.
                    values.put("_id",
                            ContactUtils.getContactId(
                                    context, number));
                    String contactName = ContactUtils.getContactName(context, number);
                    // A number with no matching contact gets an empty name instead of null,
                    // keeping the name column non-null for rows touched here.
                    values.put("name",
                            contactName == null ? ""
                                    : contactName);
                    values.put("lookup_key",
                            ContactUtils.getLookupKey(
                                    context, number));
                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Rows are matched by number, not _id, because _id is among the values being
                    // replaced.
                    db.update("subscriber", values,
                            "number=?",
                            new String[]{String.valueOf(number)});
                    context.getContentResolver()
                            .notifyChange(SUBSCRIBER_URI, null);
                    context.getContentResolver().notifyChange(MESSAGES_URI,
                            null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (cur.moveToNext());
        }
        // The cursor is closed only after the loop; update errors inside the loop are caught per
        // row, so one failing number does not stop the rest.
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Collects every subscriber number, read from column 1 of the query, into a raw ArrayList of
     * Strings. It yields an empty list, not null, when there are no rows or the query fails.
     */
    public ArrayList getSubscriberNumbers() {
        Cursor cursor = null;

        ArrayList number_list = new ArrayList();

        try {
            final SQLiteDatabase db = dbHelper
                    .getWritableDatabase();
            cursor = db
                    .rawQuery(
                            "SELECT _id, number from subscriber",
                            null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        number_list.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return number_list;
    }

    /**
     * Inserts a subscriber only when no row has exactly this number; the contact id becomes _id
     * and a missing contact name becomes an empty string.
     */
    public void addSubscriber(final String number) {
        if (!hasSubscriber(number)) {
            try {
                ContentValues values = new ContentValues();
                values.put("number", number);
                values.put("_id",
                        ContactUtils.getContactId(context,
                                number));

                String name = ContactUtils.getContactName(context, number);
                values.put("name",
                        name == null ? "" : name);
                // presencenote starts as a single space rather than an empty string; presencestate
                // is not set here, so the column's schema default applies.
                values.put("presencenote", " ");

                values.put("lookup_key",
                        ContactUtils
                                .getLookupKey(context, number));

                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Duplicate protection comes from the hasSubscriber check above, so two callers
                // adding the same number at once can both pass that check before either insert
                // runs.
                db.insert("subscriber", null, values);
                context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
                Log.i("datahelper", "subsciber added " + number);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stores one group row with member set to 1, or replaces it. An empty name is stored as
     * "Group", and a null groupName throws NullPointerException at length() before the try, so
     * that exception reaches the caller.
     */
    public void addGroup(final String groupId, final String groupName, final String number, final int creator) {

        String temp_name;
        temp_name = groupName;
        if (temp_name.length() == 0)
            temp_name = "Group";
        try {
            ContentValues values = new ContentValues();

            values.put("number", number);
            values.put("groupid", groupId);
            values.put("groupname", temp_name);
            values.put("creator", creator);
            values.put("member", 1);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // replace runs INSERT OR REPLACE: if the new row clashes with a uniqueness constraint
            // in the table's schema, the clashing row is deleted and this one inserted; otherwise
            // it is a plain insert.
            db.replace("group_table", null, values);

            // Group changes are announced on MESSAGES_URI rather than a group-specific Uri, so
            // conversation lists listening for messages also pick up new groups.
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

            Log.i("datahelper", "group added " + temp_name);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites number, name, creator and member on every group_table row whose groupid matches.
     * When no row matches nothing is written, unlike addGroup, which would insert.
     */
    public void updateGroup(final String groupId, final String groupName, final String number, final int creator,
                            final int member) {

        String temp_name;
        temp_name = groupName;
        if (temp_name.length() == 0)
            temp_name = "Group";
        try {
            ContentValues values = new ContentValues();

            values.put("number", number);
            values.put("groupid", groupId);
            values.put("groupname", temp_name);
            values.put("creator", creator);
            values.put("member", member);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] vals = new String[1];
            vals[0] = groupId;
            db.update("group_table", values,
                    "groupid=?", vals);

            context.getContentResolver().notifyChange(MESSAGES_URI, null);

            Log.i("datahelper", "group added " + temp_name);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a group event as a message from the fixed number "system" with type 2. The sender is
     * kept in callerId and notification is 1, which keeps it out of unread counts. The same sender
     * reporting the same change text twice is dropped by the duplicate check in
     * insertGroupMessage.
     */
    public void addSystemGroupMessage(String fromNumber, String groupId, String change) {
        ChatMessage msg = new ChatMessage();
        msg.number = "system";
        msg.groupId = groupId;
        msg.messageType = 2;
        msg.date = System.currentTimeMillis();
        msg.content = change;
        msg.callerId = fromNumber;
        msg.notification = 1;

        insertGroupMessage(msg);
    }

    /**
     * Sets member to 0 on the group's rows but keeps the rows, so getGroupMember then reports 0
     * while getGroupName and getGroupNumbers still answer.
     */
    public void leaveGroup(String groupId) {

        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("member", 0);

            String where = "groupid = ?";
            String[] selArgs = {groupId};
            // This opens a separate connection to the same file through the Context instead of
            // using dbHelper; closing it in finally affects only this handle, not the helper's
            // connection.
            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.update("group_table", values, where, selArgs);

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Sets the stored name as given; unlike addGroup and updateGroup, an empty name stays empty
     * here instead of becoming "Group".
     */
    public void renameGroup(String groupId, String name) {

        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("groupname", name);

            String where = "groupid = ?";
            String[] selArgs = {groupId};
            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.update("group_table", values, where, selArgs);

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Replaces the group's member list and returns the number of rows changed. It returns 0 both
     * when no row has this groupid and when the update throws.
     */
    public int updateGroupNumber(String groupId, String number) {

        SQLiteDatabase db = null;
        int ret = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            // The number column holds the member numbers joined by ";" and is split on that
            // character in getGroupNumbers, so callers must pass them in that form.
            values.put("number", number);

            String where = "groupid = ?";
            String[] selArgs = {groupId};
            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            ret = db.update("group_table", values, where, selArgs);

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        return ret;
    }

    /**
     * Returns the name from the first matching group row, or null when the group is unknown. With
     * several rows for one groupid, which one comes first is not fixed because the query has no
     * ORDER BY.
     */
    public String getGroupName(String groupId) {
        Cursor cur = null;
        int cnt = 0;
        String groupName = null;
        try {
            String sql = "SELECT groupname FROM group_table where groupid = ?";

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery(sql, new String[]{String.valueOf(groupId)});

            if (cur != null)
                cnt = cur.getCount();

            // The cursor is positioned before the count check, and the column is read only when at
            // least one row exists, so an empty result leaves groupName null.
            cur.moveToFirst();
            if (cnt > 0)
                groupName = cur.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cur.moveToFirst();
            cur.close();
        }
        return groupName;
    }

    /**
     * Reads the creator flag of the first matching row. An unknown group yields 1 instead of 0;
     * for example, a missing id returns 1 while a stored 0 returns 0.
     */
    public int getGroupCreator(String groupId) {
        Cursor cur = null;
        int cnt = 0;
        int creator = 0;
        try {
            String sql = "SELECT creator FROM group_table where groupid = ?";

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery(sql, new String[]{String.valueOf(groupId)});

            if (cur != null)
                cnt = cur.getCount();

            cur.moveToFirst();
            if (cnt > 0)
                creator = cur.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cur.moveToFirst();
            cur.close();
        }
        // cnt stays 0 when no row matched, which is what selects the default of 1 here.
        return cnt == 0 ? 1 : creator;
    }

    /**
     * Returns the stored member value, 1 after addGroup and 0 after leaveGroup, or 0 when no row
     * exists, so an unknown group and a left group look the same.
     */
    public int getGroupMember(String groupId) {
        Cursor cur = null;
        int cnt = 0;
        int member = 0;
        try {
            String sql = "SELECT member FROM group_table where groupid = ?";

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery(sql, new String[]{String.valueOf(groupId)});

            if (cur != null)
                cnt = cur.getCount();

            cur.moveToFirst();
            if (cnt > 0)
                member = cur.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cur.moveToFirst();
            cur.close();
        }
        return member;
    }

    /**
     * Splits the stored member list on ";", so "111;222" becomes {"111", "222"}. It returns null
     * when the group has no row; a null number column makes split throw, which is caught and also
     * leaves null.
     */
    public String[] getGroupNumbers(String groupId) {
        Cursor cur = null;
        String[] groupNum = null;
        try {
            String sql = "SELECT number FROM group_table where groupid = ?";

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cur = db.rawQuery(sql, new String[]{String.valueOf(groupId)});

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                groupNum = cur.getString(0).split(";");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return groupNum;
    }

    /**
     * Skips the insert when a message with the same callerid, number and content already exists,
     * so a redelivered message is stored once. Otherwise the row is written with replace and both
     * observers are notified.
     */
    public void insertMessage(final ChatMessage msg) {
        if (messageExists("messages", msg)) {
            return;
        }

        try {
            ContentValues values = new ContentValues();

            values.put("number", msg.number);
            values.put("date", msg.date);
            values.put("notification", msg.notification);
            values.put("messagecontent", msg.content);
            values.put("messagetype", msg.messageType);
            values.put("callerid", msg.callerId);
            values.put("deliverystatus", msg.deliveryStatus);
            // received is the local insert time, separate from the message's own date; getMessages
            // uses it to order the rows it shows.
            values.put("received", System.currentTimeMillis());

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            long rowid = db.replace("messages", null, values);
            Log.d("message inserted", rowid + "");
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as insertMessage but for group_messages, with the group id stored as well and
     * duplicates checked within the group table only.
     */
    public void insertGroupMessage(final ChatMessage msg) {
        if (messageExists("group_messages", msg)) {
            return;
        }

        try {
            ContentValues values = new ContentValues();

            values.put("number", msg.number);
            values.put("date", msg.date);
            values.put("notification", msg.notification);
            values.put("messagecontent", msg.content);
            values.put("messagetype", msg.messageType);
            values.put("groupid", msg.groupId);
            values.put("callerid", msg.callerId);
            values.put("deliverystatus", msg.deliveryStatus);
            values.put("received", System.currentTimeMillis());

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            long rowid = db.replace("group_messages", null, values);
            Log.d("message inserted", rowid + "");
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one row per conversation for a conversation list, newest first, from one-to-one and
     * group messages together.
     */
    public Cursor getConversations() {
        Cursor cursor = null;

        try {

            // Collapses messages to one row per number with its largest _id and latest date.
            // HAVING keeps a group only when the bare date value SQLite chose for that group
            // equals the maximum. The null groupid column lets one-to-one rows share a column
            // layout with group rows and be told apart from them.
            String single =
                    "SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype,"
                            + " deliverystatus, " + " Max(date) as date FROM "
                            + "messages"
                            + " GROUP BY number"
                            + " HAVING messages.date = max(messages.date)";

            String group = "SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, "
                    + "deliverystatus,"
                    + " Max(date) as date FROM "
                    + "group_messages"
                    + " GROUP BY groupid"
                    + " HAVING group_messages.date = max(group_messages.date)";

            // UNION also removes rows identical in every column, and ORDER BY applies to the
            // combined result, so one-to-one and group conversations interleave by latest date.
            String combined = single + " UNION " + group + " ORDER BY date DESC";


            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(combined, null);

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same per-group reduction as the group half of getConversations, but without the
     * deliverystatus column and ordered on its own.
     */
    public Cursor getGroupConversations() {
        Cursor cursor = null;

        try {

            {
                String group =
                        "SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype,"
                                + " Max(date) as date FROM "
                                + "group_messages"
                                + " GROUP BY groupid"
                                + " HAVING group_messages.date = max(group_messages.date)"
                                + " ORDER BY date DESC";

                final SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.rawQuery(group, null);

                if (cursor != null)
                    cursor.getCount();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Finds conversations whose number or any message text contains the search text; for example
     * "55" matches number "+15551234". The result has one row per number, with its largest _id and
     * earliest matching date, ordered by that date newest first.
     */
    public Cursor searchMessages(final String contentToSearch) {
        Cursor cursor = null;

        try {

            String single = "SELECT Max(_id) as _id, number, messagecontent, messagetype, "
                    + "Min(date) as date FROM messages where "
                    + "messages.number like ?"
                    + " OR messages.messagecontent like ?";

            single += " GROUP BY number" + " ORDER BY date DESC";

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The search text is bound as a parameter, but any "%" or "_" inside it still acts as
            // a LIKE wildcard, so "5_1" also matches "501".
            cursor = db.rawQuery(single, new String[]{
                    "%" + contentToSearch + "%", "%" + contentToSearch + "%"});

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The inner query takes the time_offset most recent messages of this number by date, and the
     * outer query shows them in arrival order. For example, time_offset 20 gives the latest 20
     * sorted by received ascending.
     */
    public Cursor getMessages(final String number, final int time_offset) {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "select * from (select * from messages"
                                    + " where number=? order by date"
                                    + " desc limit " + time_offset + ") as t order by received asc",
                            new String[]{String.valueOf(number)});

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Group counterpart of getMessages: the latest time_offset messages of one group by date,
     * reordered by local arrival time.
     */
    public Cursor getGroupMessages(final String groupId, final int time_offset) {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "select * from (select * from group_messages"
                                    + " where groupid=? order by date"
                                    + " desc limit " + time_offset + ") as t order by received asc",
                            new String[]{String.valueOf(groupId)});

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the number of the most recent call, or "" when the log is empty. Exceptions are not
     * caught here, so a query failure reaches the caller after the finally block closes any
     * cursor.
     */
    public String getLastLogNumber() {

        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The LIMIT rides inside the orderBy argument as "date desc limit 1", because this
            // query overload has no separate limit parameter.
            cursor = db.query(
                    "log",
                    new String[]{"number"},
                    null,
                    null, null,
                    null,
                    "date desc limit 1");

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst())
                    return cursor.getString(0);
            }
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Duplicate test shared by both insert methods: a message counts as existing when callerid,
     * number and messagecontent all match a row in the given table. A query failure yields false,
     * so the caller goes on and inserts.
     */
    private boolean messageExists(final String table, final ChatMessage msg) {
        boolean returnValue = false;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    table,
                    new String[]{"_id"},
                    "callerid =? and number =? and messagecontent =?",
                    new String[]{String.valueOf(msg.callerId), String.valueOf(msg.number),
                            String.valueOf(msg.content)},
                    null, null, null);
            returnValue = cursor.getCount() > 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * True when a subscriber has this number's contact lookup key and the numbers match by suffix
     * in either direction. For example, stored "+15551234" matches input "5551234" through "number
     * like %5551234". An empty number returns false without querying; a null number throws at
     * length() before the try.
     */
    public boolean isKnownSubscriber(final String number) {
        boolean returnValue = false;
        Cursor cursor = null;
        if (number.length() != 0) {
            String contact_id = ContactUtils
                    .getLookupKey(context, number);
            try {
                cursor = dbHelper.getWritableDatabase().query(
                        "subscriber",
                        new String[]{"_id"},
                        "lookup_key =? and (number like ? OR ? like '%' || number)",
                        new String[]{String.valueOf(contact_id), "%" + number, number},
                        null, null, null);

                returnValue = cursor.getCount() > 0;
            } catch (Exception e) {
                e.printStackTrace();
                returnValue = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return returnValue;
    }

    /**
     * Adds two unread counts: one-to-one messages of type 1 and group messages of any type other
     * than 0, each with notification 0.
     */
    public int countAllUnread() {
        int total = 0;

        Cursor cursor = null;
        try {
            cursor = dbHelper
                    .getReadableDatabase()
                    .rawQuery(
                            "select count(notification) as cnt from messages"
                                    + " where messagetype =1 and notification =0 UNION ALL "
                                    + "select count(notification) as cnt "
                                    + "from group_messages where messagetype <>0 and notification =0"
                            , null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    total = cursor.getInt(cursor
                            .getColumnIndex("cnt"));
                    // The second row holds the group count, so 2 unread one-to-one and 5 unread
                    // group messages give 7.
                    cursor.moveToNext();
                    total += cursor.getInt(cursor
                            .getColumnIndex("cnt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return total;
    }

    /**
     * True when any subscriber row carries this contact lookup key; false when none does or the
     * query fails.
     */
    public boolean hasLookupKey(String contact_id) {
        boolean returnValue = false;
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    "subscriber",
                    new String[]{"_id"},
                    "lookup_key =?",
                    new String[]{String.valueOf(contact_id)}, null, null, null);
            returnValue = cursor.getCount() > 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Maps a dialled number to the form stored for the matching subscriber, using the same
     * lookup-key and two-way suffix test as isKnownSubscriber. For example, "5551234" becomes
     * "+15551234". The input comes back unchanged when nothing matches.
     */
    public String getSubscriberNumber(final String number) {
        String returnValue = null;
        Cursor cursor = null;

        String contact_id = ContactUtils.getLookupKey(context, number);
        try {
            cursor = dbHelper
                    .getWritableDatabase()
                    .query(
                            "subscriber",
                            new String[]{"_id", "number"},
                            "lookup_key =? and (number like ? OR ? like '%' || number)",
                            new String[]{String.valueOf(contact_id), "%" + number, String.valueOf(number)},
                            null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    returnValue = cursor
                            .getString(cursor
                                    .getColumnIndex("number"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue == null ? number : returnValue;
    }

    /**
     * True when group_table has at least one row for this id; errors give false.
     */
    public boolean hasGroup(final String groupId) {
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = dbHelper
                    .getWritableDatabase()
                    .query(
                            "group_table",
                            new String[]{"groupid"},
                            "groupid =?",
                            new String[]{String.valueOf(groupId)}, null, null, null);
            found = cursor.getCount() > 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return found;
    }

    /**
     * Exact-match test on number, so "5551234" and "+15551234" count as different subscribers;
     * errors give false.
     */
    public boolean hasSubscriber(final String number) {
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = dbHelper
                    .getWritableDatabase()
                    .query(
                            "subscriber",
                            new String[]{"_id"},
                            "number =?",
                            new String[]{String.valueOf(number)}, null, null, null);
            found = cursor.getCount() > 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return found;
    }

    /**
     * Updates presence state and note for the subscriber with this exact number. An unknown number
     * changes nothing, since update does not insert.
     */
    public void updatePresence(final String number, final int presence_state, final String note) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("presencestate",
                    presence_state);
            values.put("presencenote", note);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("subscriber", values,
                    "number=?", new String[]{String.valueOf(number)});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the image hash for this number and also refreshes the row's _id and lookup key from
     * device contacts, the same way refreshSubscribers does. The update runs through a separately
     * opened and closed connection rather than dbHelper.
     */
    public void updateSubscriberImage(final String number, final String imagehash) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("_id",
                    ContactUtils.getContactId(context,
                            number));

            values.put("lookup_key",
                    ContactUtils.getLookupKey(context, number));

            values.put(
                    "subscriberimagehash",
                    imagehash);
            String where = "number = ?";
            String[] selArgs = {number};

            db = context.openOrCreateDatabase(
                    "mobiledialer.db", Context.MODE_PRIVATE,
                    null);
            int row = db.update(
                    "subscriber", values,
                    where, selArgs);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            Log.i("Jdoe", "subsciber updated " + number + " rows affected "
                    + row);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns the stored image hash, or null when the number has no row or the column is null.
     */
    public String getSubscriberImageHash(final String number) {
        String imageHash = null;
        Cursor cursor = null;
        try {

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("subscriber",
                    new String[]{"subscriberimagehash"}, "number=?",
                    new String[]{String.valueOf(number)}, null, null, null);

            if (cursor != null && cursor.getCount() > 0
                    && cursor.moveToFirst()) {

                imageHash = cursor
                        .getString(cursor
                                .getColumnIndex("subscriberimagehash"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imageHash;
    }

    /**
     * Brings every subscriber row up to date with device contacts and then sets presencestate to 4
     * on all rows. Because getSubscribers sorts ascending, this places everyone after any
     * subscriber whose state is later set lower.
     */
    public void resetPresence() {
        Log.i("database", "hello there");
        try {
            refreshSubscribers();

            ContentValues values = new ContentValues();
            values.put("presencestate",
                    4);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The "1=1" clause matches every row; row receives how many subscribers were reset.
            int row = db.update("subscriber", values,
                    "1=1", null);
            Log.i("database", "hello there" + row);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when at least one subscriber row has this exact number and 0 otherwise, not an
     * actual count; two matching rows still give 1.
     */
    public int getSubscriberRowCount(final String fromNumber) {
        Cursor cursor = null;
        int tmp = 0;
        try {
            SQLiteDatabase db = dbHelper
                    .getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "select presencestate from subscriber where number=?",
                            new String[]{String.valueOf(fromNumber)});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    tmp = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tmp;
    }

    /**
     * Returns the stored presence state, or 0 when the number has no row or the query fails, so a
     * missing subscriber looks like one in state 0.
     */
    public int getPresenceState(final String fromNumber) {
        Cursor cursor = null;
        int tmp = 0;
        try {
            SQLiteDatabase db = dbHelper
                    .getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "select presencestate from subscriber where number=?",
                            new String[]{String.valueOf(fromNumber)});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    tmp = cursor
                            .getInt(cursor
                                    .getColumnIndex("presencestate"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tmp;
    }

    /**
     * Deletes every subscriber row with this exact number and notifies subscriber observers. The
     * subscriber query is run and its cursor closed immediately, once before and once after the
     * delete.
     */
    public void deleteSubscriber(String number_to_delete) {
        try {

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            getSubscribers().close();

            db.delete("subscriber",
                    "number = ?", new String[]{String.valueOf(number_to_delete)});

            getSubscribers().close();
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets notification to 1 on every one-to-one message with this number, which removes them from
     * countUnreadMessages and countAllUnread.
     */
    public void markMessagesNotified(final String number) {
        try {
            ContentValues values = new ContentValues();
            values.put("notification",
                    (short) 1);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("messages", values,
                    "number=?", new String[]{String.valueOf(number)});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group counterpart: marks all messages of the group as notified so countUnreadGroupMessages
     * returns 0 for it.
     */
    public void markGroupMessagesNotified(final String groupId) {
        try {
            ContentValues values = new ContentValues();
            values.put("notification",
                    (short) 1);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("group_messages", values,
                    "groupid=?", new String[]{String.valueOf(groupId)});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts messages from this number with type 1 and notification 0. The count query always
     * yields one row, so 0 comes back both for no unread messages and for a failed query.
     */
    public int countUnreadMessages(final String number) {
        Cursor cursor = null;
        int tmp = 0;
        try {
            cursor = dbHelper
                    .getReadableDatabase()
                    .rawQuery(
                            "select count(notification) as cnt from messages"
                                    + " where number=?"
                                    + " and messagetype =1 and notification =0",
                            new String[]{String.valueOf(number)});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    tmp = cursor.getInt(cursor
                            .getColumnIndex("cnt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tmp;
    }

    /**
     * Counts a group's messages of any type other than 0 with notification 0. System messages use
     * type 2 but are inserted with notification 1, so they are not counted.
     */
    public int countUnreadGroupMessages(final String groupId) {
        Cursor cursor = null;
        int tmp = 0;
        try {
            cursor = dbHelper
                    .getReadableDatabase()
                    .rawQuery(
                            "select count(notification) as cnt from group_messages"
                                    + " where groupid=?"
                                    + " and messagetype <>0 and notification =0",
                            new String[]{String.valueOf(groupId)});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    tmp = cursor.getInt(cursor
                            .getColumnIndex("cnt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tmp;
    }

    /**
     * Returns every top-up log row, newest first; the caller closes the cursor.
     */
    public Cursor getTopupLogs() {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();

            cursor = db.query(
                    "topuplog",
                    new String[]{
                            "_id", "topupid",
                            "number", "amount",
                            "status", "date"
                    }, null, null, null, null,
                    "date desc");

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns every mobile-money log row, newest first; the caller closes the cursor.
     */
    public Cursor getMobileMoneyLogs() {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();

            cursor = db.query(
                    "mobilemoneylog",
                    new String[]{
                            "_id", "transactionid",
                            "number", "amount",
                            "status", "date"
                    }, null, null, null, null,
                    "date desc");

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Adds one mobile-money transaction row and notifies MOBILE_MONEY_LOG_URI.
     */
    public void insertMobileMoney(final MobileMoneyEntry transferentry) {

        try {
            ContentValues values = new ContentValues();
            values.put("transactionid", transferentry.transactionId);
            values.put("number", transferentry.number);
            values.put("amount", transferentry.amount);
            values.put("date", transferentry.date);
            values.put("status", transferentry.status);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("mobilemoneylog", null, values);
            context.getContentResolver().notifyChange(MOBILE_MONEY_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one top-up row and notifies TOPUP_LOG_URI.
     */
    public void insertTopup(final TopupEntry topupentry) {

        try {
            ContentValues values = new ContentValues();
            values.put("topupid", topupentry.topupId);
            values.put("number", topupentry.number);
            values.put("amount", topupentry.amount);
            values.put("date", topupentry.date);
            values.put("status", topupentry.status);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("topuplog", null, values);
            context.getContentResolver().notifyChange(TOPUP_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists the transaction ids whose status is 2, 3 or 5. It returns an empty array when none
     * match and null when the query fails.
     */
    public String[] getPendingTransactionIds() {
        Cursor cursor = null;
        String[] pendingList = null;
        int i = 0;
        try {
            String status1 = "status=2";
            String status2 = "status=3";
            String status3 = "status=5";
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "SELECT transactionid from mobilemoneylog"
                                    + " WHERE " + status1 + " or " + status2 + " or " + status3
                            , null);
            // The array is sized from the row count before the loop, so every slot is filled
            // exactly once.
            pendingList = new String[cursor.getCount()];

            if (cursor.moveToFirst()) {
                do {
                    pendingList[i++] = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return pendingList;
    }

    /**
     * Lists top-up ids whose status is 2 or 3; the empty and null results follow the same rules as
     * getPendingTransactionIds.
     */
    public String[] getPendingTopupIds() {
        Cursor cursor = null;
        String[] pendingList = null;
        int i = 0;
        try {
            String status1 = "status=2";
            String status2 = "status=3";

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(
                    "SELECT topupid from topuplog"
                            + " WHERE " + status1 + " or " + status2, null);
            pendingList = new String[cursor.getCount()];

            if (cursor.moveToFirst()) {
                do {
                    pendingList[i++] = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return pendingList;
    }

    /**
     * Sets the status of every top-up row with this id. The id is an int, so the text built into
     * the where clause is a plain integer.
     */
    public void updateTopupStatus(final int id, final int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("topupid", id);
            values.put("status", status);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("topuplog", values,
                    "topupid="
                            + id, null);
            context.getContentResolver().notifyChange(TOPUP_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the status of every mobile-money row with this transaction id; as with top-ups, the int
     * id goes straight into the where clause.
     */
    public void updateMobileMoneyStatus(final int id, final int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("transactionid", id);
            values.put("status", status);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("mobilemoneylog", values,
                    "transactionid="
                            + id, null);
            context.getContentResolver().notifyChange(MOBILE_MONEY_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns up to count call-log rows whose type is not 3, newest first; for example, count 50
     * gives at most the latest 50.
     */
    public Cursor getRegularCallLogs(final int count) {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query(
                    "log",
                    new String[]{
                            "_id", "number",
                            "type", "date",
                            "duration"
                    }, "type != 3", null,
                    null, null, "date desc",
                    String.valueOf(count));

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns up to count call-log rows of type 3 only, newest first, the complement of
     * getRegularCallLogs.
     */
    public Cursor getSpecialCallLogs(final int count) {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query(
                    "log",
                    new String[]{
                            "_id", "number",
                            "type", "date",
                            "duration"
                    }, "type = 3", null,
                    null,
                    null,
                    "date desc",
                    String.valueOf(count));

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns up to count call-log rows of every type, newest first; "1=1" selects all rows.
     */
    public Cursor getAllCallLogs(final int count) {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query(
                    "log",
                    new String[]{
                            "_id", "number",
                            "type", "date",
                            "duration"
                    }, "1=1", null, null,
                    null, "date desc",
                    String.valueOf(count));

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Sets delivery status on every one-to-one message carrying this callerId.
     */
    public void updateMessageDeliveryStatus(final String callerId, final short status) {

        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus",
                    status);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("messages", values,
                    "callerid=?", new String[]{String.valueOf(callerId)});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the one-to-one message with this number and callerId and notifies both observers.
     */
    public void deleteFailedFile(final String number, final String id) {
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(
                    "messages",
                    "number=? and callerid = ?",
                    new String[]{String.valueOf(number), String.valueOf(id)});
            Log.d("DataHelper",
                    "Deleted file entry for failed file for callid:" + id);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes one-to-one messages of type 1 whose text begins with "[file]:" and whose delivery
     * status is 404. In LIKE only "%" and "_" are wildcards, so the brackets match literally.
     */
    public void deleteAllFailedFiles() {
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(
                    "messages",
                    "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1", null);
            Log.d("DataHelper", "all failed files while receiving");
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks every "[file]:" message not at status 200 as 404, in either direction. After this
     * runs, deleteAllFailedFiles and getFailedFiles also see transfers that were still in
     * progress.
     */
    public void markFailedFilesNotFound() {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus",
                    (short) 404);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update(
                    "messages",
                    values,
                    "messagecontent like '[file]:%' and deliverystatus != 200",
                    null);

            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns all columns of one number's type-0 "[file]:" messages at status 404, newest first.
     */
    public Cursor getFailedFiles(final String number) {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db
                    .query(
                            "messages",
                            null,
                            "messagecontent like '[file]:%' and number=?"
                                    + " and deliverystatus = 404 and messagetype=0",
                            new String[]{String.valueOf(number)},
                            null,
                            null,
                            "date desc");

            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Group counterpart of updateMessageDeliveryStatus: sets delivery status on every group
     * message with this callerId.
     */
    public void updateGroupDeliveryStatus(final String callerId, final short status) {

        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus",
                    status);

            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("group_messages", values,
                    "callerid=?", new String[]{String.valueOf(callerId)});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns subscribers whose number is not in arr, sorted by presence then name. The name sort
     * here uses the default binary collation, not NOCASE, so "bob" sorts after "Zed".
     */
    public Cursor getSubscribersExcluding(final String[] arr) {
        Cursor cursor = null;

        try {
            StringBuilder unknownoutString = new StringBuilder();
            String[] args = new String[arr.length];
            unknownoutString.append("(");
            // Builds one placeholder per element, so three numbers give "(?, ?, ?)". An empty
            // array gives "()", which SQLite accepts, and then every subscriber is returned.
            for (int i = 0; i < arr.length; i++) {
                args[i] = String.valueOf(arr[i]);
                if (i == 0) {
                    unknownoutString.append("?");
                } else {
                    unknownoutString.append(", ?");
                }
            }
            unknownoutString.append(")");

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery(
                            "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber"
                                    + " WHERE number"
                                    + " NOT IN " + unknownoutString.toString()
                                    + " ORDER BY presencestate ASC, name ASC",
                            args);
            if (cursor != null)
                cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns a row for every number in arr: real subscriber rows first, then placeholder rows for
     * numbers with no subscriber. A placeholder has name "", the number as lookup_key,
     * presencestate 4 and an empty note. Every placeholder shares _id 1001.
     */
    public Cursor getSubscribersWithUnknown(final String[] arr) {
        MergeCursor mergeCur = null;

        try {
            ArrayList<String> al = new ArrayList<String>();
            StringBuilder unknownoutString = new StringBuilder();
            String[] args = new String[arr.length];
            unknownoutString.append("(");
            for (int i = 0; i < arr.length; i++) {
                al.add(arr[i]);
                args[i] = String.valueOf(arr[i]);
                if (i == 0) {
                    unknownoutString.append("?");
                } else {
                    unknownoutString.append(", ?");
                }
            }
            unknownoutString.append(")");

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db
                    .rawQuery(
                            "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber"
                                    + " WHERE number"
                                    + " IN " + unknownoutString.toString()
                                    + " ORDER BY presencestate ASC, name ASC",
                            args);

            // The placeholder cursor has an extra leading s_id column, so column indexes differ
            // between the two parts of the merged cursor and callers must resolve columns by name
            // for each row.
            MatrixCursor cur = new MatrixCursor(new String[]{"s_id",
                    "_id", "number", "name",
                    "lookup_key", "presencestate",
                    "presencenote"});

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        String tmp = cursor
                                .getString(cursor
                                        .getColumnIndex("number"));

                        // remove takes out only the first occurrence, so a number listed twice in
                        // arr and found once still gets one placeholder row.
                        if (al.contains(tmp)) {
                            al.remove(tmp);

                        }

                    } while (cursor.moveToNext());
                }

                // numbers not found in the subscriber table are added as offline placeholder rows
                for (String str : al) {
                    cur.addRow(new Object[]{1001, 1001, str, "", str,
                            4, ""});
                }
                // MergeCursor reads the subscriber rows first and then the placeholders; closing
                // the merged cursor closes both.
                mergeCur = new MergeCursor(new Cursor[]{cursor, cur});

            } else {
                // Reached only when rawQuery returned null, in which case every requested number
                // becomes a placeholder.
                for (String str : al) {
                    cur.addRow(new Object[]{1001, 1001, str, "", str,
                            4, ""});
                }
                mergeCur = new MergeCursor(new Cursor[]{cur});
            }

            if (mergeCur != null)
                mergeCur.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mergeCur;
    }

    /**
     * Deletes sms_log rows by a comma-separated id list, so "3,7,9" runs three deletes. Elements
     * are not trimmed, and each delete runs alone without a transaction, so a failure part-way
     * keeps the earlier deletions.
     */
    public void deleteSmsLogIds(String smslogids) {

        SQLiteDatabase db = null;
        List<String> smslogList = Arrays.asList(smslogids.split(","));
        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            for (int i = 0; i < smslogList.size(); i++) {
                db.delete("sms_log", "_id = ?",
                        new String[]{smslogList.get(i)});

            }

            context.getContentResolver().notifyChange(SMS_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes every SMS log row with this exact number.
     */
    public void deleteSmsLogByNumber(String number) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.delete("sms_log",
                    "number = ?",
                    new String[]{String.valueOf(number)});
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns one number's SMS log in chronological order. A null number makes the argument
     * binding throw, which is caught, so null comes back.
     */
    public Cursor getSmsByNumber(final String number) {
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();

            cursor = db.query("sms_log", new String[]{
                            "_id", "number",
                            "date",
                            "type",
                            "content"},
                    "number=?",
                    new String[]{number}, null, null,
                    "date asc");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // getCount here runs only when a cursor exists, filling its first window before
            // returning, just as the other query methods do inside their try blocks.
            if (cursor != null)
                cursor.getCount();
        }
        return cursor;
    }

    /**
     * Deletes one-to-one messages with this number whose date equals time exactly; the long is
     * written into the clause as a literal.
     */
    public void deleteMessage(String number, long time) {

        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.delete("messages",
                    "number = ? and date ="
                            + time, new String[]{String.valueOf(number)});

            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes call-log rows by a comma-separated, untrimmed id list, one delete per element, with
     * no transaction around them.
     */
    public void deleteCallLogIds(String calllogids) {

        SQLiteDatabase db = null;
        List<String> calllogList = Arrays.asList(calllogids.split(","));
        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            for (int i = 0; i < calllogList.size(); i++) {
                db.delete("log", "_id = ?",
                        new String[]{calllogList.get(i)});

            }
            context.getContentResolver().notifyChange(LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Empties the call log of every type and notifies LOG_URI.
     */
    public void deleteAllCallLogs() {

        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.execSQL("delete from log");

            context.getContentResolver().notifyChange(LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes every call-log row whose type is not 3, keeping the rows getSpecialCallLogs returns.
     */
    public void deleteNonSpecialCallLogs() {
        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.delete("log",
                    "type != '3'", null);
            context.getContentResolver().notifyChange(LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Deletes only the type-3 call-log rows, the set getSpecialCallLogs returns.
     */
    public void deleteSpecialCallLogs() {
        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.delete("log",
                    "type = '3'", null);
            context.getContentResolver().notifyChange(LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes all one-to-one messages for each number in a comma-separated list, one delete per
     * element.
     */
    public void deleteMessagesByNumbers(String numberlist) {

        SQLiteDatabase db = null;
        List<String> numberlists = Arrays.asList(numberlist.split(","));
        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            for (int i = 0; i < numberlists.size(); i++) {
                db.delete("messages",
                        "number = ?", new String[]{numberlists.get(i)});

            }
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Empties the one-to-one messages table; group messages and group_table are left as they are.
     */
    public void deleteAllMessages() {

        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.execSQL("delete from messages");

            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Empties group_messages but keeps group_table rows, so groups stay listed with no messages.
     */
    public void deleteAllGroupMessages() {

        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.execSQL("delete from group_messages");

            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Each comma-separated element is matched against groupid, so every message of the listed
     * groups is removed.
     */
    public void deleteGroupMessagesByIds(String groupId) {

        SQLiteDatabase db = null;
        List<String> ids = Arrays.asList(groupId.split(","));
        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            for (int i = 0; i < ids.size(); i++) {
                db.delete("group_messages",
                        "groupid = ?", new String[]{ids.get(i)});

            }
            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Runs the same statement as deleteAllGroupMessages: every group message is removed.
     */
    public void deleteGroupMessageRows() {

        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.execSQL("delete from group_messages");

            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes the messages of one group whose date equals time exactly.
     */
    public void deleteGroupMessage(String groupId, long time) {

        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.delete("group_messages",
                    "groupid = ? and date ="
                            + time, new String[]{String.valueOf(groupId)});

            context.getContentResolver().notifyChange(MESSAGES_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Empties the SMS log and notifies SMS_LOG_URI.
     */
    public void deleteAllSmsLog() {

        SQLiteDatabase db = null;

        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            db.execSQL("delete from sms_log");

            context.getContentResolver().notifyChange(SMS_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes SMS log rows for each number in a comma-separated list; elements are not trimmed, so
     * "111, 222" tries to match " 222".
     */
    public void deleteSmsLogByNumbers(String stringlist) {
        SQLiteDatabase db = null;
        List<String> smsloglist = Arrays.asList(stringlist.split(","));
        try {
            db = context.openOrCreateDatabase(
                    "mobiledialer.db", context.MODE_PRIVATE,
                    null);

            for (int i = 0; i < smsloglist.size(); i++) {
                db.delete("sms_log", "number = ?",
                        new String[]{smsloglist.get(i)});
            }
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }
}
