/*
 * Answers the app's content queries from an in-memory SQLite database. install registers one
 * provider instance per authority, and the static helpers insert rows through the content
 * resolver, so each row reaches the instance for its authority. table() maps a URI to its table,
 * and query, insert, update and delete pass straight to SQLite. Every instance creates all four
 * tables, but only the tables its authority maps to are used.
 */
package com.prilaren.voicecommander;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test stand-in for the contacts, call log and SMS providers, with the columns that the app reads:
 * one SQLite table per provider ("sms", "call_log"), two for contacts ("contacts", "data": the
 * first path segment); "phone_lookup/NUMBER" answers the display name of the contact holding NUMBER.
 */
public class TableProvider extends ContentProvider {
    /**
     * The database is in memory and belongs to one instance, so rows live only as long as the
     * provider that holds them.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** Installs the stand-ins; put rows in before the session starts. */
    static void install() {
        for (String authority : new String[] {"com.android.contacts", "call_log", "sms"})
            Robolectric.setupContentProvider(TableProvider.class, authority);
    }

    /** A contact with its numbers: pairs of platform phone type (1 home, 2 mobile, 3 work) and number. */
    static void contact(int id, String name, Object... typeAndNumber) {
        // has_phone_number is 1 whenever any pair is given. For example, contact(3, "Ann Lee", 2,
        // "5551234") adds a contacts row with _id 3 and a data row with contact_id 3, data2 2 and
        // data1 "5551234". An odd number of extra arguments fails on the missing number.
        insert("content://com.android.contacts/contacts", "_id", id, "display_name", name, "has_phone_number",
                typeAndNumber.length > 0 ? 1 : 0);
        for (int i = 0; i < typeAndNumber.length; i += 2)
            insert("content://com.android.contacts/data/phones", "contact_id", id, "data2", typeAndNumber[i],
                    "data1", typeAndNumber[i + 1], "data3", null, "is_primary", 0);
    }

    /** A call log entry: type 1 incoming, 2 outgoing, 3 missed. */
    static void call(int type, String number, String name, long date) {
        insert("content://call_log/calls", "type", type, "number", number, "name", name, "date", date);
    }

    static void sms(String address, String body, long date) {
        // Rows go in unread. The inbox segment is ignored, since the table comes from the
        // authority alone.
        insert("content://sms/inbox", "address", address, "body", body, "date", date, "read", 0);
    }

    private static void insert(String uri, Object... keyAndValue) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyAndValue.length; i += 2) // INTEGER columns take numbers given as text
            values.put((String) keyAndValue[i], keyAndValue[i + 1] == null ? null : keyAndValue[i + 1].toString());
        // The resolver routes each insert by authority to the instance registered for it.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
    }

    private static String table(Uri uri) {
        return uri.getAuthority().equals("com.android.contacts") ? uri.getPathSegments().get(0) : uri.getAuthority();
    }

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER,"
                + " data3 TEXT, is_primary INTEGER)");
        db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY, type INTEGER, number TEXT, name TEXT, date INTEGER)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, read INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Matches data1 as exact text, so a number stored with other formatting is not found, and
        // a contact holding the number twice gives two rows. The projection, selection and sort
        // order are ignored here.
        if ("phone_lookup".equals(uri.getPathSegments().get(0)))
            return db.rawQuery("SELECT display_name FROM contacts JOIN data ON contact_id = contacts._id"
                    + " WHERE data1 = ?", new String[] {uri.getLastPathSegment()});
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, Long.toString(db.insert(table(uri), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Returns the number of rows changed; delete below returns the number removed.
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are served.
        return null;
    }
}
