/*
 * Provides an advanced settings screen for voice commands. It localizes and prunes the preference
 * tree, lets the user choose one of three command rejection presets, and copies checkbox changes
 * into fields on the application object. It also backs up and restores training data through a
 * .cvc file picked in a file browser dialog. Backup collects the digit train index, the per-digit
 * feature files, an optional adapted model and every stored voice tag, and writes them after a
 * fixed 64-byte header. Restore checks that header and the language code, caps every length at the
 * file size, then writes each piece back to files and settings. Static counters record how many
 * pages exist and are resumed, so other code can query them or close the pages with a finish
 * broadcast.
 */
package com.prilaren.VocabSetting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.utility.FileBrowserDialog;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.SearchState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AdvSettingPage extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Finishable {
    /**
     * Rejection levels for the Sensitive, Normal and Accuracy presets, in that order. A level's
     * position here is the choice index used by dialog 10, so this order must match the entry list
     * built there.
     */
    static final int[] SENSITIVITY_LEVELS = new int[] {5, 10, 15};
    /**
     * Shared by every instance. onCreate increments it and onDestroy decrements it, and isCreated
     * and waitForClose read it to tell whether any page still exists.
     */
    private static int activeInstances = 0;
    /**
     * Counts the instances that are between onResume and onPause. isResumedByThis ensures each
     * instance adds at most one.
     */
    private static int resumedInstances = 0;

    int sensitivityIndex;
    Preference sensitivityPref, backupPref, restorePref;
    private CheckBoxPreference backgroundServicePref, floatingButtonPref, fullDuplexPref;

    /**
     * Every backup starts with these 64 bytes, and restore rejects any file whose first 64 bytes
     * differ. Changing the table therefore makes earlier backups unrestorable.
     */
    private static final byte[] CVC_MD5_HEADER  = new byte[] {
        0x36, 0x00, 0x37, 0x00, 0x38, 0x00, 0x34, 0x00, 0x38, 0x00, 0x34, 0x00, 0x41, 0x00, 0x38, 0x00,
        0x36, 0x00, 0x35, 0x00, 0x45, 0x00, 0x38, 0x00, 0x36, 0x00, 0x36, 0x00, 0x46, 0x00, 0x46, 0x00,
        0x39, 0x00, 0x30, 0x00, 0x32, 0x00, 0x44, 0x00, 0x33, 0x00, 0x30, 0x00, 0x36, 0x00, 0x33, 0x00,
        0x33, 0x00, 0x41, 0x00, 0x31, 0x00, 0x30, 0x00, 0x45, 0x00, 0x41, 0x00, 0x30, 0x00, 0x00, 0x00,
    };
    
    String fileName = null;
    ProgressDialog progressDialog = null;
    FileBrowserDialog fileDialog = null;
    /**
     * Selects which browser onCreateDialog(0) builds. onPreferenceTreeClick sets it just before
     * calling showDialog(0).
     */
    boolean isBackupMode = false;
    private FinishReceiver finishReceiver = null;
    /**
     * Seeds the file browser. In backup mode it is split into a folder and a name when it contains
     * the storage root. In restore mode it is passed as the initial file whenever it is non-null.
     */
    private String filePath = null;
    /**
     * True while this instance is counted in resumedInstances. It prevents onResume from counting
     * the same page twice, and lets onPause and onDestroy remove the count only once.
     */
    private boolean isResumedByThis = false;
    
    public static boolean isAnyResumed(){
        return (resumedInstances > 0);
    }
    
    public static boolean isCreated(){
        return (activeInstances > 0);
    }
    
    /**
     * Broadcasts a finish request to open pages, then blocks the calling thread and polls every 16
     * ms. Polling stops when no page remains or the tick budget from toTickCount(0) runs out. With
     * a null context nothing is sent, and the result just reports whether no page exists.
     */
    public static boolean waitForClose(Context context){
        if(isCreated() && context != null){
            int count = FinishReceiver.toTickCount(0);
            FinishReceiver.sendFinish(context, AdvSettingPage.class);
            while(count > 0 && isCreated()){
                count--;
                try{
                    // An interrupt is swallowed, so it only cuts one sleep short and polling goes
                    // on.
                    Thread.sleep(16);
                }catch(InterruptedException e){
                }
            }
        }
        return (!isCreated());
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted right after super.onCreate, so isCreated is true for the page's whole life. The
        // finish receiver lets waitForClose close this page from elsewhere.
        activeInstances++;
        finishReceiver = FinishReceiver.create(this, this);
        setVolumeControlStream(VoiceCommanderApplication.audioStream);
        addPreferencesFromResource(R.xml.preferences);
            
        // set language texts to each preference UI
        ((PreferenceCategory)findPreference("Sensitivity_category")).setTitle(VocabSetting.getSettingString("IDS_SENSITIVITY"));
        ((PreferenceCategory)findPreference("BackupRestore_category")).setTitle(VocabSetting.getSettingString("IDS_BACKUP_RESTORE"));
        ((PreferenceCategory)findPreference("Launch_category")).setTitle(VocabSetting.getSettingString("IDS_LAUNCH_OPTION"));
        ((PreferenceCategory)findPreference("Other_category")).setTitle(VocabSetting.getString("VCStaticPrompt", "IDS_OTHER"));
        
        // initialize Sensitivity UI
        int soundLevel;
        // The stored rejection level is looked up in SENSITIVITY_LEVELS, scanning from the end.
        // For example, 15 stops at index 2 (Accuracy), while an unlisted value such as 7 runs the
        // loop down to -1.
        soundLevel = VocabSetting.getInt("DigitDial", "CmdRejectionLevel");
        Logger.debug("CmdRejectionLevel = " + soundLevel);
        int index;
        for (index = SENSITIVITY_LEVELS.length - 1; index >= 0; index--) {
            if (SENSITIVITY_LEVELS[index] == soundLevel) {
                break;
            }
        }
        // A level that matches no preset falls back to index 1, the Normal preset, which dialog 10
        // will show as selected.
        if (index < 0) {
            index = 1;
        }

        sensitivityIndex = index;
        Logger.debug("Sensitivity selection = " + sensitivityIndex);
        sensitivityPref = findPreference("Sensitivity");
        // The title names the current preset, so the user sees the active choice without opening
        // the dialog.
        if(sensitivityIndex == 0){
            sensitivityPref.setTitle(VocabSetting.getSettingString("IDS_SENSITIVE")); // Sensitive
        }else if(sensitivityIndex == 2){
            sensitivityPref.setTitle(VocabSetting.getSettingString("IDS_ACCURACY")); // Accuracy
        }else{
            sensitivityPref.setTitle(VocabSetting.getSettingString("IDS_NORMAL")); // Normal
        }
        
        // initialize Backup UI
        backupPref = findPreference("Backup");
        backupPref.setTitle(VocabSetting.getSettingString("IDS_BACKUP"));
        backupPref.setSummary(VocabSetting.getSettingString("IDS_BACKUP_DESCRIPTION"));
        
        // initialize Restore UI
        restorePref = findPreference("Restore");
        restorePref.setTitle(VocabSetting.getSettingString("IDS_RESTORE"));
        restorePref.setSummary(VocabSetting.getSettingString("IDS_RESTORE_DESCRIPTION"));
       
        // initialize other UI
        CheckBoxPreference headsetPref = (CheckBoxPreference)findPreference("Long press wired headset button");
        headsetPref.setTitle(VocabSetting.getSettingString("IDS_WIRED_HEADSET_BUTTON"));
        // When getSdkLevel reports 400 or more, the wired headset option is removed from the
        // launch category.
        if(SystemUtils.getSdkLevel() >= 400){
            ((PreferenceCategory)findPreference("Launch_category")).removePreference(headsetPref);
        }
        
        CheckBoxPreference pref = (CheckBoxPreference)findPreference("Long press search button");
        pref.setTitle(VocabSetting.getSettingString("IDS_SEARCH_BUTTON"));
        // The search button option stays in the tree, but the user cannot toggle it.
        pref.setEnabled(false);
        
        backgroundServicePref = (CheckBoxPreference)findPreference("Keep background service");
        String backgroundServiceString = VocabSetting.getStringOrDefault("VCSetting", 
                "IDS_KEEP_SERVICE", "Keep background service");
        // The title from the preference XML is replaced only when the lookup returns a non-empty
        // string.
        if(!TextUtils.isEmpty(backgroundServiceString)){
            backgroundServicePref.setTitle(backgroundServiceString);
        }
        
        floatingButtonPref = (CheckBoxPreference)findPreference("Display floating button");
        String floatingButtonString = VocabSetting.getStringOrDefault("VCSetting", 
                "IDS_DISPLAY_FLOATING", "Display floating button");
        if(!TextUtils.isEmpty(floatingButtonString)){
            floatingButtonPref.setTitle(floatingButtonString);
        }
        
        // The floating button option only makes sense while the background service is kept. It
        // starts disabled here, and onSharedPreferenceChanged keeps it in step afterwards.
        if(!backgroundServicePref.isChecked()){
            floatingButtonPref.setEnabled(false);
        }
        
        fullDuplexPref = (CheckBoxPreference)findPreference("Full duplex");
        String fullDuplexString = VocabSetting.getStringOrDefault("VCSetting", 
                "IDS_FULL_DUPLEX", "Full duplex");
        if(!TextUtils.isEmpty(fullDuplexString)){
            fullDuplexPref.setSummary(fullDuplexString);
        }
        
        // pre-define icon types for file dialog
        String[] iconTypes = new String[] {null, null};
        // The same two-slot array is refilled for each registration. Folders match "." and "/",
        // the parent entry matches "..", and backup files match ".cvc".
        iconTypes[0] = ".";
        iconTypes[1] = "/";
        FileBrowserDialog.setExtensionIcons(
                iconTypes, 
                getResources().getDrawable(R.drawable.file_folder) );
        iconTypes[0] = "..";
        iconTypes[1] = null;
        FileBrowserDialog.setExtensionIcons(
                iconTypes, 
                getResources().getDrawable(R.drawable.file_up2) );
        iconTypes[0] = ".cvc";
        iconTypes[1] = null;
        FileBrowserDialog.setExtensionIcons(
                iconTypes, 
                getResources().getDrawable(R.drawable.file_bk) );
        
        // set activity title
        String title = getIntent().getStringExtra("com.prilaren.VocabSetting.TIT_PAGE");
        // The page title comes from an extra on the launching intent.
        setTitle(title);

        String digitDialCommand = VocabSetting.getString("VCStaticCommand", "IDS_CMD_DIGIT_DIAL");
        String recordTagText = VocabSetting.getSettingString("IDS_RECORD_VTAG");
        // Backup and restore are offered only if at least one of these two strings is non-empty.
        // When both are null or empty, both entries and their whole category are removed.
        boolean backupDisabled = ( (digitDialCommand == null || digitDialCommand.length() == 0) && (recordTagText == null || recordTagText.length() == 0) );
        
        PreferenceCategory category = (PreferenceCategory)this.findPreference("BackupRestore_category");
        if(backupDisabled){
            category.removePreference(backupPref);
            category.removePreference(restorePref);
            getPreferenceScreen().removePreference(category);
        }

        // The launch category is removed unconditionally, so neither the headset option nor the
        // search option is ever shown, whatever was set on them above.
        getPreferenceScreen().removePreference(findPreference("Launch_category"));
        
        // Registered at the end of setup and unregistered in onDestroy, so changes are only
        // handled while the page exists.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume(){
        // Adds one only on the first resume since the last pause, so repeated onResume calls do
        // not inflate the shared count.
        resumedInstances += isResumedByThis ? 0: 1;
        isResumedByThis = true;
        VoiceCommanderApplication app = (VoiceCommanderApplication)getApplication();
        app.onActivityShown();
        super.onResume();
    }
    
    @Override
    protected void onPause(){
        resumedInstances -= isResumedByThis ? 1: 0;
        isResumedByThis = false;
        // During a phone call the application is told the page is hidden as soon as it pauses.
        // Otherwise onStop makes that call.
        if (SystemUtils.isPhoneInCall(this)) {
            VoiceCommanderApplication app = (VoiceCommanderApplication)getApplication();
            app.onActivityHidden();
        }
        super.onPause();
    }
    
    @Override
    protected void onStop(){
        // Reports the page hidden only when LangResourceHelper says no page is active, so moving
        // between pages keeps the application marked as shown.
        if(!LangResourceHelper.anyPageActive()){
            VoiceCommanderApplication app = (VoiceCommanderApplication)getApplication();
            app.onActivityHidden();
        }
        super.onStop();
    }
    
    @Override
    protected void onDestroy(){
        // The listener is dropped before teardown so no change callback reaches a destroyed page.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        if (finishReceiver != null) {
            finishReceiver.release();
        }
        // Removes this instance's resumed count if onPause did not already do so. This keeps
        // isAnyResumed() from staying true after destroy.
        resumedInstances -= isResumedByThis ? 1 : 0;
        // Decremented last, after the receiver is released, so waitForClose sees the page as gone
        // only once cleanup is done.
        activeInstances--;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Holds the storage error text that the alert shows when the file browser cannot be used.
        String msg = null;
        switch (id) {
        case 0: // Select configure file dialog
            String fpath = null;
            String fname = null;
            String rootPath = SystemUtils.getExternalStoragePath();
            
            try {
                boolean isSDExist = false;
                Logger.debug("[onCreateDialog] m_szFilePath = %s", filePath);
                // filePath is used only when it contains the storage root. A directory becomes the
                // starting folder; otherwise the text before the last '/' is the folder and the
                // rest is the name. For example, with root "/root", "/root/bk/a.cvc" gives fpath
                // "/root/bk" and fname "a.cvc".
                if (filePath != null && filePath.indexOf(rootPath) >= 0) {            
                    if (new File(filePath).isDirectory()){
                        fpath = filePath;
                    }else{
                        int index = filePath.lastIndexOf('/');
                        if (index > 0) {
                            fpath = filePath.substring(0, index);
                        }					
                        // When no '/' appears after position 0, fpath stays null. fname then
                        // starts at index + 1, which for -1 is the whole string.
                        fname = filePath.substring(index + 1, filePath.length());
                    }
                }
                
                Logger.debug("[onCreateDialog] fpath = %s, fname = %s", fpath, fname);
                if (isBackupMode == true) {
                    isSDExist = true;
                    String []filterExt = new String[] { ".cvc" };
                    // Without a usable name from filePath, the backup browser offers a fresh
                    // time-stamped name.
                    if (fname == null) {
                        fname = generateBackupFileName();
                    }
                    Logger.debug("[onCreateDialog] fname =%s", fname);
                    // The backup browser uses backupClickListener for both listener slots and also
                    // gets the extra true flag and a default file name. The restore browser below
                    // gets neither.
                    fileDialog = new FileBrowserDialog(getWindow(), backupClickListener, backupClickListener, 
                    VocabSetting.getSettingString("IDS_BACKUP"), 
                    VocabSetting.getSettingString("IDS_OK"), 
                    VocabSetting.getSettingString("IDS_CANCEL"), 
                    rootPath, true, fname);	
                    fileDialog.setExtensionFilter(filterExt);
                    if (fpath != null) {
                        fileDialog.setInitialFile(fpath);
                    }
                    
                    // -3 and -2: no storage available, 1: read-only storage
                    int access = SystemUtils.getExternalStorageState();
                    // A backup must write its file, so read-only storage (1) is refused along with
                    // missing storage.
                    if (access == -3
                            || access == -2) {
                        msg = VocabSetting.getSettingString("IDS_SDCARD_NOEXIST");
                        isSDExist = false;
                    } else if (access == 1) {
                        msg = VocabSetting.getSettingString("IDS_SDCARD_RO");
                        isSDExist = false;
                    }
                    
                } else {
                    isSDExist = true;
                    String []filterExt = new String[] { ".cvc" };
                    fileDialog = new FileBrowserDialog(getWindow(), restoreClickListener, restoreClickListener, 
                    VocabSetting.getSettingString("IDS_RESTORE"), 
                    VocabSetting.getSettingString("IDS_OK"), 
                    VocabSetting.getSettingString("IDS_CANCEL"), 
                    rootPath);
                    fileDialog.setExtensionFilter(filterExt);
                    if (filePath != null) {
                        fileDialog.setInitialFile(filePath);
                    }

                    // Restore only reads, so read-only storage is accepted. Only missing storage
                    // stops it.
                    int access = SystemUtils.getExternalStorageState();
                    if (access == -2
                            || access == -3) {
                        msg = VocabSetting.getSettingString("IDS_SDCARD_NOEXIST");
                        isSDExist = false;
                    } 
                }
                
                // Without usable storage the browser is discarded. An error alert with no buttons
                // is returned in its place.
                if (isSDExist == false) {
                    fileDialog = null;
                    Dialog sdExistQuestDialog = new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setTitle(VocabSetting.getSettingString("IDS_APP_TITLE"))
                    .setIcon(R.drawable.error)
                    .create();
                    return sdExistQuestDialog;
                }
                
            } catch (Exception e) {
                // Any exception while building the browser is logged, and the dialog becomes null.
                Logger.exception("", e);
                return null;
            }
            
            try {
                // createDialog throws FileNotFoundException when storage cannot be reached. The
                // user gets a toast, and no dialog is returned.
                return fileDialog.createDialog();
            } catch (FileNotFoundException e) {
                Logger.debug("[onCreateDialog] SD not found", e);
                Toast.makeText(this, VocabSetting.getSettingString("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
            }
            return null;
        case 10: // Set rejection level		
            
            // The entry order matches SENSITIVITY_LEVELS. sensitivityIndex preselects the current
            // preset, and RejectionLevelListener receives the tapped choice.
            String[] sensitivityEntries = new String[] {
                    VocabSetting.getSettingString("IDS_SENSITIVE"), 
                    VocabSetting.getSettingString("IDS_NORMAL"),
                    VocabSetting.getSettingString("IDS_ACCURACY")};
            
            return new AlertDialog.Builder(this)
            .setTitle(VocabSetting.getSettingString("IDS_SENSITIVITY"))
            .setNegativeButton(VocabSetting.getSettingString("IDS_CANCEL"), null)
            .setSingleChoiceItems(sensitivityEntries, sensitivityIndex, new RejectionLevelListener(this))
            .create();		
        default:
            break;
        }
        return null;
    }

    /**
     * Returns the byte length of a regular file, or -1 when the path is null, missing or a
     * directory. Callers cast the result to int, so a missing model gives dwAMSize -1, and that
     * leaves hasAdaptedModel false.
     */
    private static long getFileSize(String filepath) {
        long size = -1;
        if (filepath != null) {
            File file = new File(filepath);
            if (file.exists() && file.isFile()) {
                size = file.length();
            } else {
                Logger.warn(
                    "[getFileSize] Error: \"%s\" %s", 
                    filepath, 
                    (file.exists() ? "not a file" : "not existed"));
            }
        } else {
            Logger.warn("[getFileSize] Error: File path is null");
        }
        return size;
        
    }
    
    /**
     * Reads into a zero-filled buffer of length bytes with a single read call. Returns null when
     * length is 0 or less (including -1 from getFileSize), when the stream is already at its end,
     * or on an IOException.
     */
    private static byte[] loadDataFromFile(String filepath, int length) {
        byte[] data = null;
        
        if (length > 0) {
            data = new byte[length];
            Arrays.fill(data, (byte) 0);
            DataInputStream dataStream = null;
            try {            
                dataStream = new DataInputStream(new FileInputStream(filepath));

                if (dataStream.read(data) < 0) {
                    Logger.warn("[loadDataFromFile] Error: Read from \"%s\" fail", filepath);
                    data = null;
                }
            } catch (IOException ioe) {
                Logger.error("[loadDataFromFile] Error: Read from \"%s\"", ioe, filepath);
                data = null;
            } finally {
                if (dataStream != null) {
                    try {
                        dataStream.close();
                    } catch (IOException ioe) {
                        Logger.error("[loadDataFromFile] Error: Close \"%s\" fail", ioe, filepath);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Writes all of data and reports whether it succeeded; null data returns false without opening
     * anything. With a null context the path is opened directly. With a context it is a name
     * inside the app's private files directory.
     */
    private static boolean writeDataIntoFile(Context context, String filepath, byte[] data) {
        boolean result = false;
        
        if (data != null) {
            DataOutputStream dataStream = null;
            try {            
                if (context == null) {
                    dataStream = new DataOutputStream(new FileOutputStream(filepath));
                } else {
                    // openFileOutput takes the bare file name, the full path is kept for logging
                    String localName = filepath;
                    // The full private path is rebuilt only so that error logs show where the
                    // write went.
                    filepath = context.getFilesDir().getAbsolutePath() + File.separator + localName;
                    dataStream = new DataOutputStream(context.openFileOutput(localName, MODE_PRIVATE));
                }
                dataStream.write(data);
                result = true;

            } catch (Exception e) {
                Logger.error("[writeDataIntoFile] Error: Write fail, \"%s\", %d bytes", e, filepath, data.length);
                result = false;

            } finally {
                if (dataStream != null) {
                    try {
                        // Flushed before closing so buffered bytes reach the file. A close error
                        // is logged but does not change the result already set.
                        dataStream.flush();
                        dataStream.close();
                    } catch (IOException ioe) {
                        Logger.error("[writeDataIntoFile] Error: Close \"%s\" fail", ioe, filepath);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Serializes the backup to dataFilePath and returns false at the first failure; each later
     * section is skipped through result. DataOutputStream writes big-endian, so each
     * Integer.reverseBytes below stores the value little-endian. For example, tagCount 3 becomes
     * the bytes 03 00 00 00.
     */
    boolean writeCvcFile(String dataFilePath) {
        DataOutputStream outStream = null;
        boolean result = true;

        // Collect the values of the file structure
        String languageCode = VocabSetting.getLanguageCode();
        String szPassedTrainIndex = VocabSetting.getProfileString("DigitDial", "CurrTrainIndex");
        String szAMPath = DigitTrainPage.getModelPath(this);
        // This is -1 when the model file is missing, which keeps the adapted model out of the
        // backup.
        int dwAMSize = (int) getFileSize(szAMPath);
        ArrayList<SearchState> vtobjs = VoiceTagBase.loadAllTags(this);
        Integer[] indexes = DigitTrainPage.loadTrainedIndices();
        int numOfobj = vtobjs.size();
        DigitTrainHeader header = new DigitTrainHeader(this);
        DigitFeatureInfo[] digitInfo = null;
        AdaptedModelInfo amInfo = null;
        
        // A null or empty train index is treated as absent. No index characters are then written
        // and trainIndexLength is 0.
        if (szPassedTrainIndex == null || szPassedTrainIndex.compareTo("") == 0 || szPassedTrainIndex.compareTo("") == 0) {
            szPassedTrainIndex = null;
        }
        
        // Set header of CVC file
        header.majorVersion = 1;
        header.minorVersion = 0;
        try {
            // The language code is parsed as hexadecimal. A code that does not parse is stored as
            // 0, and readCvcFile falls back to 0 for its own code in the same way.
            header.languageCode = Integer.valueOf(languageCode, 16);
        } catch (NumberFormatException e) {
            header.languageCode = 0x00000000;
        }
        header.reserved1 = 0;
        // The model is included only with a non-empty train index and a model file of positive
        // size.
        header.hasAdaptedModel = (szPassedTrainIndex != null && szPassedTrainIndex.length() > 0 && dwAMSize > 0);
        header.tagCount = numOfobj;
        header.digitCount = indexes.length;
        header.trainIndexLength = (szPassedTrainIndex != null ? szPassedTrainIndex.length() : 0);
        
        // Set adapted model information
        if (header.hasAdaptedModel) {
            amInfo = new AdaptedModelInfo(this);
            amInfo.enabled = (VocabSetting.readInt("DigitDial", "UseAdaptedModel") == 1);
            amInfo.size = dwAMSize;
        }
        
        // Set digit features information
        if (header.digitCount > 0) {
            digitInfo = new DigitFeatureInfo[header.digitCount];
            // Each digitInfo[i] pairs with indexes[i]. Its size is the feature file's length, or
            // -1 if the file is missing.
            for (int i = header.digitCount - 1; i >= 0; i--) {
                digitInfo[i] = new DigitFeatureInfo(this);
                digitInfo[i].index = indexes[i].intValue();
                digitInfo[i].size = (int) getFileSize(DigitTrainPage.getFeaturePath(this, digitInfo[i].index));
            }
        } else {
            digitInfo = new DigitFeatureInfo[0];
        }
        
        try {	
            // If the file cannot be opened, result becomes false and outStream stays null, so
            // every write and the final close are skipped.
            outStream = new DataOutputStream(new FileOutputStream(dataFilePath));
        } catch(FileNotFoundException e) {
            Logger.error("[writeCVCFile] FileOutputStream fail: %s, \"%s\"", e.toString(), dataFilePath);
            result = false;
        }
            
        // Write MD5 information on file
        if (result) {
            try {
                outStream.write(CVC_MD5_HEADER);
            } catch (IOException ioe) {
                Logger.error("[writeCVCFile] write fail: MD5 information", ioe);
                result = false;
            }
        }

        // Write file structure information
        if (result) {
            try {
                // Field order and widths must match readCvcFile exactly: two bytes, two ints, four
                // booleans, then four ints.
                outStream.writeByte(header.majorVersion);
                outStream.writeByte(header.minorVersion);
                outStream.writeInt(Integer.reverseBytes(header.languageCode));
                outStream.writeInt(Integer.reverseBytes(header.reserved1));
                outStream.writeBoolean(header.flag1);
                outStream.writeBoolean(header.flag2);
                outStream.writeBoolean(header.flag3);
                outStream.writeBoolean(header.hasAdaptedModel);
                outStream.writeInt(Integer.reverseBytes(header.tagCount));
                outStream.writeInt(Integer.reverseBytes(header.reserved2));
                outStream.writeInt(Integer.reverseBytes(header.digitCount));
                outStream.writeInt(Integer.reverseBytes(header.trainIndexLength));
            } catch (IOException ioe) {
                Logger.error("[writeCVCFile] writeObject fail: File structure information", ioe);
                result = false;
            }
        }
        
        // Write indices of trained digit scripts
        if (result && szPassedTrainIndex != null) {
            try {
                // writeChars stores two bytes per character, high byte first. readCvcFile reads
                // them back with trainIndexLength readChar calls.
                outStream.writeChars(szPassedTrainIndex);
            } catch (IOException ioe) {
                Logger.error("[writeCVCFile] writeChars fail: Trained digit cripts' index", ioe);
                result = false;
            }
        }
        
        if (result) {
            // Write digit features; a failed write stops the remaining features and fails the backup
            for (int index = 0; index < digitInfo.length; index++) {
                String filepath = DigitTrainPage.getFeaturePath(this, digitInfo[index].index);
                byte[] data = loadDataFromFile(filepath, digitInfo[index].size);
                // A feature that cannot be read is recorded with size 0 and no bytes, so the size
                // the reader sees still matches the data that follows.
                if (data == null) {
                    digitInfo[index].size = 0;
                    Logger.warn("[writeCVCFile] Warning: Set dummy for digit feature: \"%s\"", filepath);
                }
                try {
                    outStream.writeInt(Integer.reverseBytes(digitInfo[index].index));
                    outStream.writeInt(Integer.reverseBytes(digitInfo[index].size));
                    if(data != null){
                        outStream.write(data);
                    }
                } catch (IOException ioe) {
                    Logger.error("[writeCVCFile] write fail: Digit feature from \"%s\"", ioe, filepath);
                    result = false;
                    break;
                }
            }

            // Write digit adapted model
            if (amInfo != null) {
                String filepath = DigitTrainPage.getModelPath(this);
                byte[] data = loadDataFromFile(filepath, amInfo.size);
                // If the model cannot be read, amInfo.size zero bytes are written instead, so the
                // size already declared stays true.
                if (data == null) {
                    data = new byte[amInfo.size];
                    Arrays.fill(data, (byte) 0);
                    Logger.warn("[writeCVCFile] Warning: Set dummy for digit model file");
                }
                try {
                    outStream.writeBoolean(amInfo.enabled);
                    outStream.writeInt(Integer.reverseBytes(amInfo.size));
                    outStream.write(data);
                } catch (IOException e) {
                    Logger.error("[writeCVCFile] write fail: Digit model", e);
                    result = false;
                }
            }
            
            // Write voice tags; a failed write stops the remaining tags and fails the backup
            if (result) {
                // Tags are written from the last list entry to the first. Restore reads them in
                // file order, so the restored list is reversed relative to loadAllTags.
                for (int index = vtobjs.size() - 1; index >= 0; index--) {
                    SearchState vtobj = vtobjs.get(index);
                    String vtString = (vtobj != null ? vtobj.text : null);
                    int[] vtState = (vtobj != null ? vtobj.indices : null);
                    byte[] vtWave = (vtobj != null ? vtobj.data : null);
                    VoiceTagRecord record = new VoiceTagRecord(this);
                    // type comes from bufferSize and id from position. readCvcFile maps them back
                    // to the same two fields.
                    record.type = vtobj.bufferSize;
                    record.id = vtobj.position;
                    record.textLength = (vtString != null ? vtString.length() : 0);
                    record.indexCount = (vtState != null ? vtState.length : 0);
                    record.waveLength = (vtWave != null ? vtWave.length : 0);
                    try {
                        // type is the only tag field written big-endian, without
                        // reverseBytes. The reader at restore reads it the same way, so the two
                        // sides have to stay paired.
                        outStream.writeInt(record.type);
                        outStream.writeInt(Integer.reverseBytes(record.id));
                        outStream.writeInt(Integer.reverseBytes(record.textLength));
                        outStream.writeInt(Integer.reverseBytes(record.indexCount));
                        outStream.writeInt(Integer.reverseBytes(record.waveLength));
                        // Each tag is five ints followed by the text characters, the wave bytes
                        // and the index ints, in exactly this order, which the reader follows.
                        if (vtString != null) {
                            outStream.writeChars(vtString);
                        }
                        if (vtWave != null) {
                            outStream.write(vtWave);
                        }
                        if (vtState != null) {
                            // Indices are written from last to first, big-endian. The reader fills
                            // its array from the end, so the original order comes back.
                            for (int i = vtState.length - 1; i >= 0; i--) {
                                outStream.writeInt(vtState[i]);
                            }
                        }
                    } catch (IOException ioe) {
                        Logger.error("[writeCVCFile] write fail: Voice tag {%d, %s}", ioe, record.id, vtString);
                        result = false;
                        break;
                    }
                }				    
            }
        }

        // Close the output stream
        if (outStream != null) {
            try {
                // A close error also makes the backup report failure.
                outStream.close();
            } catch (IOException ioe) {
                Logger.error("[writeCVCFile] Error: Close \"%s\" fail", ioe, dataFilePath);
                result = false;
            }
        }
    
        return result;
    }
    
    /**
     * Restores a file produced by writeCvcFile and applies each section as it is read. The train
     * index and model flag go to settings, feature and model bytes go to files, and tags are
     * collected and stored together at the end. Returns false on the first error, but sections
     * already applied stay applied.
     */
    final boolean readCvcFile(String restoreFilePath) {
        boolean result = true;

        String languageCode = VocabSetting.getLanguageCode();
        // lcode stays 0 when the local language code is not hexadecimal, matching how writeCvcFile
        // stores an unparsable code.
        int lcode = 0;
        try {
            lcode = Integer.valueOf(languageCode, 16);
        } catch (NumberFormatException e) {
        }
        
        byte[] md5data = new byte[CVC_MD5_HEADER.length];
        DigitTrainHeader header = new DigitTrainHeader(this);
        DataInputStream inStream = null;
        
        try {
            inStream = new DataInputStream(new FileInputStream(restoreFilePath));
        } catch (FileNotFoundException e) {
            Logger.error("[readCVCFile] FileInputStream fail: \"%s\"", e, restoreFilePath);
            inStream = null;
            result = false;
        }
        // fileSize is the upper bound for every length read from the file, so a corrupt count
        // cannot request an array larger than the file itself.
        long fileSize = getFileSize(restoreFilePath);
        
        // Read MD5 file information and check MD5 header 
        if (result) {
            try {
                inStream.read(md5data);
            } catch (IOException ioe) {
                Logger.error("[readCVCFile] Error: Read MD5 file header fail, \"%s\"", ioe, restoreFilePath);
                result = false;
            }
            if (result) {
                // The first 64 bytes must equal CVC_MD5_HEADER exactly; any other file is rejected
                // before anything is applied.
                if (!Arrays.equals(md5data, CVC_MD5_HEADER)) {
                    Logger.warn("[readCVCFile] Error: The MD5 data is incorrected");
                    result = false;
                }
            }
        }
        
        // Read structure information and check language setting
        if (result) {
            try {
                header.majorVersion = inStream.readByte();
                header.minorVersion = inStream.readByte();
                header.languageCode = Integer.reverseBytes(inStream.readInt());
                header.reserved1 = Integer.reverseBytes(inStream.readInt());
                header.flag1 = inStream.readBoolean();
                header.flag2 = inStream.readBoolean();
                header.flag3 = inStream.readBoolean();
                header.hasAdaptedModel = inStream.readBoolean();
                header.tagCount = Integer.reverseBytes(inStream.readInt());
                header.reserved2 = Integer.reverseBytes(inStream.readInt());
                header.digitCount = Integer.reverseBytes(inStream.readInt());
                header.trainIndexLength = Integer.reverseBytes(inStream.readInt());
            } catch (IOException ioe) {
                Logger.error("[readCVCFile] Error: Read file information fail, \"%s\"", ioe, restoreFilePath);
                result = false;
            }
            if (result) {
                // A backup restores only into the same language it was made with.
                if (header.languageCode != lcode) {
                    Logger.error(
                        "[readCVCFile] Error: Language not match %s, %s", 
                        Integer.toHexString(header.languageCode),
                        Integer.toHexString(lcode));
                    result = false;
                }
            }
            if (result) {
                // Both counts are checked before any array is sized from them.
                if (!isSizeWithin(header.trainIndexLength, fileSize)
                        || !isSizeWithin(header.digitCount, fileSize)) {
                    Logger.error("[readCVCFile] Error: Invalid file information, \"%s\"", restoreFilePath);
                    result = false;
                }
            }
        }
        
        if (result) {
            // Read indices of trained digit scripts
            if (header.trainIndexLength > 0) {
                char[] indexChars = new char[header.trainIndexLength];
                int index;
                for (index = 0; index < header.trainIndexLength; index++) {
                    try {
                        indexChars[index] = inStream.readChar();
                    } catch (IOException ioe) {
                        Logger.error("[readCVCFile] Read trained digit script index fail ", ioe);
                        result = false;
                        break;
                    }
                }
                // The train index is saved only if every character was read. A length of 0 clears
                // the stored index.
                if (result)
                    VocabSetting.setString("DigitDial","CurrTrainIndex",String.copyValueOf(indexChars));
            } else {
				VocabSetting.setString("DigitDial","CurrTrainIndex","");
                Logger.debug("cvcs.String","szTrained_Dig: null");
            }
            
            // Read and write back the digit features		
            if (result && header.digitCount > 0) {
                DigitFeatureInfo []digitInfo = new DigitFeatureInfo[header.digitCount];
                for (int index = 0; index < header.digitCount; index++) {
                    digitInfo[index] = new DigitFeatureInfo(this);
                    try {
                        digitInfo[index].index = Integer.reverseBytes(inStream.readInt());
                        digitInfo[index].size = Integer.reverseBytes(inStream.readInt());
                    } catch (IOException ioe) {
                        Logger.error("[readCVCFile] Error: Read digit feature information fail, \"%s\", %d", ioe, restoreFilePath, index);
                        result = false;
                        break;
                    }
                    if (!isSizeWithin(digitInfo[index].size, fileSize)) {
                        Logger.error("[readCVCFile] Error: Invalid digit feature size, \"%s\", %d", restoreFilePath, index);
                        result = false;
                        break;
                    }
                    String savefile = DigitTrainPage.getFeaturePath(null, digitInfo[index].index);
                    byte[] data = new byte[digitInfo[index].size];
                    try {
                        // readFully consumes exactly size bytes, so the stream stays aligned with
                        // the next digit record.
                        inStream.readFully(data);
                    } catch (IOException ioe) {
                        Logger.error("[readCVCFile] Error: Read digit feature fail, for \"%s\"", ioe, savefile);
                        result = false;
                        break;
                    }
                    // A failed feature write is only logged, and restore moves on to the next
                    // digit.
                    if (!writeDataIntoFile(this, savefile, data)) { 
                        Logger.warn("[readCVCFile] Error: Write digit feature file fail, \"%s\"", savefile);
                    }
                }
            }

            if (result) {
                // Read and write back digit adapted model				
                if (header.hasAdaptedModel) {
                    AdaptedModelInfo amInfo = new AdaptedModelInfo(this);
                    try {
                        amInfo.enabled = inStream.readBoolean();
                        amInfo.size = Integer.reverseBytes(inStream.readInt());
                    } catch (IOException ioe){
                        Logger.error("[readCVCFile] Error: Read digit model information fail, \"%s\"", ioe, restoreFilePath);
                        result = false;
                    }
                    if (result && !isSizeWithin(amInfo.size, fileSize)) {
                        Logger.error("[readCVCFile] Error: Invalid digit model size, \"%s\"", restoreFilePath);
                        result = false;
                    }
                    
                    if (result) {
                        String savefile = DigitTrainPage.getModelPath(this);
                        byte[] data = new byte[amInfo.size];
                        try {
                            inStream.readFully(data);
                        } catch (IOException ioe) {
                            Logger.error("[readCVCFile] Error: Read digit model fail", ioe);
                            result = false;
                        }
                        
                        if (result) {
                            // With a context, writeDataIntoFile opens the path through
                            // openFileOutput, which needs a bare file name. savefile, the full
                            // path, goes to the log and to the setting.
                            if (!writeDataIntoFile(this, DigitTrainPage.getModelPath(null), data)) {
                                Logger.warn("[readCVCFile] Error: Write digit model file fail, \"%s\"", savefile);
                                // A model that cannot be written fails the whole restore and
                                // leaves the model settings untouched.
                                result = false;
                            } else {
                                // The enabled flag and the model path are set only after the model
                                // file is written.
                                VocabSetting.setInt("DigitDial", "UseAdaptedModel", (amInfo.enabled ? 1 : 0));
                                // The digit recognizer loads the model only through this key.
                                VocabSetting.setString("DigitDial", "AdaptModelFile", savefile);
                            }
                        }
                    }
                } else {
				    // Restoring a backup that has no model turns the adapted model off.
				    VocabSetting.setInt("DigitDial", "UseAdaptedModel", 0);
                }
            }
            
            // Read the voice tags into a list; they are stored once all of them are read
            if (result && header.tagCount > 0) {
                ArrayList<SearchState> tagList = new ArrayList<SearchState>();
                 
                // The loop counts down but reads sequentially, so tags are appended in file order.
                for (int index = header.tagCount - 1; index >= 0; index--) {
                    SearchState vtobj = new SearchState();
                    VoiceTagRecord record = new VoiceTagRecord(this);
                    try {
                        // type is read without reverseBytes, matching how writeCvcFile
                        // writes it.
                        record.type = inStream.readInt();
                        record.id = Integer.reverseBytes(inStream.readInt());
                        record.textLength = Integer.reverseBytes(inStream.readInt());
                        record.indexCount = Integer.reverseBytes(inStream.readInt());
                        record.waveLength = Integer.reverseBytes(inStream.readInt());
                    } catch (IOException ioe) {
                        Logger.error("[readCVCFile] Error: Read voice tag information fail, \"%s\", %d", ioe, restoreFilePath, index);
                        result = false;
                        break;
                    }
                    // Each length is checked against the file size before the text, wave or index
                    // buffers are allocated.
                    if (!isSizeWithin(record.textLength, fileSize)
                            || !isSizeWithin(record.waveLength, fileSize)
                            || !isSizeWithin(record.indexCount, fileSize)) {
                        Logger.error("[readCVCFile] Error: Invalid voice tag information, \"%s\", %d", restoreFilePath, index);
                        result = false;
                        break;
                    }
                    vtobj.bufferSize = record.type;
                    vtobj.position = record.id;
                    if (record.textLength > 0) {
                        char[] charBuffer = new char[record.textLength];
                        int cindex;
                        for (cindex = 0; cindex < record.textLength; cindex++) {
                            try {
                                charBuffer[cindex] = inStream.readChar();
                            } catch (IOException ioe) {
                                Logger.error("[readCVCFile] Error: Read name of voice tag {%d}", ioe, vtobj.position);
                                result = false;
                                break;
                            }
                        }
                        if (!result) {
                            break;
                        }
                        vtobj.text = String.copyValueOf(charBuffer);
                    } else {
                        // A tag with no text is stored with an empty string rather than null.
                        vtobj.text = "";
                    }
                    
                    if (record.waveLength > 0) {
                        vtobj.data = new byte[record.waveLength];
                        try {
                            inStream.read(vtobj.data);
                        } catch (IOException ioe) {
                            Logger.error("[readCVCFile] Error: Read wave of voice tag fail {%d, \"%s\"}", ioe, vtobj.position, vtobj.text);
                            vtobj.data = null;
                            result = false;
                            break;
                        }
                    }
                    
                    if (record.indexCount > 0) {
                        vtobj.indices = new int[record.indexCount];
                        int i;
                        // Filling from the end reverses the reversed order writeCvcFile used,
                        // giving back the original index order.
                        for (i = record.indexCount - 1; i >= 0; i--) {
                            try {
                                vtobj.indices[i] = inStream.readInt();
                            } catch (IOException ioe) {
                                Logger.error("[readCVCFile] Error: Read state of voice tag fail {%d, \"%s\"}", ioe, vtobj.position, vtobj.text);
                                vtobj.indices = null;
                                result = false;
                                break;
                            }
                        }
                        if (!result) {
                            break;
                        }
                    }
                    
                    // Only tags that have both wave data and state indices are kept. Text-only or
                    // empty records are read, to stay aligned, and then dropped.
                    if (record.waveLength > 0 && record.indexCount > 0) {
                        tagList.add(vtobj);
                    }
                }
                
                // Store the restored tags
                if (result) {
                    // setTrainedTags runs only after every tag was read, so a failure while
                    // reading tags stores none of them. Its return value becomes the restore
                    // result.
                    result = VoiceTagBase.setTrainedTags(this, tagList);
                    if (!result) {
                        Logger.error("[readCVCFile] setTrainedTags fail");
                    }
                }
            }
        }

        // Close the input stream
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException ioe) {
                Logger.error("[readCVCFile] Error: Close \"%s\" fail", ioe, restoreFilePath);
                result = false;
            }
        }

        return result;
    }

    private static boolean isSizeWithin(int size, long limit) {
        // True for 0 up to limit inclusive. A negative value from a corrupt field fails, and a
        // limit of -1 rejects everything.
        return size >= 0 && size <= limit;
    }

    /**
     * Builds a name of the form yyMMdd_HHmmss.cvc from the current local time, with each field
     * zero-padded to two digits.
     */
    static String generateBackupFileName(){
        Calendar calendar = Calendar.getInstance();

        int writeIndex, dateIndex;
        int[] date = new int[] {0, 0, 0};
        StringBuffer sbuffer;
        sbuffer = new StringBuffer();
        // date is filled with the year at slot 2, month at slot 1 and day at slot 0. Calendar
        // months count from 0, hence the + 1.
        dateIndex = 2;
        date[dateIndex] = calendar.get(Calendar.YEAR); // Get year
        dateIndex--;
        date[dateIndex] = calendar.get(Calendar.MONTH) + 1; // Get month
        dateIndex--;
        date[dateIndex] = calendar.get(Calendar.DATE); // Get day
        // Slots are written from 2 down to 0, so the name reads year, month, day.
        for (writeIndex = date.length - 1; writeIndex >= 0; writeIndex--) {
            if(writeIndex == 2){
                // The year is cut to two digits by subtracting 2000 when above 2000, or else 1900
                // when above 1900. A result below 10 gets a leading zero.
                if (date[writeIndex] > 2000) {
                    date[writeIndex] -= 2000;
                } else if (date[writeIndex] > 1900) {
                    date[writeIndex] -= 1900;
                }
                if (date[writeIndex] < 10) {
                    sbuffer.append("0");
                }
                sbuffer.append(date[writeIndex]);
                continue;
            }
            
            if (date[writeIndex] < 10) {
                sbuffer.append("0");
            }
            sbuffer.append(date[writeIndex]);
        }

        sbuffer.append("_");

        dateIndex = 2;
        date[dateIndex] = calendar.get(Calendar.HOUR_OF_DAY); // Get hour
        dateIndex--;
        date[dateIndex] = calendar.get(Calendar.MINUTE); // Get minute
        dateIndex--;
        date[dateIndex] = calendar.get(Calendar.SECOND); // Get second
        // The same array is reused for hour, minute and second, written in that order, each padded
        // to two digits.
        for (writeIndex = date.length - 1; writeIndex >= 0; writeIndex--) {
            if (date[writeIndex] < 10) {
                sbuffer.append("0");
            }
            sbuffer.append(date[writeIndex]);
        }
        sbuffer.append(".cvc");
        return sbuffer.toString();
    }
    
    /**
     * Built once per instance around this page. backupClickListener and restoreClickListener are
     * handed to the file browser that onCreateDialog(0) builds.
     */
    Runnable backupTask = new PathCheckTask(this);
    Runnable restoreTask = new FileValidateTask(this);
    Handler uiHandler = new AdvResultHandler(this);
    
    private DialogInterface.OnClickListener backupClickListener = new SaveFileClickListener(this);

    private DialogInterface.OnClickListener restoreClickListener = new ActionConfirmClickListener(this);

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.debug("onSharedPreferenceChanged() Key = " + key);
        VoiceCommanderApplication app = (VoiceCommanderApplication)getApplication();
        if(key.equals("Long press wired headset button")){
            app.longPressHeadset = ((CheckBoxPreference)findPreference("Long press wired headset button")).isChecked();
        }else if(key.equals("Keep background service")){
            app.keepBackgroundService = backgroundServicePref.isChecked();
            // The floating button option stays enabled only while the background service is kept.
            // Both this change and the floating button change start the daemon with
            // "ChangeFloating".
            floatingButtonPref.setEnabled(app.keepBackgroundService);
            LangResourceHelper.startDaemon(this, "ChangeFloating");
        }else if(key.equals("Display floating button")){
            app.showFloatingButton = floatingButtonPref.isChecked();
            LangResourceHelper.startDaemon(this, "ChangeFloating");
        }else if(key.equals("Full duplex")){
            app.fullDuplex = fullDuplexPref.isChecked();
        }
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Cleared on every click so a browser from an earlier click is never reused.
        fileDialog = null;
        if ((preference == backupPref) ||
            (preference == restorePref) ){
            if(preference == backupPref) {
                isBackupMode = true;
                // Backup seeds filePath with a generated name. Restore clears it so no initial
                // file is set.
                filePath = generateBackupFileName();
            } else if (preference == restorePref) {
                isBackupMode = false;
                filePath = null;
            }
            try{
                // removeDialog discards the cached managed dialog, so showDialog calls
                // onCreateDialog again with the current mode, path and sensitivity. Any exception
                // from the removal is ignored.
                removeDialog(0);
            }catch(Exception e){
            }
            showDialog(0);
            
        } 
        else if (preference == sensitivityPref) {
            try{
                removeDialog(10);
            }catch(Exception e){
            }
            showDialog(10); // Sensitivity setting
        }
        
        // The click still goes to the base class, which handles the other preferences, such as
        // checkboxes, in the usual way.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
