/*
 * Lists the digit scripts provided by DigitTrainServ, tracks which ones have been recorded, and
 * drives recording and model adaptation for digit dialing. onCreate builds the list by turning
 * each engine script into localized text, and creates the recorder (16 kHz or 8 kHz per
 * LangResourceHelper), a wake lock and a headset connector. onResume reloads the trained flags
 * from the "DigitDial" profile key "CurrTrainIndex" and selects the first untrained script. User
 * actions go to separate listener and handler objects, each constructed with this page, while the
 * page holds the shared state: selection, trained flags, recorder and temporary output streams.
 * onPause writes changed flags back, stops adaptation and starts DigitTrainServ once trainedCount
 * reaches the script count; static counters let other code check for open instances and ask them
 * to finish.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.WavWriter;
import com.prilaren.voicecommander.RUS.R;
import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.engine.Digit;
import com.prilaren.utility.FileEntry;
import com.prilaren.utility.HeadsetConnector;
import com.prilaren.utility.HeadsetListener;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SampleRate;
import com.prilaren.utility.SelectableItemAdapter;
import com.prilaren.utility.SystemUtils;
import com.prilaren.utility.VoiceRecorder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Passed to FinishReceiver.create as its Finishable in onCreate; waitUntilClosed sends the
 * matching finish request for this class through FinishReceiver.sendFinish.
 */
public class DigitTrainPage extends Activity implements Finishable{
    /**
     * Display entries built by loadDigitTrainScript, one per engine script; its size fixes the
     * length of trainedStates and bounds every index check.
     */
    List scripts = null;
    SelectableItemAdapter adapter = null;
    ListView listView = null;
    private TextView trainNumText = null;
    Button recordButton1 = null;
    Button recordButton2 = null;
    private Button deleteModelButton = null;
    CheckBox useModelCheckBox = null;
    VoiceRecorder recorder = null;
    /**
     * Index of the script being recorded; stopRecording resets it to -1.
     */
    int currentIndex = -1;
    FileOutputStream tempFileStream = null;
    /**
     * Closed and cleared by closeTempFile.
     */
    DataOutputStream tempDataStream = null;
    private FinishReceiver finishReceiver = null;

    /**
     * Mirrors the profile value DigitDial/UseAdaptedModel, where 1 means true, and sets the
     * checkbox state in refreshList.
     */
    boolean useAdaptedModel = false;
    /**
     * One flag per script, reloaded from the profile on every resume; trainedCount is recounted by
     * the same load.
     */
    boolean[] trainedStates = null;
    int trainedCount = 0;
    Drawable nullIcon = null;
    private Drawable trainedIcon = null;
    /**
     * List position being worked on; -1 when findFirstUntrained finds no untrained script.
     */
    int selectedIndex = -1;
    /**
     * Set when trained flags change; onPause writes the flags back only while it is true.
     */
    boolean stateChanged = false;
    /**
     * Lets onPause and onSaveInstanceState know the record dialog is open, so they can stop the
     * recorder and remove the dialog.
     */
    private boolean recordDialogShown = false;

    /**
     * Cleared by onPause after it calls DigitTrainServ.stopAdaptData.
     */
    boolean adaptingStarted = false;
    private boolean resumedFlag = false;

    WavWriter waveWriter = null;
    private HeadsetConnector bluetoothHelper = null;

    /**
     * Set in onCreate when a headset connector exists, cleared by releaseBluetooth.
     */
    boolean waitingBluetooth = false;
    /**
     * Extra gate for the visible record button, checked together with a valid selection in
     * onResume.
     */
    boolean enableButtons = true;

    /**
     * Shared by all instances: createdCount spans onCreate to onDestroy, resumedCount spans resume
     * to pause, and resumedFlag keeps one instance from counting twice.
     */
    private static int createdCount = 0;
    private static int resumedCount = 0;
    
    /**
     * Created non-reference-counted in onCreate, so the single release in onPause frees it however
     * many times it was acquired.
     */
    PowerManager.WakeLock wakeLock;

    public static boolean isAnyResumed() {
        return resumedCount > 0;
    }

    public static boolean isAnyCreated() {
        return createdCount > 0;
    }

    /**
     * Asks every open instance to finish, then polls every 16 ms until none is created or the tick
     * budget from FinishReceiver.toTickCount(0L) runs out, blocking the calling thread meanwhile.
     * Returns true when no instance remains; with a null context it only reports the current
     * state.
     */
    public static boolean waitUntilClosed(Context context) {
        if (isAnyCreated() && context != null) {
            int tick = FinishReceiver.toTickCount(0L);
            FinishReceiver.sendFinish(context, DigitTrainPage.class);
            while (tick > 0 && isAnyCreated()) {
                --tick;
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                }
            }
        }

        return !isAnyCreated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("");
        super.onCreate(savedInstanceState);
        ++createdCount;
        finishReceiver = FinishReceiver.create(this, this);
        this.setVolumeControlStream(VoiceCommanderApplication.audioStream);

        setContentView(R.layout.page_digittrain);
        // Icons are loaded before the scripts because loadDigitTrainScript gives every entry
        // nullIcon.
        this.nullIcon = getResources().getDrawable(R.drawable.null_icon2);
        this.trainedIcon = getResources().getDrawable(R.drawable.trained2);
        // Engines must be ready before the script list is read, since loadDigitTrainScript asks
        // DigitTrainServ for each script.
        DigitTrainServ.initEngines();
        this.scripts = this.loadDigitTrainScript();
        this.useAdaptedModel = VocabSetting.readInt("DigitDial", "UseAdaptedModel") == 1;
        com.prilaren.utility.SelectableItemAdapter.setSelectedIcon(this.getResources().getDrawable(R.drawable.current));
        this.adapter = new SelectableItemAdapter(this);
        this.adapter.setEntries(this.scripts);

        this.listView = (ListView) this.findViewById(R.id.listDigitTrain);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setOnItemLongClickListener(itemLongClickListener);
        // Focus moves in a ring: list, first record button, second record button, delete button,
        // checkbox, and back to the list.
        this.listView.setNextFocusLeftId(R.id.btnDigitTrain1);
        this.listView.setNextFocusRightId(R.id.btnDigitTrain1);
        this.registerForContextMenu(this.listView);

        this.recordButton1 = (Button) this.findViewById(R.id.btnDigitTrain1);
        this.recordButton1.setOnClickListener(recordClickListener);
        this.recordButton1.setText(VocabSetting.getSettingString("IDS_RECORD"));        
        this.recordButton1.setNextFocusLeftId(R.id.listDigitTrain);
        this.recordButton1.setNextFocusRightId(R.id.btnDigitTrain2);
        this.recordButton2 = (Button) this.findViewById(R.id.btnDigitTrain2);
        this.recordButton2.setOnClickListener(recordClickListener);
        this.recordButton2.setText(VocabSetting.getSettingString("IDS_RECORD"));
        this.recordButton2.setNextFocusLeftId(R.id.btnDigitTrain1);
        this.recordButton2.setNextFocusRightId(R.id.btnDelDigitModel);
        
        // Only one of the two record buttons is visible, the second in landscape and the first
        // otherwise; onConfigurationChanged repeats this and onResume enables whichever one is
        // shown.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.recordButton1.setVisibility(View.GONE);
            this.recordButton2.setVisibility(View.VISIBLE);
        } else {
            this.recordButton1.setVisibility(View.VISIBLE);
            this.recordButton2.setVisibility(View.GONE);
        } 
        
        this.deleteModelButton = (Button) this.findViewById(R.id.btnDelDigitModel);
        this.deleteModelButton.setOnClickListener(deleteModelClickListener);
        this.deleteModelButton.setText(VocabSetting.getSettingString("IDS_DELETE_MODEL"));        
        this.deleteModelButton.setNextFocusLeftId(R.id.btnDigitTrain2);
        this.deleteModelButton.setNextFocusRightId(R.id.useDigitModel);
        
        this.useModelCheckBox = (CheckBox) findViewById(R.id.useDigitModel);        
        this.useModelCheckBox.setText(VocabSetting.getSettingString("IDS_USE_ADAPTED_SA_MODEL"));
        this.useModelCheckBox.setOnClickListener(useModelClickListener);
        this.useModelCheckBox.setNextFocusLeftId(R.id.btnDelDigitModel);
        this.useModelCheckBox.setNextFocusRightId(R.id.listDigitTrain);
        // Starts unchecked; refreshList sets the real state from useAdaptedModel on resume.
        this.useModelCheckBox.setChecked(false);
        
        this.trainNumText = (TextView)this.findViewById(R.id.digitTrain_trainNum);
        ((TextView)this.findViewById(R.id.digitTrain_temp01)).setText(VocabSetting.getSettingString("IDS_DIGIT_MODEL_ADAPT"));
        
        this.setTitle(this.getIntent().getStringExtra("com.prilaren.VocabSetting.TIT_PAGE"));
        stateChanged = false;

        // Both rate arguments use 16 kHz when the 16k engine is supported, otherwise 8 kHz;
        // recorder events are sent to handler.
        if (LangResourceHelper.is16kEngineSupported())
            recorder = new VoiceRecorder(this, handler, SampleRate.REC_16K, SampleRate.REC_16K);
        else
            recorder = new VoiceRecorder(this, handler, SampleRate.REC_8K, SampleRate.REC_8K);
        recorder.setTitle(VocabSetting.getSettingString("IDS_RECORD"));
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
        wakeLock.setReferenceCounted(false);

        Logger.debug("recoverBluetooth()");
        // When a connector is created, MSG_HEADSET_TIMEOUT is posted to handler 5000 ms later
        // while waitingBluetooth is set.
        bluetoothHelper = HeadsetConnector.create(this, bluetoothStateListener);
        if(bluetoothHelper != null)
        {
            waitingBluetooth = true;
            Logger.debug("Wait BT state callback.");
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HEADSET_TIMEOUT, 0, 0), 5000);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("");

        // Engines are released only when DigitTrainServ reports no instance, so they stay loaded
        // while the service exists.
        if (!DigitTrainServ.hasInstance())
            DigitTrainServ.releaseEngines();

        releaseBluetooth();
        super.onDestroy();
        if (finishReceiver != null)
            finishReceiver.release();
        
        // Undoes this instance's counts; resumedCount drops here only if onPause has not already
        // lowered it.
        resumedCount -= resumedFlag ? 1 : 0;
        --createdCount;
    }

    @Override
    protected void onResume() {
        Logger.debug("");
        // Counts this instance once, even if onResume runs again with no onPause in between.
        resumedCount += resumedFlag ? 0 : 1;
        resumedFlag = true;
        ((VoiceCommanderApplication)this.getApplication()).onActivityShown();
        DigitTrainServ.initEngines();
        // Flags are reread on every resume, so values saved to the profile elsewhere appear here;
        // this also resets trainedCount.
        this.trainedStates = this.loadTrainedStates(scripts.size());
        // Picks the lowest untrained script, or -1 when all are trained, which disables the record
        // button below.
        this.selectedIndex = findFirstUntrained();
        this.adapter.setSelectedPosition(this.selectedIndex, true);
        this.listView.setSelection(selectedIndex);
        refreshList();
        if(recordButton1.getVisibility() == View.VISIBLE)
            recordButton1.setEnabled(selectedIndex >= 0 && enableButtons);
        else
            recordButton2.setEnabled(selectedIndex >= 0 && enableButtons);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.debug("");
        resumedCount -= resumedFlag ? 1 : 0;
        resumedFlag = false;
        if (SystemUtils.isPhoneInCall(this))
            ((VoiceCommanderApplication)this.getApplication()).onActivityHidden();
        // removeDialog discards the managed dialog, so the next showing builds a new one through
        // onCreateDialog.
        if(this.recordDialogShown){
            this.recorder.stop();
            this.removeDialog(DIALOG_RECORD);
            this.recordDialogShown = false;
        }
        if (stateChanged) {
            // Trained indices are stored as an '@'-separated list, highest index first
            String dat = "";
            if (trainedStates != null) {
                boolean appended = false;
                // Example: flags [true, false, true, true] give "3@2@0"; with no flag set the
                // saved value is empty, which loadTrainedStates reads as nothing trained.
                for (int n=trainedStates.length-1;  n >= 0; --n)
                    if (trainedStates[n]) {
                        dat += ((appended) ? "@" : "") + Integer.toString(n);
                        appended =true;
                    }
            }
            Logger.debug("[saveTrainedStates] Set trained index: \"%s\"", dat);
            VocabSetting.setString("DigitDial", "CurrTrainIndex", dat);
            stateChanged = false;
            // Adaptation is stopped only together with a save, when stateChanged was set.
            if (adaptingStarted) {
                Logger.debug("[DigitTrain] StopSetAdapt");
                DigitTrainServ.stopAdaptData();
                adaptingStarted = false;
            }
            // DigitTrainServ is started as a service only when trainedCount has reached the script
            // count; with fewer trained scripts nothing is started.
            if  (this.trainedCount >= this.scripts.size()) {
                Intent intent = new Intent(this, DigitTrainServ.class);
                this.startService(intent);
            }
        }
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        
        // Released here and again in onDestroy; releaseBluetooth does nothing once the helper is
        // null.
        releaseBluetooth();
        super.onPause();
    }

    @Override
    protected void onStart() {
        Logger.debug("");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("");
        // The application is told the page is hidden only when LangResourceHelper reports that no
        // page is active.
        if (!LangResourceHelper.anyPageActive())
            ((VoiceCommanderApplication)this.getApplication()).onActivityHidden();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug("");
        // Closes the record dialog before state is saved, so it is not part of the saved dialog
        // state.
        if(this.recordDialogShown){
            this.recorder.stop();
            this.removeDialog(DIALOG_RECORD);
            this.recordDialogShown = false;
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.recordButton1.setVisibility(View.GONE);
            this.recordButton2.setVisibility(View.VISIBLE);
        } else {
            this.recordButton1.setVisibility(View.VISIBLE);
            this.recordButton2.setVisibility(View.GONE);
        } 
        super.onConfigurationChanged(newConfig);
    }

    final static int DIALOG_RECORD = 1;
    final static int DIALOG_RESET_MODEL = 3;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder bld = null;
        switch (id) {
        case DIALOG_RECORD:
            // If the record dialog was marked shown, the old one is removed first; each request
            // returns a new dialog from the recorder.
            if (recordDialogShown)
                this.removeDialog(id);
            recordDialogShown = true;
            return this.recorder.createDialog();

        case DIALOG_RESET_MODEL:            
            bld = new AlertDialog.Builder(this);
            // Not cancelable, so it closes only through Yes or No, and both are handled by
            // dialogClickListener.
            bld.setCancelable(false);            
            bld.setTitle(VocabSetting.getSettingString("IDS_DELETE"));
            bld.setIcon(R.drawable.star_big_on);
            bld.setMessage(VocabSetting.getSettingString("IDS_DELETE_DIGIT_MODEL_CONFIRM"));
            bld.setPositiveButton(VocabSetting.getSettingString("IDS_YES"), 
                    this.dialogClickListener);
            bld.setNegativeButton(VocabSetting.getSettingString("IDS_NO"), 
                    this.dialogClickListener);
            return bld.create();
        }
        // Unknown ids give null.
        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu always holds one item, id 0, which is enabled only when the selected script is
        // trained.
        menu.clear();
        MenuItem item = menu.add(0, 0, 0, VocabSetting.getSettingString("IDS_DELETE_RECORD"));
        item.setIcon(R.drawable.delete);
        item.setEnabled(this.isTrained(this.selectedIndex));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only item 0 is handled; any other id returns false so the framework goes on with its
        // normal handling.
        boolean result = true;
        Logger.debug("[onContextItemSelected] Menu item %d clicked at %d", item.getItemId(), this.selectedIndex);
        switch (item.getItemId()) {
        case 0:
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setCancelable(false); 
            bld.setTitle(VocabSetting.getSettingString("IDS_DELETE"));
            bld.setIcon(R.drawable.star_big_on);
            bld.setMessage(VocabSetting.getSettingString("IDS_DELETE_RECORD_CONFIRM"));
            bld.setPositiveButton(VocabSetting.getSettingString("IDS_YES"), 
                    new DeleteModelDialogListener(this));
            // A null listener means No just closes the dialog.
            bld.setNegativeButton(VocabSetting.getSettingString("IDS_NO"), null);
            bld.show();
            break;

        default:
            result = false;
        }
        return result;
    }

    /**
     * Builds an absolute path under the app's files directory for the language-resolved name of
     * DigitModel.bin; with a null context only the resolved name is returned.
     */
    protected static String getModelPath(Context context) {
        StringBuffer buf = new StringBuffer();
        String name = LangResourceHelper.resolveLangFile(context, "DigitModel.bin", '.', true);
        if (context != null) {
            buf.append(context.getFilesDir().getAbsolutePath());
            buf.append(File.separator);
        }
        buf.append(name);
        return buf.toString();
    }

    /**
     * Same as getModelPath, but for the per-script feature file: index 3 resolves the name
     * DigFea_3.acf.
     */
    protected static String getFeaturePath(Context context, int index) {
        StringBuffer buf = new StringBuffer();
        String name = LangResourceHelper.resolveLangFile(context, String.format("DigFea_%d.acf", index), '.', true);
        if (context != null) {
            buf.append(context.getFilesDir().getAbsolutePath());
            buf.append(File.separator);
        }
        buf.append(name);
        return buf.toString();
    }

    /**
     * Syncs the view with trainedStates and trainedCount: item icons, the counter text (3 trained
     * of 10 gives "3/10"), the delete button (needs one trained script) and the checkbox (needs
     * all scripts trained). trainedStates must be loaded first, which onResume does before calling
     * this.
     */
    final void refreshList() {
        int count = this.adapter.getCount();
        for(int i = 0; i < count; i++)
            this.adapter.setItemIcon(trainedStates[i] ? trainedIcon : nullIcon, i);
        int pos = selectedIndex >= 0 ? selectedIndex : 0;
        this.listView.setSelection(pos);
        this.trainNumText.setText(trainedCount + "/" + count);
        if(deleteModelButton != null)
            deleteModelButton.setEnabled(trainedCount > 0);
        if(useModelCheckBox != null){
            useModelCheckBox.setEnabled(trainedCount >= scripts.size());
            useModelCheckBox.setChecked(useAdaptedModel);
        }
    }

    /**
     * Redraws the list and brings the selected script into view.
     */
    final void showListActivity() {
        // Unlike refreshList, this does not touch icons, counters or buttons.
        this.adapter.notifyDataSetChanged();
        this.listView.setSelection(selectedIndex >= 0 ? selectedIndex : 0);
    }

    /**
     * Parses DigitDial/CurrTrainIndex into one flag per script and recounts trainedCount. Null,
     * empty or "NULL" means nothing is trained. Indices outside 0..size-1 are skipped, and a
     * non-numeric token ends parsing but keeps the flags read before it. Example: "5@2" with size
     * 4 sets only index 2 and gives trainedCount 1.
     */
    boolean[] loadTrainedStates(int size) {
        boolean[] states = new boolean[size];
        String text = VocabSetting.getProfileString("DigitDial", "CurrTrainIndex");
        Arrays.fill(states, false);
        this.trainedCount = 0;

        Logger.debug("[loadTrainedStates] Got trained index: \"%s\"", text);
        if (text == null || text.compareTo("") == 0 || text.compareTo("NULL") == 0)
            return states;

        String index;
        StringTokenizer tok = new StringTokenizer(text, "@");
        while (tok.hasMoreElements()) {
            try {
                index = tok.nextToken();
            }
            catch (NoSuchElementException ex) {
                Logger.warn("[loadTrainedStates] nextToken fail", ex);
                break;
            }

            try {
                int intIndex = Integer.valueOf(index);
                if (intIndex >= 0 && intIndex < size) {
                    states[intIndex] = true;
                    ++this.trainedCount;
                }
            }
            catch (NumberFormatException ex) {
                Logger.warn("[loadTrainedStates] valueOf fail %s", ex, index);
                break;
            }
        }
        return states;
    }

    /**
     * Returns the stored indices in stored order, which is highest first when onPause wrote them,
     * with no range check. A non-numeric token stops parsing, and a missing, empty or "NULL" value
     * gives an empty array. Example: "3@2@0" gives [3, 2, 0].
     */
    protected static Integer[] loadTrainedIndices() {
        Integer[] indices = new Integer[0];
        ArrayList<Integer> list = new ArrayList<Integer>(16);
        String text = VocabSetting.getProfileString("DigitDial", "CurrTrainIndex");

        if (text == null || text.compareTo("") == 0 || text.compareTo("NULL") == 0)
            return indices;

        String index;
        StringTokenizer tok = new StringTokenizer(text, "@");
        while(tok.hasMoreElements()){
            try {
                index = tok.nextToken();
            }
            catch (NoSuchElementException ex) {
                Logger.warn("[loadTrainedStates] nextToken fail", ex);
                break;
            }

            try {
                list.add(Integer.valueOf(index));
            }
            catch (NumberFormatException ex) {
                Logger.warn("[loadTrainedStates] valueOf %s fail", ex, index);
                break;
            }
        }
        return list.toArray(indices);
    }

    /**
     * Writes one script's adapted features to its feature file. Each size is first queried with a
     * null buffer, then data is fetched into an array of that size. The file holds two big-endian
     * ints (8k size, then 16k size, which is 0 when 16k is unused), then the 8k bytes and, if
     * used, the 16k bytes. Returns true only when every fetch returned 0 and the write finished.
     */
    boolean saveFeature(int index, boolean use16kModel) {
        boolean result = false;
        int size8k = DigitTrainServ.getAdaptFeature(false, index, null);
        int size16k = use16kModel ? DigitTrainServ.getAdaptFeature(true, index, null) : 0;

        String path = DigitTrainPage.getFeaturePath(this, index);
        if(size8k > 0 && (!use16kModel || size16k > 0) && path != null) {
            byte[] feat8k = new byte[size8k];
            byte[] feat16k = new byte[size16k];

            // The engine's 16k mode is switched to match each fetch; with use16kModel it is left
            // in 16k mode afterwards.
            Digit.SetDigitUse16kModel(false);
            int code8k = DigitTrainServ.getAdaptFeature(false, index, feat8k);
            int code16k;
            if (use16kModel) {
                Digit.SetDigitUse16kModel(true);
                code16k = DigitTrainServ.getAdaptFeature(true, index, feat16k);
            } else
                code16k = 0;

            if(code8k == 0 && code16k == 0) {
                // try-with-resources closes the stream even when a write throws; a logged
                // IOException leaves the result false.
                try (DataOutputStream fos = new DataOutputStream(new FileOutputStream(path))) {
                    fos.writeInt(size8k);
                    fos.writeInt(size16k);
                    fos.write(feat8k);
                    if (use16kModel)
                        fos.write(feat16k);
                    result = true;
                }
                catch (IOException ex) {
                    Logger.warn("", ex);
                }
            }
            else
                Logger.warn("[saveFeature] GetAdaptFeature(%d) fail", index);
        }
        else
            Logger.warn("[saveFeature] GetAdaptFeature(%d) fail", index);
        return result;
    }

    /**
     * currentIndex is always reset to -1, while the recorder and the adaptation are stopped only
     * when asked.
     */
    void stopRecording(boolean stopRecorder, boolean stopAdapt) {
        if (stopRecorder)
            recorder.stop();
        currentIndex = -1;
        if (stopAdapt)
            DigitTrainServ.stopAdaptData();
    }

    /**
     * Closing tempDataStream also closes the stream it wraps; the field is cleared even when close
     * fails.
     */
    void closeTempFile() {
        if (tempDataStream != null) {
            try {
                tempDataStream.close();
            }
            catch (IOException ex) {
                Logger.logException("Close temporary file failed", ex);
            }
            tempDataStream = null;
        }
    }

    final private static int MSG_HEADSET_TIMEOUT = 10;

    /**
     * Field initializers run before onCreate, so these listeners and the handler already exist
     * when onCreate wires them and builds the recorder with handler.
     */
    View.OnClickListener recordClickListener = new StartRecordClickListener(this);
    private android.view.View.OnClickListener deleteModelClickListener= new OpenDialogClickListener(this);
    private View.OnClickListener useModelClickListener = new AdaptModelClickListener(this);

    private DialogInterface.OnClickListener dialogClickListener = new ResetModelDialogListener(this);

    public Handler handler = new RecordHandler(this);

    private AdapterView.OnItemClickListener itemClickListener = new DigitItemClickListener(this);
    private AdapterView.OnItemLongClickListener itemLongClickListener = new DigitItemLongClickListener(this);

    private HeadsetListener bluetoothStateListener = new BluetoothStateListener(this);

    /**
     * Builds one display entry per engine script. Each script is fetched by index into a 128-char
     * buffer that ends at a zero char. Each character, or pair of adjacent digits, is replaced by
     * its localized word from the table, and '-' becomes a space. Example: script "3-12" becomes
     * the word for 3, a space, and the word for 12.
     */
    private List loadDigitTrainScript() {
        ArrayList<com.prilaren.utility.FileEntry> result = new ArrayList<com.prilaren.utility.FileEntry>();
        Object entries[] = {
                new NameComparator("-", " "),
                new NameComparator("0", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_0")),
                new NameComparator("1", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_1")),
                new NameComparator("2", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_2")),
                new NameComparator("3", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_3")),
                new NameComparator("4", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_4")),
                new NameComparator("5", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_5")),
                new NameComparator("6", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_6")),
                new NameComparator("7", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_7")),
                new NameComparator("8", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_8")),
                new NameComparator("9", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_9")),
                new NameComparator("10", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_10")),
                new NameComparator("11", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_11")),
                new NameComparator("12", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_12")),
                new NameComparator("13", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_13")),
                new NameComparator("14", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_14")),
                new NameComparator("15", VocabSetting.getSettingString("IDS_EXTRA_DIGIT_15"))
        };

        char[] chs = new char[128];
        StringBuffer name = new StringBuffer();

        Comparator cmp = (Comparator) entries[0];
        // The return value of getScript is taken as the script count; a negative count is logged,
        // the loop below then runs zero times, and the list stays empty.
        int count = DigitTrainServ.getScript((short) 0, chs);
        if (count < 0) {
            Logger.error("[loadDigitTrainScript] GetScript fail", count);
        }

        // binarySearch needs a sorted table; sort uses the entries' natural order, while the
        // search uses entries[0] as its comparator.
        Arrays.sort(entries);

        for (int n = 0; n < count; ++n) {
            DigitTrainServ.getScript((short) n, chs);
            name.setLength(0);

            // Two adjacent digits are looked up as one number (10 to 15)
            int len;
            for (int offset = 0; chs[offset] != 0; offset += len) {
                char[] entry;
                // A two-character key is used only when the next character exists and both
                // characters are digits; otherwise one character is looked up.
                if (offset <= chs.length - 2 && chs[offset + 1] != 0
                        && Character.isDigit(chs[offset])
                        && Character.isDigit(chs[offset + 1])) {
                    entry = new char[2];
                    entry[0] = chs[offset];
                    entry[1] = chs[offset + 1];
                    len = 2;
                } else {
                    entry = new char[1];
                    entry[0] = chs[offset];
                    len = 1;
                }

                // A key with no table entry keeps its raw character.
                int index = Arrays.binarySearch(entries, entry, cmp);
                if (index < 0)
                    name.append(chs[offset]);
                else
                    name.append(((NameComparator) entries[index]).text);
            }

            result.add(new FileEntry(name.toString(), nullIcon));
        }

        return result;
    }

    /**
     * Does nothing once the helper is null, so onPause and onDestroy can both call it.
     */
    public final void releaseBluetooth()
    {
        if(bluetoothHelper != null)
        {
            Logger.debug("releaseBluetooth()");
            waitingBluetooth = false;
            HeadsetConnector.release(bluetoothHelper);
            bluetoothHelper = null;
        }
    }

    /**
     * Clears one script's trained flag and marks the flags as changed, so onPause rewrites the
     * profile value. Returns false and logs when the flags are not loaded or the index is outside
     * the script list.
     */
    public final boolean setTrainedState(int index) {
        boolean finished = false;
        if (trainedStates == null)
            Logger.error("[setTrainedState] Error: Script training state not initiated");
        else if (index < 0 || scripts == null || index >= scripts.size())
            Logger.error("[setTrainedState] Error: Script index(%d) out of bound (0 to %d)"
                    , index, (scripts == null) ? 0 : scripts.size());
        else {
            trainedStates[index] = false;
            stateChanged = true;
            finished = true;
        }
        return finished;
    }

    /**
     * False when flags are not loaded; otherwise index must lie within trainedStates.
     */
    private boolean isTrained(int index) {
        return trainedStates != null && trainedStates[index];
    }

    /**
     * Finds the lowest untrained index at or after curIndex, then falls back to the lowest
     * untrained index before it; -1 means all are trained. A negative curIndex, or one at the last
     * index, restarts at 0. Example with 5 scripts and 0 to 2 trained: curIndex 1 gives 3, and
     * curIndex 4 resets to 0 and also gives 3.
     */
    public final int findNextUntrained(int curIndex) {
        if (curIndex < 0 || curIndex >= scripts.size() - 1)
            curIndex = 0;

        int index = -1;
        for (int n = scripts.size() - 1; n >= curIndex; --n)
            if (!isTrained(n))
                if (index < 0 || n < index)
                    index = n;

        // This second pass runs only when nothing was found from curIndex on, and keeps the lowest
        // untrained index below it.
        if (index < 0) {
            for (int n = curIndex - 1; n >= 0; --n)
                if (!isTrained(n))
                    if (index < 0 || n < index)
                        index = n;
        }
        return index;
    }

    /**
     * Passing -1 starts at 0, giving the lowest untrained index, or -1 when every script is
     * trained.
     */
    public final int findFirstUntrained() {
        return findNextUntrained(-1);
    }

}
