/*
 * Robolectric tests of the Daemon service. They cover syncing contact and media changes into the
 * stored lists while keeping flags and trained data, boot and package-added broadcasts reaching
 * the service through the manifest, and the floating button's drag and tap. They also cover a
 * language change that restarts the service and a carrier check that fails offline. Each test lets
 * the app send its own start intent, then Fixtures.followToDaemon delivers that intent to a
 * Robolectric service controller. Fixtures.waitFor polls while the Daemon's threads work, and
 * setUp installs fresh in-memory providers before each test.
 */
package com.prilaren.daemon;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import com.prilaren.VocabSetting.LangSettingPage;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.engine.VCUtil;
import com.prilaren.voicecommander.VoiceCommander;
import com.prilaren.voicecommander.VoiceCommanderActivity;
import com.prilaren.voicecommander.VoiceCommanderApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
    }

    private static ServiceController<Daemon> start(String action) {
        // The app's own start call builds the intent, so the test covers the action exactly as the
        // app sends it.
        LangResourceHelper.startDaemon(Fixtures.app, action);
        return Fixtures.followToDaemon(null);
    }

    @Test
    public void observedChangesAreSyncedKeepingFlagsAndVoiceTags() throws Exception {
        Fixtures.addContact(1, "Ann Lee");
        Fixtures.addContact(2, "Carl Moe");
        ServiceController<Daemon> daemon = start("CVC");
        // Later provider changes are only seen once both observers exist and the first sync has
        // stored the two contacts.
        Fixtures.waitFor(() -> daemon.get().contactObserver != null && daemon.get().musicObserver != null
                && Fixtures.names(1).size() == 2);
        DatabaseManager db = new DatabaseManager(Fixtures.app);
        // Gives one stored contact trained data and clears its flag before the provider changes,
        // so the check below shows that the resync kept both.
        db.addTrainedData(1, 0x10000001, new int[] {1, 0, 7}, new byte[] {1});
        db.setObjectFlag(1, 0x10000001, false);

        Fixtures.addContact(3, "Bob Dow");
        // Removes Carl Moe, whose _id is 2; the provider notifies observers of the contacts URI.
        Fixtures.contacts.delete(ContactsContract.Contacts.CONTENT_URI, "_id=?", new String[] {"2"});
        File song = new File(Fixtures.app.getFilesDir(), "moon.mp3");
        // The file is created so that the row's _data names a real file.
        song.createNewFile();
        Fixtures.media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Fixtures.row("_id", 4, "_data", song,
                "_display_name", "moon.mp3", "album", "", "artist", "", "title", "Moon River", "album_id", 0));
        Fixtures.waitFor(() -> Fixtures.names(1).equals(asList("Ann Lee", "Bob Dow"))
                && Fixtures.names(4).equals(asList("Moon River")));
        // The first type-1 entry, Ann Lee in name order, is still disabled and hidden after the
        // resync.
        SearchState ann = db.getObjectsOfType(1, false).get(0);
        assertFalse(ann.enabled);
        assertTrue(ann.hidden);
        daemon.destroy();
    }

    @Test
    public void bootAndPackageBroadcastsReachTheDaemonThroughTheManifest() throws Exception {
        // Boot delivery goes through the receivers that the manifest declares; the service it
        // starts is then built from the intent it sent.
        Fixtures.broadcastToManifest(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceController<Daemon> daemon = Fixtures.followToDaemon(null);
        // Runs main-looper work scheduled up to 60 seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Finished when the files for all six types exist and no Daemon thread is still alive.
        Fixtures.waitFor(() -> IntStream.of(1, 2, 4, 8, 16, 32).allMatch(t -> DatabaseManager.dbFileExists(Fixtures.app, t))
                && !daemon.get().isAnyThreadAlive());

        Fixtures.addApp("com.example.maps", "Maps");
        // The package: URI carries the data scheme that the manifest's receiver filter matches.
        Fixtures.broadcastToManifest(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        // Delivers the new intent to the Daemon already running instead of creating another.
        Fixtures.followToDaemon(daemon);
        Fixtures.waitFor(() -> Fixtures.names(2).equals(asList("Maps")));
        daemon.destroy();
    }

    @Test
    public void floatingButtonShowsMovesAndLaunchesTheApp() throws Exception {
        VoiceCommanderApplication app = (VoiceCommanderApplication) Fixtures.app;
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, VoiceCommanderActivity.class);
        // Reports the app's own activity as the top task while the floating button is turned on.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        app.showFloatingButton = true;
        ServiceController<Daemon> daemon = start("ChangeFloating");
        Daemon d = daemon.get();
        Fixtures.waitFor(() -> d.floatingShown);

        // A drag of 100 by 50 moves the button. The asserted position is x 100, y 150, and
        // releasing after a move starts nothing.
        touch(d, MotionEvent.ACTION_DOWN, 10, 10);
        touch(d, MotionEvent.ACTION_MOVE, 110, 60);
        touch(d, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(100, d.floatingParams.x);
        assertEquals(150, d.floatingParams.y);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A press released 2 by 1 pixels away counts as a tap and starts the main activity.
        touch(d, MotionEvent.ACTION_DOWN, 110, 60);
        touch(d, MotionEvent.ACTION_UP, 112, 61);
        assertEquals("com.prilaren.cvc.VoiceCommanderActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(d.floatingView.isAttachedToWindow());
        daemon.destroy();
        // Destroying the service removes the overlay from its window.
        assertFalse(d.floatingView.isAttachedToWindow());
    }

    /** Touches the overlay on the Daemon's thread, which added its window and so gets its input. */
    private static void touch(Daemon d, int action, float x, float y) throws Exception {
        // The latch holds the test until the event has been dispatched on the Daemon's thread;
        // after 10 s the test fails.
        CountDownLatch done = new CountDownLatch(1);
        d.handler.post(() -> {
            long now = SystemClock.uptimeMillis();
            d.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void languageChangeClosesPagesAndRestartsTheServiceInTheNewLanguage() throws Exception {
        // Places a library file named for the new code in libDir before the change is requested.
        new File(LangResourceHelper.libDir, "libLexMgr.0809.so").createNewFile();
        LangSettingPage page = Robolectric.buildActivity(LangSettingPage.class).setup().get();
        ServiceController<Daemon> daemon = start("ChangeFloating");
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent(ActionNames.ACTION_CHANGE_LANGUAGE)
                .putExtra("com.prilaren.cvc.LanguageCode", 0x0809)
                .putExtra("com.prilaren.cvc.LanguagePrompt", "English (UK)"));
        // sent consumes started-service intents as it checks them, so the test polls until one for
        // VoiceCommander has appeared.
        Fixtures.waitFor(() -> Fixtures.sent(shadowOf(Fixtures.app)::getNextStartedService, VoiceCommander.class));
        assertTrue(Fixtures.sent(shadowOf(Fixtures.app)::getNextStoppedService, VoiceCommander.class));
        // After the change, the data file exists, the page is finishing, a toast shows the prompt
        // and the language is set to the code that was sent.
        assertTrue(new File(Fixtures.app.getFilesDir(), "CVC.bin").exists());
        assertTrue(page.isFinishing());
        assertEquals("English (UK)", ShadowToast.getTextOfLatestToast());
        assertEquals(0x0809, VCUtil.getSpecifiedLanguage());
        daemon.destroy();
    }

    @Test
    public void carrierCheckFailsOfflineAndBroadcastsTheError() throws Exception {
        List<Intent> results = Fixtures.record("ACTION_POST_RESULT");
        ServiceController<Daemon> daemon = start("CHT_4G");
        // Waits for the result broadcast and for otherThread to be cleared.
        Fixtures.waitFor(() -> !results.isEmpty() && daemon.get().otherThread == null);
        // RESULT -1 reports the failure, and VERIFIED stays false in the app's preferences.
        assertEquals(-1, results.get(0).getIntExtra("RESULT", 0));
        assertFalse(Fixtures.app.getSharedPreferences(Fixtures.app.getPackageName() + "_prefs", 0)
                .getBoolean("VERIFIED", false));
        daemon.destroy();
    }
}
