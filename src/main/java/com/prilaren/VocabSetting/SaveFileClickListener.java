/*
 * Handles the positive button of a save file dialog. It checks external storage, resolves the
 * chosen path and then either rejects it, asks before overwriting, or starts the page's backupTask
 * on a new thread behind a non-cancellable wait dialog. The overwrite question hands off to
 * OverwriteConfirmListener, which starts the same task.
 */
package com.prilaren.VocabSetting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.io.File;

final class SaveFileClickListener
  implements DialogInterface.OnClickListener
{
  final AdvSettingPage page;

  SaveFileClickListener(AdvSettingPage page)
  {
    this.page = page;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    if (which == DialogInterface.BUTTON_POSITIVE)
    {
      int storageState = SystemUtils.getExternalStorageState();
      // State -3 and state 1 each stop with their own message; any other state goes on to the path
      // checks.
      if (storageState == -3)
      {
        Toast.makeText(this.page, VocabSetting.getSettingString("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
      }
      else if (storageState == 1)
      {
        Toast.makeText(this.page, VocabSetting.getSettingString("IDS_SDCARD_RO"), Toast.LENGTH_LONG).show();
      }
      else
      {
        // The path is stored on the page before any check, so it is already set when
        // OverwriteConfirmListener starts the task.
        this.page.fileName = this.page.fileDialog.getResultPath(true);
        Logger.debug("Save file name is " + this.page.fileName);
        File file = new File(this.page.fileName);
        // A directory path fails at once, and an existing file needs write access before the
        // overwrite question. Any other path, such as one that does not exist yet, starts the
        // backup directly.
        if (file.isDirectory())
        {
          Toast.makeText(this.page, VocabSetting.getSettingString("IDS_DG_SAVE_FAIL"), Toast.LENGTH_LONG).show();
        }
        else if ((file.isFile()) && (file.exists()))
        {
          if (!file.canWrite())
          {
            Toast.makeText(this.page, String.format(VocabSetting.getSettingString("IDS_FILE_RO"), file.getName()), Toast.LENGTH_LONG).show();
          }
          else
          {
            // Ask before overwriting an existing file
            AlertDialog.Builder builder = new AlertDialog.Builder(this.page);
            builder.setTitle(file.getName());
            builder.setMessage(VocabSetting.getSettingString("IDS_FILE_OVERRIDE"));
            builder.setPositiveButton(VocabSetting.getSettingString("IDS_YES"), new OverwriteConfirmListener(this));
            builder.setNegativeButton(VocabSetting.getSettingString("IDS_NO"), null);
            builder.show();
          }
        }
        else
        {
          this.page.progressDialog = ProgressDialog.show(this.page, null, VocabSetting.getSettingString("IDS_WAIT"), true, false);
          new Thread(this.page.backupTask).start();
        }
      }
    }
  }
}
