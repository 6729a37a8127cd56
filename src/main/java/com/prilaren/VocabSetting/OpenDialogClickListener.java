/*
 * A click on its view opens the page's reset-model dialog through showDialog.
 */
package com.prilaren.VocabSetting;

import android.view.View;

final class OpenDialogClickListener implements View.OnClickListener {
  final DigitTrainPage page;

  OpenDialogClickListener(DigitTrainPage page) {
    this.page = page;
  }

  public final void onClick(View view) {
	  page.showDialog(DigitTrainPage.DIALOG_RESET_MODEL);
  }
}
