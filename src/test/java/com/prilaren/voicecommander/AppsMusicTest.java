package com.prilaren.voicecommander;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.music.IMediaPlaybackService;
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

    @Before
    @After
    public void freshProcess() {
        Session.freshProcess();
        MediaPlaybackController.setMscAvailable(false);
        MediaPlaybackController.boundServiceIndex = -1;
    }

    void addApp(String pkg, String label) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        info.nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** Licensed, with the Daemon's data (apps, media) loaded and the screen shown: the session hears the phrase. */
    Session listen(String phrase) {
        Session s = new Session();
        s.say(phrase);
        return s.listening();
    }

    Intent started(String action) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null)
            if (action.equals(i.getAction()))
                return i;
        return null;
    }

    /** The session has ended: the screen finishes and pauses, as Android pauses it. */
    void end(Session s) {
        s.waitFor(() -> s.sawState(21));
        new Instrumentation().callActivityOnPause(s.activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next session, as when the screen is shown again. */
    void again(Session s, String phrase) {
        s.say(phrase);
        s.broadcasts.clear();
        s.activity = Robolectric.buildActivity(VoiceCommanderActivity.class).setup().get();
    }

    int[] tracks(Session s, String method) {
        s.waitFor(() -> s.lastBroadcast(ActionNames.ACTION_MUSIC_CONTROL) != null);
        Intent control = s.lastBroadcast(ActionNames.ACTION_MUSIC_CONTROL);
        assertEquals(method, control.getStringExtra("com.prilaren.cvc.ControlMethod"));
        return control.getIntArrayExtra("com.prilaren.cvc.PlayList");
    }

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

    /** The stock player's service; it keeps the calls it gets. */
    static final class Player extends Binder implements IMediaPlaybackService {
        final List<String> calls = new ArrayList<>();

        Player() { attachInterface(this, "com.android.music.IMediaPlaybackService"); }
        public android.os.IBinder asBinder() { return this; }
        public void open(long[] list, int position) { calls.add("open " + Arrays.toString(list)); }
        public int getQueuePosition() { return 0; }
        public boolean isPlaying() { return false; }
        public void stop() { calls.add("stop"); }
        public void pause() { calls.add("pause"); }
        public void play() { calls.add("play"); }
        public void prev() { calls.add("prev"); }
        public void next() { calls.add("next"); }
        public long seek(long pos) { calls.add("seek " + pos); return pos; }
        public void enqueue(long[] list, int action) { calls.add("enqueue"); }
        public int removeTracks(int first, int last) { calls.add("removeTracks"); return 0; }
    }

    /**
     * A device with the stock player (no HTC one) and the player function on: the controller, built
     * as the application builds it, binds the player. Nothing in the app turns the function on.
     */
    Player bindPlayer() {
        Player player = new Player();
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.htc.music", "com.htc.music.MediaPlaybackService"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.music", "com.android.music.MediaPlaybackService"), player);
        MediaPlaybackController.setMscAvailable(true);
        ((VoiceCommanderApplication) app).mediaController = new MediaPlaybackController(app);
        return player;
    }

    @Test
    public void executeNamesTheAppAndLaunchesIt() {
        addApp("org.example.calc", "Calculator");
        Session s = listen("execute calculator");
        Intent[] got = new Intent[1];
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
        s.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        Intent[] got = new Intent[1];
        s.waitFor(() -> (got[0] = started(Intent.ACTION_MAIN)) != null);
        assertEquals("org.example.notespro.Main", got[0].getComponent().getClassName());
        assertTrue(s.spoken(), s.spoken().endsWith("Notes Pro"));
    }

    @Test
    public void playSongStartsItOnTheBoundPlayer() {
        MediaStoreProvider.install().song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        Player player = bindPlayer();
        Session s = listen("play yellow submarine");
        assertArrayEquals(new int[] {7}, tracks(s, "play song"));
        end(s);
        assertTrue(s.spoken(), s.spoken().endsWith("Yellow Submarine"));
        assertEquals(Arrays.asList("stop", "removeTracks", "open [7]", "play"), player.calls);
    }

    @Test
    public void playAlbumWithoutAPlayerOpensItsFirstTrack() {
        MediaStoreProvider media = MediaStoreProvider.install();
        media.song(12, "Something", 4, "Abbey Road", 5, "The Beatles", 2);
        media.song(11, "Come Together", 4, "Abbey Road", 5, "The Beatles", 1);
        media.song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        Session s = listen("play abbey road");
        assertArrayEquals(new int[] {11, 12}, tracks(s, "play album"));
        end(s);
        assertTrue(s.spoken(), s.spoken().endsWith("Abbey Road"));
        assertTrue(mediaKeys().contains(KeyEvent.KEYCODE_MEDIA_STOP));
        assertTrue(started(Intent.ACTION_VIEW).getData().getPath().endsWith("/Come Together.mp3"));
    }

    @Test
    public void playArtistAndPlaylistsSendTheirTracks() {
        MediaStoreProvider media = MediaStoreProvider.install();
        media.song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        media.song(11, "Come Together", 4, "Abbey Road", 5, "The Beatles", 1);
        media.song(21, "Respect", 8, "Soul", 9, "Aretha Franklin", 1);
        media.playlist(2, "Road Trip", 21, 7);
        media.playlist(3, "Quiet");
        Session s = listen("play the beatles");
        assertArrayEquals(new int[] {11, 7}, tracks(s, "play artist"));
        end(s);
        again(s, "play road trip");
        assertArrayEquals(new int[] {21, 7}, tracks(s, "play playlist"));
        end(s);
        again(s, "play quiet");
        assertEquals(0, tracks(s, "play playlist").length);
        shadowOf(app).clearBroadcastIntents();
        end(s); // no track to open: plain play
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY), mediaKeys());
    }

    @Test
    public void nextReachesThePlayerByMediaKeyAndShowsItsHint() {
        MediaStoreProvider.install().song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        Session s = listen("next");
        TextView text = s.activity.findViewById(R.id.TEXT_MESSAGE);
        s.waitFor(() -> s.sawState(41) && "Next song.".contentEquals(text.getText()));
        end(s);
        assertEquals("next", s.lastBroadcast(ActionNames.ACTION_MUSIC_CONTROL).getStringExtra("com.prilaren.cvc.ControlMethod"));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY), mediaKeys());
    }

    @Test
    public void controlsReachTheBoundPlayer() {
        MediaStoreProvider.install().song(7, "Yellow Submarine", 3, "Revolver", 5, "The Beatles", 6);
        Player player = bindPlayer();
        String[][] cases = {{"play music", "37", "[stop, removeTracks, open [7], play]"}, {"pause", "38", "[pause]"},
                {"resume", "39", "[play]"}, {"previous", "40", "[seek 0, prev, play]"}};
        Session s = listen(cases[0][0]);
        for (int i = 0; i < cases.length; i++) {
            if (i > 0)
                again(s, cases[i][0]);
            player.calls.clear();
            int state = Integer.parseInt(cases[i][1]);
            s.waitFor(() -> s.sawState(state));
            end(s);
            assertEquals(cases[i][0], cases[i][2], player.calls.toString());
        }
    }

    @Test
    public void withoutMusicPlayMusicSaysThereIsNone() {
        Session s = listen("play music");
        TextView text = s.activity.findViewById(R.id.TEXT_MESSAGE);
        s.waitFor(() -> s.sawState(21) && "No music was found.".contentEquals(text.getText()));
        assertTrue(s.spoken(), s.spoken().contains("#321"));
        assertNull(s.lastBroadcast(ActionNames.ACTION_MUSIC_CONTROL));
    }

    @Test
    public void musicIsPausedForTheSessionAndGivenBackAfter() {
        AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audio = shadowOf(manager);
        Session s = listen("goodbye");
        s.waitFor(() -> audio.getLastAudioFocusRequest() != null);
        // transient focus: players pause until it is given back
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
        manager.abandonAudioFocus(change -> { }); // a mark: the controller gives its focus back with no listener
        end(s);
        assertNull(audio.getLastAbandonedAudioFocusListener());
    }
}
