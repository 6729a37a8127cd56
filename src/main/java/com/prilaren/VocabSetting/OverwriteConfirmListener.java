/*
 * Runs when the user agrees to overwrite an existing file: shows a non-cancellable wait dialog and
 * starts the page's backupTask on a new thread, using the fileName that SaveFileClickListener
 * already stored.
 */
package com.prilaren.VocabSetting;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class OverwriteConfirmListener
  implements DialogInterface.OnClickListener
{
  final SaveFileClickListener listener;

  OverwriteConfirmListener(SaveFileClickListener listener)
  {
    this.listener = listener;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    this.listener.page.progressDialog = ProgressDialog.show(this.listener.page, null, VocabSetting.getSettingString("IDS_WAIT"), true, false);
    new Thread(this.listener.page.backupTask).start();
  }
}
