package com.prilaren.voicecommander;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.audiofx.NoiseSuppressor;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.engine.Digit;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.AudioRecorder;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * Recording thread that captures microphone audio and delivers it to the
 * appropriate recognition engine. Started and controlled by
 * {@link RecognitionController}.
 *
 * <p>The thread records at either 8 kHz or 16 kHz, depending on whether the
 * 16 kHz model is enabled. Captured frames are fed into either the VSR engine
 * or the digit engine, depending on the current mode. Feeding continues until
 * one of the following terminating conditions is met:
 *
 * <ul>
 *   <li>The engine returns a final status</li>
 *   <li>The fed audio exceeds the configured time-out</li>
 *   <li>The controller sets the shared {@code stopRequested} flag</li>
 *   <li>An error occurs in the audio input chain or the engine</li>
 * </ul>
 */
final class AudioRecordThread extends Thread
{
    /**
     * Outer recognizer-session controller that owns this thread and
     * provides access to shared state (recognizing flag, digit mode,
     * handler, etc.).
     */
    final RecognitionController session;

    /**
     * The number of milliseconds of audio data processed per loop
     * iteration.
     */
    static final int FRAME_LEN = 80;

    /**
     * Creates a recording thread for the given controller.
     *
     * @param controller the controller that owns this recording thread
     */
    AudioRecordThread(RecognitionController controller)
    {
        this.session = controller;
    }

    /**
     * Main body of the recording thread.
     *
     * <p>Raises this thread's priority to
     * {@link android.os.Process#THREAD_PRIORITY_AUDIO} (-16) and configures
     * the microphone for 8 kHz or 16 kHz input based on the current language
     * resource. On system level 410 and above it also disables the default
     * noise-suppressor effect of the recording session.
     *
     * <p>Audio is then read in a loop of {@link #FRAME_LEN}-millisecond
     * frames. While recognizing, each frame is fed into the engine through
     * {@code Vsr.AddSample_Nio} or {@code Digit.AddSample_Nio}.
     *
     * <p>When recognition finishes, the thread:
     *
     * <ul>
     *   <li>Stores the VSR history CM data in memory and in a private file
     *       (VSR mode only)</li>
     *   <li>Broadcasts {@link ActionNames#ACTION_PROGRESS_STOP} locally</li>
     *   <li>Posts the recognition result to the controller's handler</li>
     * </ul>
     */
    @Override
    public final void run()
    {
        // Result codes used below: 17 still running, 0 final result, 4 engine code or time-out, 3
        // engine error, 5 audio input failure.
        int bufferSize;
        // 17 while recording goes on; otherwise the result code sent to the handler
        int result = 17;

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        int sampleRate;
        boolean bVSR16k = LangResourceHelper.is16kEnabled();

        if(bVSR16k == true)
        {
            // Bytes per frame at 16-bit samples: 80 ms × 16 samples/ms × 2 = 2560; at 8 kHz, 80 ×
            // 8 × 2 = 1280.
            bufferSize = FRAME_LEN*16*2;
            sampleRate = 16000;
        }
        else
        {
            bufferSize = FRAME_LEN*8*2;
            sampleRate = 8000;
        }

        Logger.info("***** new AudioRecord() object");
        AudioRecorder audioRecord = new AudioRecorder();
        int audioSource;
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // VOICE_RECOGNITION exists from API level 7; older systems fall back to the plain
        // microphone.
        if(SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1)
        {
            audioSource = android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION;
        }
        else
        {
            audioSource = android.media.MediaRecorder.AudioSource.MIC;
        }
        Logger.info("***** Record audio source = %d", audioSource);
        // On failure the result is set to 5, so the feed loop never runs. Recording is still
        // attempted, and release and the result message still happen below.
        if(!audioRecord.create(audioSource, sampleRate, bufferSize, 100))
        {
            Logger.error("Start AudioRecord() failed");
            result = 5;
        }
        Logger.info("***** new AudioRecord() object OK");
        
        // The effect is switched off only when the platform wrapper exposes an AudioRecord and a
        // suppressor can be created for its session.
        if (SystemUtils.getSdkLevel() >= 410)
        {
            AudioRecord audioRecord_instance = audioRecord.getAudioRecord();
            if(audioRecord_instance != null)
            {
            	int audioSessionId = audioRecord_instance.getAudioSessionId();
                if(NoiseSuppressor.isAvailable())
                {
                	NoiseSuppressor ns = NoiseSuppressor.create(audioSessionId);
                	if(ns != null)
                	{
                		if(ns.getEnabled() == true)
                		{
                            Logger.info("Disable the default NoiseSuppressor.");
                			// Both branches disable the suppressor; they differ only in the log
                			// line.
                			ns.setEnabled(false);
                		}
                		else
                		{
                			Logger.info("Default NoiseSuppressor is not enable.");
                			ns.setEnabled(false);
                		}

                	}
                	else
                	{
                		Logger.info("Can't create NoiseSuppressor.");
                	}
                }
                else
                {
                	Logger.info("NoiseSuppressor is not available.");
                }
            }
        }

        Logger.info("***** AudioRecord.startRecording()");
        if(!audioRecord.startRecording())
        {
            Logger.error("Start recorder failed!");
            result = 5;
        }
        Logger.info("***** AudioRecord.startRecording() OK");

        int processedTime = 0;
        int holdFrames = 0;
        ByteBuffer buffer;

        // Any failure above leaves result at 5, so this loop is skipped, but the history save,
        // progress-stop broadcast and result message below still run.
        while(this.session.stopRequested == false &&
              result == 17)
        {
            buffer = audioRecord.getWaveData();
            // A null frame ends the session with code 5.
            if(buffer == null)
            {
                Logger.error("Get wave data failed");
                result = 5;
                break;
            }

            // Feed the engine only while recognizing and no frames are held.
            if(holdFrames-- > 0 || !this.session.recognizing)
            {
                // Frames read while not recognizing are discarded, so the recorder keeps being
                // drained.
                continue;
            }

            int runResult;
            // The engine call, wave dump and result mapping run under the class lock, so they do
            // not interleave with other code that locks RecognitionController.class.
            synchronized(RecognitionController.class)
            {
                if(this.session.digitMode == true)
                {
                    int[] arrValue;

                    arrValue = Digit.AddSample_Nio(this.session.recognizerHandle,
                        buffer);

                    if(arrValue == null)
                    {
                        // -7 is not one of the digit pass-through codes, so a null from the engine
                        // falls to the default case and ends the session with 3.
                        runResult = -7;
                    }
                    else
                    {
                        runResult = arrValue[0];
                    }
                }
                else
                {
                    int[] arrValue;

                    arrValue = Vsr.AddSample_Nio(this.session.recognizerHandle,buffer);

                    if(arrValue == null)
                    {
                        // Likewise -122 falls to the VSR default case and ends the session with 3.
                        runResult = -122;
                    }
                    else
                    {
                        runResult = arrValue[0];
                    }
                }

                if(this.session.waveWriter != null)
                {
                    try
                    {
                        this.session.waveWriter.writeBuffer(buffer);
                    }
                    catch(Exception e)
                    {
                        Logger.info("Feed wave data into file failed", e);
                    }
                }

                // Digit engine: -3 and -14 keep feeding, -5 ends with 4, -4 ends with 0, and
                // anything else ends with 3.
                if(this.session.digitMode == true &&
                        runResult != -3 &&
                        runResult != -14)
                {
                    switch(runResult)
                    {
                    case -5:
                        result = 4;
                        break;

                    case -4:
                        result = 0;
                        break;

                    default:
                        Logger.error("Feed wave data into digit engine failed: %d", runResult);
                        result = 3;
                        break;
                    }
                }
                else if(this.session.digitMode == false &&
                        runResult != -3 &&
                        runResult != -31)
                {
                    switch(runResult)
                    {
                    case -2:
                        result = 4;
                        break;

                    case 0:
                        result = 0;
                        break;

                    default:
                        Logger.error("Feed wave data into Vsr engine failed: %d", runResult);
                        result = 3;
                        break;
                    }
                }
                else
                {
                    // Only frames that reached the engine count toward the time-out: 8000 ms / 80
                    // ms = 100 fed frames.
                    processedTime += FRAME_LEN;
                    if(processedTime >= (this.session.digitMode?
                        this.session.digitTimeout:this.session.vsrTimeout))
                    {
                        result = 4;
                    }
                }
            }
        }

        // Released however the loop ended, and cleared so a later session dumps only if debug
        // logging reopens a writer.
        if(this.session.waveWriter != null)
        {
            try
            {
                this.session.waveWriter.finish();
            }
            catch(IOException e)
            {
                Logger.error("Release wave file failed", e);
            }
            this.session.waveWriter = null;
        }

        // History is saved after every VSR session, including sessions ended by stop, time-out or
        // error.
        if(this.session.digitMode == false)
        {
            int[] mean = Vsr.GetHistoryCM(this.session.recognizerHandle);
            Logger.debug("Vsr.GetHistoryCM() return "+mean); 
            if(mean != null)
            {
                ObjectOutputStream oout = null;
                
                try
                {
                    FileOutputStream fout;
                    if(bVSR16k == true)
                    {
                        // The memory cache is updated before the file is opened, so a failed write
                        // still leaves the next session's data in memory.
                        RecognitionController.historyCache16 = mean;
                        // MODE_PRIVATE replaces the previous file content.
                        fout = this.session.voiceCommander.openFileOutput("CMS_Cache16.bin", Context.MODE_PRIVATE);
                    }
                    else
                    {
                        RecognitionController.historyCache8 = mean;
                        fout = this.session.voiceCommander.openFileOutput("CMS_Cache8.bin", Context.MODE_PRIVATE);
                    }
                    oout = new ObjectOutputStream(fout);
                    oout.writeObject(mean);
                    oout.flush();
                }
                catch(Exception e)
                {
                    Logger.debug("", e);
                }
                finally
                {
                    if(oout != null)
                    {
                        try
                        {
                            oout.close();
                        }
                        catch (IOException ioe)
                        {
                        	Logger.debug("", ioe);
                        }
                    }
                }
            }
        }

        Logger.info("***** release AudioRecord object 2");
        // The recorder is stopped and released even when create or start failed earlier.
        audioRecord.stop();
        audioRecord.release();

        Intent intent = new Intent(ActionNames.ACTION_PROGRESS_STOP);
        LocalBroadcastManager.getInstance(this.session.voiceCommander).sendBroadcast(intent);

        /*
         * Post the recording result so the upper layer can act on the
         * outcome of this recognition session.
         */
        if(this.session.handler != null)
        {
            // After a stop request the loop exits with result still 17, and stopRecognition has
            // already set requestId to 58, so the message carries 17 and 58.
            this.session.handler.sendMessage(this.session.handler.obtainMessage(
                    6,
                    result, this.session.requestId));
        }
    }
}
