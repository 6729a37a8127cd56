/*
 * Advances the recording progress on its own thread until stopRequested is set, posting a running
 * total through sendUiMessage with code 3.
 */
package com.prilaren.utility;

final class UpdateProgressRunnable implements Runnable {
    final VoiceRecorder owner;

    UpdateProgressRunnable(VoiceRecorder recorder) {
        owner = recorder;
    }

    public final void run() {
        int recordDuration;
        Logger.info("Start UpdateProgressRunnable");

        recordDuration = 0;

        while (!owner.stopRequested) {
            VoiceRecorder.sleepBriefly();
            // Adds a tenth of recordRate on each pass: at REC_16K the total goes 1600, 3200, 4800
            // and so on.
            recordDuration += owner.recordRate.getSampleRate() / 10;
            owner.sendUiMessage(3, Integer.valueOf(recordDuration));
        }

        Logger.info("End UpdateProgressRunnable");
    }
}
