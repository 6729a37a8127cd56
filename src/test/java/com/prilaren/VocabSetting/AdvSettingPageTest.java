/*
 * Robolectric tests of the advanced settings page, each opening it through SettingPages and
 * closing every page afterwards. They drive the page as a user would, by tapping preference rows,
 * filling and confirming dialogs, and waiting for toasts. They then check what landed in the
 * DigitDial section of DynamicConfig, in the default shared preferences, in the app object and in
 * the Daemon's started intents. The backup test wipes what a backup carries and checks that a
 * restore brings every part back, while a bad file leaves the data alone.
 */
package com.prilaren.VocabSetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.DynamicConfig;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.daemon.Daemon;
import com.prilaren.utility.FileEntry;
import com.prilaren.voicecommander.VoiceCommanderApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvSettingPageTest {
    private final SettingPages pages = new SettingPages();
    private AdvSettingPage page;

    @After
    public void closePages() {
        pages.close();
    }

    /** Taps the preference's row, as the user does. */
    private void tap(String key) {
        // The adapter's items are compared by identity with the found preference, and the matching
        // row is clicked. A key with no row taps nothing. The looper runs afterwards so click
        // handlers and dialogs settle.
        ListView list = page.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == page.findPreference(key))
                list.performItemClick(null, i, rows.getItemId(i));
        SettingPages.idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first: returns the view itself when it matches, otherwise the first match among
        // its children in order, or null.
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Picks the file in the file browser's list. */
    private static void pick(AlertDialog browser, String name) {
        // The browser's first ListView holds FileEntry items. Each entry with the name is clicked,
        // with its position used as the id.
        ListView files = find(browser.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (name.equals(((FileEntry) files.getAdapter().getItem(i)).getName()))
                files.performItemClick(null, i, i);
    }

    private static String ok(AlertDialog dialog) {
        // The toast count is taken before the click, so waitFor ends only on a new toast and not
        // on one left from an earlier step.
        int shown = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingPages.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private String setting(String key) {
        // Reads a new DynamicConfig on each call, so each check sees what is stored at that
        // moment.
        return new DynamicConfig(page).getString("DigitDial", key, "");
    }

    @Test
    public void sensitivityIsSavedAsTheRejectionLevel() {
        page = pages.open(AdvSettingPage.class, 6);
        tap("Sensitivity");
        // Item 2 of the choice dialog is expected to store a rejection level of 15 and retitle the
        // row; item 0 stores 5.
        shadowOf(SettingPages.dialog()).clickOnItem(2);
        assertEquals("15", setting("CmdRejectionLevel"));
        assertEquals("Accurate", page.findPreference("Sensitivity").getTitle());
        tap("Sensitivity");
        shadowOf(SettingPages.dialog()).clickOnItem(0);
        assertEquals("5", setting("CmdRejectionLevel"));
    }

    @Test
    public void switchesAreSavedAndReachTheAppAndTheDaemon() {
        page = pages.open(AdvSettingPage.class, 6);
        VoiceCommanderApplication app = (VoiceCommanderApplication) page.getApplication();
        // This tap turns the switch off. That clears the app's field, disables the floating-button
        // row and starts the Daemon with ChangeFloating.
        tap("Keep background service");
        assertFalse(app.keepBackgroundService);
        assertFalse(page.findPreference("Display floating button").isEnabled());
        Intent daemon = shadowOf(app).getNextStartedService();
        assertEquals(Daemon.class.getName(), daemon.getComponent().getClassName());
        assertEquals("ChangeFloating", daemon.getAction());
        tap("Keep background service");
        tap("Display floating button");
        tap("Full duplex");
        assertTrue(app.keepBackgroundService && app.showFloatingButton && app.fullDuplex);
        // Turning the background service and then the floating button back on is expected to queue
        // two more ChangeFloating starts.
        assertEquals("ChangeFloating", shadowOf(app).getNextStartedService().getAction());
        assertEquals("ChangeFloating", shadowOf(app).getNextStartedService().getAction());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Full duplex", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Display floating button", false));
    }

    @Test
    public void settingsKeepBackslashesAndLineBreaks() throws Exception {
        page = pages.open(AdvSettingPage.class, 6);
        // The two reads check that backslashes, CR LF and tab come back unchanged after a write.
        VocabSetting.setString("DigitDial", "AdaptModelFile", "C:\\models\\m.bin");
        VocabSetting.setString("DigitDial", "CurrTrainIndex", "0\r\n1\t2");
        assertEquals("C:\\models\\m.bin", setting("AdaptModelFile"));
        assertEquals("0\r\n1\t2", setting("CurrTrainIndex"));
        // a folder's path that ends in a backslash, written into the file by hand, loads as written
        java.nio.file.Path ini = new File(new DynamicConfig(page).getFilePath()).toPath();
        // The file is UTF-16 text, so it is read and written with that charset. The new section
        // goes in front of the existing text so the other entries still load.
        String text = new String(Files.readAllBytes(ini), "UTF-16");
        Files.write(ini, ("[Backup]\r\nFolder=D:\\\r\n" + text).getBytes("UTF-16"));
        assertEquals("D:\\", new DynamicConfig(page).getString("Backup", "Folder", ""));
        assertEquals("0\r\n1\t2", setting("CurrTrainIndex"));
    }

    @Test
    public void backupAndRestoreCarryVoiceTagsAndTheDigitModel() throws Exception {
        // Marks external storage as mounted, because the backup file is written under
        // getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page = pages.open(AdvSettingPage.class, 6);
        // A contact with a voice tag, one trained digit script and the adapted model.
        DatabaseManager db = new DatabaseManager(page);
        SearchState ann = new SearchState();
        ann.offset = 7;
        ann.text = "Ann Lee";
        db.saveObjects(new ArrayList<>(Arrays.asList(ann)), 1);
        // The saved entry's position serves as its id in the trained-data calls.
        int annId = db.getObjectsOfType(1, false).get(0).position;
        assertTrue(db.addTrainedData(1, annId, new int[] {3, 1, 4}, "Ann Lee".getBytes()));
        File feature = new File(page.getFilesDir(), "DigFea_0.0409.acf");
        File model = new File(page.getFilesDir(), "DigitModel.0409.bin");
        Files.write(feature.toPath(), "feature".getBytes());
        Files.write(model.toPath(), "model".getBytes());
        VocabSetting.setString("DigitDial", "CurrTrainIndex", "0");
        VocabSetting.setInt("DigitDial", "UseAdaptedModel", 1);

        String backup = Environment.getExternalStorageDirectory() + "/voice.cvc";
        // Round 0 writes the file. Round 1 names the same file, so the positive button first
        // raises the replace question, and that question's positive button does the backup.
        for (int round = 0; round < 2; round++) {
            tap("Backup");
            AlertDialog browser = SettingPages.dialog();
            find(browser.getWindow().getDecorView(), EditText.class).setText("voice.cvc");
            if (round == 0) {
                assertEquals("Backed up into " + backup, ok(browser));
            } else { // the file is there now: the page asks before replacing it
                browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                SettingPages.idle();
                AlertDialog question = SettingPages.dialog();
                assertEquals("The file exists. Replace it?", shadowOf(question).getMessage());
                assertEquals("Backed up into " + backup, ok(question));
            }
        }

        // Undoes everything the backup should carry, so the restore below has to bring back each
        // part.
        db.deleteTrainedData(1, annId);
        assertTrue(feature.delete() && model.delete());
        VocabSetting.setString("DigitDial", "CurrTrainIndex", "");
        VocabSetting.setInt("DigitDial", "UseAdaptedModel", 0);
        // A file that is not a backup, for the failing restore.
        Files.write(new File(Environment.getExternalStorageDirectory(), "other.cvc").toPath(), "not a backup".getBytes());

        tap("Restore");
        AlertDialog browser = SettingPages.dialog();
        pick(browser, "other.cvc");
        assertEquals("Backup or restore failed.", ok(browser));
        // After the failed restore the entry's hidden flag is still unset, so the bad file changed
        // nothing.
        assertFalse(db.getObjectsOfType(1, true).get(0).hidden);

        tap("Restore");
        browser = SettingPages.dialog();
        pick(browser, "voice.cvc");
        assertEquals("Restored.", ok(browser));
        // After the good restore the entry has hidden set along with its indices and data. The
        // feature and model files and the three DigitDial settings return, and AdaptModelFile
        // points at the model file's path.
        SearchState restored = db.getObjectsOfType(1, true).get(0);
        assertTrue(restored.hidden);
        assertArrayEquals(new int[] {3, 1, 4}, restored.indices);
        assertArrayEquals("Ann Lee".getBytes(), restored.data);
        assertEquals("feature", new String(Files.readAllBytes(feature.toPath())));
        assertEquals("model", new String(Files.readAllBytes(model.toPath())));
        assertEquals("0", setting("CurrTrainIndex"));
        assertEquals("1", setting("UseAdaptedModel"));
        assertEquals(model.getPath(), setting("AdaptModelFile"));
    }
}
