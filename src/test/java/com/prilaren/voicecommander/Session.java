package com.prilaren.voicecommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.cvc.config.ActionNames;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the service as the activity starts it and feeds speech (each recording hears
 * the next phrase given to say, then silence; see the engine stand-in).
 */
final class Session {
    final List<Intent> sent = new ArrayList<>();
    /** Stream types of the tracks that played something. */
    final List<Integer> streams = new java.util.concurrent.CopyOnWriteArrayList<>();
    VoiceCommander service;
    private ServiceController<VoiceCommander> controller;
    private final ArrayDeque<String> phrases = new ArrayDeque<>();
    private final Map<AudioRecord, String> heard = new IdentityHashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    Session() {
        // App statics outlive a test in the shared sandbox; a new process has no activity yet.
        ReflectionHelpers.setStaticField(VoiceCommanderActivity.class, "createdCount", 0);
        ReflectionHelpers.setStaticField(VoiceCommanderActivity.class, "resumedCount", 0);
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(ActionNames.ACTION_CHANGE_STATE);
        filter.addAction(ActionNames.ACTION_SHOW_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ShadowAudioTrack.addAudioDataListener(this::played);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(java.nio.ByteBuffer buffer, int size, boolean blocking) {
                synchronized (Session.this) {
                    String left = heard.containsKey(record) ? heard.get(record)
                            : phrases.isEmpty() ? "" : phrases.poll();
                    for (int i = 0; i < size / 2; i++) {
                        char c = i < left.length() ? left.charAt(i) : 0;
                        buffer.put(i * 2, (byte) c).put(i * 2 + 1, (byte) (c >> 8));
                    }
                    heard.put(record, left.substring(Math.min(left.length(), size / 2)));
                }
                return size;
            }
        });
    }

    private void played(AudioTrack track, byte[] data, android.media.AudioFormat format) {
        int stream = android.media.AudioAttributes.toLegacyStreamType(track.getAudioAttributes());
        if (!streams.contains(stream))
            streams.add(stream);
    }

    /** The next recordings hear these phrases, one each. */
    synchronized void say(String... text) {
        phrases.addAll(java.util.Arrays.asList(text));
    }

    /** Starts the service as the activity does, and waits for the licensing stand-in's refusal. */
    VoiceCommander start(boolean activityOn) {
        Context app = RuntimeEnvironment.getApplication();
        // A device always has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent intent = new Intent(app, VoiceCommander.class)
                .putExtra("com.prilaren.cvc.ActivityState", activityOn);
        controller = Robolectric.buildService(VoiceCommander.class, intent).create().startCommand(0, 1);
        service = controller.get();
        idleUntil(() -> hasError(105));
        return service;
    }

    /** Starts the service with the activity on and gives it the licensed answer: the greeting follows. */
    VoiceCommander startLicensed() {
        start(true);
        service.licenseCallback.a();
        return service;
    }

    /** Ends the service, so that it hears no broadcast of a later test. */
    void stop() {
        if (controller != null)
            controller.destroy();
        idle(100);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    int count(int state) {
        int n = 0;
        for (Intent i : new ArrayList<>(sent))
            if (ActionNames.ACTION_CHANGE_STATE.equals(i.getAction())
                    && i.getIntExtra("com.prilaren.cvc.State", -1) == state)
                n++;
        return n;
    }

    boolean hasError(int code) {
        for (Intent i : new ArrayList<>(sent))
            if (ActionNames.ACTION_SHOW_ERROR.equals(i.getAction())
                    && i.getIntExtra("com.prilaren.cvc.ErrorCode", 0) == code)
                return true;
        return false;
    }

    static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // the clock runs as the app's threads do
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app run for about this long. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }
}
