/*
 * Body of the data thread that startPlayback starts alongside the playback thread. While the owner
 * is playing, it can open a timestamped WAV recording whose header uses 8 or 16 kHz. It then takes
 * a snapshot of the owner's play items and hands them to the stream manager, and finally finishes
 * the recording and clears it from the owner.
 */
package com.prilaren.voicecommander;

import android.os.Process;

import com.prilaren.cvc.config2.WavWriter;
import com.prilaren.utility.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DataWriterRunnable implements Runnable {
    final PlaybackController owner;

    DataWriterRunnable(PlaybackController playbackController) {
        owner = playbackController;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        Logger.info("Data thread into");

        // startPlayback sets playing before starting this thread. If stopAndWait has already
        // cleared it, nothing is processed.
        if (owner.playing) {
            if (PlaybackController.saveRecording) {
                Locale locale = Locale.getDefault();
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd_HHmmss", locale);
                try {
                    owner.wavWriter = new WavWriter(String.format("CVCPlay_%s.wav", simpledateformat.format(new Date())));
                    // The header rate follows needs8kHz, the same check the playback thread uses
                    // to pick its output sample rate.
                    owner.wavWriter.writeHeader(owner.needs8kHz() ? 8000 : 16000);
                } catch (Exception exception) {
                }
            }

            Object[] items;
            // Copied under the Vector's lock so that enqueue calls on other threads cannot change
            // the array while it is processed.
            synchronized (owner.playItems) {
                items = owner.playItems.toArray();
            }

            owner.streamMgr.processData(items);

            try {
                if (owner.wavWriter != null) {
                    owner.wavWriter.finish();
                    // Cleared so that onAudioData stops writing to the finished file.
                    owner.wavWriter = null;
                }
            } catch (Exception exception) {
            }

            Logger.debug("mCountFrames=%d", owner.frameCount);
        }
        Logger.info("Data thread leave");
    }
}
