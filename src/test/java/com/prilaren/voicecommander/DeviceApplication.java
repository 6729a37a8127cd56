/*
 * Simulates which music players a device has installed. A subclass constructor sets player or
 * htcPlayer; that runs before Robolectric calls onCreate. onCreate then binds each known player
 * component to its binder, or declares it unbindable and records it as absent, and only then runs
 * the application's own onCreate. startService uses the same absent list to answer null for a
 * player that is not there, and rejects intents that name neither component nor package.
 */
package com.prilaren.voicecommander;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import com.android.music.IMediaPlaybackService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application on a device without music players (robolectric.properties names it): Android
 * answers no bind to a player that is not installed, where Robolectric would answer every one.
 * The host's part is set before the application's own onCreate starts and binds a player.
 */
public class DeviceApplication extends VoiceCommanderApplication {
    /** The stock player's service, on a device that has it. */
    Player player;
    /** The HTC player's service, on a device that has it. */
    Binder htcPlayer;
    /**
     * Filled only by onCreate; startService answers null for any intent whose component is in this
     * list.
     */
    private final List<ComponentName> absent = new ArrayList<>();

    @Override
    public void onCreate() {
        // The stock binder serves only the com.android.music package; the com.google.android.music
        // component always falls to the else branch, so it stays absent even when player is set.
        for (ComponentName c : new ComponentName[] {
                new ComponentName("com.htc.music", "com.htc.music.MediaPlaybackService"),
                new ComponentName("com.android.music", "com.android.music.MediaPlaybackService"),
                new ComponentName("com.google.android.music", "com.android.music.MediaPlaybackService")})
            if (player != null && c.getPackageName().equals("com.android.music"))
                shadowOf(this).setComponentNameAndServiceForBindService(c, player);
            else if (htcPlayer != null && c.getPackageName().equals("com.htc.music"))
                shadowOf(this).setComponentNameAndServiceForBindService(c, htcPlayer);
            else {
                shadowOf(this).declareComponentUnbindable(c);
                absent.add(c);
            }
        // Called last: the application's own bind to a player must find the shadow entries already
        // in place.
        super.onCreate();
    }

    /**
     * Android starts no service of an app that is not installed: it answers null. It refuses a
     * service intent that names neither a component nor a package.
     */
    @Override
    public ComponentName startService(Intent service) {
        // Checked first, so an intent with only an action throws even on a device without players.
        // An intent naming the HTC component on the base class gets null; one naming only a
        // package has no component, is not found in absent and goes on to the normal start.
        if (service.getComponent() == null && service.getPackage() == null)
            throw new IllegalArgumentException("Service Intent must be explicit: " + service);
        return absent.contains(service.getComponent()) ? null : super.startService(service);
    }

    /** A device with the stock player installed (and no other). */
    public static class WithPlayer extends DeviceApplication {
        public WithPlayer() {
            // Set in the constructor, which runs before onCreate reads it.
            player = new Player();
        }
    }

    /** A device with the HTC player installed (and no other); its service answers every call. */
    public static class WithHtcPlayer extends DeviceApplication {
        public WithHtcPlayer() {
            // A plain Binder, so the shadow's bind hands the application a binder with no
            // interface of its own.
            htcPlayer = new Binder();
        }
    }

    /** The stock player's service; it keeps the calls it gets. */
    static final class Player extends Binder implements IMediaPlaybackService {
        /**
         * Each call in arrival order, such as "open [11]" or "seek 30", for tests to compare.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Attaching the interface under its descriptor lets a caller's queryLocalInterface, and so
         * the generated asInterface, return this object directly instead of a proxy.
         */
        Player() { attachInterface(this, "com.android.music.IMediaPlaybackService"); }
        public android.os.IBinder asBinder() { return this; }
        public void open(long[] list, int position) { calls.add("open " + Arrays.toString(list)); }
        /**
         * Fixed answers: the queue position is always 0 and the player never reports playing.
         */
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
}
