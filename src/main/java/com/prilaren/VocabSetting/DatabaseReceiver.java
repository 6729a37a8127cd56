/*
 * Reloads the tag list of a VoiceTagBase page when a local broadcast reports a database update or
 * that all commands were added. register must run before unregister, since it sets
 * broadcastManager. Both broadcasts end in the same refresh of the empty view and adapter, but an
 * update is filtered by the page's category first.
 */
package com.prilaren.VocabSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.utility.Logger;

import java.util.ArrayList;

final class DatabaseReceiver extends BroadcastReceiver
{
  private LocalBroadcastManager broadcastManager;
  final VoiceTagBase base;

  DatabaseReceiver(VoiceTagBase base)
  {
    this.base = base;
  }

  protected final void register(Context context)
  {
    this.broadcastManager = LocalBroadcastManager.getInstance(context);
    IntentFilter filter = new IntentFilter();
    filter.addAction(ActionNames.ACTION_DATABASE_UPDATED);
    filter.addAction(ActionNames.ACTION_ADD_ALLCOMMANDS);
    this.broadcastManager.registerReceiver(this, filter);
  }

  protected final void unregister()
  {
    this.broadcastManager.unregisterReceiver(this);
  }

  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action.equals(ActionNames.ACTION_DATABASE_UPDATED))
    {
      Logger.debug("DeamonReceiver onReceive(ACTION_DATABASE_UPDATED)");
      // Category 0 matches type 1, category 1 matches type 2, and category 2 matches any of 4, 8,
      // 16 or 32; for example a category 2 page reloads on type 8 but ignores type 1.
      int databaseType = intent.getExtras().getInt("com.prilaren.cvc.DatabaseType");
      // Only reload when the updated database belongs to this page's category
      if (((this.base.category == 0) && (databaseType == 1)) || ((this.base.category == 1) && (databaseType == 2)) || ((this.base.category == 2) && ((databaseType == 4) || (databaseType == 8) || (databaseType == 16) || (databaseType == 32))))
      {
        ArrayList list = this.base.getTagList(true);
        // getTagList must not return null here; list.size() is called on the result.
        Logger.debug("DeamonReceiver onReceive(ACTION_DATABASE_UPDATED), list count=" + list.size());
        // refreshEmptyView runs before the adapter gets the new list, and notifyDataSetChanged
        // then redraws the rows.
        this.base.refreshEmptyView();
        this.base.tagAdapter.setItems(list);
        this.base.tagAdapter.notifyDataSetChanged();
      }
    }
    else if (action.equals(ActionNames.ACTION_ADD_ALLCOMMANDS))
    {
      // Added commands reload without any category check.
      ArrayList list = this.base.getTagList(true);
      Logger.debug("DeamonReceiver onReceive(ACTION_ADD_ALLCOMMANDS), list count=" + list.size());
      this.base.refreshEmptyView();
      this.base.tagAdapter.setItems(list);
      this.base.tagAdapter.notifyDataSetChanged();
    }
  }
}
