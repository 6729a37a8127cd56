/*
 * Checks that on a device with only the HTC player, a spoken album request picks the album's
 * tracks and sends exactly one start intent to the HTC package, carrying the album's id. The
 * AppsMusicTest helpers do the listening and read the chosen tracks.
 */
package com.prilaren.voicecommander;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import static com.prilaren.voicecommander.AppsMusicTest.end;
import static com.prilaren.voicecommander.AppsMusicTest.listen;
import static com.prilaren.voicecommander.AppsMusicTest.tracks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A device with the HTC player installed: the application binds it, and albums go to it by intent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.WithHtcPlayer.class)
public class HtcPlayerTest {
    /**
     * Runs both before and after, so the test neither sees nor leaves behind process state from
     * another test.
     */
    @Before
    @After
    public void freshProcess() {
        Session.freshProcess();
    }

    @Test
    public void anAlbumIsSentToTheHtcPlayer() {
        // One song, id 11, on album 4, "Abbey Road".
        MediaStoreProvider.install().song(11, "Come Together", 4, "Abbey Road", 5, "The Beatles", 1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared so that only intents sent by this command are seen below.
        app.clearStartedServices();
        Session s = listen("play abbey road");
        assertArrayEquals(new int[] {11}, tracks(s, "play album"));
        end(s);
        // Exactly one service start follows: to the com.htc.music package with command play_album
        // and album id 4; the next read is null.
        Intent sent = app.getNextStartedService();
        assertEquals("com.htc.music", sent.getPackage());
        assertEquals("play_album", sent.getStringExtra("command"));
        assertEquals(4, sent.getIntExtra("id", 0));
        assertNull(app.getNextStartedService());
    }
}
