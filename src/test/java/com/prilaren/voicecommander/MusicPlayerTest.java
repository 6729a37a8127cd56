/*
 * Robolectric tests run under an application that records every call made on its player in order.
 * Each test seeds the media provider, says a phrase through AppsMusicTest's helpers, and compares
 * the recorded calls. Statics are reset before and after each test, so no service or Daemon left
 * by one test runs into the next. The tests cover starting an album or a song, pause, resume and
 * previous controls, volume after the player's service disconnects, and the settings and help
 * screens.
 */
package com.prilaren.voicecommander;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.prilaren.VocabSetting.MusicPage;
import com.prilaren.VocabSetting.VocabSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.prilaren.voicecommander.AppsMusicTest.again;
import static com.prilaren.voicecommander.AppsMusicTest.end;
import static com.prilaren.voicecommander.AppsMusicTest.listen;
import static com.prilaren.voicecommander.AppsMusicTest.tracks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A device with the stock player installed: the application binds its service when it starts, as
 * the language data's music switch says, and music goes to that service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.WithPlayer.class)
public class MusicPlayerTest {
    /**
     * Taken from the application this class configures; its calls list keeps command names and the
     * arguments of open.
     */
    final DeviceApplication.Player player = ((DeviceApplication) RuntimeEnvironment.getApplication()).player;

    /**
     * Running it both before and after means a test starts clean even if the one before it failed
     * part way.
     */
    @Before
    @After
    public void freshProcess() {
        Session.freshProcess();
    }

    @Test
    public void settingsOfferMusicHelpIsTheFullPageAndAnAlbumPlaysOnThePlayer() {
        MediaStoreProvider media = MediaStoreProvider.install();
        // Songs are inserted out of track order (track 2 before track 1), so the expected [11, 12]
        // shows the album is ordered by track number and not by id or insertion order.
        media.song(12, "Something", 4, "Abbey Road", 5, "The Beatles", 2);
        media.song(11, "Come Together", 4, "Abbey Road", 5, "The Beatles", 1);
        media.song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        Session s = listen("play abbey road");
        assertArrayEquals(new int[] {11, 12}, tracks(s, "play album"));
        end(s);
        // Every start is expected to stop the player and remove its queue before opening the new
        // tracks and playing.
        assertEquals(Arrays.asList("stop", "removeTracks", "open [11, 12]", "play"), player.calls);

        ActivityController<VocabSetting> settings = Robolectric.buildActivity(VocabSetting.class).setup();
        ListView rows = settings.get().getListView();
        // Row 2 of the settings list must be Music; this test clicks that row next.
        assertEquals("Music", rows.getAdapter().getItem(2));
        shadowOf(rows).performItemClick(2);
        Intent page = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MusicPage.class.getName(), page.getComponent().getClassName());
        // The page is built from the intent the settings screen started, so extras set by the
        // click reach it.
        ActivityController<MusicPage> music = Robolectric.buildActivity(MusicPage.class, page).setup();
        assertTrue(music.get().getWindow().getDecorView().isShown());

        ActivityController<CVCHelp> help = Robolectric.buildActivity(CVCHelp.class).setup();
        WebView web = (WebView) ((ViewGroup) help.get().findViewById(android.R.id.content)).getChildAt(0);
        // The help screen's first content child is the WebView, which loads a bundled asset page.
        assertEquals("file:///android_asset/htm/VC.0409.htm", shadowOf(web).getLastLoadedUrl());
        // Screens are ended in reverse order of creation.
        for (ActivityController<?> c : Arrays.asList(help, music, settings))
            c.pause().stop().destroy();
    }

    @Test
    public void playSongStartsItOnThePlayer() {
        MediaStoreProvider.install().song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        Session s = listen("play yellow submarine");
        assertArrayEquals(new int[] {7}, tracks(s, "play song"));
        end(s);
        // Speech is recovered as text from the audio track output, so the title should be the last
        // thing said.
        assertTrue(s.spoken(), s.spoken().endsWith("Yellow Submarine"));
        assertEquals(Arrays.asList("stop", "removeTracks", "open [7]", "play"), player.calls);
    }

    @Test
    public void pauseAfterThePlayerWentAwayGivesTheVolumeBack() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume is set before the player goes away, and the test then checks that it reads 7
        // again after pause.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Idling lets the application's pending service binding connect before the connections are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
            c.onServiceDisconnected(new ComponentName("com.android.music", "com.android.music.MediaPlaybackService")); // its process ended
        Session s = listen("pause");
        // The test waits for state 38, the same state the pause case in controlsReachThePlayer
        // waits for.
        s.waitFor(() -> s.sawState(38));
        end(s);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void controlsReachThePlayer() {
        MediaStoreProvider.install().song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        // Each row holds a phrase, the state broadcast to wait for, and the player calls expected
        // once that state is seen.
        String[][] cases = {{"play music", "37", "[stop, removeTracks, open [7], play]"}, {"pause", "38", "[pause]"},
                {"resume", "39", "[play]"}, {"previous", "40", "[seek 0, prev, play]"}};
        Session s = listen(cases[0][0]);
        for (int i = 0; i < cases.length; i++) {
            if (i > 0)
                again(s, cases[i][0]);
            // Cleared after the phrase is queued but before the wait, so only the calls made while
            // this phrase is handled are compared.
            player.calls.clear();
            // Copied into a local variable so the lambda captures a fixed value and not the loop
            // index.
            int state = Integer.parseInt(cases[i][1]);
            s.waitFor(() -> s.sawState(state));
            end(s);
            assertEquals(cases[i][0], cases[i][2], player.calls.toString());
        }
    }
}
