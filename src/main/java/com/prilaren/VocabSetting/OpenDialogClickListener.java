package com.prilaren.VocabSetting;

import android.view.View;

final class OpenDialogClickListener implements View.OnClickListener {
  final DigitTrainPage page;

  OpenDialogClickListener(DigitTrainPage paramDigitTrainPage) {
    this.page = paramDigitTrainPage;
  }

  public final void onClick(View paramView) {
	  // Only shows dialog 3. Nothing is saved here.
	  page.showDialog(3);
  }
}
