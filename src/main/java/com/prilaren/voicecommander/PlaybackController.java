package com.prilaren.voicecommander;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.cvc.config2.WavWriter;
import com.prilaren.voicecommander.RUS.R;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.engine.AudioSink;
import com.prilaren.engine.DataResolver;
import com.prilaren.engine.PlayStreamMgr;
import com.prilaren.utility.AudioTrackWrapper;
import com.prilaren.utility.Logger;
import com.prilaren.utility.MapInfo;
import com.prilaren.utility.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Plays a queue of prompts, synthesized text, stored waves and beeps. Each queued item is two
 * entries in playItems: an int[] holding the type, then its payload. startPlayback runs a data
 * thread, which feeds a snapshot of the queue to PlayStreamMgr, and a play thread, which writes
 * the returned audio to audioOutput. This class is also the engine's AudioSink and DataResolver.
 */
public final class PlaybackController implements AudioSink, DataResolver {
    /**
     * Static, so it is shared by every instance. startPlayback increments it unless noSeq is set,
     * and it is sent as arg2 of MSG_PLAY_STATUS.
     */
    static int sequenceId = 0;

    // 預錄指令
    private static final int PROMPT_TYPE = 0;

    // 單一合成語音指令
    private static final int SPEECH_TYPE = 1;

    // 單一錄音指令
    private static final int WAV_TYPE = 2;

    // 合成語音指令（預先轉成語音文字）
    private static final int SPEECH_SMS_TYPE = 3;

    // 系統蜂鳴聲
    private static final int BEEP_TYPE = 4;

    /**
     * arg1 is 0 when playback finished or the queue was empty, 1 when it was stopped, and 7 when
     * the AudioTrack could not be created. arg2 is sequenceId.
     */
    static final int MSG_PLAY_STATUS = 5; //PLAY_STATUS

    Thread dataThread;
    private Thread playThread;
    PlayStreamMgr streamMgr;
    private Runnable dataRunnable;
    private Runnable playRunnable;

    /**
     * Entries alternate as int[]{type} then payload. Every access locks on this Vector itself.
     */
    Vector playItems;
    Context context;
    Handler handler;
    private Application application;

    WavWriter wavWriter = null;
    /**
     * When set, the data thread also writes each playback to a wav file.
     */
    static boolean saveRecording = false;

    /**
     * Static, so the first constructor with a non-null context loads it for all instances. It
     * stays null if loading fails.
     */
    private static short[] beepSamples = null;

    /**
     * Returned by getMode. clearQueue does not reset it, so a speak method that does not set it
     * leaves the previous value in place.
     */
    private int resultType = 1;
    AudioTrackWrapper audioOutput = new AudioTrackWrapper();

    boolean notifyOnEnd = true;
    /**
     * The engine thread fills this in onAudioData and the play thread drains it. Both lock on the
     * list itself.
     */
    LinkedList pendingBuffers = new LinkedList();
    /**
     * stopAndWait clears this. Both worker threads poll it to know when to stop.
     */
    boolean playing = false;
    /**
     * Counts 16-bit samples, not bytes.
     */
    int frameCount = 0;

    /**
     * Create a PlaybackController and load the beep samples once.
     *
     * @param context Context used for resources and settings.
     * @param handler Handler that receives the playback status.
     */
    public PlaybackController(Context context, Handler handler) {
        playRunnable = new PlaybackRunnable(this);
        dataRunnable = new DataWriterRunnable(this);
        this.context = context;
        this.handler = handler;
        playItems = new Vector();

        if (beepSamples == null && context != null) {
            InputStream input = null;
            byte[] buf = null;
            int audioLength, audioByteLength = 0;

            try {
                input = context.getResources().openRawResource(R.raw.beep);
                // available() is taken as the full length of the raw resource.
                audioLength = input.available();
            } catch (android.content.res.Resources.NotFoundException e) {
                audioLength = 0;
                Logger.error("Beep resource not found", e);
            } catch (IOException e) {
                audioLength = 0;
                Logger.error("Get size of beep resource failed", e);
            }

            if (input != null) {
                // Skip the 44-byte WAV header
                byte[] head = new byte[44];
                if (audioLength > head.length) {
                    audioByteLength = audioLength - head.length;
                    buf = new byte[audioByteLength];
                }

                if (buf != null) {
                    try {
                        input.read(head);
                        input.read(buf);
                    } catch (IOException e) {
                        Logger.error("Load beep failed", e);
                        buf = null;
                    }
                }

                if (buf != null) {
                    // Little-endian 16-bit PCM samples
                    beepSamples = new short[audioByteLength / 2];
                    for (int i = beepSamples.length - 1, m = audioByteLength - 1; i >= 0; i--, m -= 2) {
                        beepSamples[i] = (short)((buf[m] << 8) + (buf[m - 1] & 0xFF));
                    }
                }

                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Must succeed before startPlayback, stopAndWait or stop are used, since all of them call
     * streamMgr.
     */
    public synchronized boolean init(Application application)
    {
    	streamMgr = new PlayStreamMgr(this, this);
        this.application = application;

    	if (!streamMgr.initialize()) {
    		Logger.warn("PlayStreamMgr init fail!");
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Stop the PlaybackController and release the internal data.
     */
    public synchronized void stop() {
        // Both threads are joined before the stream manager and audio output they use are
        // released.
        stopAndWait(0L);
        streamMgr.releasePlayback();
        audioOutput.stop();
        audioOutput.release();
        audioOutput.reset();
    }

    /**
     * Clear the cached play items.
     */
    public void clearQueue() {
        // Only the queue is cleared. A running data thread keeps the snapshot it already took.
        synchronized (playItems) {
            playItems.clear();
        }
    }

    //----取得語音名稱並預處理----------------------------------------

    /**
     * Add a prompt ID into play list.
     *
     * @param promptID Prompt ID
     */
    private void addPrompt(int promptID) {
        enqueue(PROMPT_TYPE, new int[]{promptID});
    }

    /**
     * Add a speech text into play list, prefixed with the language ID and the type as characters.
     *
     * @param speech Speech text
     * @param type Processing type passed along with the text.
     */
    public void addSpeech(String speech, int type) {
        // Two characters are prepended to the text: 'A' plus LanguageID, then 'A' plus type. For
        // example, LanguageID 2 and type 1 give "CB" followed by the text. A missing LanguageID
        // (-1) gives '@'.
        StaticConfig.getInstance(context);
        int ch1 = StaticConfig.getInt("Main", "LanguageID", -1);
        ch1 += 65;
        int ch2 = type + 65;
        String escapedSpeech = "" + ((char)ch1) + ((char)ch2) + speech;
        enqueue(SPEECH_TYPE, escapedSpeech);
    }

    /**
     * Add a speech wave into play list.
     *
     * @param data Speech wave
     */
    public void addAudio(byte[] data) {
        enqueue(WAV_TYPE, data);
    }

    /**
     * Add a SMS text into play list.
     *
     * @param smsText SMS text
     */
    public void addText(String smsText) {
        enqueue(SPEECH_SMS_TYPE, smsText);
    }

    private void appendBeep() {
        // The first sample of the shared array is set to 0, and that same array object is queued
        // every time.
        if (beepSamples != null && beepSamples.length > 0) {
            beepSamples[0] = 0;
            enqueue(BEEP_TYPE, beepSamples);
        } else {
            Logger.warn("Without beeping resource");
        }
    }

    private void addContactName(VCContact contact, boolean usePreprocess) {
        DatabaseManager dbMgr = new DatabaseManager(context);
        // If no stored entry exists for the contact id, nothing is queued for the name.
        SearchState entry = dbMgr.getObject(contact.getValue(), true);
        DatabaseManager.initialize();
        if(entry == null) return;
        
        // A hidden entry with data plays its stored wave. Otherwise the contact name is
        // synthesized with speech type 1.
        if (usePreprocess && entry.hidden && entry.data != null) {
            enqueue(WAV_TYPE, entry.data);
        } else {
            addSpeech(contact.getName(), 1);
        }
    }

    private void addObjectName(SearchState object, boolean usePreprocess) {
        if(object == null) return;
        
        if (usePreprocess && object.hidden && object.data != null) {
            enqueue(WAV_TYPE, object.data);
        } else {
            // bufferSize 16 selects speech type 1; any other value selects 0.
            int type = (object.bufferSize == 16 ? 1 : 0);
            addSpeech(object.text, type);
        }
    }

    /**
     * Add a prompt ID of a digit into play list.
     *
     * @param number Digit
     */
    private void addDigit(char number) {
        // Digits '0' to '9' map to consecutive prompts 216 to 225, so '7' gives 223. Any other
        // character plays prompt 248.
        int i = 248;
        switch(number) {
            case '0':
                i = 216;
                break;

            case '1':
                i = 217;
                break;

            case '2':
                i = 218;
                break;

            case '3':
                i = 219;
                break;

            case '4':
                i = 220;
                break;

            case '5':
                i = 221;
                break;

            case '6':
                i = 222;
                break;

            case '7':
                i = 223;
                break;

            case '8':
                i = 224;
                break;

            case '9':
                i = 225;
                break;
        }

        addPrompt(i);
    }

    //----增加播放參數並開始播放----------------------------------------

    private void enqueue(int paramType, Object param) {
        // The type and its payload are added under one lock, so a snapshot never holds a type
        // without its payload.
        int[] typeArray = new int[]{paramType};
        synchronized (playItems) {
            playItems.add(typeArray);
            playItems.add(param);
        }
    }

    /**
     * Start playing on new threads and notify the handler at the end.
     *
     * @return New sequence id.
     */
    public int play() {
        return startPlayback(true, false);
    }

    /**
     * Start playing on new thread.
     *
     * @param notifyOnEnd Notify the handler if set.
     * @param noSeq Keep the sequence id and wait until the threads end.
     * @return New sequence id, or 0 if none was taken.
     */
    public synchronized int startPlayback(boolean notifyOnEnd, boolean noSeq) {
        int retval = 0;
        // With an empty queue no thread starts. The status goes out at once with arg1 0 and the
        // unchanged sequenceId, and the return value is 0.
        if (playItems.isEmpty()) {// Without speech item
            Logger.warn("Without playing item");
            handler.sendMessage(handler.obtainMessage(
                    MSG_PLAY_STATUS, 0, sequenceId));
        }
        else {
            // Any earlier playback must end before the thread fields are replaced.
            stopAndWait(0L);

            if (!noSeq) {
                sequenceId++;
                retval = sequenceId;
            }

            this.notifyOnEnd = notifyOnEnd;
            // This must be true before the threads start, because each thread exits at once if it
            // is false.
            playing = true;

            // Discards audio left over from a previous run.
            pendingBuffers.clear();
            dataThread = new Thread(dataRunnable);
            dataThread.start();

            playThread = new Thread(playRunnable);
            playThread.start();

            // The caller blocks while holding this monitor until both threads end. An interrupt
            // ends the wait silently.
            if (noSeq) {
                try {
                    if (dataThread != null) {
                        dataThread.join();
                        dataThread = null;
                    }
                    if (playThread != null) {
                        playThread.join();
                        playThread = null;
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        return retval;
    }

    /**
     * Wait for ending of data thread and play thread, and release the resource used by the threads.
     *
     * @param extraDelay Delay in millisecond after threads end.
     */
    public synchronized void stopAndWait(long extraDelay) {
        // Each thread gets five joins of 3 s, about 15 s, because the check is i++ > 3. It is then
        // interrupted and given 600 ms more. All exceptions here, including from the extra sleep,
        // are swallowed.
        int cc = 0;

        playing = false;
        // Force stop
        audioOutput.stop();
        streamMgr.stopPlayback();

        try {
            if (dataThread != null) {
                int i = 0;
                do {
                    dataThread.join(3000L);

                    if (!dataThread.isAlive()) {
                        dataThread = null;
                        break;
                    }

                    if (i++ > 3) {
                        Logger.error("Fail to wait data thread end.");
                        dataThread.interrupt();
                        dataThread.join(600L);
                        dataThread = null;
                        break;
                    }
                } while (true);
            }

            if (playThread != null) {
                do {
                    playThread.join(3000L);

                    if (!playThread.isAlive()) {
                        playThread = null;
                        break;
                    }

                    if (cc++ > 3) {
                        Logger.error("Fail to wait play thread end.");
                        playThread.interrupt();
                        playThread.join(600L);
                        playThread = null;
                        break;
                    }
                } while (true);
            }

            if (extraDelay > 0)
                Thread.sleep(extraDelay);
        } catch (Exception e) {
        }

        pendingBuffers.clear();
        audioOutput.release();
        audioOutput.reset();
    }

    //----播放用thread與callback----------------------------------------

    public int getMode() {
        return resultType;
    }

    /**
     * Implementation of AudioSink interface. <p/> 此方法為語音合成引擎回傳語音資料的callback,
     * 所有的TTS輸出語音資料皆會被緩衝起來
     *
     * @param buf  buffer containing audio data
     * @param size number of bytes of audio
     */
    @Override
    public int onAudioData(byte[] buf, int size) {
        // Data that arrives while not playing is dropped. Only the array is queued; size is not
        // kept with it.
        if (size > 0 && playing) {
            frameCount += (size >> 1);
            synchronized (pendingBuffers) {
                pendingBuffers.addLast(buf);
            }
            // Back-pressure: the engine thread is held while more than 200 buffers are pending,
            // polling every 100 ms, until the play thread catches up or playing is cleared.
            while (pendingBuffers.size() > 200 && playing) {
                SystemUtils.sleep(100);
            }

            if (wavWriter != null) {
                try {
                    wavWriter.writeBytes(buf, size);
                } catch (Exception e) {
                }
            }
        }

        return 0;
    }

    /**
     * Implementation of AudioSink interface.
     * Query this method to determine what audio format will be used in the output
     * stream from the engine to us.
     *
     * @return true if the 8-kHz audio format should be established both
     *         in the engine and in the data written to the AudioTrack,
     */
    @Override
    public boolean needs8kHz() {
        // This uses the same condition under which the play thread switches to the Bluetooth SCO
        // stream.
        return LangResourceHelper.isOverride();
    }

    /**
     * Obains the address of necessary data using "resource ID" as parameter.
     *
     * @param resID resource ID
     * @return the address of necessary data
     */
    @Override
    public long getDataAddress(String resID) {
        long ret = 0;
        // Requires init to have stored a VoiceCommanderApplication. Returns 0 when no mapping or
        // buffer exists; otherwise the result is the native base address of the buffer plus the
        // offset.
        VoiceCommanderApplication app = (VoiceCommanderApplication)application;
        MapInfo info = app.getMapInfo(resID);

        if (info != null && info.buffer != null) {
            long addrBase = PlayStreamMgr.getLinuxAddress(info.buffer);
            ret = addrBase + info.offset;
        }

        return ret;
    }

    /**
     * Obains the size of necessary data using "resource ID" as parameter.
     *
     * @param resID  resource ID
     * @return the size of necessary data
     */
    @Override
    public long getDataSize(String resID) {
        long ret = 0;
        VoiceCommanderApplication app = (VoiceCommanderApplication)application;
        MapInfo info = app.getMapInfo(resID);

        // Returns 0 under the same condition in which getDataAddress returns 0.
        if (info != null && info.buffer != null) {
            ret = info.length;
        }

        return ret;
    }

    //----較高階的指令----------------------------------------

    /**
     * Speak contact name between prompts.
     *
     * @param selectedContact Contact to be speaked.
     * @param usePreprocess Use preprocessed wave.
     * @param type Selects the surrounding prompts (1, 2, 4 or other).
     */
    public void speakContact(VCContact selectedContact, boolean usePreprocess, int type) {
        clearQueue();

        // type 1, 4 and 2 each choose their own prompt pair; any other value falls back to
        // 529/530.
        if (type == 1) {
            addPrompt(523);
            addContactName(selectedContact, usePreprocess);
            addPrompt(524);

        } else if (type == 4) {
            addPrompt(527);
            addContactName(selectedContact, usePreprocess);
            addPrompt(528);

        } else if (type == 2) {
            addPrompt(525);
            addContactName(selectedContact, usePreprocess);
            addPrompt(526);

        } else {
            addPrompt(529);
            addContactName(selectedContact, usePreprocess);
            addPrompt(530);
        }

        appendBeep();
        resultType = 2;
    }

    /**
     * Prompt that the current selection is error.
     */
    public void speakUnknown() {
        clearQueue();
        addPrompt(237);
    }

    /**
     * Speak contact name between prompts chosen by the flags.
     *
     * @param selectedContact Contact to be speaked.
     * @param usePreprocess Use preprocessed wave.
     * @param vFlag Bit mask of the values 1, 2 and 4.
     */
    public void speakContactMode(VCContact selectedContact, boolean usePreprocess, int vFlag) {
        clearQueue();

        boolean send = (vFlag & 1) != 0;
        boolean receive = (vFlag & 2) != 0;
        boolean play = (vFlag & 4) != 0;

        // The bits are tested in this order: all three, then 1+4, 1+2, 2+4. A single bit or 0
        // falls back to 529/530. For example, vFlag 5 gives 535/536.
        if (send && receive && play) {
            addPrompt(531);
            addContactName(selectedContact, usePreprocess);
            addPrompt(532);

        } else if (send && play) {
            addPrompt(535);
            addContactName(selectedContact, usePreprocess);
            addPrompt(536);

        } else if (send && receive) {
            addPrompt(533);
            addContactName(selectedContact, usePreprocess);
            addPrompt(534);

        } else if (receive && play) {
            addPrompt(537);
            addContactName(selectedContact, usePreprocess);
            addPrompt(538);

        } else {
            addPrompt(529);
            addContactName(selectedContact, usePreprocess);
            addPrompt(530);
        }

        appendBeep();
        resultType = 3;
    }

    /**
     * Prompt the result of operation, with optional additional message.
     *
     * @param resultCode   對話框執行結果
     * @param altMessage   附加資訊,文字型態
     */
    public void speakResult(int resultCode, String altMessage) {
        clearQueue();
        if (resultCode == 1) {
            addPrompt(210);

        } else if (resultCode == 4) {
            addPrompt(211);

        } else if (resultCode == 2) {
            addPrompt(212);
        } else if ((resultCode == 8
                || resultCode == 16)
                && altMessage != null) {
            addSpeech(altMessage, 0);
        }

        addPrompt(248);
        addPrompt(213);
    }

    /**
     * Not found prompt.
     */
    public void speakNotFound() {
        clearQueue();
        addPrompt(248);
        addPrompt(213);
    }

    /**
     * Spell the input string.
     *
     * @param spell Digits to be spelled; other characters play prompt 248.
     */
    public void speakSpelling(String spell) {
        clearQueue();

        for (int i = 0; i < spell.length(); i++) {
            addDigit(spell.charAt(i));
        }

        addPrompt(227);
        appendBeep();
    }

    /**
     * Prompt selected name of object.
     *
     * @param selectedObject Name to be speaked.
     * @param usePreprocess  Use preprocessed wave.
     */
    public void speakObject(SearchState selectedObject, boolean usePreprocess) {
        clearQueue();
        addObjectName(selectedObject, usePreprocess);
    }

    /**
     * Prompt selected name of object.
     *
     * @param selectedObject Name to be speaked.
     * @param usePreprocess Use preprocessed wave.
     */
    public void speakAppList(SearchState selectedObject, boolean usePreprocess) {
        clearQueue();
        addObjectName(selectedObject, usePreprocess);
    }

    public void speakName(VCContact selectedContact, boolean usePreprocess) {
        clearQueue();
        addContactName(selectedContact, usePreprocess);
    }

    public void speakRetry() {
        clearQueue();
        addPrompt(214);
    }

    public void speakConfirm() {
        clearQueue();
        addPrompt(215);
    }

    /**
     * Play a text between prompts.
     *
     * @param text Text to be speaked.
     */
    public void speakText(String text) {
        clearQueue();

        addPrompt(529);
        addSpeech(text, 1);
        addPrompt(530);

        appendBeep();
        resultType = 7;
    }

    public void speakPhone(VCPhoneNumber selectedNumber) {
        clearQueue();

        addPrompt(529);
        addPrompt(248);
        String s = selectedNumber.getNumber();
        // Non-digit characters such as '+' or '-' each become prompt 248.
        for (int i = 0; i < s.length(); i++) {
            addDigit(s.charAt(i));
        }
        addPrompt(530);
        appendBeep();
        resultType = 7;
    }

    public void speakHelp() {
        clearQueue();
        addPrompt(565);
        addPrompt(566);
        addPrompt(248);
        addPrompt(214);
        resultType = 1;
    }

    public void speakContactOnly(VCContact selectedContact, boolean usePreprocess) {
        clearQueue();
        addContactName(selectedContact, usePreprocess);
        resultType = 6;
    }

    public void speakPlayMusic() {
        clearQueue();
        addPrompt(235);
        resultType = 8;
    }

    public void speakPauseMusic() {
        clearQueue();
        addPrompt(233);
        resultType = 8;
    }

    public void speakResumeMusic() {
        clearQueue();
        addPrompt(236);
        resultType = 8;
    }

    public void speakPreviousSong() {
        clearQueue();
        addPrompt(234);
        resultType = 8;
    }

    public void speakContactTyped(VCContact selectedContact, boolean usePreprocess, int vFlag, boolean isEnd) {
        clearQueue();

        if (vFlag == 1) {
            addPrompt(559);
            addContactName(selectedContact, usePreprocess);
            addPrompt(560);

        } else if (vFlag == 4) {
            addPrompt(563);
            addContactName(selectedContact, usePreprocess);
            addPrompt(564);

        } else if (vFlag == 2) {
            addPrompt(561);
            addContactName(selectedContact, usePreprocess);
            addPrompt(562);

        } else {
            addPrompt(565);
            addContactName(selectedContact, usePreprocess);
            addPrompt(566);
        }

        // Without isEnd no beep is queued, so the next call can continue the dialog.
        if (isEnd) {
            appendBeep();
        }

        resultType = 4;
    }

    /**
     * Play the name between prompts 565 and 566.
     *
     * @param selectedContact Name to be speaked
     * @param usePreprocess Use preprocessed wave
     * @param isEnd Add an ending beep
     */
    public void speakContactFlag(VCContact selectedContact, boolean usePreprocess, boolean isEnd) {
        clearQueue();

        addPrompt(565);
        addContactName(selectedContact, usePreprocess);
        addPrompt(566);

        if (isEnd) {
            appendBeep();
        }

        resultType = 5;
    }


    public void speakMusicList(SearchState selectedObject, boolean usePreprocess) {
        clearQueue();
        addObjectName(selectedObject, usePreprocess);
        resultType = 8;
    }

    public void speakMusic(SearchState selectedObject, boolean usePreprocess) {
        clearQueue();
        addObjectName(selectedObject, usePreprocess);
        resultType = 8;
    }

    public void speakNextSong() {
        clearQueue();
        addPrompt(232);
        resultType = 8;
    }

    public void speakNoMusic() {
        clearQueue();
        addPrompt(321);
        resultType = 9;
    }

    public void speakSayAgain() {
        clearQueue();
        addPrompt(229);
        appendBeep();
    }

    public void speakSayCommand() {
        clearQueue();
        addPrompt(228);
        appendBeep();
    }

    public void speakDigitDial() {
        clearQueue();
        addPrompt(226);
        appendBeep();
    }

    public void speakSpelled(String src) {
        clearQueue();

        addPrompt(553);
        addSpeech(src, 2);
        addPrompt(554);
    }

    public void speakNoContacts() {
        clearQueue();
        addPrompt(315);
    }

    /**
     * Speak a number, with prefix and a suffix.
     *
     * @param number Include only digits.
     * @param prefix Prefix string.
     * @param suffix Suffix string.
     */
    public void speakNumber(int number, String prefix, String suffix) {
        StringBuilder stb = new StringBuilder();
        clearQueue();

        if (prefix != null) {
            stb.append(prefix);
        }
        // For example, prefix "No. ", number 12 and a null suffix give "No. 12" as speech type 0.
        stb.append(number);
        if (suffix != null) {
            stb.append(suffix);
        }

        addSpeech(stb.toString(), 0);
    }

    public void speakPlainText(String text) {
        clearQueue();
        addSpeech(text, 0);
    }

    /**
     * Speak an entry in three parts: the index with type name and divider, then the
     * trimmed name with its prefix, then the number with its prompt.
     */
    public void speakFullEntry(int vt, String name, String number, String typeName, String divider, String vtPrefix, String prompt) {
        StringBuilder sb = new StringBuilder();
        StaticConfig.getInstance(this.context);
        // Three speech items are queued, with types 0, 9 and 0. LanguageCode is -1 when absent.
        int langCode = StaticConfig.getInt("Main", "LanguageCode", -1);

        clearQueue();

        if (typeName != null) {
            sb.append(typeName);
        }
        // For codes 404 and 804, a vt of 2 is written as a fixed character instead of the digit.
        if ((langCode == 404 || langCode == 804) && vt == 2) {
            sb.append("\u4e8c");
        } else {
            sb.append(vt);
        }
        if (divider != null) {
            sb.append(divider);
        }
        // Append type and divider, then append as SPEECH_TYPE
        addSpeech(sb.toString(), 0);

        sb.setLength(0);
        // Remove leading/trailing white space
        if (name != null) name = name.trim();
        // The name item is queued only when the trimmed name is non-empty. Parts are separated by
        // "; ".
        if (name != null && name.length() > 0) {
            sb.append("; ");
            if (vtPrefix != null) sb.append(vtPrefix).append("; ");
            // For language codes 404 and 804, a leading '+' is replaced
            if (langCode == 404 || langCode == 804) {
                for (int i = 0; i < name.length(); i++) {
                    char ch = name.charAt(i);
                    // Only a '+' at index 0 is replaced; any later '+' is kept.
                    if (ch == '+' && i == 0) {
                        sb.append('\u52a0');
                    } else {
                        sb.append(ch);
                    }
                }
            } else {
                sb.append(name);
            }
            addSpeech(sb.toString(), 9);
        }

        sb.setLength(0);
        if (number != null && number.length() > 0) {
            sb.append("; ");
            if (prompt != null) sb.append(prompt).append("; ");
            sb.append(number);
        }
        // This item is always queued, and it is an empty string when number is null or empty.
        addSpeech(sb.toString(), 0);
    }

    public void speakEnd() {
        clearQueue();
        // Queues only the beep, so nothing is queued if the beep was not loaded.
        appendBeep();
    }
}
