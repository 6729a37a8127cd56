package com.prilaren.voicecommander;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.cvc.config2.WavWriter;
import com.prilaren.engine.Digit;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Controls a recognition session of the VoiceCommander service.
 *
 * <p>A session starts either the VSR engine or the digit engine on a
 * recognizer handle and then runs an {@link AudioRecordThread} that feeds
 * microphone audio into that engine. In VSR mode the history CM data is kept
 * in memory and in private files between sessions and handed to the engine
 * before each start.
 */
public class RecognitionController {

    // ==== RecognitionController instance members ====

    /** Reference to the owning VoiceCommander service instance. */
    VoiceCommander voiceCommander = null;

    /** Handler used to post results back to the VoiceCommander. */
    Handler handler = null;

    /** The dedicated audio-recording thread, or {@code null} if idle. */
    private AudioRecordThread recordThread = null;

    /** Recognition time-out in VSR mode, in milliseconds. */
    long vsrTimeout = 0;

    /** Recognition time-out in digit mode, in milliseconds. */
    long digitTimeout = 0;

    /**
     * Engine handle of the recognizer used by this controller.
     * Used by both VSR and digit modes.
     */
    int recognizerHandle = 0;

    /** Request identifier passed back to the handler with the result. */
    int requestId = 58;

    /** {@code true} while the controller is in digit recognition mode. */
    boolean digitMode = false;

    /** Flag to stop the running recording thread. */
    boolean stopRequested = true;

    /** {@code true} while the recognizer is actively running. */
    boolean recognizing = false;

    /** Wave file writer used while debug logging is on; {@code null} otherwise. */
    WavWriter waveWriter = null;

    // ==== Static members ====

    /**
     * Cached history CM data for 8 kHz VSR mode.
     * Initially {@code null}.
     */
    static int[] historyCache8 = null;

    /**
     * Cached history CM data for 16 kHz VSR mode.
     * Initially {@code null}.
     */
    static int[] historyCache16 = null;

    /**
     * Constructor.
     *
     * @param app     the main VoiceCommander service application context
     * @param handler the handler that receives the recognition messages
     */
    public RecognitionController (VoiceCommander app, Handler handler)
    {
        // Every field already has this default; the constructor sets them again, so any new field
        // default needs changing in both places.
        long timeout;

        this.voiceCommander = null;
        this.handler = null;
        this.recordThread = null;
        this.vsrTimeout = 0;
        this.digitTimeout = 0;
        this.recognizerHandle = 0;
        this.requestId = 58;
        this.digitMode = false;
        this.stopRequested = true;
        this.recognizing = false;
        this.waveWriter = null;

        // With no service or no static configuration both time-outs are 0, so the first frame that
        // does not end the session also hits the time-out in the recording loop.
        if(app == null || StaticConfig.getInstance(app) == null)
        {
            timeout = 0;
        }
        else
        {
            // Falls back to 8000 ms when the VCEngineSetting/Timeout entry is not set.
            timeout = StaticConfig.getInt(
                    "VCEngineSetting", "Timeout",
                    8000);
        }
        this.voiceCommander = app;
        this.handler = handler;

        this.vsrTimeout = timeout;
        // Digit sessions get twice the VSR time-out: with the 8000 ms default, 16000 ms.
        this.digitTimeout = timeout*2;
    }

    /**
     * Returns the engine handle of the last started session.
     *
     * @return the recognizer handle
     */
    public final int getRecognizerHandle()
    {
        return this.recognizerHandle;
    }

    /**
     * Returns the recognizer handle if the recording thread is still
     * alive; 0 otherwise.
     *
     * @return the active recognizer handle, or 0 if idle
     */
    public final int getActiveHandle()
    {
        // A handle is reported only while audio is still being fed, so callers see 0 once the
        // thread has ended even though recognizerHandle keeps its value.
        return (this.recordThread != null && this.recordThread.isAlive()) ?
                this.recognizerHandle : 0;
    }

    /**
     * Starts a new recording thread if none is active.
     */
    public final synchronized void startRecordThread()
    {
        // At most one recording thread runs; if one is still alive nothing new is started and the
        // old thread keeps feeding the engine.
        if(this.recordThread == null || !this.recordThread.isAlive() )
        {
            this.recordThread = new AudioRecordThread(this);

            // Cleared before start() so the new thread's loop does not see a stale stop flag and
            // exit at once.
            this.stopRequested = false;
            this.recordThread.start();
        }
    }

    /**
     * Starts a command voice-recognition session using the given recognizer
     * handle and request identifier.
     *
     * @param handle    the engine handle for the command recognizer
     * @param requestId an identifier for this request, passed back
     *                  to the handler when the session ends
     * @return {@code false} in all cases
     */
    public final synchronized boolean startVsr(int handle, int requestId)
    {
        return this.startEngine(false, handle, requestId);
    }

    /**
     * Starts a digit voice-recognition session using the given recognizer
     * handle and request identifier.
     *
     * @param handle    the engine handle for the digit recognizer
     * @param requestId an identifier for this request, passed back
     *                  to the handler when the session ends
     * @return {@code false} in all cases
     */
    public final synchronized boolean startDigit(int handle, int requestId)
    {
        return this.startEngine(true, handle, requestId);
    }

    /**
     * Requests that the current recognition session stop.
     *
     * <p>This method sets a stop signal and waits up to 60 × 50 ms for the
     * audio-recording thread to terminate.
     *
     * @return {@code false} if the running recording thread ended within the
     *         wait; {@code true} otherwise, including when no thread was running
     */
    public final synchronized boolean stopRecognition()
    {
        if(this.recordThread != null && this.recordThread.isAlive())
        {
            // Reset before stopping so the result message the thread posts on exit carries 58
            // instead of the caller's request identifier.
            this.requestId = 58;

            this.stopRequested = true;

            // Check every 50 ms whether the background thread has ended.
            int i = 0;
            // Waits at most 60 × 50 ms = 3 s. The recording thread locks
            // RecognitionController.class, not this instance, so holding this monitor here does
            // not block it.
            while(i < 60 && this.recordThread.isAlive())
            {
                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException ie)
                {
                    // ignored
                }

                i++;
            }
            // The reference is dropped even if the thread is still alive after the wait.
            this.recordThread = null;
            this.recognizing = false;

            // i counts the 50 ms waits; only all 60 of them give true.
            return (i >= 60);
        }
        else
        {
            this.stopRequested = true;
            this.recognizing = false;
            this.recordThread = null;
            return true;
        }
    }

    /**
     * Internal helper that configures and starts a recognition session for
     * either VSR or digit mode.
     *
     * <p>In VSR mode the history CM data is loaded from the private file
     * matching the configured sample rate, if not cached yet, and handed to
     * the engine before it is started. In digit mode the 16 kHz flag is
     * forwarded to the engine and the engine is started directly.
     *
     * @param isDigit   {@code true} starts a digit session; {@code false}
     *                  starts a command VSR session
     * @param handle    the engine handle for the recognizer to use
     * @param requestId an identifier for this request, passed back
     *                  to the handler on completion
     * @return {@code false} in all cases
     */
    private synchronized boolean startEngine(boolean isDigit, int handle, int requestId)
    {
        // Rejected before any field changes, so a bad handle leaves the previous session state
        // intact.
        if(handle == 0)
        {
            Logger.error("Invalid recognizer handle");

            return false;
        }
        else if(this.recognizing == true)
        {
            Logger.error("Previous recognizing still running");

            return false;
        }

        boolean bVSR16k;

        // Stored before the engine and thread start, because the recording thread reads these
        // fields on every frame.
        this.requestId = requestId;
        this.digitMode = isDigit;
        this.recognizerHandle = handle;

        // The same flag picks the engine model, the history cache and file, and the wave-dump
        // rate. The recording thread reads it again for its sample rate.
        bVSR16k = LangResourceHelper.is16kEnabled();

        int result;
        if(this.digitMode == true)
        {
            Digit.SetDigitUse16kModel(bVSR16k);
            result = Digit.StartRecognition(this.recognizerHandle);
        }
        else
        {
            ObjectInputStream oin = null;
            FileInputStream fin = null;
            
            // The file is read only when the in-memory cache for the current rate is empty. After
            // each VSR session the recording thread refills the cache and rewrites the file.
            if((bVSR16k && historyCache16 == null) ||
               (!bVSR16k && historyCache8 == null))
            {
                try
                {
                    if(bVSR16k)
                    {
                        fin = this.voiceCommander.openFileInput("CMS_Cache16.bin");
                    }
                    else
                    {
                        fin = this.voiceCommander.openFileInput("CMS_Cache8.bin");
                    }
                    // The file holds one serialized int[], written by AudioRecordThread with
                    // ObjectOutputStream.
                    oin = new ObjectInputStream(fin);
                    if(bVSR16k)
                    {
                        historyCache16 = (int[])oin.readObject();
                    }
                    else
                    {
                        historyCache8 = (int[])oin.readObject();
                    }

                }
                catch(Exception e)
                {
                	// A missing or unreadable file leaves the cache null, and the session still
                	// starts.
                	if (bVSR16k)
                        historyCache16 = null;
                    else
                    	historyCache8 = null;
                    
                    Logger.debug("", e);
                }
                finally
                {
                    // Closing the ObjectInputStream also closes the underlying file stream;
                    // without one, the file stream is closed itself.
                    if(oin != null)
                    {
                        try
                        {
                            oin.close();
                        }
                        catch (IOException ioe)
                        {
                            Logger.debug("", ioe);
                        }
                    }
                    else if(fin != null)
                    {
                        try
                        {
                            fin.close();
                        }
                        catch (IOException ioe)
                        {
                            Logger.debug("", ioe);
                        }
                    }
                }
            }
            
            int history_result;
            if(bVSR16k)
            {	
            	history_result = Vsr.SetHistoryCM(this.recognizerHandle, historyCache16);
                Logger.debug("m_naMean16k = "+historyCache16);
            }
            else
            {
            	history_result = Vsr.SetHistoryCM(this.recognizerHandle, historyCache8);
                Logger.debug("m_naMean8k = "+historyCache8);
            }
            
            // The SetHistoryCM result is only logged; a failure here does not stop the engine
            // start.
            Logger.debug("Vsr.SetHistoryCM() return %d",history_result);
            
            result = Vsr.StartRecognition(this.recognizerHandle);
        }

        // Both branches reduce to result != 0, whatever the mode.
        if((isDigit == true && result != 0) ||
           (isDigit == false && result != 0))
        {
            Logger.error("Start %s engine failed: %d", (isDigit?"digit":"Vsr"), result);

            if(this.handler != null)
            {
                // Same message code 6 the recording thread posts at the end, with 3 as the result
                // code and the request identifier as arg2.
                this.handler.sendMessage(this.handler.obtainMessage(
                       6,
                       3, this.requestId));
            }

            return false;
        }

        if(this.handler != null)
        {
            // 17 is the same code the recording loop uses while a session is running.
            this.handler.sendEmptyMessage(17);
        }

        // This counts 80 ms frames: the 8000 ms default gives 100, a 16000 ms digit time-out gives
        // 200.
        int frames = (int)((this.digitMode?this.digitTimeout:this.vsrTimeout)/AudioRecordThread.FRAME_LEN);

        Intent intent = new Intent(ActionNames.ACTION_SET_PROGRESS_MAX);
        intent.putExtra("com.prilaren.cvc.ProgressValue", frames);
        LocalBroadcastManager.getInstance(this.voiceCommander).sendBroadcast(intent);

        // The wave dump exists only while debug logging is on. The file name comes from the local
        // time to the second.
        if(Logger.isDebugEnabled() == true)
        {
            try
            {
                Locale locale = Locale.getDefault();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", locale);
                String fileName = String.format("cvc_%s.wav", sdf.format(new Date()));

                this.waveWriter = new WavWriter(fileName);
                // The rate must match the recording thread's, which it derives from the same 16
                // kHz flag.
                this.waveWriter.writeHeader(bVSR16k?16000:8000);
            }
            catch(Exception e)
            {
                Logger.info("Open wave file failed", e);
                // A failed open only turns the dump off; recognition still goes ahead.
                this.waveWriter = null;
            }
        }

        // Notify listeners that recognition progress has started.
        intent = new Intent(ActionNames.ACTION_PROGRESS_START);
        LocalBroadcastManager.getInstance(this.voiceCommander).sendBroadcast(intent);

        // Set before the thread starts, because the thread discards frames while this is false.
        this.recognizing = true;

        this.startRecordThread();

        // Success also returns false, so callers cannot use the return value to detect a failed
        // start.
        return false;
    }
}
