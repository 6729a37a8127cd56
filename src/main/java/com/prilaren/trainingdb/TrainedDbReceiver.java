/*
 * On the reinit broadcast, re-runs per-language table creation on the owning store's open database
 * connection.
 */
package com.prilaren.trainingdb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TrainedDbReceiver extends BroadcastReceiver
{
  TrainedDbReceiver(TrainedDataStore owner)
  {
    this.owner = owner;
  }

  final TrainedDataStore owner;

  @Override
  public final void onReceive(Context context, Intent intent)
  {
	TrainedDbHelper.createTables(this.owner.database);
  }
}
