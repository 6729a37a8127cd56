/*
 * Runs when the save prompt is confirmed: it saves the selected item's feature, and on failure
 * shows a toast and logs the error. On success it marks the item trained and turns on the adapted
 * model once every script is trained. It then refreshes the list and sends message 4 to move on to
 * the next item.
 */
package com.prilaren.VocabSetting;

import android.content.DialogInterface;
import android.widget.Toast;

import com.prilaren.utility.Logger;

final class SaveSampleDialogListener implements DialogInterface.OnClickListener {
  final RecordHandler handler;

  SaveSampleDialogListener(RecordHandler handler) {
    this.handler = handler;
  }

  public final void onClick(DialogInterface dialog, int which) {
	    if(!handler.page.saveFeature(handler.page.selectedIndex, com.prilaren.cvc.config2.LangResourceHelper.is16kEngineSupported()))
	    {
				Toast.makeText(handler.page, VocabSetting.getSettingString("IDS_DG_SAVE_FAIL"), Toast.LENGTH_LONG).show();
	    	Logger.error("[handleMessage] saveFeature fail: MSG_REC_ADD_SAMPLES_OK");
	    }
	    else{
	      // trainedCount rises only for an item that was not already trained, so re-recording an
	      // item does not count it twice.
	      if(!handler.page.trainedStates[handler.page.selectedIndex]) {
	      handler.page.trainedCount=(1 + handler.page.trainedCount);
	      }
	      handler.page.trainedStates[handler.page.selectedIndex] = true;
	      // Marks the states for saving in onPause, which also starts DigitTrainServ once all are
	      // trained.
	      handler.page.stateChanged = true;
	      int i;
	      // With 10 scripts, for example, the tenth distinct item saved sets UseAdaptedModel to 1.
	      if (handler.page.trainedCount >= handler.page.scripts.size()) {
	        handler.page.useAdaptedModel = true;
	        i = 0;
	        if (handler.page.useAdaptedModel)
	          i = 1;
	        VocabSetting.setInt("DigitDial", "UseAdaptedModel", i);
	      }
	      handler.page.refreshList();
	      handler.page.showListActivity();
	      handler.page.handler.sendMessage(handler.page.handler.obtainMessage(4));
	   }
  }
}
