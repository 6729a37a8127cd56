/*
 * Serves the trained table through content-provider-style query, insert, update and delete calls
 * on one writable SQLite connection. The constructor opens that connection and registers a local
 * receiver for ACTION_REINIT_DB. After close undoes both, each operation returns null or -1. Each
 * call matches the URI against the whole-table and single-row patterns and resolves the real table
 * name through LangResourceHelper. It then notifies the content resolver, so cursors registered on
 * that URI can refresh.
 */
package com.prilaren.trainingdb;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import android.support.v4.content.LocalBroadcastManager;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.Logger;

public final class TrainedDataStore {
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * Package-private so TrainedDbReceiver can re-run table creation on this same open connection;
   * null once close has run.
   */
  SQLiteDatabase database = null;
  TrainedDbHelper dbHelper = null;
  private TrainedDbReceiver receiver = null;
  private Context context = null;
  private LocalBroadcastManager registry;

  // 6: whole table, 106: single row by _id
  static {
    uriMatcher.addURI("com.prilaren.cvcdbprovider", "trained", 6);
    uriMatcher.addURI("com.prilaren.cvcdbprovider", "trained/#", 106);
  }

  public TrainedDataStore(Context context) {
    this.context = context;
    registry = LocalBroadcastManager.getInstance(context);
    Logger.debug("onCreate");
    receiver = new TrainedDbReceiver(this);
    final IntentFilter filter = new IntentFilter(ActionNames.ACTION_REINIT_DB);
    registry.registerReceiver(receiver, filter);
    dbHelper =
      new TrainedDbHelper(this.context,
        "prilaren.db");
    // Opening here runs TrainedDbHelper.onCreate or onOpen, which create the per-language tables
    // before any operation.
    database = dbHelper.getWritableDatabase();
  }

  public final void close() {
    // The database is closed before its helper, and the null checks let close be called more than
    // once.
    if (database != null) {
      database.close();
      database = null;
    }
    if (dbHelper != null) {
      dbHelper.close();
      dbHelper = null;
    }
    SQLiteDatabase.releaseMemory();
    if (receiver != null) {
      registry.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  /**
   * Returns -1 when closed. For a row URI the id becomes a leading condition: trained/5 with
   * selection "object_id=3" deletes where "_id=5 AND object_id=3". With no selection at all, every
   * row is removed through the constant "1" clause and 0 is returned. SQL failures are logged and
   * also return 0.
   */
  public final int delete(Uri uri, String selection) {
    int rCount = -1;
    if (database == null)
      return rCount;
    int match = uriMatcher.match(uri);
    String tableName = getTableName();
    String itemID = "";
    try {
      // On the bare table URI there is no segment 1, so itemID stays empty.
      itemID = uri.getPathSegments().get(1);
    }
    catch (IndexOutOfBoundsException ignored) {
    }
    String condition = "";
    switch (match)
    {
    default:
      break;
    case 106:
      if (!TextUtils.isEmpty(itemID))
        condition = "_id=" + itemID;
      break;
    }

    if (!TextUtils.isEmpty(condition))
    {
      selection = condition + (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
    }
    try
    {
      if (TextUtils.isEmpty(selection)) {
        rCount = 0;
        database.delete(tableName, "1", null);
      } else {
      	rCount = database.delete(tableName, selection, null);
      }
    }
    catch (Exception ex)
    {
      Logger.error("", ex);
      rCount = 0;
    }
    context.getContentResolver().notifyChange(uri, null);
    return rCount;
  }

  /**
   * Only the whole-table URI accepts inserts; a row URI or an unknown URI throws
   * IllegalArgumentException.
   */
  public final Uri insert(Uri uri, ContentValues values) {
    Uri objectUri = null;
    long rowId = 0L;
    String tableName = getTableName();
    if (database == null)
      return objectUri;
    switch (uriMatcher.match(uri)) {
    case 6:
    	// Rejects the row unless object_id is present and non-zero, model_data is a non-empty
    	// string and voice_data holds a byte array.
    	boolean isValidValues = ((values != null) &&
    			(values.containsKey("object_id")) &&
    			(values.getAsInteger("object_id").intValue() != 0) &&
    			(values.containsKey("model_data")) &&
    			(!TextUtils.isEmpty(values.getAsString("model_data"))) &&
    			(values.containsKey("voice_data")) && 
    			(values.getAsByteArray("voice_data") != null));
      if (!isValidValues)
        throw new IllegalArgumentException("Invalid value set");
      try {
        rowId = database.insert(tableName, null, values);
      }
      catch (Exception locExp) {
        rowId = 0L;
        Logger.error("", locExp);
      }

      // database.insert reports failure as -1 and the catch sets 0, so both failure paths end in
      // this SQLException.
      if (rowId <= 0L) {
        throw new SQLException("Failed to insert row into " + uri);
      }

      // The new row id is appended to the request URI: trained plus 12 gives trained/12. Observers
      // of that row URI are notified.
      objectUri = ContentUris.withAppendedId(uri, rowId);
      context.getContentResolver().notifyChange(objectUri, null);
      break;    
    default:
      throw new IllegalArgumentException("Unknown URL " + uri);
    }
    return objectUri;
  }

  /**
   * Rows come back ordered by _id ascending, with no selection arguments. A failing query is
   * logged and returns null. A returned cursor watches the request URI for notifyChange.
   */
  public final Cursor query(Uri uri, String[] projection, String selection) {
    int match = UriMatcher.NO_MATCH;
    Cursor cursor = null;
    match = uriMatcher.match(uri);
    if (database == null)
      return cursor;
    String sortDirection = null;
    String itemID = "";
    try {
      itemID = uri.getPathSegments().get(1);
    }
    catch (IndexOutOfBoundsException ignored) {
    }
    String tableName = getTableName();
    SQLiteQueryBuilder qb = null;
    switch (match)
    {
    case 106:
      StringBuilder condition = new StringBuilder("");
      qb = new SQLiteQueryBuilder();
      qb.setTables(tableName);
      // The row id goes into the builder's own where clause, which the builder joins with the
      // caller's selection using AND.
      condition.append(String.format("%s=%s", "_id", itemID));
      qb.appendWhere(condition);
      break;
    case 6:
      qb = new SQLiteQueryBuilder();
      qb.setTables(tableName);
      break;
    default:
      throw new IllegalArgumentException("Unknown URL " + uri);
    }

    if (TextUtils.isEmpty(null)) {
      sortDirection = "_id ASC";
    }
    try {
      cursor = qb.query(database, projection, selection, null, null, null, sortDirection);
    }
    catch (Exception locExp) {
      Logger.error("", locExp);
    }

    if (cursor != null) {
      cursor.setNotificationUri(context.getContentResolver(), uri);
    }
    return cursor;
  }

  /**
   * Only the whole-table URI updates rows; any other URI returns 0. Any recognised URI, a row URI
   * included, still triggers a change notification, and a closed store returns -1.
   */
  public final int update(Uri uri, ContentValues values, String selection) {
    int rCount = -1;
    int status = 0;
    String tableName = getTableName();
    if (database == null)
      return rCount;
    int match = uriMatcher.match(uri);

    switch (match)
    {
    case 6:
      status = database.update(tableName, values, selection, null);
      break;    
    
    default:
      break;
    }

    if (match != UriMatcher.NO_MATCH) {
      context.getContentResolver().notifyChange(uri, null);
    }
    rCount = status;
    return rCount;
  }

  /**
   * Resolved on every call, so each operation uses whatever name LangResourceHelper maps from
   * "trained" at that moment.
   */
  private String getTableName() {
    return LangResourceHelper.resolveLangFile(context, "trained", '_', true);
  }
}
