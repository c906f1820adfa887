/*
 * Creates the app's local SQLite schema, version 1, when the database file is first opened. It
 * makes tables for call logs, SMS logs, subscribers, groups, one-to-one and group messages,
 * top-ups and mobile-money transactions. The two message tables share one column list, so both
 * keep the same layout.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Used by both messages and group_messages. The columns are named messagecontent and
     * messagetype, not content and messageType as in ChatMessage, and received has no matching
     * ChatMessage field.
     */
    private static final String MESSAGE_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
            + " notification INTEGER, messagecontent TEXT, messagetype INTEGER, callerid TEXT,"
            + " deliverystatus INTEGER, received INTEGER";

    DatabaseHelper(Context context, String name)
    {
        // A null cursor factory gives default cursors, and a null name gives an in-memory
        // database.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
                + " date INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE sms_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " type INTEGER, content TEXT)");
        // _id holds the phone book's contact id, so it is no key here
        db.execSQL("CREATE TABLE subscriber (_id INTEGER, number TEXT, name TEXT, lookup_key TEXT,"
                + " presencestate INTEGER, presencenote TEXT, subscriberimagehash TEXT)");
        // groupid is UNIQUE, so a second row for the same group breaks the constraint.
        db.execSQL("CREATE TABLE group_table (groupid TEXT UNIQUE, groupname TEXT, number TEXT,"
                + " creator INTEGER, member INTEGER)");
        db.execSQL("CREATE TABLE messages (" + MESSAGE_COLUMNS + ")");
        db.execSQL("CREATE TABLE group_messages (" + MESSAGE_COLUMNS + ", groupid TEXT)");
        db.execSQL("CREATE TABLE topuplog (_id INTEGER PRIMARY KEY AUTOINCREMENT, topupid INTEGER, number TEXT,"
                + " amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE mobilemoneylog (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER,"
                + " number TEXT, amount TEXT, status INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
