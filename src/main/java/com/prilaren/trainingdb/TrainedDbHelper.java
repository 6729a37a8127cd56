/*
 * Opens the database at schema version 3 and makes sure a trained table exists for each supported
 * language, both on first creation and again on every open.
 */
package com.prilaren.trainingdb;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.Logger;

final class TrainedDbHelper extends SQLiteOpenHelper
{
  public TrainedDbHelper(Context context, String name)
  {
    super(context, name, null, 3);
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    createTables(db);
  }

  /**
   * Upgrades change nothing themselves; onOpen still adds any missing per-language tables.
   */
  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }

  @Override
  public final void onOpen(SQLiteDatabase db)
  {
    super.onOpen(db);
    // Re-running creation on each open picks up languages added since the file was made, while IF
    // NOT EXISTS leaves existing tables and their rows untouched.
    createTables(db);
  }

  // One "trained" table per supported language code.
  public static void createTables(SQLiteDatabase db)
  {
    String sql = null;
    String[] tableNames = null;

    short[] supportedLangs = LangResourceHelper.getSupportedLangs();
    int n = supportedLangs.length;
    if (n > 0)
    {
      tableNames = new String[n];
      for (int i = 0; i < n; ++i)
        tableNames[i] = String.format("%s_%04X", "trained", supportedLangs[i]);
    }
    if (n > 0)
    {
      for (int i = 0; i < n; ++i)
      {
        try
        {
          sql = String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY, object_id INTEGER NOT NULL, object_type INTEGER DEFAULT 0, model_data BLOB DEFAULT NULL, voice_data BLOB DEFAULT NULL);", tableNames[i]);
          db.execSQL(sql);
        }
        catch (SQLException ex)
        {
          Logger.error("Fail to execute SQL statement : %s", ex, sql);
          // The first failing statement ends the loop, so later languages get no table in this
          // call.
          return;
        }
      }
    }
  }
}
