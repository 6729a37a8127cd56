/*
 * Runs one recording session for a VoiceRecorder on its own thread. It pauses the shared playback
 * callback, opens an AudioRecorder, starts the progress thread, and posts each read buffer to the
 * owner's handler until stopRequested is set. It then stops and releases the recorder and waits
 * for playback to stop. Finally it posts a last message carrying the frame count and whether the
 * session was cancelled.
 */
package com.prilaren.utility;

import android.os.Process;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.voicecommander.PlaybackController;

final class RecordRunnable implements Runnable {
    final VoiceRecorder owner;

    RecordRunnable(VoiceRecorder recorder) {
        owner = recorder;
    }

    public final void run() {
        boolean isCanceled;
        int frameCount;
        Logger.info("Start RecRunnable");
        // Posted before the progress-bar reset and before playback is paused.
        owner.handler.sendMessage(owner.handler.obtainMessage(16000));
        owner.sendUiMessage(2, null);

        frameCount = 0;
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        PlaybackController gCallback = LangResourceHelper.getCallback();
        if (gCallback != null) {
            gCallback.speakEnd();
            gCallback.startPlayback(false, true);
        }

        // A stop requested before this point skips recording but still runs the cleanup and sends
        // the final message.
        if (!owner.stopRequested) {
            // Releases a recorder left over from an earlier session before creating a new one.
            if (owner.recorder != null) {
                owner.recorder.release();
                owner.recorder = null;
                VoiceRecorder.sleepBriefly();
            }

            owner.recorder = new AudioRecorder();
            // Samples in 80 ms: at REC_16K this is 80*16000/1000 = 1280, and init receives 2560.
            int nFrameSize = 80 * owner.sampleRate.getSampleRate() / 1000;
            owner.recorder.init(owner.sampleRate.getSampleRate(), nFrameSize * 2);

            // If init or startRecording fails, the loop is skipped and the session ends at once
            // with frameCount 0.
            if (owner.recorder.isInitialized()) {
                if (owner.recorder.startRecording()) {
                    owner.recordThread = new Thread(owner.progressRunnable);
                    owner.recordThread.start();

                    while (!owner.stopRequested) {
                        try {
                            short anBuf[] = owner.recorder.readBuffer();
                            // arg1 carries the frame index. frameCount also grows when a read
                            // throws, so the posted indexes can skip.
                            owner.handler.sendMessage(owner.handler.obtainMessage(16001, frameCount, 0, anBuf));
                        }
                        catch (Exception e) {
                            Logger.error("", e);
                        }
                        frameCount++;
                    }
                }
            }
        }


        if (owner.recorder != null) {
            try {
                Logger.info("Stop record");
                owner.recorder.stop();
                owner.recorder.release();
            }
            catch (Exception e) {
                Logger.error("[run] close fail", e);
            }
        }

        // Cleared even when stop or release threw, so the next session always builds a fresh
        // recorder.
        owner.recorder = null;
        if (gCallback != null) {
            gCallback.stopAndWait(0L);
        }

        Logger.info("m_oRec = null");

        isCanceled = owner.cancelled;
        // arg2 is 1 when the session was cancelled, else 0.
        owner.handler.sendMessage(owner.handler.obtainMessage(16002, frameCount, isCanceled ? 1 : 0));
        Logger.info("End RecRunnable");
    }
}
