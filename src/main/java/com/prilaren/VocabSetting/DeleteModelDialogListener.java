/*
 * Deletes the saved feature file for the selected item, clears its icon and trained state, and
 * decrements trainedCount before redrawing the list.
 */
package com.prilaren.VocabSetting;

import android.content.DialogInterface;

import java.io.File;

final class DeleteModelDialogListener implements DialogInterface.OnClickListener {
  final DigitTrainPage page;

  DeleteModelDialogListener(DigitTrainPage page) {
    this.page = page;
  }

  public final void onClick(DialogInterface dialog, int which) {
    new File(DigitTrainPage.getFeaturePath(this.page, this.page.selectedIndex)).delete();
    this.page.adapter.setItemIcon(this.page.nullIcon, this.page.selectedIndex);
    this.page.setTrainedState(this.page.selectedIndex);
    this.page.trainedCount = (-1 + this.page.trainedCount);
    this.page.adapter.setSelectedPosition(this.page.selectedIndex, false);
    // With fewer trained items than scripts the adapted model is incomplete, so its use is
    // switched off and stored as 0.
    if (this.page.trainedCount < this.page.scripts.size()) {
      this.page.useAdaptedModel = false;
      VocabSetting.setInt("DigitDial", "UseAdaptedModel", this.page.useAdaptedModel ? 1 : 0);
    }
    this.page.refreshList();
  }
}
