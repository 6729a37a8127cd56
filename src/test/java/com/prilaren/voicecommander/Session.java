/*
 * A test harness that starts the VoiceCommander service and its Daemon in Robolectric. The
 * microphone is fed from a queue that say() fills, and audio track output is decoded back into
 * text. Local broadcasts are recorded so tests can wait on state changes. waitFor is the pump for
 * everything: it starts requested services, advances the main looper and sleeps, so background
 * threads can run. Tests usually call listening() or startLicensed(), then say(), waitFor() and
 * close(). holdIn blocks audio output in one state.
 */
package com.prilaren.voicecommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import android.provider.Settings;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.daemon.Daemon;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the VoiceCommander service as Android would, feeds the microphone with
 * phrases in the engine stand-in's encoding (one character per sample, then silence), and keeps
 * what the app says (its AudioTrack output, read back as text) and the broadcasts it sends.
 */
final class Session {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver set up in the constructor, in arrival order;
     * lastBroadcast reads it from the end.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Written from the audio callback thread and read by spoken(), so both lock on it.
     */
    final StringBuilder spoken = new StringBuilder();
    /** Stream types of the tracks that played something. */
    final List<Integer> streams = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Written by say() on the test thread and drained by the recording thread, so both lock on it.
     */
    private final ArrayDeque<Short> mic = new ArrayDeque<>();
    ServiceController<VoiceCommander> controller;
    VoiceCommander service;
    Daemon daemon;
    VoiceCommanderActivity activity;
    org.robolectric.android.controller.ActivityController<VoiceCommanderActivity> activityController;

    Session() {
        // This must run before the receiver is registered, because it clears the broadcast manager
        // singleton; registering first would leave the receiver on an instance that is thrown
        // away.
        freshProcess();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // A duplicate leaves the caller's buffer position untouched, and samples are
                // written 16-bit little-endian at absolute offsets.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < sizeInBytes / 2; i++)
                    out.putShort(i * 2, next());
                // The full size is always reported, because the queue returns silence once it is
                // empty.
                return sizeInBytes;
            }

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++)
                    audioData[offsetInShorts + i] = next();
                return sizeInShorts;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            // Reduces the track's attributes to a legacy stream type, so tests can check which
            // stream played.
            int stream = android.media.AudioAttributes.toLegacyStreamType(track.getAudioAttributes());
            if (!streams.contains(stream))
                streams.add(stream);
            ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
            synchronized (spoken) {
                while (b.remaining() >= 2) {
                    // Each 16-bit sample is read back as one character, which mirrors how say()
                    // encodes phrases.
                    char c = (char) b.getShort();
                    if (c >= ' ' && c < 0x7f) // the beep's samples are no text
                        spoken.append(c);
                }
            }
        });
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded; broadcasts with other actions never reach the list.
        for (String action : new String[] {ActionNames.ACTION_CHANGE_STATE, ActionNames.ACTION_SHOW_ERROR,
                ActionNames.ACTION_PROGRESS_START, ActionNames.ACTION_PROGRESS_STOP, ActionNames.ACTION_OPEN_HELP,
                ActionNames.ACTION_MAKE_CALL, ActionNames.ACTION_MUSIC_CONTROL, ActionNames.ACTION_SET_PROGRESS_MAX})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private short next() {
        synchronized (mic) {
            // Silence (0) once the queue runs dry, so the reader never blocks or fails.
            return mic.isEmpty() ? 0 : mic.poll();
        }
    }

    /** Queues phrases that the microphone hears, each followed by silence. */
    void say(String... phrases) {
        synchronized (mic) {
            for (String phrase : phrases) {
                for (char c : phrase.toCharArray())
                    mic.add((short) c);
                // 2560 silent samples follow each phrase, so "pause" queues 5 + 2560 = 2565
                // samples.
                for (int i = 0; i < 2560; i++)
                    mic.add((short) 0);
            }
        }
    }

    String spoken() {
        synchronized (spoken) {
            return spoken.toString();
        }
    }

    /** Creates and starts the service, as Android would, with the Daemon that it starts. */
    Session start() {
        return start(false);
    }

    /** The same, started as the screen starts it, telling whether the screen is on. */
    Session start(boolean activityOn) {
        // A device always has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        Intent intent = new Intent(app, VoiceCommander.class).putExtra("com.prilaren.cvc.ActivityState", activityOn);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(VoiceCommander.class, intent).create().startCommand(0, 1);
        service = controller.get();
        return this;
    }

    /** Starts the services that the app asked for (the Daemon), as Android would. */
    private void startRequestedServices() {
        Intent intent;
        // Drains every queued start; starts for any service other than the Daemon are thrown away.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent() != null && Daemon.class.getName().equals(intent.getComponent().getClassName())) {
                // The Daemon is created only once, and later starts go to the same instance
                // through onStartCommand.
                if (daemon == null)
                    daemon = Robolectric.buildService(Daemon.class, intent).create().get();
                daemon.onStartCommand(intent, 0, 1);
            }
    }

    /** Gives the service the licensed answer, as the licensing service would. */
    Session licensed() {
        // The licensing answer is given only after the service has sent an ACTION_SHOW_ERROR
        // broadcast.
        waitFor(() -> lastBroadcast(ActionNames.ACTION_SHOW_ERROR) != null);
        new LicenseCallback(service).a();
        return this;
    }

    /** Runs the main looper until the condition holds (or fails after 60 s). */
    void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the condition often depends on real threads.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Starting requested services on each round lets a Daemon requested mid-wait start
            // without a separate step.
            startRequestedServices();
            // Advances the paused looper's clock by 10 ms, then sleeps 10 ms of real time so that
            // worker threads make progress too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Ends the screen, the service and the Daemon, as when the process goes. */
    void close() {
        // The activity may already be destroyed by screenEnds, and it is not destroyed twice.
        if (activityController != null && !activity.isDestroyed())
            activityController.pause().stop().destroy();
        if (controller != null)
            controller.destroy();
        if (daemon != null)
            daemon.onDestroy();
        // Runs whatever the destroy calls posted, so nothing is left for the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Started with the screen on and licensed: the greeting follows. */
    VoiceCommander startLicensed() {
        return start(true).licensed().service;
    }

    /** Lets the app run for about this long. */
    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Goes through waitFor, so the looper and services keep running during the wait.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    int count(int state) {
        int n = 0;
        // Counts only ACTION_CHANGE_STATE broadcasts whose state extra matches; a missing extra
        // reads as -1.
        for (Intent i : broadcasts)
            if (ActionNames.ACTION_CHANGE_STATE.equals(i.getAction())
                    && i.getIntExtra("com.prilaren.cvc.State", -1) == state)
                n++;
        return n;
    }

    /** Sends a local broadcast, as the screen does. */
    void send(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
    }

    /** Licensed, with the Daemon's data loaded and the screen shown: the session greets and listens. */
    Session listening() {
        // start() is not the screen-on variant; the screen is built below, after the load.
        start().licensed();
        // The loader takes the Daemon's later data only while no screen is resumed, so the
        // screen comes after the load.
        CommandLoader l = service.musicController;
        // Ready once all database files exist, the loader thread is absent or finished, and it has
        // loaded the version that matches the current file time.
        waitFor(() -> DatabaseManager.allFilesExist(app) && (l.thread == null || !l.thread.isAlive())
                && l.lastDbVersion == DatabaseManager.getDbFileTime(app, 0x3F));
        activityController = Robolectric.buildActivity(VoiceCommanderActivity.class).setup();
        activity = activityController.get();
        waitFor(() -> lastBroadcast(ActionNames.ACTION_PROGRESS_START) != null);
        return this;
    }

    Intent lastBroadcast(String action) {
        // Searches from the newest broadcast back, so the latest one with this action wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        return null;
    }

    boolean sawState(int state) {
        return count(state) > 0;
    }

    /**
     * Each test is a new process for the app (within a test class, whose tests share a JVM): clears the statics that the app's process keeps (the
     * local broadcaster with its receivers, the running Daemon, the checked database files, the
     * created and resumed screens), which would otherwise carry one test's service, Daemon and files into the next.
     */
    static void freshProcess() {
        // Clearing the singleton drops every receiver registered in the previous test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Daemon.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "binFilesVerified", false);
        ReflectionHelpers.setStaticField(VoiceCommanderActivity.class, "resumedCount", 0);
        ReflectionHelpers.setStaticField(VoiceCommanderActivity.class, "createdCount", 0);
    }

    /**
     * Once the screen has finished itself, ends it as Android would, and lets the clock run on
     * (the paused main looper runs delayed messages only then).
     */
    void screenEnds() {
        waitFor(() -> activity.isFinishing());
        activityController.pause().stop().destroy();
        // Idling for a second of looper time lets the delayed messages that the destroy scheduled
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * From now on, what the service says in this state waits until its playback is stopped (or
     * holdIn(-1)): the screen stays up for a tap, as while a user looks at it.
     */
    void holdIn(int state) {
        // holdState starts at -2, so the listener is registered only on the first call; later
        // calls only change the state it checks.
        if (holdState == -2)
            ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
                long end = System.currentTimeMillis() + 20000;
                // Blocks the audio callback thread for up to 20 s while the service stays in the
                // held state with its voice player playing, which holds back later output.
                while (service.state == holdState && service.voicePlayer.playing && System.currentTimeMillis() < end)
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
            });
        holdState = state;
    }

    /**
     * Volatile because the audio callback thread reads it while the test thread writes it.
     */
    private volatile int holdState = -2;
}
