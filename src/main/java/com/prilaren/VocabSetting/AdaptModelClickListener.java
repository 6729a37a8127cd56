/*
 * Mirrors the training page's checkbox into its useAdaptedModel flag and persists it as 1 or 0
 * under DigitDial/UseAdaptedModel.
 */
package com.prilaren.VocabSetting;

import android.view.View;

final class AdaptModelClickListener implements View.OnClickListener {
  final DigitTrainPage page;

  AdaptModelClickListener(DigitTrainPage page) {
    this.page = page;
  }

  public final void onClick(View view) {
    this.page.useAdaptedModel = this.page.useModelCheckBox.isChecked();
    int i = 0;
    if (this.page.useAdaptedModel)
      i = 1;
    VocabSetting.setInt("DigitDial", "UseAdaptedModel", i);
  }
}
