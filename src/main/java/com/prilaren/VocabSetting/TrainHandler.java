/*
 * Runs voice-tag training as a message-driven state machine that keeps an 8k recognizer and, when
 * 16k support is reported, a 16k recognizer in lockstep. Code 16000 opens the trainers and each
 * 16001 frame feeds both; a finished take leads to code 2 for a second take or code 3, which
 * schedules code 4 to close the trainers, pack both commands, GSM-encode the first-take wave and
 * save it. Failure, user break and timeout (codes 1, 5, 7) stop or abort the trainers, and code 6
 * closes the record dialog. Progress lives on VoiceTagBase fields such as trainingPass,
 * frameCount, shortBuffer and bufferPosition.
 */
package com.prilaren.VocabSetting;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.cvc.config2.TextComparator;
import com.prilaren.engine.GSMCodec;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Logger;

import java.util.ArrayList;
import java.util.Collections;

final class TrainHandler extends Handler
{
  final VoiceTagBase base;

  TrainHandler(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void handleMessage(Message message)
  {
    switch (message.what)
    {
    // Shows the failure text only when the string is non-empty, then stops recording and closes
    // the record dialog; dismissDialog throws when that dialog was never shown, which the empty
    // catch absorbs.
    case 1:
    {
      String failedText = VocabSetting.getSettingString("IDS_TRAIN_FAILED");
      if ((failedText != null) && (failedText.length() != 0))
        Toast.makeText(this.base, failedText, Toast.LENGTH_SHORT).show();
      this.base.recorder.stop();
      try
      {
        this.base.dismissDialog(VoiceTagBase.RECORD_DIALOG);
      }
      catch (Exception e)
      {
      }
      break;
    }
    // With trainingPass set to 1, case 16000 skips trainer setup and case 16001 stops appending to
    // shortBuffer, so the stored wave stays the first take; frameCount restarts from 0 for the new
    // take.
    case 2:
    {
      SearchState train = this.base.getSelectedTag();
      String secondTagText = VocabSetting.getSettingString("IDS_SECOND_TAG");
      String prompt = "\"" + train.text + "\"\n" + secondTagText;
      this.base.recorder.setMessage(prompt);
      this.base.trainingPass = 1;
      this.base.frameCount = 0;
      this.base.recorder.start();
      break;
    }
    // Stops recording and waits 300 ms before code 4 closes the trainers.
    case 3:
    {
      this.base.recorder.setMessage(VocabSetting.getSettingString("IDS_BUILD_TAG"));
      this.base.recorder.stop();
      this.base.handler.sendMessageDelayed(this.base.handler.obtainMessage(4), 300L);
      break;
    }
    case 4:
    {
      // Single-element arrays serve as out-parameters; the 16k close reuses them, so with 16k
      // support they end up holding the 16k trainer's wave positions.
      int[] waveStart = new int[1];
      int[] waveEnd = new int[1];
      int[] extraOut = new int[1];
      int[] extraOut2 = new int[1];
      int close8k = Vsr.CloseSyncTrainer(VocabSetting.getRecognizer(false), waveStart, waveEnd, extraOut, extraOut2);
      int close16k = 0;
      if (LangResourceHelper.is16kEngineSupported())
        close16k = Vsr.CloseSyncTrainer(VocabSetting.getRecognizer(true), waveStart, waveEnd, extraOut, extraOut2);
      // Only both closes returning 0 continue; without a 16k engine close16k stays 0, so the 8k
      // result alone decides.
      if ((close8k == 0) && (close16k == 0))
      {
        SearchState train = this.base.getSelectedTag();
        int[] commandSize = { 0 };
        // GetSDCommandByID is called twice per rate: first with only commandSize to learn the
        // length, then with a buffer of that length to fill it.
        int get8k = Vsr.GetSDCommandByID(VocabSetting.getRecognizer(false), 0, null, null, null, commandSize, 1);
        // A failed size query shows the failure text and closes after 2 s through code 6.
        if (get8k != 0)
        {
          Logger.error("[handleMessage] GetSDCommandByID 8k fail: %d, %s, %d", train.position, train.text, get8k);
          this.base.recorder.setMessage(VocabSetting.getSettingString("IDS_TRAIN_FAILED"));
          this.base.handler.sendMessageDelayed(this.base.handler.obtainMessage(6), 2000L);
          break;
        }
        Logger.info("[handleMessage] GetSDCommandByID 8k: %d, %s, %d", train.position, train.text, commandSize[0]);
        int[] command8k = new int[commandSize[0]];
        Vsr.GetSDCommandByID(VocabSetting.getRecognizer(false), 0, null, null, command8k, null, 1);
        int[] command16k = null;
        // Reset so that without 16k support the packed array records a 16k length of 0.
        commandSize[0] = 0;
        if (LangResourceHelper.is16kEngineSupported())
        {
          int get16k = Vsr.GetSDCommandByID(VocabSetting.getRecognizer(true), 0, null, null, null, commandSize, 1);
          if (get16k != 0)
          {
            Logger.error("[handleMessage] GetSDCommandByID 16k fail: %d, %s, %d", train.position, train.text, get16k);
            this.base.recorder.setMessage(VocabSetting.getSettingString("IDS_TRAIN_FAILED"));
            this.base.handler.sendMessageDelayed(this.base.handler.obtainMessage(6), 2000L);
            break;
          }
          Logger.info("[handleMessage] GetSDCommandByID 16k: %d, %s, %d", train.position, train.text, commandSize[0]);
          command16k = new int[commandSize[0]];
          Vsr.GetSDCommandByID(VocabSetting.getRecognizer(true), 0, null, null, command16k, null, 1);
        }
        // Layout: [8k length, 16k length, 8k command..., 16k command...]
        int[] trainedData = new int[command8k.length + 2 + commandSize[0]];
        // For example, an 8k command of 100 ints and a 16k command of 120 give an array of 222:
        // [100, 120], the 8k data at 2..101 and the 16k data at 102..221.
        trainedData[0] = command8k.length;
        trainedData[1] = commandSize[0];
        System.arraycopy(command8k, 0, trainedData, 2, command8k.length);
        if ((command16k != null) && (commandSize[0] != 0))
          System.arraycopy(command16k, 0, trainedData, command8k.length + 2, commandSize[0]);
        // The stored wave is 8k, so halve the 16k positions
        if (LangResourceHelper.is16kEngineSupported())
        {
          // For example, a 16k start of 3200 becomes 1600 in shortBuffer.
          waveStart[0] /= 2;
          waveEnd[0] /= 2;
        }
        // A codec instance is created for this one encode and destroyed right after; only the span
        // of shortBuffer given by waveStart and waveEnd is encoded.
        int codec = GSMCodec.create();
        byte[] encoded = GSMCodec.encodeBuffer(codec, this.base.shortBuffer, waveStart[0], waveEnd[0]);
        GSMCodec.destroy(codec);
        // On a successful save, the tag keeps the encoded wave in train.data and the adapter marks
        // the row at selectedPos as trained and playable. The done text then shows for 2 s before
        // code 6 closes the dialog.
        if (this.base.dbManager.addTrainedData(train.bufferSize, train.position, trainedData, encoded))
        {
          train.hidden = true;
          train.data = encoded;
          this.base.tagAdapter.setTrained(true, this.base.selectedPos);
          this.base.tagAdapter.setPlayable(true, this.base.selectedPos);
          this.base.recorder.setMessage(VocabSetting.getSettingString("IDS_TRAIN_DONE"));
          this.base.handler.sendMessageDelayed(this.base.handler.obtainMessage(6), 2000L);
          this.base.tagAdapter.notifyDataSetChanged();
        }
        else
        {
          Logger.error("[handleMessage] addTrainedData() fail");
          this.base.recorder.setMessage(VocabSetting.getSettingString("IDS_TRAIN_FAILED"));
          this.base.handler.sendMessageDelayed(this.base.handler.obtainMessage(6), 2000L);
        }
        // Commands are cleared from both recognizers whether or not the save succeeded.
        Vsr.RemoveAllCommandEx(VocabSetting.getRecognizer(false), 1);
        if (LangResourceHelper.is16kEngineSupported())
          Vsr.RemoveAllCommandEx(VocabSetting.getRecognizer(true), 1);
        break;
      }
      Logger.error("[handleMessage] CloseSyncTrainer fail: 8k:%d 16k:%d", close8k, close16k);
      this.base.recorder.setMessage(VocabSetting.getSettingString("IDS_TRAIN_FAILED"));
      this.base.handler.sendMessageDelayed(this.base.handler.obtainMessage(6), 2000L);
      break;
    }
    // User break: aborts and clears each trainer, then code 6 closes the dialog after 2 s.
    case 5:
    {
      this.base.recorder.setMessage(VocabSetting.getSettingString("IDS_MSG_USER_BREAK"));
      Vsr.AbortSyncTrainer(VocabSetting.getRecognizer(false));
      Vsr.RemoveAllCommandEx(VocabSetting.getRecognizer(false), 1);
      if (LangResourceHelper.is16kEngineSupported())
      {
        Vsr.AbortSyncTrainer(VocabSetting.getRecognizer(true));
        Vsr.RemoveAllCommandEx(VocabSetting.getRecognizer(true), 1);
      }
      this.base.handler.sendMessageDelayed(this.base.handler.obtainMessage(6), 2000L);
      break;
    }
    // Shared closing step that cases 4, 5 and 7 schedule; the catch absorbs dismissDialog's
    // exception when the dialog is not showing.
    case 6:
      this.base.recorder.stop();
      try
      {
        this.base.dismissDialog(VoiceTagBase.RECORD_DIALOG);
      }
      catch (Exception e)
      {
      }
      break;
    // Timeout: the same abort and clear as a user break, but with the timeout text.
    case 7:
    {
      this.base.recorder.setMessage(VocabSetting.getSettingString("IDS_MSG_TIMEOUT"));
      Vsr.AbortSyncTrainer(VocabSetting.getRecognizer(false));
      Vsr.RemoveAllCommandEx(VocabSetting.getRecognizer(false), 1);
      if (LangResourceHelper.is16kEngineSupported())
      {
        Vsr.AbortSyncTrainer(VocabSetting.getRecognizer(true));
        Vsr.RemoveAllCommandEx(VocabSetting.getRecognizer(true), 1);
      }
      this.base.handler.sendMessageDelayed(this.base.handler.obtainMessage(6), 2000L);
      break;
    }
    // A negative pendingScrollPos leaves the list where it is.
    case 8:
      if (this.base.pendingScrollPos >= 0)
        this.base.tagListView.setSelection(this.base.pendingScrollPos);
      break;
    // The query from SearchTextWatcher arrives in message.obj; a null list from getTagList skips
    // the jump.
    case 9:
    {
      ArrayList list = this.base.getTagList(false);
      if (list != null)
      {
        SearchState searchKey = new SearchState();
        searchKey.text = (String)message.obj;
        // The list must be sorted in TextComparator order for this search to work.
        int found = Collections.binarySearch(list, searchKey, new TextComparator());
        // A negative result gives the insertion point
        int position = found < 0 ? -found - 1 : found;
        // For example, found = -3 means the query sorts before index 2, so the list jumps to row
        // 2.
        this.base.tagListView.setSelection(position);
      }
      break;
    }
    // arg1 1, sent by BtCallbackListener on connect, disables recording and shows the power-off
    // text when it is non-empty; arg1 0 enables recording. releaseBluetooth runs in both cases.
    case 10:
      if (message.arg1 == 1)
      {
        String powerOffText = VocabSetting.getSettingString("IDS_POWER_OFF_BT");
        if (!TextUtils.isEmpty(powerOffText))
          Toast.makeText(this.base, powerOffText, Toast.LENGTH_LONG).show();
        this.base.recordEnabled = false;
      }
      else
      {
        this.base.recordEnabled = true;
      }
      this.base.releaseBluetooth();
      break;
    // Setup runs only on the first take; on the second take this case does nothing.
    case 16000:
      if (this.base.trainingPass == 0)
      {
        try
        {
          // shortBuffer is allocated once at 81280 shorts and reused by later trainings; only
          // bufferPosition is reset.
          if (this.base.shortBuffer == null)
            this.base.shortBuffer = new short[81280];
        }
        catch (Exception e)
        {
          // frameCount -1 makes case 16001 drop further frames, and code 1 reports the failure.
          Logger.info("[OnAudioRecListener] Error: Alloc buffer for wave failed", e);
          this.base.recorder.stop();
          this.base.frameCount = -1;
          this.base.handler.sendMessage(this.base.handler.obtainMessage(1));
          break;
        }
        this.base.bufferPosition = 0;
        SearchState train = this.base.getSelectedTag();
        // Both trainers are opened for the selected tag's text; without a 16k engine init16k stays
        // 0, and either one failing takes the failure path.
        int init8k = Vsr.InitSyncTrainerEx(VocabSetting.getRecognizer(false), train.text, 0, 1);
        int init16k = 0;
        if (LangResourceHelper.is16kEngineSupported())
          init16k = Vsr.InitSyncTrainerEx(VocabSetting.getRecognizer(true), train.text, 0, 1);
        if ((init8k != 0) || (init16k != 0))
        {
          Logger.error("[OnAudioRecListener] InitSyncTrainerEx fail: %d, %s, 8k: %d 16k: %d", train.position, train.text, init8k, init16k);
          this.base.recorder.stop();
          this.base.frameCount = -1;
          this.base.handler.sendMessage(this.base.handler.obtainMessage(1));
        }
      }
      break;
    case 16001:
    {
      // With 16k support, the full frame goes to the 16k trainer while the evenElements result
      // feeds the 8k trainer and shortBuffer. Without it, samples16k stays null and is never read.
      short[] samples = (short[])message.obj;
      short[] samples16k;
      if (LangResourceHelper.is16kEngineSupported())
      {
        short[] downsampled = LangResourceHelper.evenElements(samples);
        samples16k = samples;
        samples = downsampled;
      }
      else
      {
        samples16k = null;
      }
      // frameCount -1 marks a finished or failed take, so late frames are dropped until case 2
      // resets it to 0.
      if (this.base.frameCount != -1)
      {
        // frameCount rises only after a -3 result, so starting from 0 it allows 126 fed frames,
        // and the 127th frame ends the take as a timeout through code 7.
        if (this.base.frameCount > 125)
        {
          this.base.recorder.stop();
          this.base.frameCount = -1;
          this.base.handler.sendMessage(this.base.handler.obtainMessage(7));
          break;
        }
        if (this.base.trainingPass == 0)
        {
          // Only first-take frames are appended at bufferPosition; this is the wave case 4 later
          // encodes.
          System.arraycopy(samples, 0, this.base.shortBuffer, this.base.bufferPosition, samples.length);
          this.base.bufferPosition = this.base.bufferPosition + samples.length;
        }
        int add8k = Vsr.AddSyncTrainSample(VocabSetting.getRecognizer(false), samples, samples.length, (short)this.base.trainingPass);
        int add16k = 0;
        if (LangResourceHelper.is16kEngineSupported())
          add16k = Vsr.AddSyncTrainSample(VocabSetting.getRecognizer(true), samples16k, samples16k.length, (short)this.base.trainingPass);
        // Both trainers returning 0 ends the take: pass 0 leads to the second take (code 2) and
        // pass 1 to building the tag (code 3). Without 16k support add16k stays 0.
        if ((add8k == 0) && (add16k == 0))
        {
          this.base.recorder.stop();
          this.base.frameCount = -1;
          if (this.base.trainingPass == 0)
          {
            this.base.handler.sendMessage(this.base.handler.obtainMessage(2));
            break;
          }
          this.base.handler.sendMessage(this.base.handler.obtainMessage(3));
          break;
        }
        // Any result other than 0 or -3 from either trainer is a failure.
        if ((add8k != 0 && add8k != -3) || (add16k != 0 && add16k != -3))
        {
          // Both trainers are aborted before code 1 shows the failure text.
          Logger.error("[OnAudioRecListener] AddSyncTrainSample fail: 8k:%d 16k:%d", add8k, add16k);
          this.base.recorder.stop();
          this.base.frameCount = -1;
          Vsr.AbortSyncTrainer(VocabSetting.getRecognizer(false));
          if (LangResourceHelper.is16kEngineSupported())
            Vsr.AbortSyncTrainer(VocabSetting.getRecognizer(true));
          this.base.handler.sendMessage(this.base.handler.obtainMessage(1));
          break;
        }
        // A -3 result keeps recording; count the frame towards the timeout
        this.base.frameCount++;
      }
      break;
    }
    // arg2 equal to 1 marks the take finished and handles it as a user break through code 5; other
    // values are ignored.
    case 16002:
      if (message.arg2 == 1)
      {
        this.base.frameCount = -1;
        this.base.handler.sendMessage(this.base.handler.obtainMessage(5));
      }
      break;
    default:
      super.handleMessage(message);
      break;
    }
  }
}
