/*
 * On the reset dialog's positive button, deletes the feature file of each trained item, walking
 * from the last index to the first, and then resets the engines and all training state. A running
 * DigitTrainServ is stopped before releaseEngines and initEngines are called. The page then
 * selects the first untrained item and unchecks the adapted-model box. It also enables the visible
 * record button according to enableButtons and stores AdaptModelFile as "NULL" and UseAdaptedModel
 * as 0.
 */
package com.prilaren.VocabSetting;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

final class ResetModelDialogListener implements DialogInterface.OnClickListener {
  final DigitTrainPage page;

  ResetModelDialogListener(DigitTrainPage page) {
    this.page = page;
  }

  public final void onClick(DialogInterface dialog, int which) {
    // Any other button does nothing.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      int i = -1 + this.page.trainedStates.length;
      while (true) {
        // The loop exits only through this branch, once i has gone below 0.
        if (i < 0) {
            if (DigitTrainServ.hasInstance()) {
                Intent localIntent = new Intent();
                // The service is addressed by its class name within this app's package.
                localIntent.setComponent(new ComponentName(page.getPackageName(), "com.prilaren.VocabSetting.DigitTrainServ"));
                this.page.stopService(localIntent);
            }
            DigitTrainServ.releaseEngines();
            DigitTrainServ.initEngines();
            Arrays.fill(this.page.trainedStates, false);
            this.page.trainedCount = 0;
            // Saved in onPause, so the cleared states outlast the page.
            this.page.stateChanged = true;
            this.page.selectedIndex = this.page.findFirstUntrained();
            this.page.adapter.setSelectedPosition(this.page.selectedIndex, true);
            this.page.useModelCheckBox.setChecked(false);
            if (this.page.recordButton1.getVisibility() == View.VISIBLE)
            	this.page.recordButton1.setEnabled(page.enableButtons);
            else
            	this.page.recordButton2.setEnabled(page.enableButtons);
            VocabSetting.setString("DigitDial", "AdaptModelFile", "NULL");
            VocabSetting.setInt("DigitDial", "UseAdaptedModel", 0);
            this.page.refreshList();
            this.page.showListActivity();
            return;
        }
        if (this.page.trainedStates[i])
          new File(DigitTrainPage.getFeaturePath(this.page, i)).delete();
        i--;
      }
    }
  }
}
