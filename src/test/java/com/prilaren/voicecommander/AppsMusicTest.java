/*
 * Drives whole voice sessions against apps registered in Robolectric's package manager and media
 * added to a media store before each session. Each test then checks what the app did: activities
 * it started, music-control broadcasts with their track ids, media-key broadcasts, on-screen text
 * and audio-focus calls. A phrase is always queued with say before listening is called; end and
 * again chain a second session onto the same Session object, reusing its broadcast list.
 * Session.freshProcess runs both before and after each test, so no session state passes between
 * tests.
 */
package com.prilaren.voicecommander;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.voicecommander.RUS.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apps and music by voice: apps go into the package manager and media into the media store before
 * the session starts, the Daemon syncs them, and the phrases are heard through the session.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsMusicTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs on both sides of every test, so a test that fails midway still leaves a fresh process
     * state for the next one.
     */
    @Before
    @After
    public void freshProcess() {
        Session.freshProcess();
    }

    /**
     * Registers the launcher activity <pkg>.Main with the given label and a MAIN/LAUNCHER filter,
     * which is what the app looks for when it matches a spoken app name.
     */
    void addApp(String pkg, String label) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        info.nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** Licensed, with the Daemon's data (apps, media) loaded and the screen shown: the session hears the phrase. */
    static Session listen(String phrase) {
        Session s = new Session();
        s.say(phrase);
        return s.listening();
    }

    /**
     * Drains Robolectric's queue of started activities until one has the given action. Activities
     * skipped on the way are consumed, and null means the queue ran dry.
     */
    Intent started(String action) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null)
            if (action.equals(i.getAction()))
                return i;
        return null;
    }

    /** The session has ended: the screen finishes and pauses, as Android pauses it. */
    static void end(Session s) {
        // Waits for state 21 to be broadcast, then pauses the activity and idles the main looper
        // so that work done on pause finishes before the test goes on.
        s.waitFor(() -> s.sawState(21));
        new Instrumentation().callActivityOnPause(s.activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next session, as when the screen is shown again. */
    static void again(Session s, String phrase) {
        // The phrase is queued and the old broadcasts are cleared before the new activity is
        // built, so lastBroadcast sees only what the second session sends.
        s.say(phrase);
        s.broadcasts.clear();
        s.activity = Robolectric.buildActivity(VoiceCommanderActivity.class).setup().get();
    }

    /**
     * Waits for a music-control broadcast, checks its ControlMethod extra and returns its PlayList
     * extra of track ids.
     */
    static int[] tracks(Session s, String method) {
        s.waitFor(() -> s.lastBroadcast(ActionNames.ACTION_MUSIC_CONTROL) != null);
        Intent control = s.lastBroadcast(ActionNames.ACTION_MUSIC_CONTROL);
        assertEquals(method, control.getStringExtra("com.prilaren.cvc.ControlMethod"));
        return control.getIntArrayExtra("com.prilaren.cvc.PlayList");
    }

    /**
     * Only ACTION_DOWN events are counted, so a key sent as a down and an up event shows up once
     * in the list.
     */
    List<Integer> mediaKeys() {
        List<Integer> keys = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
                KeyEvent k = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (k.getAction() == KeyEvent.ACTION_DOWN)
                    keys.add(k.getKeyCode());
            }
        return keys;
    }

    @Test
    public void executeNamesTheAppAndLaunchesIt() {
        addApp("org.example.calc", "Calculator");
        Session s = listen("execute calculator");
        Intent[] got = new Intent[1];
        // The one-element array lets the lambda pass the matching intent out of waitFor.
        s.waitFor(() -> (got[0] = started(Intent.ACTION_MAIN)) != null);
        assertEquals(new ComponentName("org.example.calc", "org.example.calc.Main"), got[0].getComponent());
        assertTrue(got[0].hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(s.spoken(), s.spoken().endsWith("Calculator"));
    }

    @Test
    public void severalAppsAreListedAndATapLaunchesThePick() {
        addApp("org.example.notes", "Notes");
        addApp("org.example.notespro", "Notes Pro");
        Session s = listen("open notes");
        ListView list = s.activity.findViewById(R.id.NBEST_LIST);
        // Both apps must be listed before the tap, so the wait is for exactly two adapter items.
        s.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Position 1 must be the Notes Pro entry, as the assertions on the started component and
        // the spoken label show.
        list.performItemClick(null, 1, 1);
        Intent[] got = new Intent[1];
        s.waitFor(() -> (got[0] = started(Intent.ACTION_MAIN)) != null);
        assertEquals("org.example.notespro.Main", got[0].getComponent().getClassName());
        assertTrue(s.spoken(), s.spoken().endsWith("Notes Pro"));
    }

    @Test
    public void playArtistAndPlaylistSendTheirTracks() {
        MediaStoreProvider media = MediaStoreProvider.install();
        media.song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        media.song(11, "Come Together", 4, "Abbey Road", 5, "The Beatles", 1);
        media.song(21, "Respect", 8, "Soul", 9, "Aretha Franklin", 1);
        media.playlist(2, "Road Trip", 21, 7);
        Session s = listen("play the beatles");
        // The artist phrase yields ids 11 then 7, not the order the songs were added. The playlist
        // phrase below yields 21 then 7, the order given to playlist.
        assertArrayEquals(new int[] {11, 7}, tracks(s, "play artist"));
        end(s);
        again(s, "play road trip");
        assertArrayEquals(new int[] {21, 7}, tracks(s, "play playlist"));
    }

    @Test
    public void nextReachesThePlayerByMediaKeyAndShowsItsHint() {
        MediaStoreProvider.install().song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        Session s = listen("next");
        TextView text = s.activity.findViewById(R.id.TEXT_MESSAGE);
        // State 41 alone does not end the wait; the hint text must also be on screen.
        s.waitFor(() -> s.sawState(41) && "Next song.".contentEquals(text.getText()));
        end(s);
        assertEquals("next", s.lastBroadcast(ActionNames.ACTION_MUSIC_CONTROL).getStringExtra("com.prilaren.cvc.ControlMethod"));
        // The next command reaches the player as a NEXT key followed by a PLAY key.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY), mediaKeys());
    }

    @Test
    public void withoutMusicPlayMusicSaysThereIsNone() {
        Session s = listen("play music");
        TextView text = s.activity.findViewById(R.id.TEXT_MESSAGE);
        s.waitFor(() -> s.sawState(21) && "No music was found.".contentEquals(text.getText()));
        // With no media installed, prompt 321 is spoken and no music-control broadcast is ever
        // sent.
        assertTrue(s.spoken(), s.spoken().contains("#321"));
        assertNull(s.lastBroadcast(ActionNames.ACTION_MUSIC_CONTROL));
    }

    @Test
    public void musicIsPausedForTheSessionAndGivenBackAfter() {
        AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audio = shadowOf(manager);
        Session s = listen("goodbye");
        // The session requests focus while it runs, so the wait ends at the first recorded
        // request.
        s.waitFor(() -> audio.getLastAudioFocusRequest() != null);
        // transient focus: players pause until it is given back
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
        manager.abandonAudioFocus(change -> { }); // a mark: the controller gives its focus back with no listener
        end(s);
        // A null here proves that a later abandon call, made with no listener, replaced the mark
        // that was set before end.
        assertNull(audio.getLastAbandonedAudioFocusListener());
    }
}
