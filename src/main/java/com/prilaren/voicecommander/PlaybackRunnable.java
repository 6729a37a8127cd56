/*
 * Body of the playback thread. It creates the audio output for the chosen stream and rate and
 * announces the start to the handler. It then writes the byte buffers that pendingBuffers receives
 * until playback is stopped, or until the queue is empty and the data thread has ended. At the end
 * it releases the output and, when notifyOnEnd is set, posts MSG_PLAY_STATUS with a result code
 * and the current sequence id.
 */
package com.prilaren.voicecommander;

import android.os.Process;

import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.HeadsetConnector;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

final class PlaybackRunnable implements Runnable {
    final PlaybackController owner;

    PlaybackRunnable(PlaybackController playbackController) {
        owner = playbackController;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        Logger.info("playback thread into");

        int nAudioStreamType, nSampleRate;
        boolean isCreated;
        int ret;

        // Releases any output left from an earlier run before creating a new one.
        owner.audioOutput.release();
        owner.audioOutput.reset();

        nAudioStreamType = VoiceCommanderApplication.audioStream;

        // When the language override is on, output goes to the Bluetooth SCO stream instead of the
        // application's stream.
        if (LangResourceHelper.isOverride()) {
            nAudioStreamType = HeadsetConnector.getStreamBluetoothSco();
        }

        if (owner.needs8kHz()) nSampleRate = 8000;
        else nSampleRate = 16000;

        if (nSampleRate == 8000)
            isCreated = owner.audioOutput.create(nAudioStreamType);
        else
            isCreated = owner.audioOutput.create(nAudioStreamType, 16000);

        if (!isCreated) {
            Logger.error("fail to create AudioTrack object.");
            // Result codes sent as arg1 of MSG_PLAY_STATUS: 7 means the output could not be
            // created, 1 means stopped, and 0 means played to the end.
            ret = 7;
        } else {
            Logger.debug("WavePlay nAudioStreamType = %d, sample rate = %d", nAudioStreamType, nSampleRate);

            if (!owner.playing) {
                ret = 1;
            } else {
                // A message whose what is Integer.MIN_VALUE tells the handler that playback has
                // begun.
                owner.handler.sendMessage(owner.handler.obtainMessage(Integer.MIN_VALUE));
                // Reset here; onAudioData adds half of each delivered byte size.
                owner.frameCount = 0;
                owner.audioOutput.play();

                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }

                while (owner.playing) {
                    byte[] buf = null;
                    synchronized (owner.pendingBuffers) {
                        if (!owner.pendingBuffers.isEmpty()) {
                            buf = (byte[]) owner.pendingBuffers.removeFirst();
                        }
                    }

                    // An empty queue ends the loop only once the data thread is gone. Otherwise
                    // the loop waits 1 ms and polls again.
                    if (buf != null)
                        owner.audioOutput.write(buf);
                    else if (owner.dataThread == null || !owner.dataThread.isAlive())
                        break;
                    else SystemUtils.sleep(1);
                }

                Logger.debug("mCountFrames=%d", owner.frameCount);

                // drain runs only on a natural end. A stop skips it so that queued audio is not
                // played out.
                if (!owner.playing) ret = 1;
                else {
                    owner.audioOutput.drain();
                    ret = 0;
                }
            }
        }

        owner.audioOutput.release();
        if (owner.notifyOnEnd && owner.handler != null) {
            // sequenceId is read at send time, so it carries the id of the latest startPlayback.
            owner.handler.sendMessage(owner.handler.obtainMessage(
                    PlaybackController.MSG_PLAY_STATUS, ret, PlaybackController.sequenceId));
        }

        Logger.info("playback thread leave");
    }
}
