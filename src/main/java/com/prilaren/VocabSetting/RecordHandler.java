/*
 * Drives a digit training take on the training page's handler. Message 16000 opens DigitTrain.wav
 * and starts adaptation on both engines, 16001 sends each audio chunk to the wave writer, the temp
 * file and the engines and decides when the take ends, and 16002 stops adaptation. Messages 1, 2,
 * 4, 5 and 10 cover playback, closing the recorder dialog, moving to the next untrained item, the
 * save prompt and the Bluetooth state. A completed take runs 16001, then 1, which queues 2 and
 * then 5; confirming 5 saves the take and sends 4, which starts the next take.
 */
package com.prilaren.VocabSetting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.io.DataOutputStream;
import java.io.IOException;

final class RecordHandler extends Handler {
  final DigitTrainPage page;

  RecordHandler(DigitTrainPage page) {
    super();
    this.page = page;
  }

  public final void handleMessage(Message msg) {
    switch (msg.what) {
    default:
      super.handleMessage(msg);
      return;
    case 16000:
      try {
    	  // The temp file is opened in private mode; if it cannot be created, closeTempFile runs
    	  // and adaptation is still attempted.
    	  page.tempFileStream = page.openFileOutput("DigitTrain.wav", Context.MODE_PRIVATE);
    	  page.tempDataStream = new DataOutputStream(page.tempFileStream);
    	  SystemUtils.writeWavHeader(page.tempDataStream);
      } catch (IOException e) {
        Logger.error("Create temporary file fail", e);
        page.closeTempFile();
      }
      
      int ret8k, ret16k;
      // Adaptation starts for the selected item with the false flag (stored as ret8k) and the true
      // flag (stored as ret16k); any non-zero result aborts the take.
      ret8k =  DigitTrainServ.startSetAdaptData(false, (short) page.selectedIndex);
      ret16k =  DigitTrainServ.startSetAdaptData(true, (short) page.selectedIndex);
      if (ret8k == 0 && ret16k == 0)
      {
			// adaptingStarted tells messages 16002 and 1 that stopAdaptData must be called.
			page.adaptingStarted = true;
      }
      else
      {
        Logger.error("Callback first DigitStartSetAdaptData fail, ret8k=%d, ret16k=%d", ret8k, ret16k);
        // On failure the recorder shows a system-failure text and message 2 closes it 300 ms
        // later.
        page.stopRecording(true, false);
		page.recorder.setMessage(VocabSetting.getSettingString("IDS_MSG_SYS_FAIL"));
        page.handler.sendMessageDelayed(page.handler.obtainMessage(2), 300L);
		page.closeTempFile();
      }     
      break;
    case 16001:
        int ret8kSet, ret16kSet;
        // msg.obj carries the chunk as 16-bit samples.
        short[] pcm_data=(short [])msg.obj;
        short[] pcm_16_data=null;
      try {
    		// The wave writer receives the chunk before the 8k data is derived from it.
    		if (page.waveWriter != null)
    			page.waveWriter.writeShorts(pcm_data);
      } catch (IOException e) {
        Logger.error("Write wave file failed", e);
      }
      // the 8k engine gets the downsampled data, the 16k engine the original samples
      if (com.prilaren.cvc.config2.LangResourceHelper.is16kEngineSupported()) {
    	  pcm_16_data=pcm_data;
    	  pcm_data=com.prilaren.cvc.config2.LangResourceHelper.evenElements(pcm_data);
      }
      
	  // currentIndex -1 means no take is active, so the chunk reaches only the wave writer.
	  if (page.currentIndex == -1)
		  break;
      
      try {
	      if (page.tempDataStream != null)
	          page.tempDataStream.write(SystemUtils.shortsToBytes(pcm_data, pcm_data.length));
      } catch (IOException e) {
        Logger.error("Write temporary wave file failed", e);
      }
	   
	   // currentIndex counts the chunks sent to the engines, and that count drives both the
	   // 125-chunk limit and the WAV data size.
	   page.currentIndex++;
	   ret8kSet =  DigitTrainServ.setAdaptData(false, pcm_data, pcm_data.length);
       // Without a 16k engine its result is fixed at -4, so only the 8k result decides whether the
       // take is complete.
       if(com.prilaren.cvc.config2.LangResourceHelper.is16kEngineSupported())
    	   ret16kSet =  DigitTrainServ.setAdaptData(true, pcm_16_data, pcm_16_data.length);
	   else
	    	ret16kSet = -4;
      // The take ends only when both results are -4. The header size is currentIndex * 640 * 2
      // bytes: 50 chunks give 64000, which counts 640 two-byte samples per chunk.
      if (ret8kSet== -4 && ret16kSet== -4)
      {
		  Logger.info("[OnAudioRecListener] Callback DigitSetAdaptData ret OK");
		  page.recorder.stop();
		    
		    if (page.tempDataStream != null) {
		      try {
            SystemUtils.updateWavHeader(page.tempFileStream, page.tempDataStream, (page.currentIndex * 640 * 2));
		        page.tempDataStream.close();
		      } catch (IOException e) {
		        Logger.error("[OnAudioRecListener] Finish output stream fail", e);
		      }
		    } else {
		      Logger.warn("[OnAudioRecListener] Warning: The output stream not found");
		    }
        
        // Setting currentIndex back to -1 makes later chunks reach only the wave writer, not the
        // engines.
        page.tempDataStream = null;
        page.currentIndex = -1;
        page.handler.sendMessage(page.handler.obtainMessage(1));
      }
      else if (ret8kSet == -5 || ret16kSet == -5 || page.currentIndex >= 125) 
      {
		Logger.warn("Callback addSample timeout");
        page.stopRecording(true, true);
		page.recorder.setMessage(VocabSetting.getSettingString("IDS_MSG_TIMEOUT"));
        page.handler.sendMessageDelayed(page.handler.obtainMessage(2), 2*1000);
		page.closeTempFile();
      }
      else if (ret8kSet != -3 && ret16kSet != -3)
      {
        Logger.error("Callback addSample ret fail, ret8k=%d, ret16k=%d", ret8kSet, ret16kSet);
        page.stopRecording(true, true);
		page.recorder.setMessage(VocabSetting.getSettingString("IDS_MSG_SYS_FAIL"));
        page.handler.sendMessageDelayed(page.handler.obtainMessage(2), 2*1000);
		page.closeTempFile();
      }
      break;
    case 16002:
      // Adaptation is stopped only if message 16000 started it.
      if (page.adaptingStarted) {
        Logger.debug("[DigitTrain] StopSetAdapt");
        DigitTrainServ.stopAdaptData();
        page.adaptingStarted = false;
      }
      // arg2 equal to 1 marks a user break: the take is abandoned with a message and the dialog
      // closes after 2 s.
      if(msg.arg2 ==1){
    	  page.stopRecording(false, true);
    	  Logger.info("[OnAudioRecListener] Got user recording break!");
    	  page.recorder.setMessage(VocabSetting.getSettingString("IDS_MSG_USER_BREAK"));
    	  page.handler.sendMessageDelayed(page.handler.obtainMessage(2), 2*1000);
    	  page.closeTempFile();
      }
      try {
    		// The wave writer is finished on every stop, and any error is only logged.
    		if (page.waveWriter != null)
    			page.waveWriter.finish();
    	} catch (Exception e) {
    		Logger.error("[run] close fail", e);
      	}
      break;
    case 1:
      // A completed take stops adaptation; message 2 closes the recorder, message 5 asks about
      // saving 100 ms later, and DigitTrain.wav is played back.
      if (page.adaptingStarted) {
        Logger.debug("[DigitTrain] StopSetAdapt");
        DigitTrainServ.stopAdaptData();
        page.adaptingStarted = false;
      }
      page.handler.sendMessage(page.handler.obtainMessage(2));
      page.handler.sendMessageDelayed(page.handler.obtainMessage(5), 100L);
      com.prilaren.voicecommander.WavePlayer player = com.prilaren.cvc.config2.LangResourceHelper.getWavePlayer();
      player.reset();
      player.setFile(page.getFilesDir().getAbsolutePath() + "/DigitTrain.wav");
      player.play(false, false);
      break;
    case 2:
      Logger.debug("MSG_REC_DISMISS_RECORDER");
      // The wake lock released here is the one StartRecordClickListener acquired; any exception
      // from dismissDialog is ignored.
      page.recorder.stop();
      page.wakeLock.release();
      try {
    	  page.dismissDialog(DigitTrainPage.DIALOG_RECORD);
      } catch (Exception e) { }
      break;
    case 4:
      // Selects the next untrained item after the current one; a negative index keeps the record
      // button disabled and starts no take.
      page.selectedIndex = page.findNextUntrained(page.selectedIndex);
      page.adapter.setSelectedPosition(page.selectedIndex, true);
      if (page.recordButton1.getVisibility() == View.VISIBLE){
    	  boolean flag=true;
      	  if (page.selectedIndex < 0 || !page.enableButtons){
      		  flag=false;
      	  }
    	  page.recordButton1.setEnabled(flag);
      }else{
    	  boolean flag=true;
      	  if (page.selectedIndex < 0 || !page.enableButtons){
      		  flag=false;
      	  }
    	  page.recordButton2.setEnabled(flag);
      }
      if (page.selectedIndex >= 0) {
        // The list scrolls only when the item lies outside the visible rows.
        if (page.selectedIndex < page.listView.getFirstVisiblePosition() 
        		|| page.selectedIndex > page.listView.getLastVisiblePosition())
        	page.listView.setSelection(page.selectedIndex);
        // The record listener is called directly, so training goes on to the next item without a
        // tap.
        if (page.recordButton1.getVisibility() == View.VISIBLE)
        	page.recordClickListener.onClick(page.recordButton1);
        else
        	page.recordClickListener.onClick(page.recordButton2);
      }
      break;
    case 5:
      {
      // The prompt cannot be cancelled, so the user must answer: Yes saves through
      // SaveSampleDialogListener, and No only closes it.
      new AlertDialog.Builder(page)
        .setCancelable(false)
        .setTitle(VocabSetting.getSettingString("IDS_DIGIT_TRAINER"))
        .setIcon(R.drawable.star_big_on)
        .setMessage(VocabSetting.getSettingString("IDS_DIGIT_CONFIRM_REC"))
        .setPositiveButton(VocabSetting.getSettingString("IDS_YES"), new SaveSampleDialogListener(this))
        .setNegativeButton(VocabSetting.getSettingString("IDS_NO"), null)
        .show();
      
      }
      break;
    case 10:
      // arg1 equal to 1 (connected, from BluetoothStateListener) disables recording and shows the
      // power-off text if it is non-empty; 0 enables recording again.
      if (msg.arg1 == 1) {
        String powerOffText = VocabSetting.getSettingString("IDS_POWER_OFF_BT");
        if (!TextUtils.isEmpty(powerOffText)) {
          Toast.makeText(page, powerOffText, Toast.LENGTH_LONG).show();
        }
        page.enableButtons = false;
      } else {
    	  page.enableButtons = true;
      }
      if (page.recordButton1 != null){
      	boolean flag = page.enableButtons && page.selectedIndex >= 0;
    	page.recordButton1.setEnabled(flag);
      }
      if (page.recordButton2 != null){
        	boolean flag;
        	if (page.enableButtons){
        		if(page.selectedIndex>=0){
        			flag=true;
        		}
        		else{
        			flag=false;
        		}
        	}
        	else{
        		flag=false;
        	}
  		page.recordButton2.setEnabled(flag);
      }
      // Trained states are reloaded for the current script count and the list is redrawn.
      page.trainedStates = page.loadTrainedStates(page.scripts.size());
      page.refreshList();
      break;
    }
  }
}
