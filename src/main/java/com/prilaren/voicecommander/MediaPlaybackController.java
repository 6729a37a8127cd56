/*
 * Pauses or silences background music while the app speaks or listens, then puts the audio state
 * back and carries out a pending music command. The constructor binds one of three player services
 * once per process and keeps its index in static boundServiceIndex. muteAndPauseMusic records each
 * change it makes in a ...ByUs flag, and restoreAudioState undoes only those. A command stored by
 * setAction runs in two phases inside restoreAudioState: through the bound player's interface when
 * there is one, otherwise through media key events. muteAndPauseMusic clears the stored command,
 * so setAction must come after it and before restoreAudioState.
 */
package com.prilaren.voicecommander;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.music.IMediaPlaybackService;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The public mute and restore methods and the two helpers they call are synchronized on the
 * instance, so a mute and a restore from different threads do not interleave. Every static field
 * is shared by all instances in the process.
 */
public final class MediaPlaybackController
{
	/**
	 * Players are tried in array order when binding. The position that binds is stored in
	 * boundServiceIndex, and later calls pick the interface by it: 0 uses htcMusicService, 1 and 2
	 * use stdMusicService. Index 2 uses the same service class name as index 1, under a different
	 * package.
	 */
	private static final ComponentName[] musicServices = new ComponentName[]
	{
        new ComponentName("com.htc.music",     "com.htc.music.MediaPlaybackService"),
        new ComponentName("com.android.music", "com.android.music.MediaPlaybackService"),
        new ComponentName("com.google.android.music", "com.android.music.MediaPlaybackService")
	};
	
	/**
	 * Read only by the constructor. While false no binding is tried, boundServiceIndex stays -1
	 * and every command goes through media keys. setMscAvailable must therefore run before the
	 * first instance is built.
	 */
	private static boolean mscAvailable = false;
	
	/**
	 * Gain passed to requestAudioFocus. The constructor overwrites it with the platform field read
	 * by reflection when that lookup succeeds.
	 */
	private static int audioFocusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	
	// AudioFocus相關method, 使用反射方式取得
	private static Class        audioFocusListenerClass  = null;
	/**
	 * Both methods stay null unless the reflective lookup succeeded. muteAndPauseMusic uses audio
	 * focus only when both are non-null; otherwise it falls back to pausing the bound player.
	 */
	private static Method       requestAudioFocusMethod  = null;
	private static Method       abandonAudioFocusMethod  = null;
	/**
	 * Set once the lookup has been tried, whatever its result, so later instances skip the
	 * reflection.
	 */
	private static Boolean      audioFocusReflectionLoaded = false;
	

	
	/**
	 * Interface used when boundServiceIndex is 1 or 2; htcMusicService is used when it is 0. While
	 * the matching one is null, muteAndPauseMusic, resumeMusic and enqueueAllMusic leave the
	 * player alone.
	 */
	IMediaPlaybackService stdMusicService  = null;
	com.htc.music.IMediaPlaybackService htcMusicService = null;
	
	/** 已bind的音樂服務索引, -1表示無 */
	static int boundServiceIndex =-1;
	
	/**
	 * Must be the VoiceCommanderApplication object whenever either version flag checked in
	 * muteAndPauseMusic is set, because it is cast to that class there to read the device model.
	 */
	private Context        context       = null;

    private AudioManager   audioManager  = null;

    /** 是否bind sevice成功 */
    private boolean        bound         = false;
    
    /** 音樂音量 */
    private int    savedMusicVolume = -1;
    
    /** 執行動作前的音樂音量 */
    private int    savedStreamVolume = -1;
    
    /** 原始RingMode */
    private int    savedRingerMode   = AudioManager.RINGER_MODE_NORMAL;
    
    /** 音樂播放狀態是否改變過 */
    private boolean pausedByUs         = false;
    
    /** 音樂音量是否有改變過 */
    private boolean mutedByUs          = false;
    
    /** AudioFocus相關 */
    private boolean audioFocusRequestedByUs = false;
    
    /** RingMode是否改變過 */
    private boolean ringModeSetByUs    = false;
    
    /**
     * Pending command, compared case-insensitively against "play", "resume", "pause", "next",
     * "previous", "play songs", "play song", "play album", "play artist" and "play playlist".
     * Branches set it back to null once the command has been carried out, so the other phase or a
     * later restore does not repeat it.
     */
    private String action     = null;
    /**
     * Song and album ids copied by setAction. Without a player only the first song id is used, to
     * open its file; with a player the lists feed open and setAlbumQueue.
     */
    private int []  playSongIds  = null;
    private int []  playAlbumIds = null;
    /**
     * Sent as the "id" extra of the intent for the song, album, artist and playlist commands.
     */
    private int     actionId = 0;
    
    /**
     * The same connection object is passed to every bindService and unbindService call of this
     * instance.
     */
    private ServiceConnection    serviceConnection = new MusicPlayerServiceConnection(this);
	
    /** 是否正在等待音樂服務連線 */
    boolean waitingForConnection = false;
    
    /**
     * Whether the player was playing when muteAndPauseMusic last checked. It decides whether the
     * pause happens there and whether a later "play" or "resume" must start playback. It keeps its
     * previous value when no player object exists.
     */
    private boolean      wasPlaying           = false;
    
    /** 是否由我們開啟擴音器(speakerphone)模式 */
    private boolean      speakerModeSetByUs   = false;
    
    /** 進行中使用的音訊訊份原始狀態 */
    private boolean      originalSpeakerphoneOn = true;
    /**
     * Mode and speakerphone state read just before the switch to in-call speakerphone, and written
     * back by restoreAudioState.
     */
    private int          originalAudioMode    = AudioManager.MODE_NORMAL;
    
    /**
     * Loads the audio focus methods once per process. Then, only when mscAvailable is set, it
     * either searches the player list for the first one that binds or rebinds the player recorded
     * by an earlier instance. A successful bind sets waitingForConnection until
     * onMusicServiceBound clears it.
     */
    public MediaPlaybackController(Context aContext)
	{
        // 只在第一次建構此Object時執行
        synchronized (audioFocusReflectionLoaded)
        {   
    		// The flag is read and set inside the lock, so only the first instance runs the
    		// reflection.
    		if (audioFocusReflectionLoaded == false)
    		{
    		    // Support AudioManager.requestAudioFocus and
    		    // Support AudioManager.abandonAudioFocus
    		    if (SystemUtils.getSdkLevel() >= 220)
    		    {
    		    	// A missing class, method or field lands in the catch below.
    		    	try
    		    	{
            		    // Get class and methods by reflection
            		    audioFocusListenerClass = Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
            		    // Looks up requestAudioFocus(listener, int, int) and
            		    // abandonAudioFocus(listener) by exact parameter types. getDeclaredMethod
            		    // throws NoSuchMethodException if either signature is absent.
            		    requestAudioFocusMethod = AudioManager.class.getDeclaredMethod("requestAudioFocus", new Class<?>[]{audioFocusListenerClass, Integer.TYPE, Integer.TYPE});
            		    abandonAudioFocusMethod = AudioManager.class.getDeclaredMethod("abandonAudioFocus", new Class<?>[]{audioFocusListenerClass});

                        // Get AUDIO_FOCUS_GAIN_TRANSIENT const value
                        Field field = AudioManager.class.getDeclaredField("AUDIOFOCUS_GAIN_TRANSIENT");
                        // The field is static, so null is passed as the instance.
                        audioFocusGain = field.getInt(null);
    		    	}
    		    	catch (Exception e)
    		    	{
    		    		// A failure nulls all three, so muteAndPauseMusic falls back to pausing.
    		    		// audioFocusGain keeps whatever value it had.
    		    		Logger.warn("Load unnecessary function failed", e);
    		    		audioFocusListenerClass = null;
    		    		requestAudioFocusMethod = null;
    		    		abandonAudioFocusMethod = null;    		    		
    		    	}
    		    }
        	    // Set even when the level check skipped the lookup or the lookup threw, so the
        	    // attempt is not repeated.
        	    audioFocusReflectionLoaded = true;
    		}
        }
        
    	context = aContext;
    	
    	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	
    	if (mscAvailable == true)
    	{
    	    int length = musicServices.length;
    	    // First binding in the process: try the players in order and stop at the first
    	    // successful bind.
    	    if (boundServiceIndex == -1)
    	    {
                Intent intent = new Intent();
                for(int i=0; i < length; i++)
                {
                    // Index 2 is tried only when SystemUtils.getSdkLevel() is at least 200.
                    if (i == 2 && SystemUtils.getSdkLevel() < 200)
                    {
                        // Google Music
                        continue;
                    }
                    intent.setComponent(musicServices[i]);
                    try
                    {
                        // The service is started before binding, but only the bindService result
                        // decides whether this player is kept.
                        context.startService(intent);
                        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                        if (bound == true)
                        {
                            Logger.debug("bineService successful: %s", musicServices[i]);
                            // The index is stored statically, so later instances reuse this
                            // player. waitingForConnection stays true until onMusicServiceBound
                            // clears it.
                            boundServiceIndex = i;
                            waitingForConnection = true;
                            return;
                        }
                        else
                        {
                            Logger.info("bineService failed: %s", musicServices[i]);
                            // A failed bind is unbound, with the same connection object, before
                            // the next candidate is tried.
                            context.unbindService(serviceConnection);
                        }
                    }
                    catch(Exception e)
                    {
                        // An exception from starting or binding moves on to the next candidate. If
                        // every candidate fails, boundServiceIndex stays -1.
                        Logger.debug(e.toString());
                        Logger.debug("Can't process service: %s", musicServices[i]);
                    }
                }
            }
            else if (bound == false && boundServiceIndex != -1)
            {
                // A later instance starts with bound false while the static index is set, so it
                // binds the recorded player again instead of searching. On failure the index stays
                // as it was.
                Intent intent = new Intent();
                intent.setComponent(musicServices[boundServiceIndex]);
                try
                {
                    context.startService(intent);
                    bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    if (bound == true)
                    {
                        Logger.info("bineService successful: %s", musicServices[boundServiceIndex]);
                        waitingForConnection = true;
                    }
                    else
                    {
                        Logger.error("bineService failed: %s", musicServices[boundServiceIndex]);
                        context.unbindService(serviceConnection);
                    }
                }
                catch(Exception e)
                {
                    Logger.debug(e.toString());
                    Logger.debug("Can't process service: %s", musicServices[boundServiceIndex]);
                }
            }
    	}
	}
    
	/**
	 * The bound player service has connected, so muteAndPauseMusic may use it.
	 */
	void onMusicServiceBound()
	{
	    // Clearing the flag lets the next muteAndPauseMusic query and pause the player instead of
	    // skipping that step.
	    waitingForConnection = false;
	}
	
	public static void setMscAvailable(boolean bMsc)
	{
	    // Only stores the flag; binding happens in the next constructor that runs.
	    mscAvailable = bMsc;
	    
	    Logger.info("m_bMscAva = "+ mscAvailable);
	}
	
	public static boolean isMscAvailable()
	{
	    return mscAvailable;
	}
	
	public static boolean isMusicServiceBound()
	{
	    // True once any instance has bound a player, even while the connection is still pending or
	    // after a later rebind failed.
	    return (boundServiceIndex != -1);
	}
	
    /**
     * Before speech: below level 220 it mutes the music stream and forces normal ringer mode.
     * Unless the bind is still pending, it then samples playback and requests audio focus, or else
     * pauses the player. Finally it may switch Bluetooth audio to speakerphone. Each change sets a
     * flag that restoreAudioState reads, and repeated calls do not save an already changed value.
     */
    public synchronized void muteAndPauseMusic()
	{
    	action = null; // 無論如何, 只要使用本method都要先reset action
    	
    	// The saved volume and ringer mode are also written to the "AudioSetting" preferences.
    	// restoreVolumeAndRingMode overwrites each key with -1 once the value is back.
    	SharedPreferences settingSpf = context.getSharedPreferences("AudioSetting", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settingSpf.edit();
    	// 不支援AudioFocus的版本改用靜音方式
    	if (SystemUtils.getSdkLevel() < 220)
    	{
            // Mutes only once. For example, with music volume 7, the value 7 is saved and the
            // stream set to 0; a second call sees savedMusicVolume 7 and leaves the stream alone.
            if (mutedByUs == false && audioManager != null && savedMusicVolume == -1)
            {
                int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A negative reading is not saved, and the stream is then left unmuted.
                if (vol >= 0)
                {
                    savedMusicVolume = vol;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    mutedByUs = true;
                    editor.putInt("MusicVolume", savedMusicVolume);
                    editor.commit();
                    
                    Logger.info("MutedByUs");
                }
            }
            Logger.info("m_bMutedByUs is "+mutedByUs);
            
            // 若非一般RingMode, 暫時改為一般模式
            if (ringModeSetByUs == false && audioManager != null)
            {
                // Read again on every call until a change is made. Normal mode is left untouched
                // and not flagged.
                savedRingerMode = audioManager.getRingerMode();
                if (savedRingerMode != AudioManager.RINGER_MODE_NORMAL)
                {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    ringModeSetByUs = true;
                    editor.putInt("RingMode", savedRingerMode);
                    editor.commit();
                    
                    Logger.info("SetRingModeByUs");
                }
            }
    	}
        
        // 若目前正在等待播放服務連線
        if (boundServiceIndex != -1 && waitingForConnection)
        {
            Logger.debug("We are waiting music service connection!");
        }
        else
        {
            try
            {
                // 檢查目前播放service是否有在播放
                if (boundServiceIndex == 0 && htcMusicService != null)
                {
                    // Sampled before focus is requested. The value is used for the pause below and
                    // later by handleAction for a "play" or "resume" command.
                    wasPlaying = htcMusicService.isPlaying();
                }
                else if (boundServiceIndex > 0 && stdMusicService != null)
                {
                    wasPlaying = stdMusicService.isPlaying();
                }
            }
            catch (Exception e)
            {
                Logger.error("m_oMscServXXX.isPlaying(); failed", e);
            }
            
            // Requested at most once per mute/restore cycle, with a null listener on the music
            // stream. Success makes the pause below unnecessary, and restoreAudioState abandons
            // the focus.
            if (audioFocusRequestedByUs == false && requestAudioFocusMethod != null && abandonAudioFocusMethod != null && audioManager != null)
            {
                // 使用AudioFocus控制背景音樂
                try
                {
                    requestAudioFocusMethod.invoke(audioManager, null, AudioManager.STREAM_MUSIC, audioFocusGain);
                    audioFocusRequestedByUs = true;
                    Logger.info("RequestAudioFocusByUs");
                }
                catch (Exception e)
                {
                    Logger.error("requestAudioFocus failed", e);
                }
                
            }
            Logger.info("m_bRequestAudioFocusByUs is "+audioFocusRequestedByUs);

            // 若RequestAudioFocusByUs, 背後播放就不需要處理pause
            if (audioFocusRequestedByUs == false)
            {
                // 若有需要停止背後播放音樂才處理, 且當pausedByUs為false(未改變過播放狀態)才處理
                if (pausedByUs == false)
                {
                    // Picks the interface for the bound index. It stays null when nothing is bound
                    // or the player object is not stored yet, and that case is only logged.
                    Object oMsc = null;
                    if (boundServiceIndex == 0)
                    {
                        oMsc = htcMusicService;
                    }
                    else if (boundServiceIndex > 0)
                    {
                        oMsc = stdMusicService;
                    }
                    
                    Logger.info("m_iPlayer = "+boundServiceIndex);
                    
                    if (oMsc == null)
                    {
                    	// Logged as an error only when a player was bound but its object is
                    	// missing.
                    	if (boundServiceIndex != -1)
                    	{
                    		Logger.error("No player service object.");
                    	}
                    	else
                    	{
                            Logger.info("No player service object.");
                    	}
                       
                    }
                    
                    if (boundServiceIndex != -1 && oMsc != null)
                    {
                        // 先暫停目前播放的音樂, 並記錄有暫停過音樂
                        synchronized (oMsc)
                        {
                            try
                            {
                                if (boundServiceIndex == 0 && htcMusicService != null)
                                {
                                    // Only a playing player is paused, so pausedByUs is true only
                                    // when resumeMusic has something to restart.
                                    if (wasPlaying)
                                    {
                                        htcMusicService.pause();
                                        pausedByUs = true;
                                        Logger.info("HTCMusicPausedByUs");
                                    }
                                    else
                                    {
                                        Logger.info("m_oMscServHtc is not playing");
                                    }
                                    
                                }
                                else if (boundServiceIndex > 0 && stdMusicService != null)
                                {
                                    if (wasPlaying)
                                    {
                                        stdMusicService.pause();
                                        pausedByUs = true;
                                        Logger.info("StdMusicPausedByUs");
                                    }
                                    else
                                    {
                                        Logger.info("m_oMscServStd is not playing");
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Logger.error("pauseMusic failed", e);
                            }
                        }
                    }
                }
                Logger.info("m_bPausedByUs is "+pausedByUs);
            }
        }
		// Unless one of the two version flags is set, speakerphone is never touched. With either
		// flag set, the switch is skipped only when the device model equals the compared string
		// and swr30Active is true; otherwise it is allowed.
		boolean bWithHeadset = true;
		// 使用藍芽時開啟擴音器(speakerphone)模式
		if (VoiceCommanderActivity.iapNoBluetoothVersion == true || VoiceCommanderActivity.trialVersion == true)
		{
			bWithHeadset = false;
			String buildModel = ((VoiceCommanderApplication)context).getDeviceModel();
			if (TextUtils.isEmpty(buildModel) == false && buildModel.compareToIgnoreCase("SWR30") == 0)
			{
				bWithHeadset = true;
				if (VoiceCommanderActivity.swr30Active == false) {
					bWithHeadset = false;
				}
			}
		}
		// Switches only when Bluetooth audio is in use (SCO, A2DP or the app's bluetoothConnected
		// flag), speaker mode is not disabled by the app, and this instance has not already
		// switched.
		if (bWithHeadset == false
		    && speakerModeSetByUs == false
                && VoiceCommanderApplication.speakerModeDisabled == false
                && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn() || VoiceCommanderApplication.bluetoothConnected))
		{
			// The originals are saved first so restoreAudioState can write them back.
			originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
			originalAudioMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setSpeakerphoneOn(true);
			speakerModeSetByUs = true;
            // The calling thread runs at lowest priority while polling and gets its old priority
            // back afterwards.
            int oPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			// Polls every 100 ms, at most 25 times, for speakerphone on and in-call mode, then
			// waits 100 ms more. The log shows i*100: a first-check success logs 100 ms, and a
			// timeout logs 2600 ms because i ends at 26.
			int i = 0;
			while (i++ < 25)
			{
				SystemUtils.sleep(100);
				if (audioManager.isSpeakerphoneOn() && audioManager.getMode() == AudioManager.MODE_IN_CALL)
				{
					SystemUtils.sleep(100);
					break;
				}
			}
            android.os.Process.setThreadPriority(oPriority);
			Logger.info("SetSpeakerModeByUs, use %d ms.", (i*100));
		}
	}
	
	/**
	 * After speech: undoes the speakerphone switch and runs phase 1 of the pending command while
	 * music is still paused. It then resumes the player if this class paused it, releases audio
	 * focus, restores volume and ringer mode, and runs phase 2. Phase 1 of "pause", and of "next"
	 * and "previous" without a bound player, saves and zeroes the music volume; phase 2 puts it
	 * back after the command.
	 */
	public synchronized void restoreAudioState()
	{
		// 還原擴音器模式
		if ((VoiceCommanderActivity.iapNoBluetoothVersion == true || VoiceCommanderActivity.trialVersion == true) && speakerModeSetByUs == true)
		{
			// Restored only while a version flag is still set, the same condition under which
			// muteAndPauseMusic switched.
			audioManager.setMode(originalAudioMode);
			audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
			speakerModeSetByUs = false;
			Logger.info("Restore SpeakerMode");
		}
        // Phase 1 runs before resumeMusic, so a "pause" command can mute the stream first.
        // resumeMusic then skips resuming because action is still "pause".
        handlePhase(1);
        resumeMusic();
        
        if (audioFocusRequestedByUs == true)
        {
            if (abandonAudioFocusMethod != null && audioManager != null)
            {
                try
                {
                    // cast returns an Object-typed null, so invoke receives one null argument
                    // instead of a null argument array.
                    abandonAudioFocusMethod.invoke(audioManager, audioFocusListenerClass.cast(null));
                    Logger.info("abandonAudioFocus");
                }
                catch (Exception e)
                {
                    Logger.error("abandonAudioFocus failed", e);
                }
            }
            else
            {
                Logger.error("Faile to abandonAudioFocus");
            }
            // Cleared even when abandoning failed, so the next cycle requests focus again.
            audioFocusRequestedByUs = false;
            SystemUtils.sleep(100);
        }
        
        // Runs before phase 2, so commands that finish in phase 2 act after the muted volume and
        // the ringer mode are back.
        restoreVolumeAndRingMode();
        handlePhase(2);
	}
	
	/**
	 * Undoes the ringer change, then the mute, each only if flagged, and marks the matching
	 * preference key with -1. mutedByUs is cleared even when no saved volume was available, so
	 * that restore is not tried again.
	 */
	private synchronized void restoreVolumeAndRingMode()
	{
	    SharedPreferences settingSpf = context.getSharedPreferences("AudioSetting", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settingSpf.edit();
        if (ringModeSetByUs == true && audioManager != null)
        {
            audioManager.setRingerMode(savedRingerMode);
            ringModeSetByUs = false;
            editor.putInt("RingMode", -1);
            editor.commit();
        }
        if (mutedByUs == true)
        {
            if (savedMusicVolume >= 0 && audioManager != null)
            {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
                savedMusicVolume = -1;
                editor.putInt("MusicVolume", -1);
                editor.commit();
                Logger.info("Un-mute music volume");
            }
            else
            {
                Logger.error("Faile to un-mute music volume");
            }
            mutedByUs = false;
        }
	}
    
    /**
     * Check speaker mode on
     */
    public boolean isSpeakerModeByUs()
    {
        return speakerModeSetByUs;
    }
	
    /**
     * Restarts the player only if muteAndPauseMusic paused it, and never for a pending "pause"
     * command. pausedByUs is cleared either way, so the next cycle starts fresh.
     */
    private synchronized void resumeMusic()
    {
	    if (pausedByUs == true)
        {
	        // 若有指定action, 則判斷是否要適用resumeMusic
	        // 若指定需要暫停時, 則不需要執行resumeMusic
	        if (action != null && "pause".equalsIgnoreCase(action))
	        {
	            Logger.info("Don't need to resume music");
            }
	        else
	        {
    	        Object oMsc = null;
    	        if (boundServiceIndex == 0)
    	        {
    	            oMsc = htcMusicService;
    	        }
    	        else if (boundServiceIndex > 0)
    	        {
    	            oMsc = stdMusicService;
    	        }
    	        
    	    	if (boundServiceIndex == -1 || oMsc == null)
    	        {
    	            Logger.error("Faile to resume music");
    	        }
    	    	
    	        if (boundServiceIndex != -1 && oMsc != null)
    	        {
    	            // 若有暫停過音樂才處理
    	            synchronized (oMsc)
    	            {
                        try
                        {
                            if (boundServiceIndex == 0 && htcMusicService != null)
                            {
                                htcMusicService.play();
                            }
                            else if (boundServiceIndex > 0 && stdMusicService != null)
                            {
                                stdMusicService.play();
                            }
                            Logger.info("Resume Music");
                        }
                        catch (Exception e)
                        {
                            Logger.error("resumeMusic failed", e);
                        }
    	            }
    	        }
	        }
	        
	        pausedByUs = false;
        }
    }
    
    /**
     * Used when "play", "resume", "next" or "previous" finds nothing to play. If the player's
     * queue position is negative, it loads every music entry with a non-empty title from external
     * storage into the queue. It does nothing when no player object exists.
     */
    private void enqueueAllMusic()
    {
        Logger.info("");
        Object oMsc = null;
        
        if (boundServiceIndex == 0)
        {
            oMsc = htcMusicService;
        }
        else if (boundServiceIndex > 0)
        {
            oMsc = stdMusicService;
        }
        if (oMsc != null)
        {
            synchronized (oMsc)
            {
                String[]           mcursor_cols = new String[] { MediaStore.Audio.Media._ID };
                // Selects audio rows that have a non-empty title and are flagged as music.
                String             selection    = String.format("%s!='' AND %s=1", MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_MUSIC);
                Cursor             cursor       = null;
                
                // Stays -1 when the query throws, and that is treated as an empty queue.
                int queue = -1;
                try
                {
                    if (boundServiceIndex == 0)
                    {
                        queue = htcMusicService.getQueuePosition();
                    }
                    else
                    {
                        queue = stdMusicService.getQueuePosition();
                    }
                }
                catch (Exception e)
                {
                    Logger.error("Check queue state failed", e);
                }
                // A non-negative position means a queue exists, so it is kept as it is.
                if (queue >= 0)
                {
                    Logger.info("queue is not empty, we just play the queue");
                }
                else
                {
                    Logger.info("queue is empty, we add all music to queue");
                    try
                    {                
                        // Rows come back sorted by TITLE_KEY.
                        cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mcursor_cols, selection, null, MediaStore.Audio.Media.TITLE_KEY);
                        if (cursor != null)
                        {
                            int songCount = cursor.getCount();
                            if (songCount > 0)
                            {
                                cursor.moveToFirst();
                                if (boundServiceIndex == 0)
                                {
                                    // Filled from the last slot down while the cursor moves
                                    // forward, so the array holds the ids in reverse title order:
                                    // rows A, B, C give [C, B, A].
                                    int list[] = new int[songCount];
                                    int i = list.length-1;
                                    for (; i >= 0; --i)
                                    {
                                        list[i] = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                        cursor.moveToNext();
                                    }
                                    htcMusicService.enqueue(list, 1);
                                }
                                else
                                {
                                    // The other players take long ids, but each id is still read
                                    // with getInt.
                                    long list[] = new long[songCount];
                                    int i = list.length-1;
                                    for (; i >= 0; --i)
                                    {
                                        list[i] = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                        cursor.moveToNext();
                                    }
                                    stdMusicService.enqueue(list, 1);
                                }
                                
                            }
                            else
                            {
                                Logger.debug("Music database is empty");
                            }
                        }
                        else
                        {
                            Logger.debug("Music database is empty");
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.error("Enqueue failed", e);
                    }
                    finally
                    {
                        // Closed in finally, so a failing query or enqueue does not leave the
                        // cursor open.
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Stores the command that the next restoreAudioState runs. "play songs" falls back to "play"
     * when there is no player object or no song or album ids, and mismatched lists are cut to the
     * shorter length. The arrays are then copied, so later changes by the caller do not reach this
     * object.
     */
    public void setAction(String aAction, int [] songList, int [] albumList, int resourceId)
    {
    	if (aAction != null)
    	{
    		Logger.info(aAction);
    	}
        if ("play songs".equalsIgnoreCase(aAction) == true)
        {
            
            Object oMsc = null;
            if (boundServiceIndex == 0)
            {
                oMsc = htcMusicService;
            }
            else if (boundServiceIndex > 0)
            {
                oMsc = stdMusicService;
            }
            if (oMsc == null)
            {
                // 目前無播放器, 直接改為播放模式並播放所有音樂
                aAction = "play";
            }
            else if (songList == null || songList.length <= 0)
            {
                // 無音樂列表, 則也直接使用播放模式
                aAction = "play";
                Logger.debug("Without valid music list");
            }
            else if (albumList == null || albumList.length <= 0)
            {
                // 無專輯資訊, 則強迫改為使用播放模式
                aAction = "play";
                Logger.debug("Without valid album list");
            }
            else if (albumList.length != songList.length)
            {
                // Example: 5 songs and 3 albums keep only the first 3 of each, so the ids stay
                // paired by position.
                int length = Math.min(songList.length, albumList.length);
                int [] songs = new int[length];
                int [] albums = new int[length];
                int i=length -1;
                for (; i>= 0; --i)
                {
                    songs[i] = songList[i];
                    albums[i] = albumList[i];
                }
                Logger.debug("Music list not match with album list: %d, %d", songList.length, albumList.length);
                songList = songs;
                albumList = albums;
            }
        }
        
        // aAction must not be null here, because calling toString on null throws
        // NullPointerException.
        action = aAction.toString();
        playSongIds  = null;
        if (songList != null)
        {
            playSongIds  = new int[songList.length];
            for (int i=0; i < songList.length; ++i)
            {
                playSongIds[i] = songList[i];
            }
        }
        playAlbumIds = null;
        if (albumList != null)
        {
            playAlbumIds = new int[albumList.length];
            for (int i=0; i < albumList.length; ++i)
            {
                playAlbumIds[i] = albumList[i];
            }
        }
        actionId     = resourceId;
        
        Logger.info("m_sAction = "+action);
    }
    
    // nPhase: 1 或 2, 分兩階段處理action
    private void handlePhase(int nPhase)
    {
        // With no command both phases return at once. This is also what phase 2 sees when phase 1
        // already finished the command.
        if (action == null)
        {
            Logger.info("m_sAction is null, nPhase = "+nPhase);
            return;
        }
        
        // Without a bound player the command is sent as media key events; with one, handleAction
        // calls the player directly.
        if (boundServiceIndex == -1)
        {
        	Logger.info("m_sAction = "+action+"nPhase = "+nPhase);
            if ("play".equalsIgnoreCase(action) == true
                    || "resume".equalsIgnoreCase(action) == true)
            {
            	// With no song ids nothing happens in phase 1. Phase 2, after volume and ringer
            	// are back, sends play keys: play-pause below level 300, otherwise play twice, 200
            	// ms apart.
            	if (playSongIds == null)
            	{
            		if (nPhase == 2)
            		{
            			// 嘗試播放音樂
            			if (SystemUtils.getSdkLevel() < 300)
            			{
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            			}
            			else
            			{
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                            SystemUtils.sleep(200);
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
            			}
            			action = null;
            		}
            	}
            	else
            	{
            		// Play specific music
            	    if (nPhase == 1)
                    {
            	        // Phase 1 stops playback, pausing first from level 300, with 100 ms after
            	        // each key.
            	        if (SystemUtils.getSdkLevel() >= 300)
            	        {
	                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
	                        SystemUtils.sleep(100);
            	        }
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
                        SystemUtils.sleep(100);
                    }
                    else
                    {
                        String[]           mcursor_cols = new String[] { MediaStore.Audio.Media.DATA };
                        // Only the first song id is used. A "play songs" request reaches here with
                        // its list when setAction found no player object and changed it to "play".
                        String             selection    = "_id="+playSongIds[0]+" AND is_music=1";
                        
                        if (SystemUtils.getSdkLevel() < 300)
                        {
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
                        }
                        else
                        {
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                        }
                        
                        try
                        {                
                            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mcursor_cols, selection, null, null);
                            if (cursor != null)
                            {
                                // closed also when the song is gone and reading it throws
                                try
                                {
                                    cursor.moveToFirst();
                                    int colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                                    String sDataPath = cursor.getString(colidx);
                                    // The file path from the DATA column is handed to
                                    // SystemUtils.openFile. Any failure, including a missing row,
                                    // is swallowed, and the command still ends.
                                    SystemUtils.openFile(context, sDataPath);
                                }
                                finally
                                {
                                    cursor.close();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        action = null;
                    }
            	}
            }
            else if ("pause".equalsIgnoreCase(action) == true)
            {
                // Phase 1 saves and zeroes the music volume. Phase 2 sends the pause key, waits
                // 250 ms and puts the saved volume back.
                if (nPhase == 1)
                {
                    savedStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                else if (nPhase == 2)
                {
                    // 嘗試暫停音樂
                    if (SystemUtils.getSdkLevel() < 300)
                    {
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    }
                    else
                    {
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    SystemUtils.sleep(250);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0);
                    
                    action = null;
                }
            }
            else if ("next".equalsIgnoreCase(action) == true)
            {
                // Same mute-then-restore frame as "pause". From level 300 the next key is followed
                // 150 ms later by a play key.
                if (nPhase == 1)
                {
                    savedStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                else
                {
                    if (SystemUtils.getSdkLevel() < 300)
                    {
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                    }
                    else
                    {
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                        SystemUtils.sleep(150);
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                    }
                    SystemUtils.sleep(250);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0);
                    action = null;
                }
            }
            else if ("previous".equalsIgnoreCase(action) == true)
            {
                if (nPhase == 1)
                {
                    savedStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                else
                {
                    // The two manufacturer names matched by Build.MANUFACTURER get the previous
                    // key twice, 150 ms apart; the second name only below level 300. Other devices
                    // get stop, previous, then play-pause (below 300) or play (from 300), each 150
                    // ms apart.
                    if (Build.MANUFACTURER.compareToIgnoreCase("Sony") == 0)
                    {
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        SystemUtils.sleep(150);
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    }
                    else if (SystemUtils.getSdkLevel() < 300)
                    {
                        if (Build.MANUFACTURER.compareToIgnoreCase("Samsung") == 0)
                        {
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                            SystemUtils.sleep(150);
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        }
                        else
                        {
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
                            SystemUtils.sleep(150);
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                            SystemUtils.sleep(150);
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        }
                    }
                    else
                    {
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
                        SystemUtils.sleep(150);
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        SystemUtils.sleep(150);
                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                    }
                    SystemUtils.sleep(250);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0);
                    action = null;
                }
            }
        }
        else
        {
            // Handle music service's action
            handleAction(nPhase);
        }
    }
    
    
    /**
     * Called in both phases while a player is bound. Apart from "pause", the handled commands
     * finish in phase 1 unless a call throws, and they clear action, so phase 2 returns early in
     * handlePhase. "pause" spans both phases. bInitQueue decides at the end whether to fill the
     * queue and start playback.
     */
    private void handleAction(int nPhase)
    {
        boolean bInitQueue = true;
        Logger.info("m_sAction = "+action+", nPhase = "+nPhase);
        
        if ("play".equalsIgnoreCase(action) == true
                || "resume".equalsIgnoreCase(action) == true)
        {
        	// Example: wasPlaying false leaves bInitQueue true, so enqueueAllMusic and play run at
        	// the end of this call.
        	if (wasPlaying)
        	{
        		// 若原先就有在播放則不需要特地執行play
        		bInitQueue = false;
        	}
        	Logger.info("bInitQueue = "+bInitQueue);
            action = null;
        }
        else if ("pause".equalsIgnoreCase(action) == true)
        {
            try
            {
                if (nPhase == 1)
                {
                    savedStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    bInitQueue = false;
                }
                else
                {
                    if (nPhase == 2)
                    {
                        // Phase 2 waits 500 ms, pauses, and clears pausedByUs so nothing resumes
                        // the player later. The volume saved in phase 1 is then restored.
                        SystemUtils.sleep(500);
                        if (boundServiceIndex == 0)
                        {
                            htcMusicService.pause();
                            pausedByUs = false;
                        }
                        else
                        {
                            stdMusicService.pause();
                            pausedByUs = false;
                        }
                        
                        Logger.info("m_oMsc.pause()");
                        
                   
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0);
                        action = null;
                    }
                    bInitQueue = false;
                }
            }
            catch (Exception e)
            {
                Logger.error(e.toString());
                // Phase 1 muted the music; it is given back even when the pause failed.
                if (nPhase == 2)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0);
                }
                bInitQueue = false;
            }
        }
        else if ("next".equalsIgnoreCase(action) == true)
        {
            bInitQueue = false;
            try
            {
                if (boundServiceIndex == 0)
                {
                    // A negative queue position means nothing is queued. The queue is then filled
                    // and play called instead of skipping a track.
                    if (htcMusicService.getQueuePosition() >= 0)
                    {
                        htcMusicService.next();
                        htcMusicService.play();
                        bInitQueue = false;
                        Logger.info("m_oMscServHtc.next(), m_oMscServHtc.play()");
                    }
                    else
                    {
                        bInitQueue = true;
                        Logger.info("bInitQueue = "+bInitQueue);
                    }
                }
                else
                {
                    if (stdMusicService.getQueuePosition() >= 0)
                    {
                        stdMusicService.next();
                        stdMusicService.play();
                        bInitQueue = false;
                    }
                    else
                    {
                        bInitQueue = true;
                    }
                }
                // Left set when a call throws, so phase 2 runs this branch again.
                action = null;
            }
            catch (Exception e)
            {
                Logger.error(e.toString());
                Logger.debug("Action not supported: %s", action);
            }
        }
        else if ("previous".equalsIgnoreCase(action) == true)
        {
            bInitQueue = false;
            try
            {
                if (boundServiceIndex == 0)
                {
                    // Same queue test as "next". With a queue, the player seeks to 0, steps back
                    // one track and plays.
                    if (htcMusicService.getQueuePosition() >= 0)
                    {
                        htcMusicService.seek(0);
                        htcMusicService.prev();
                        htcMusicService.play();
                        bInitQueue = false;
                        Logger.info("m_oMscServHtc.seek(0), m_oMscServHtc.prev(), m_oMscServHtc.play()");
                    }
                    else
                    {
                        bInitQueue = true;
                        Logger.info("bInitQueue = "+bInitQueue);
                    }
                }
                else
                {
                    if (stdMusicService.getQueuePosition() >= 0)
                    {
                        stdMusicService.seek(0);
                        stdMusicService.prev();
                        stdMusicService.play();
                        bInitQueue = false;
                    }
                    else
                    {
                        bInitQueue = true;
                    }
                }
                action = null;
            }
            catch (Exception e)
            {
                Logger.error(e.toString());
                Logger.debug("Action not supported: %s", action);
            }
        }
        else if ("play songs".equalsIgnoreCase(action) == true)
        {
            try
            {
                if (boundServiceIndex == 0)
                {
                    htcMusicService.stop();
                    // Stops the player and clears its whole queue before opening the new list at
                    // position 0. Only the index 0 interface also takes the album ids.
                    htcMusicService.removeTracks(0, Integer.MAX_VALUE);
                    htcMusicService.setAlbumQueue(playAlbumIds);
                    htcMusicService.open(playSongIds, 0);
                    htcMusicService.play();
                    bInitQueue = false;
                    Logger.info("m_oMscServHtc.open(), m_oMscServHtc.play()");
                    
                }
                else if (boundServiceIndex == 1)
                {
                    // Index 1 takes long ids, so the int ids are widened one by one.
                    long [] list = new long[playSongIds.length];
                    int i = list.length-1;
                    for (; i >= 0; --i)
                    {
                        list[i] = playSongIds[i];
                    }
                    stdMusicService.stop();
                    stdMusicService.removeTracks(0, Integer.MAX_VALUE);
                    stdMusicService.open(list, 0);
                    stdMusicService.play();
                    bInitQueue = false;
                }
                action = null;
                bInitQueue = false;
            }
            catch (Exception e)
            {
                bInitQueue = false;
                Logger.error(e.toString());
            }
        }
        else if ("play song".equalsIgnoreCase(action) == true
                || "play album".equalsIgnoreCase(action) == true
                || "play artist".equalsIgnoreCase(action) == true
                || "play playlist".equalsIgnoreCase(action) == true)
        {
            try
            {
                if (boundServiceIndex == 0)
                {
                	// 400以上使用intent方式
                	if (SystemUtils.getSdkLevel() < 400)
                	{
                        htcMusicService.stop();
                        htcMusicService.removeTracks(0, Integer.MAX_VALUE);
                        htcMusicService.setAlbumQueue(playAlbumIds);
                        htcMusicService.open(playSongIds, 0);
                        htcMusicService.play();
                        bInitQueue = false;
                        Logger.info("m_oMscServHtc.open(), m_oMscServHtc.play()");
                	}
                	else
                	{
    	               // Uses a service intent naming the HTC interface and the bound player's package,
    	               // carrying the command and actionId as "id"; the song and album lists are not sent.
    	               Intent intent = new Intent();
    	               intent.setAction(com.htc.music.IMediaPlaybackService.class.getName());
    	               intent.setPackage(musicServices[0].getPackageName());
    	               if ("play song".equalsIgnoreCase(action) == true)
    	               {
    	                   intent.putExtra("command", "play_track");
    	               }
    	               else if ("play album".equalsIgnoreCase(action) == true)
    	               {
    	                   intent.putExtra("command", "play_album");
    	               }
    	               else if ("play artist".equalsIgnoreCase(action) == true)
    	               {
    	                   intent.putExtra("command", "play_artist");
    	               }
    	               else if ("play playlist".equalsIgnoreCase(action) == true)
    	               {
    	                   intent.putExtra("command", "play_playlist");
    	               }
    	               intent.putExtra("id", actionId);
    	               context.startService(intent);
    	               Logger.info("Send HTC music play intent.");
                	}
                }
                else if (boundServiceIndex == 1)
                {
                    long [] list = new long[playSongIds.length];
                    int i = list.length-1;
                    for (; i >= 0; --i)
                    {
                        list[i] = playSongIds[i];
                    }
                    stdMusicService.stop();
                    stdMusicService.removeTracks(0, Integer.MAX_VALUE);
                    stdMusicService.open(list, 0);
                    stdMusicService.play();
                    bInitQueue = false;
                }
                action = null;
                bInitQueue = false;
            }
            catch (Exception e)
            {
                bInitQueue = false;
                Logger.error(e.toString());
            }
        }
        else
        {
            // An unrecognized command neither fills the queue nor clears action.
            bInitQueue = false;
        }
        
        // True here only from "play"/"resume" when nothing was playing, or from "next"/"previous"
        // with an empty queue.
        if (bInitQueue)
        {
            // 若目前無播放清單, 則新拉一份播放清單來播放
            enqueueAllMusic();
            
            // 嘗試播放音樂
            try
            {
                if (boundServiceIndex == 0)
                {
                    htcMusicService.play();
                }
                else
                {
                    stdMusicService.play();
                }
            }
            catch (Exception e)
            {
                Logger.error(e.toString());
            }
        }
    }
    
    /**
     * All key events go through LangResourceHelper with this object's context.
     */
    private void sendMediaKey(int keyCode)
    {
        LangResourceHelper.sendMediaKey(context, keyCode);
    }
}
