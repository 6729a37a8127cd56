/*
 * Receives the result of a backup or restore task, closes the page's progress dialog and then
 * shows a toast chosen by msg.what. Code 1 reports failure, code 2 reports an unaccepted file
 * extension, and any other code reports success.
 */
package com.prilaren.VocabSetting;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class AdvResultHandler extends Handler {
  final AdvSettingPage page;

  AdvResultHandler(AdvSettingPage page) {
    this.page = page;
  }

  public final void handleMessage(Message msg) {
    super.handleMessage(msg);
    // The dialog may be absent or already closed, and in either case it is left alone.
    if (page.progressDialog != null && page.progressDialog.isShowing())
			page.progressDialog.dismiss();    
	  if (msg.what == 1) {
	  	Toast.makeText(page, VocabSetting.getSettingString("IDS_ADVSET_FAIL"), Toast.LENGTH_LONG).show();
	  } else if (msg.what == 2) {
	  	Toast.makeText(page, VocabSetting.getSettingString("IDS_ADVSET_EXT"), Toast.LENGTH_LONG).show();
	  } else {
      // On success, backup mode names the file that was written, and restore mode shows a generic
      // message.
      if (page.isBackupMode)
      	Toast.makeText(page, VocabSetting.getSettingString("IDS_ADVSET_BK_INTO") + " " + page.fileName, Toast.LENGTH_LONG).show();
      else
      	Toast.makeText(page, VocabSetting.getSettingString("IDS_ADVSET_RS"), Toast.LENGTH_LONG).show();
	  }    
  }
}
