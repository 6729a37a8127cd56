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
import com.prilaren.daemon.Daemon;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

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
    final Context app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final StringBuilder spoken = new StringBuilder();
    private final ArrayDeque<Short> mic = new ArrayDeque<>();
    ServiceController<VoiceCommander> controller;
    VoiceCommander service;
    Daemon daemon;
    VoiceCommanderActivity activity;

    Session() {
        if (System.getProperty("showlog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < sizeInBytes / 2; i++)
                    out.putShort(i * 2, next());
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
            ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
            synchronized (spoken) {
                while (b.remaining() >= 2) {
                    char c = (char) b.getShort();
                    if (c >= ' ' && c < 0x7f) // the beep's samples are no text
                        spoken.append(c);
                }
            }
        });
        IntentFilter filter = new IntentFilter();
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
            return mic.isEmpty() ? 0 : mic.poll();
        }
    }

    /** Queues a phrase that the microphone hears, followed by silence. */
    void say(String phrase) {
        synchronized (mic) {
            for (char c : phrase.toCharArray())
                mic.add((short) c);
            for (int i = 0; i < 2560; i++)
                mic.add((short) 0);
        }
    }

    String spoken() {
        synchronized (spoken) {
            return spoken.toString();
        }
    }

    /** Creates and starts the service, as Android would, with the Daemon that it starts. */
    Session start() {
        endPrevious();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        controller = Robolectric.buildService(VoiceCommander.class).create().startCommand(0, 1);
        service = controller.get();
        return this;
    }

    /** Starts the services that the app asked for (the Daemon), as Android would. */
    private void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent() != null && Daemon.class.getName().equals(intent.getComponent().getClassName())) {
                if (daemon == null)
                    daemon = Robolectric.buildService(Daemon.class, intent).create().get();
                daemon.onStartCommand(intent, 0, 1);
            }
    }

    /** Gives the service the licensed answer, as the licensing service would. */
    Session licensed() {
        waitFor(() -> lastBroadcast(ActionNames.ACTION_SHOW_ERROR) != null);
        new LicenseCallback(service).a();
        return this;
    }

    /** Runs the main looper until the condition holds (or fails after 20 s). */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Sends a local broadcast, as the screen does. */
    void send(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
    }

    /** Licensed, with the screen shown: the session greets and listens. */
    Session listening() {
        start().licensed();
        activity = Robolectric.buildActivity(VoiceCommanderActivity.class).setup().get();
        // silence can end the recognition between two looks at the flag
        waitFor(() -> service.recognizerController.recognizing || lastBroadcast(ActionNames.ACTION_PROGRESS_START) != null);
        return this;
    }

    Intent lastBroadcast(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        return null;
    }

    boolean sawState(int state) {
        for (Intent i : broadcasts)
            if (ActionNames.ACTION_CHANGE_STATE.equals(i.getAction())
                    && i.getIntExtra("com.prilaren.cvc.State", -1) == state)
                return true;
        return false;
    }

    private static Session previous;

    /** Ends the service of an earlier test's session, so that it hears no broadcast of this one. */
    private void endPrevious() {
        if (previous != null && previous.controller != null)
            previous.controller.destroy();
        previous = this;
    }
}
