/*
 * Walks digit training on DigitTrainPage: it records all ten scripts, lets DigitTrainServ build
 * the adapted model, and checks the model file and the config keys that point to it. It then
 * checks a failed save, the model's contents, and how deleting one recording or the whole model
 * resets the settings. question() waits for a new message dialog and remembers it in answered, so
 * the same dialog is never returned twice; yes() confirms it. A second test starts the service
 * with no intent, as the system does after a sticky restart.
 */
package com.prilaren.voicecommander;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.VocabSetting.DigitTrainPage;
import com.prilaren.VocabSetting.DigitTrainServ;
import com.prilaren.VocabSetting.SettingPages;
import com.prilaren.cvc.config2.DynamicConfig;
import com.prilaren.engine.Digit;
import com.prilaren.utility.FileEntry;
import com.prilaren.voicecommander.RUS.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigitTrainingTest {
    private final SettingPages pages = new SettingPages();
    /**
     * The dialog question() returned last; a dialog counts as the next question only if it is a
     * different object.
     */
    private AlertDialog answered;

    @After
    public void closePages() {
        pages.close();
    }

    /** The page's next question (a dialog with a message, other than the one asked last). */
    private AlertDialog question() {
        // Dialogs with an empty message are passed over while polling.
        SettingPages.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != answered && d.isShowing() && shadowOf(d).getMessage().length() > 0;
        });
        return answered = ShadowAlertDialog.getLatestAlertDialog();
    }

    private void yes() {
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingPages.idle();
    }

    private static String script(ListView list, int i) {
        return ((FileEntry) list.getAdapter().getItem(i)).getName();
    }

    private static String setting(DigitTrainPage page, String key) {
        return new DynamicConfig(page).getString("DigitDial", key, "");
    }

    @Test
    public void recordedScriptsBuildTheAdaptedModelThatTheDigitRecognizerUses() throws Exception {
        DigitTrainPage page = pages.open(DigitTrainPage.class, 3);
        // The page's headset check waits up to its time-out; idling 6 s of looper time lets that
        // pass before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the headset check's time-out
        ListView list = page.findViewById(R.id.listDigitTrain);
        int scripts = list.getAdapter().getCount();
        assertEquals(10, scripts);
        Session mic = new Session();
        StringBuilder heard = new StringBuilder();
        // Each script is queued on the mic before the step that records it: the first before the
        // start button, each later one before the "yes" that saves the last recording and starts
        // the next.
        mic.say(script(list, 0));
        page.findViewById(R.id.btnDigitTrain1).performClick();
        for (int i = 0; i < scripts; i++) {
            heard.append(script(list, i));
            AlertDialog keep = question(); // "Keep this recording?": yes saves it and records the next script
            if (i + 1 < scripts)
                mic.say(script(list, i + 1));
            keep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SettingPages.idle();
            // One feature file per kept recording, DigFea_0 to DigFea_9.
            assertTrue(new File(page.getFilesDir(), "DigFea_" + i + ".0409.acf").exists());
        }
        assertEquals(scripts + "/" + scripts, ((TextView) page.findViewById(R.id.digitTrain_trainNum)).getText().toString());
        assertEquals("1", setting(page, "UseAdaptedModel"));

        // Pausing writes CurrTrainIndex: the ten recorded indices in descending order, joined with
        // "@".
        pages.pause();
        assertEquals("9@8@7@6@5@4@3@2@1@0", setting(page, "CurrTrainIndex"));
        Intent started;
        // Other services started by the page are skipped until the DigitTrainServ intent comes up.
        do started = shadowOf(page.getApplication()).getNextStartedService();
        while (!DigitTrainServ.class.getName().equals(started.getComponent().getClassName()));
        ServiceController<DigitTrainServ> service = Robolectric.buildService(DigitTrainServ.class, started).create();
        long restart = System.nanoTime();
        // Two starts in a row: the time check shows the second does not wait for the first run to
        // finish, staying under 5 s.
        for (int id = 1; id <= 2; id++) // started again as it begins: the old run stops, a new one starts at once
            service.get().onStartCommand(started, 0, id);
        assertTrue(System.nanoTime() - restart < 5_000_000_000L);
        File model = new File(page.getFilesDir(), "DigitModel.0409.bin");
        // The model counts as built once AdaptModelFile names its path.
        SettingPages.waitFor(() -> model.getPath().equals(setting(page, "AdaptModelFile")));
        service.destroy();
        // With the storage full, saving fails: the model made before stays as it is
        File saved = new File(page.getCacheDir(), "_tmp1.bin");
        byte[] made = Files.readAllBytes(model.toPath());
        assertTrue(saved.delete());
        // The temp file the save goes through becomes a link to /dev/full, where every write fails
        // with no space left, so SaveSAModel fails and logs.
        Files.createSymbolicLink(saved.toPath(), Paths.get("/dev/full"));
        ShadowLog.clear();
        service = Robolectric.buildService(DigitTrainServ.class, started).create().startCommand(0, 1);
        SettingPages.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("SaveSAModel() fail")));
        service.destroy();
        // Deleting removes the link, and the model file still holds the bytes copied before the
        // failed run.
        assertTrue(saved.delete() && Arrays.equals(made, Files.readAllBytes(model.toPath())));
        try (DataInputStream in = new DataInputStream(new FileInputStream(model))) {
            // DataInputStream reads big-endian ints: first the size of the 8 kHz block, then the
            // length of the wide block; the 8 kHz block is skipped and the wide block read.
            int size8k = in.readInt();
            byte[] wide = new byte[in.readInt()];
            in.skipBytes(size8k);
            in.readFully(wide);
            // Decoded as UTF-16LE, the wide block equals the ten script names joined in recording
            // order.
            assertEquals(heard.toString(), new String(wide, StandardCharsets.UTF_16LE));
        }

        pages.resume();
        // Each click flips UseAdaptedModel, 1 to 0 and back to 1.
        page.findViewById(R.id.useDigitModel).performClick();
        assertEquals("0", setting(page, "UseAdaptedModel"));
        page.findViewById(R.id.useDigitModel).performClick();
        assertEquals("1", setting(page, "UseAdaptedModel"));
        ShadowLog.clear();
        // Creating and destroying a digit recognizer logs the model file it loaded, which must be
        // the adapted model.
        Digit.DestroyRecognizer(new RecognizerManager(page).createDigitRecognizer());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("Digit model file : " + model.getPath())));

        // Selecting row 3 and then context item 0 deletes that recording after confirmation;
        // UseAdaptedModel drops to 0 and index 3 leaves CurrTrainIndex.
        list.performItemClick(null, 3, 3);
        page.onContextItemSelected(new RoboMenuItem(0)); // "Delete record"
        yes();
        assertFalse(new File(page.getFilesDir(), "DigFea_3.0409.acf").exists());
        assertEquals("0", setting(page, "UseAdaptedModel"));
        pages.pause();
        assertEquals("9@8@7@6@5@4@2@1@0", setting(page, "CurrTrainIndex"));
        pages.resume();

        // Deleting the model sets AdaptModelFile to "NULL" and removes the recordings too; after a
        // pause and resume the index is empty and the count reads 0/10.
        page.findViewById(R.id.btnDelDigitModel).performClick();
        yes();
        assertEquals("NULL", setting(page, "AdaptModelFile"));
        assertFalse(new File(page.getFilesDir(), "DigFea_0.0409.acf").exists());
        pages.pause();
        pages.resume();
        assertEquals("", setting(page, "CurrTrainIndex"));
        assertEquals("0/" + scripts, ((TextView) page.findViewById(R.id.digitTrain_trainNum)).getText().toString());
    }

    @Test
    public void aStickyRestartWithNoIntentRunsTheTraining() {
        // Built with no intent, then started with a null intent and START_FLAG_RETRY; the test
        // ends when the service stops itself, so a null intent still runs the training to its end.
        ServiceController<DigitTrainServ> service = Robolectric.buildService(DigitTrainServ.class).create();
        service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1); // as the system restarts a sticky service
        SettingPages.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
