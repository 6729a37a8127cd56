/*
 * Handles the positive button of a file dialog: when the storage state is not -3 it stores the
 * chosen path on the page, shows a non-cancellable wait dialog and runs the page's restoreTask on
 * a new thread. Other buttons do nothing.
 */
package com.prilaren.VocabSetting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.prilaren.utility.SystemUtils;

final class ActionConfirmClickListener
  implements DialogInterface.OnClickListener
{
  final AdvSettingPage page;

  ActionConfirmClickListener(AdvSettingPage page)
  {
    this.page = page;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    if (which == DialogInterface.BUTTON_POSITIVE)
    {
      // Only state -3 is refused here; unlike SaveFileClickListener, state 1 still proceeds.
      if (SystemUtils.getExternalStorageState() == -3)
      {
        Toast.makeText(this.page, VocabSetting.getSettingString("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
      }
      else
      {
        this.page.fileName = this.page.fileDialog.getResultPath(false);
        // The progress dialog cannot be cancelled while restoreTask runs on its own thread.
        this.page.progressDialog = ProgressDialog.show(this.page, null, VocabSetting.getSettingString("IDS_WAIT"), true, false);
        new Thread(this.page.restoreTask).start();
      }
    }
  }
}
