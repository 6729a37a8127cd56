/*
 * Runs as a sticky background Android service that owns a message loop on its own thread, a set of
 * worker threads and a floating overlay icon. Start intents are turned in handleIntent into
 * numbered messages for DaemonHandler on that loop, often delayed or with an earlier pending copy
 * dropped. Each worker pairs a Thread field with a one-element Boolean array that serves both as
 * the lock for its start and stop methods and as the running flag the merge helpers check between
 * rows. The helpers merge provider rows or launchable activities into sorted SearchState lists and
 * match them against stored records by object_type and object_id. Teardown stops the loop first,
 * then unregisters listeners, clears every flag and waits for each worker in turn.
 */
package com.prilaren.daemon;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.prilaren.VocabSetting.AdvSettingPage;
import com.prilaren.VocabSetting.ApplicationPage;
import com.prilaren.VocabSetting.ContactPage;
import com.prilaren.VocabSetting.DigitSettingPage;
import com.prilaren.VocabSetting.DigitTrainPage;
import com.prilaren.VocabSetting.DigitTrainServ;
import com.prilaren.VocabSetting.LangSettingPage;
import com.prilaren.VocabSetting.MusicPage;
import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.voicecommander.VoiceCommander;
import com.prilaren.voicecommander.VoiceCommanderActivity;
import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.Tagged;
import com.prilaren.cvc.config2.NamePair;
import com.prilaren.cvc.config2.KeyComparator;
import com.prilaren.cvc.config2.IntPair;
import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.cvc.config2.IndexComparator;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.FileEntry;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.engine.VCUtil;
import com.prilaren.trainingdb.TrainedContract;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.ContactsContractMgr;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Daemon extends Service {
	/**
	 * Set at the start of onCreate and cleared at the end of onDestroy only if it still points to
	 * this object, so a newer instance is never cleared by an older one.
	 */
	private static Daemon instance = null;

	/**
	 * Needs both the instance and its looper; onDestroy nulls the looper well before the instance,
	 * so this turns false as soon as teardown starts.
	 */
	public static boolean isRunning() {
		return instance != null && instance.looper != null;
	}

	VoiceCommanderApplication cvcApplication;
	/**
	 * Looper of the "PrilarenDaemonService" background thread; handler posts to it. Both are
	 * volatile because other threads read them.
	 */
	private volatile Looper looper = null;
	volatile DaemonHandler handler = null;
	volatile String currentLocale = null;
	LocalBroadcastManager broadcaster;

	DatabaseManager cvcEngine = null;
	ContactObserver contactObserver = null;
	AudioMediaObserver musicObserver = null;
	AlbumObserver musicAlbumObserver = null;
	ArtistObserver musicArtistObserver = null;
	PlaylistObserver musicPlaylistObserver = null;
	private LocalReceiver actionReceiver = null;
	private ConfigReceiver configReceiver = null;
	Thread contactThread = null;
	Thread appThread = null;
	Thread musicThread = null;
	Thread musicAlbumThread = null;
	Thread musicArtistThread = null;
	Thread musicPlaylistThread = null;
	Thread otherThread = null;
	boolean supportsMusicFullFunction = false;
	boolean reporterBound = false;
	/**
	 * Each array is the lock taken by the matching start and stop methods and also the running
	 * flag handed to the merge helpers as running. The worker keeps going only while element 0 is
	 * true.
	 */
	volatile Boolean[] readContactFlag = new Boolean[1];
	volatile Boolean[] readAppFlag = new Boolean[1];
	volatile Boolean[] readMusicFlag = new Boolean[1];
	volatile Boolean[] readMusicAlbumFlag = new Boolean[1];
	volatile Boolean[] scanMusicArtistFlag = new Boolean[1];
	volatile Boolean[] scanMusicPlaylistFlag = new Boolean[1];
	volatile Boolean[] interruptFlag = new Boolean[1];
	volatile boolean screenOn = false;
	volatile boolean userPresentFlag = false;

	/**
	 * Set per type by resetSyncState and all cleared by runChangeLocale. The "CVC" action requests
	 * a type again while its flag is false or its database file is missing.
	 */
	volatile boolean contactsRefreshed = false;
	volatile boolean appsRefreshed = false;
	volatile boolean musicRefreshed = false;
	volatile boolean musicAlbumRefreshed = false;
	volatile boolean musicArtistRefreshed = false;
	volatile boolean playlistsRefreshed = false;
	String homePackageName;
	/**
	 * Each task gets this service so it can read the flags, threads and helpers above; each runs
	 * on a new Thread made by the matching start method.
	 */
	Runnable readContactRunnable = new ContactSyncTask(this);
	Runnable readMusicRunnable = new MusicSyncTask(this);
	Runnable readMusicAlbumRunnable = new MusicAlbumSyncTask(this);
	Runnable scanMusicArtistRunnable = new MusicArtistSyncTask(this);
	Runnable scanMusicPlaylistRunnable = new MusicPlaylistSyncTask(this);
	Runnable readAppRunnable = new AppSyncTask(this);
	/**
	 * Registered for call-state changes in onCreate and unregistered with LISTEN_NONE in
	 * onDestroy.
	 */
	private PhoneStateListener phoneStateListener = new CallStateListener(this);

	// floating icon
	ImageView floatingView;
	Drawable floatingIcon;
	volatile WindowManager.LayoutParams floatingParams;
	WindowManager windowManager;
	DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Set in onCreate to 10 scaled pixels in device pixels; with scaledDensity 2.0 it is 20.
	 */
	volatile int m_nBounding;
	volatile boolean floatingShown = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first so isRunning and other code can reach this service while the rest of setup
		// runs.
		instance = this;

		// Background priority keeps the message loop below foreground work. handler is bound to
		// this looper, so every message below runs on this thread.
		HandlerThread thread = new HandlerThread("PrilarenDaemonService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		looper = thread.getLooper();
		handler = new DaemonHandler(this, looper);
		// Kept as a string so a later configuration change can be compared against it.
		currentLocale = getResources().getConfiguration().locale.toString();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// The returned flag decides whether onDestroy and runChangeLocale call reportUsage later.
		reporterBound = LangResourceHelper.reportLangCode(this);
		cvcApplication = (VoiceCommanderApplication) getApplication();

		Logger.info("Engine Language is 0x%04X", VCUtil.getSpecifiedLanguage());

		cvcEngine = new DatabaseManager(this);

		// initialize config
		StaticConfig.getInstance(this);
		// Full music support only when the "Main" section sets IDS_MSCFUNC_AVA to exactly 1; a
		// missing key gives 0, so it stays off.
		supportsMusicFullFunction = StaticConfig.getInt("Main", "IDS_MSCFUNC_AVA", 0) == 1;
		Logger.debug("mbSupportMusicFullFunction = ", supportsMusicFullFunction);

		actionReceiver = new LocalReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActionNames.ACTION_CHANGE_LANGUAGE);
		filter.addAction(ActionNames.ACTION_ACTIVITY_DESTROY);
		filter.addAction("DatabaseMgr.Action.Rescan");
		// Registered through LocalBroadcastManager, so only broadcasts from this process reach
		// actionReceiver.
		broadcaster.registerReceiver(actionReceiver, filter);

		// Start values for screen and lock state; configReceiver keeps screenOn current through
		// SCREEN_ON and SCREEN_OFF, and ACTION_USER_PRESENT in handleIntent clears
		// userPresentFlag.
		screenOn = SystemUtils.isScreenOn(this) != 0;
		userPresentFlag = SystemUtils.isKeyguardLocked(this);
		configReceiver = new ConfigReceiver(this);
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// System-wide receiver, unlike actionReceiver, because configuration, headset and screen
		// broadcasts come from the platform.
		registerReceiver(configReceiver, iFilter);

		// Register the listener with the telephony manager to listen for changes to the call state
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		homePackageName = SystemUtils.getHomePackageName(this);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		floatingIcon = getResources().getDrawable(com.prilaren.voicecommander.RUS.R.drawable.icon);
		floatingView = new ImageView(this);
		floatingView.setImageDrawable(floatingIcon);
		// ImageView.setAlpha(int) takes 0 to 255, so 175 leaves the icon partly see-through.
		floatingView.setAlpha(175);
		// TYPE_SYSTEM_ERROR places the icon above other windows, and FLAG_NOT_FOCUSABLE lets key
		// input go on to the windows below it.
		floatingParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// With TOP|LEFT gravity, x and y are offsets from the top-left corner; the icon starts at
		// the left edge, 100 px down.
		floatingParams.gravity = Gravity.TOP | Gravity.LEFT;
		floatingParams.x = 0;
		floatingParams.y = 100;
		windowManager.getDefaultDisplay().getMetrics(metrics);
		m_nBounding =(int) (10 * metrics.scaledDensity);
		Logger.debug("m_nBounding = %d",m_nBounding);
		
		// Any exception while attaching the touch listener is ignored and setup goes on without
		// it.
		try {
			floatingView.setOnTouchListener(new FloatingButtonTouchListener(this));
		} catch (Exception e) {
		}
		
		// Queued last, after windowManager, floatingView and floatingParams exist; a
		// "ChangeFloating" start intent queues the same message 71.
		handler.sendEmptyMessage(71);
		Logger.info("Daemon Service onCreate()");
	}

	@Override
	public void onDestroy() {
		Logger.info("Daemon Service onDestroy()");

		// The message loop is stopped first, so no queued message starts new work during teardown.
		// Before it stops, the loop's thread takes down the floating icon's window, which it added.
		// The thread gets up to 30 × 200 ms = 6 s to end and is then interrupted.
		if (looper != null) {
			handler.postAtFrontOfQueue(() -> {
				setFloatingVisible(false);
				Looper.myLooper().quit();
			});
			Thread thread = looper.getThread();
			int t = 0;
			while (thread.isAlive() && t++ < 30) {
				SystemUtils.sleep(200);
			}
			if (thread.isAlive()) {
				thread.interrupt();
			}
			looper = null;
		}

		// Done after the loop has stopped, so call-state callbacks no longer matter.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);

		// Each observer field may be null if it was never registered, so each unregister is
		// guarded and the field then cleared.
		if (contactObserver != null) {
			getContentResolver().unregisterContentObserver(contactObserver);
			contactObserver = null;
		}

		if (musicObserver != null) {
			getContentResolver().unregisterContentObserver(musicObserver);
			musicObserver = null;
		}

		if (musicAlbumObserver != null) {
			getContentResolver().unregisterContentObserver(musicAlbumObserver);
			musicAlbumObserver = null;
		}

		if (musicArtistObserver != null) {
			getContentResolver().unregisterContentObserver(musicArtistObserver);
			musicArtistObserver = null;
		}

		if (musicPlaylistObserver != null) {
			getContentResolver().unregisterContentObserver(musicPlaylistObserver);
			musicPlaylistObserver = null;
		}

		if (actionReceiver != null) {
			broadcaster.unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}

		if (configReceiver != null) {
			unregisterReceiver(configReceiver);
			configReceiver = null;
		}

		// The flags are cleared before the stop calls so every worker sees a false flag at once.
		// The stop calls then run one after another, each waiting up to its own limit.
		readContactFlag[0] = false;
		readAppFlag[0] = false;
		readMusicFlag[0] = false;
		readMusicAlbumFlag[0] = false;
		scanMusicArtistFlag[0] = false;
		scanMusicPlaylistFlag[0] = false;

		stopAppThread();
		stopContactThread();
		stopMusicThread();
		stopMusicAlbumThread();
		stopMusicArtistThread();
		stopMusicPlaylistThread();
		stopOtherThread();

		// Called before the reference is dropped so no later code in this service uses the engine.
		cvcEngine.initialize();
		cvcEngine = null;

		super.onDestroy();

		if (instance == this) {
			instance = null;
		}

		// The application is told this service is gone through invokeDetectAlive, after
		// super.onDestroy.
		Application application = getApplication();
		if (application instanceof VoiceCommanderApplication) {
			((VoiceCommanderApplication) application).invokeDetectAlive();
		}

		if (reporterBound) {
			LangResourceHelper.reportUsage(this);
		}
	}

	/**
	 * Legacy start callback; it shares handleIntent with onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.debug("Service onStart()");

		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("Service onStartCommand()");

		handleIntent(intent);
		// START_STICKY makes the system recreate this service after its process is killed and call
		// this again with a null intent, which reaches the null-action branch of handleIntent.
		return START_STICKY;
	}

	private void handleIntent(Intent intent) {
		// A null intent and an intent with no action are treated the same.
		String action = intent != null ? intent.getAction() : null;

		if (action == null) {
			Logger.info("Daemon maybe start by system due to CVC crash.");

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			SharedPreferences appPref = getApplicationContext().getSharedPreferences("AudioSetting", MODE_PRIVATE);

			// restore music volume
			int iMusicVolume = appPref.getInt("MusicVolume", -1);
			if (iMusicVolume >= 0) {
				Logger.debug("Restore music volume to " + iMusicVolume);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iMusicVolume, AudioManager.FLAG_PLAY_SOUND);
				SharedPreferences.Editor appEditor = appPref.edit();
				appEditor.putInt("MusicVolume", -1);
				// commit writes synchronously, so the reset is on disk before the next step.
				appEditor.commit();
			}

			// restore ring mode
			int iRingMode = appPref.getInt("RingMode", -1);
			if (iRingMode >= 0) {
				Logger.debug("Restore ring mode to " + iRingMode);
				audioManager.setRingerMode(iRingMode);
				SharedPreferences.Editor appEditor = appPref.edit();
				appEditor.putInt("RingMode", -1);
				appEditor.commit();
			}

			// Message 90 is sent only when the database is not ready, no worker thread is alive
			// and no setting page is enabled.
			if (!cvcApplication.databaseReady && !isAnyThreadAlive() && !LangResourceHelper.anyPageEnabled()) {
				handler.sendEmptyMessage(90);
			}
		}
		else if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
				 action.equals(Intent.ACTION_PACKAGE_REMOVED) ||
				 action.equals(Intent.ACTION_PACKAGE_REPLACED) ||
				 action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE) ||
				 action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)){
			// Dropping the pending message 10 and resending it after 500 ms merges a burst of
			// package events into one. Three installs 100 ms apart give one message, 500 ms after
			// the last. Message 10 is also what the "CVC" branch sends for type 2.
			handler.removeMessages(10);
			handler.sendEmptyMessageDelayed(10, 500);
		}
		else if (action.equals("android.intent.action.QUICKBOOT_POWERON") || action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
			if (DatabaseManager.allFilesExist(this)) {
				handler.sendEmptyMessage(90);
			}
			else {
				handler.sendEmptyMessage(100);
			}
		}
		else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			userPresentFlag = false;
		}
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Message 100 waits 60 000 ms (one minute) after boot.
			handler.sendEmptyMessageDelayed(100, 60000);
		}
		else if (action.equals("CHT_4G")) {
			handler.sendEmptyMessage(62);
		}
		else if (action.equals("CVC")) {
			// With the database ready, a pending message 100 is replaced by an immediate one and
			// nothing else is sent. Otherwise each type is requested on its own.
			if(cvcApplication.databaseReady){
				if(handler.hasMessages(100)){
					handler.removeMessages(100);
					handler.sendEmptyMessage(100);
				}else{
					// Type codes map to messages 1→20, 2→10, 4→30, 8→40, 16→50, 32→60. A type is
					// asked for when its database file is missing or its refreshed flag is still
					// false, so right after runChangeLocale all six are sent.
					if(!DatabaseManager.dbFileExists(cvcApplication, 1) || !contactsRefreshed)
						handler.sendEmptyMessage(20);
					if(!DatabaseManager.dbFileExists(cvcApplication, 2) || !appsRefreshed)
						handler.sendEmptyMessage(10);
					if(!DatabaseManager.dbFileExists(cvcApplication, 4) || !musicRefreshed)
						handler.sendEmptyMessage(30);
					if(!DatabaseManager.dbFileExists(cvcApplication, 8) || !musicAlbumRefreshed)
						handler.sendEmptyMessage(40);
					if(!DatabaseManager.dbFileExists(cvcApplication, 16) || !musicArtistRefreshed)
						handler.sendEmptyMessage(50);
					if(!DatabaseManager.dbFileExists(cvcApplication, 32) || !playlistsRefreshed)
						handler.sendEmptyMessage(60);
				}
			}else{
				  // Any pending message 100 is dropped first, so only one copy stays queued.
				  handler.removeMessages(100);
				  handler.sendEmptyMessage(100);
			}
		}else if( action.equals("ChangeFloating")) {
            handler.sendEmptyMessage(71);
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; clients talk to this service only through start intents and local
		// broadcasts.
		return null;
	}

	/**
	 * True while any of the seven worker threads is alive; a null thread field counts as not
	 * alive.
	 */
	final boolean isAnyThreadAlive() {
		return isAlive(contactThread) || isAlive(appThread) || isAlive(musicThread) || isAlive(musicAlbumThread)
				|| isAlive(musicArtistThread) || isAlive(musicPlaylistThread) || isAlive(otherThread);
	}

	private static boolean isAlive(Thread t) {
		return t != null && t.isAlive();
	}

	/**
	 * The flag is set before start, so the task never sees a false flag left over from an earlier
	 * stop. Holding the lock means a start waits for a stop of the same type in progress. Priority
	 * 3 is below Thread.NORM_PRIORITY (5).
	 */
	final void startContactThread() {
		synchronized (readContactFlag) {
			contactThread = new Thread(readContactRunnable);
			readContactFlag[0] = true;
			contactThread.setPriority(3);
			contactThread.start();
		}
	}

	final void startAppThread() {
		synchronized (readAppFlag) {
			appThread = new Thread(readAppRunnable);
			readAppFlag[0] = true;
			appThread.setPriority(3);
			appThread.start();
		}
	}

	final void startMusicThread() {
		synchronized (readMusicFlag) {
			musicThread = new Thread(readMusicRunnable);
			readMusicFlag[0] = true;
			musicThread.setPriority(3);
			musicThread.start();
		}
	}

	final void startMusicAlbumThread() {
		synchronized (readMusicAlbumFlag) {
			musicAlbumThread = new Thread(readMusicAlbumRunnable);
			readMusicAlbumFlag[0] = true;
			musicAlbumThread.setPriority(3);
			musicAlbumThread.start();
		}
	}

	final void startMusicArtistThread() {
		synchronized (scanMusicArtistFlag) {
			musicArtistThread = new Thread(scanMusicArtistRunnable);
			scanMusicArtistFlag[0] = true;
			musicArtistThread.setPriority(3);
			musicArtistThread.start();
		}
	}

	final void startMusicPlaylistThread() {
		synchronized (scanMusicPlaylistFlag) {
			musicPlaylistThread = new Thread(scanMusicPlaylistRunnable);
			scanMusicPlaylistFlag[0] = true;
			musicPlaylistThread.setPriority(3);
			musicPlaylistThread.start();
		}
	}

	/**
	 * Unlike the other starters, this one leaves the thread at its default priority.
	 */
	final void startOtherThread() {
		synchronized (interruptFlag) {
			otherThread = new Thread(otherRunnable);
			interruptFlag[0] = true;
			otherThread.start();
		}
	}

	/**
	 * The flag is cleared and the thread raised to NORM_PRIORITY so it reaches its next check
	 * sooner. The wait is up to 30 × 200 ms = 6 s, and the field is cleared even if the thread is
	 * still alive then. The same pattern holds for the stop methods below.
	 */
	final void stopAppThread() {
		int t = 0;
		synchronized (readAppFlag) {
			while (isAlive(appThread) && t++ < 30) {
				Logger.debug("Thread(mReadApp) is running !!");
				readAppFlag[0] = false;
				appThread.setPriority(Thread.NORM_PRIORITY);
				SystemUtils.sleep(200);
			}
			appThread = null;
		}
	}

	final void stopContactThread() {
		int t = 0;
		synchronized (readContactFlag) {
			while (isAlive(contactThread) && t++ < 30) {
				Logger.debug("Thread(mReadContact) is running !!");
				readContactFlag[0] = false;
				contactThread.setPriority(Thread.NORM_PRIORITY);
				SystemUtils.sleep(200);
			}
			contactThread = null;
		}
	}

	final void stopMusicThread() {
		int t = 0;
		synchronized (readMusicFlag) {
			while (isAlive(musicThread) && t++ < 30) {
				Logger.debug("Thread(mReadMusic) is running !!");
				readMusicFlag[0] = false;
				musicThread.setPriority(Thread.NORM_PRIORITY);
				SystemUtils.sleep(200);
			}
			musicThread = null;
		}
	}

	final void stopMusicAlbumThread() {
		int t = 0;
		synchronized (readMusicAlbumFlag) {
			while (isAlive(musicAlbumThread) && t++ < 30) {
				Logger.debug("Thread(mReadMusicAlbum) is running !!");
				readMusicAlbumFlag[0] = false;
				musicAlbumThread.setPriority(Thread.NORM_PRIORITY);
				SystemUtils.sleep(200);
			}
			musicAlbumThread = null;
		}
	}

	final void stopMusicArtistThread() {
		int t = 0;
		synchronized (scanMusicArtistFlag) {
			while (isAlive(musicArtistThread) && t++ < 30) {
				Logger.debug("Thread(m_bScanMusicArtist) is running !!");
				scanMusicArtistFlag[0] = false;
				musicArtistThread.setPriority(Thread.NORM_PRIORITY);
				SystemUtils.sleep(200);
			}
			musicArtistThread = null;
		}
	}

	final void stopMusicPlaylistThread() {
		int t = 0;
		synchronized (scanMusicPlaylistFlag) {
			while (isAlive(musicPlaylistThread) && t++ < 30) {
				Logger.debug("Thread(m_bScanMusicArtist) is running !!");
				scanMusicPlaylistFlag[0] = false;
				musicPlaylistThread.setPriority(Thread.NORM_PRIORITY);
				SystemUtils.sleep(200);
			}
			musicPlaylistThread = null;
		}
	}

	/**
	 * Waits up to 30 × 100 ms = 3 s on the flag alone, then interrupts and joins for up to 5 s
	 * more. Any exception there, including a null field, is swallowed before the field is cleared.
	 */
	final void stopOtherThread() {
		int t = 0;
		synchronized (interruptFlag) {
			while (isAlive(otherThread) && t++ < 30) {
				interruptFlag[0] = false;
				SystemUtils.sleep(100);
			}
			try {
				if (otherThread.isAlive()) {
					otherThread.interrupt();
					otherThread.join(5000);
				}
			} catch (Exception e) {
			}
			otherThread = null;
		}
	}

	// Broadcasts that the database of the given type was updated
	final void sendDatabaseUpdated(int type) {
		// Sent through LocalBroadcastManager, so only receivers in this process get the type code.
		Intent intent = new Intent(ActionNames.ACTION_DATABASE_UPDATED);
		intent.putExtra("com.prilaren.cvc.DatabaseType", type);
		broadcaster.sendBroadcast(intent);
	}

	// Marks the given type as refreshed, so a "CVC" action does not request it again
	final void resetSyncState(int type) {
		// Type codes not listed here are ignored.
		switch (type) {
		case 1:
			contactsRefreshed = true;
			break;
		case 2:
			appsRefreshed = true;
			break;
		case 4:
			musicRefreshed = true;
			break;
		case 8:
			musicAlbumRefreshed = true;
			break;
		case 16:
			musicArtistRefreshed = true;
			break;
		case 32:
			playlistsRefreshed = true;
			break;
		default:
			break;
		}
	}

	// Deletes the stored records of items that are marked as removed and drops them from the list
	final void removeDeletedItems(int type, ArrayList<SearchState> items, Boolean[] running) {
		// Walks from the end so removing index i does not shift items not yet visited. For [A
		// removed, B, C removed], C and then A are deleted, leaving [B]. Clearing running stops it
		// early, and items not yet visited stay in the list.
		for (int i = items.size() - 1; i >= 0 && running[0]; i--) {
			if (items.get(i).removed) {
				// Each stored record is found by type and the item's position, the same id
				// markStoredItems matches on.
				VoiceCommanderApplication.getDataProvider(this).delete(TrainedContract.trainedUri,
						String.format("%s=%s AND %s=%s", "object_type", type, "object_id",
								items.get(i).position));
				items.remove(i);
			}
		}
	}

	// Merges the cursor rows of the given type into the sorted item list
	final void loadItemsFromCursor(Cursor cursor, int type, ArrayList<SearchState> items, Boolean[] running) {
		// items must be sorted by IndexComparator, because rows are placed with binarySearch. Every
		// item is first marked removed and each matching row clears the mark, so a null or empty
		// cursor leaves all of them marked removed.
		if (items == null) {
			return;
		}
		for (SearchState item : items) {
			item.removed = true;
		}
		if (cursor == null || cursor.getCount() == 0) {
			return;
		}
		int dataIndex = -1;
		int displayNameIndex = -1;
		int albumIndex = -1;
		int artistIndex = -1;
		int titleIndex = -1;
		int albumArtistIndex = -1;
		int numSongsIndex = -1;
		int albumCountIndex = -1;
		int trackCountIndex = -1;
		int albumIdIndex = -1;
		try {
			int idOffset = 0;
			IndexComparator comparator = new IndexComparator();
			int idIndex;
			int nameIndex;
			int hasPhoneIndex = -1;
			switch (type) {
			case 1:
				idIndex = cursor.getColumnIndexOrThrow(ContactMgr.getPeopleFieldID());
				nameIndex = cursor.getColumnIndexOrThrow(ContactMgr.getPeopleFieldDisplayName());
				// The has-phone column is read only when getSdkLevel() is 200 or more. Below
				// that, each contact is checked through ContactMgr.hasPhoneNumber.
				if (SystemUtils.getSdkLevel() >= 200) {
					hasPhoneIndex = cursor.getColumnIndexOrThrow(ContactsContractMgr.getPeopleFieldHasPhoneNumber());
				}
				// position = offset + idOffset keeps the types apart in the shared table. Contact
				// row 42 becomes 0x1000002A and song row 42 becomes 0x3000002A. Applications use
				// 0x20000000 in loadApplications.
				idOffset = 0x10000000;
				break;
			case 4:
				idIndex = cursor.getColumnIndexOrThrow("_id");
				nameIndex = cursor.getColumnIndexOrThrow("title");
				dataIndex = cursor.getColumnIndexOrThrow("_data");
				displayNameIndex = cursor.getColumnIndexOrThrow("_display_name");
				albumIndex = cursor.getColumnIndexOrThrow("album");
				artistIndex = cursor.getColumnIndexOrThrow("artist");
				titleIndex = cursor.getColumnIndexOrThrow("title");
				albumIdIndex = cursor.getColumnIndexOrThrow("album_id");
				// Offsets for the other types: song 0x30000000, album 0x40000000, artist
				// 0x50000000, playlist 0x60000000. Album row 7 becomes 0x40000007.
				idOffset = 0x30000000;
				break;
			case 8:
				idIndex = cursor.getColumnIndexOrThrow("_id");
				nameIndex = cursor.getColumnIndexOrThrow("album");
				albumArtistIndex = cursor.getColumnIndexOrThrow("artist");
				numSongsIndex = cursor.getColumnIndexOrThrow("numsongs");
				idOffset = 0x40000000;
				break;
			case 16:
				idIndex = cursor.getColumnIndexOrThrow("_id");
				nameIndex = cursor.getColumnIndexOrThrow("artist");
				albumCountIndex = cursor.getColumnIndexOrThrow("number_of_albums");
				trackCountIndex = cursor.getColumnIndexOrThrow("number_of_tracks");
				idOffset = 0x50000000;
				break;
			case 32:
				idIndex = cursor.getColumnIndexOrThrow("_id");
				nameIndex = cursor.getColumnIndexOrThrow("name");
				dataIndex = cursor.getColumnIndexOrThrow("_data");
				idOffset = 0x60000000;
				break;
			default:
				// Any other type code, type 2 included, stops at the check below, leaving every
				// item marked removed.
				idIndex = -1;
				nameIndex = -1;
				break;
			}
			// A missing column makes getColumnIndexOrThrow throw, and the catch at the end logs
			// it, so no rows are merged and all items stay marked removed.
			if (idIndex == -1) {
				Logger.error("Database type (%d) error", type);
				return;
			}
			cursor.moveToFirst();
			do {
				// When running is cleared mid-way, rows not yet read leave their items marked
				// removed.
				if (!running[0]) {
					return;
				}
				SearchState item = new SearchState();
				item.text = cursor.getString(nameIndex);
				item.offset = cursor.getInt(idIndex);
				item.position = item.offset + idOffset;
				item.bufferSize = type;
				item.enabled = true;
				item.hidden = false;
				item.removed = false;
				item.key = null;
				if (type == 4) {
					if (item.text == null || item.text.length() == 0 || item.text.equals("<unknown>")) {
						// fall back to the file name without extension
						String fileName = cursor.getString(displayNameIndex);
						// "track01.mp3" gives "track01" and "a.b.mp3" gives "a.b". A name with no
						// dot is kept whole, and a missing name leaves the song out.
						int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
						if (dot != -1) {
							fileName = fileName.substring(0, dot);
						}
						item.text = fileName;
					}
				} else if ((type == 8 || type == 16) && item.text != null && item.text.equals("<unknown>")) {
					item.text = "";
				}
				// Rows with no usable name are skipped, so a matching item keeps its removed mark.
				if (item.text != null && item.text.length() > 0) {
					// The search runs before the extra data is filled in, with key still null;
					// only the comparator decides the match.
					int pos = Collections.binarySearch(items, item, comparator);
					switch (type) {
					case 1:
						if (SystemUtils.getSdkLevel() >= 200) {
							item.readOnly = cursor.getInt(hasPhoneIndex) == 1;
							break;
						}
						item.readOnly = ContactMgr.hasPhoneNumber(this, item.offset);
						break;
					case 4: {
						FileEntry info = new FileEntry();
						String path = cursor.getString(dataIndex);
						// continue in a do-while goes to the moveToNext condition, so .wav files
						// and files no longer on disk are skipped and their items stay marked
						// removed.
						if (path.toLowerCase(Locale.getDefault()).endsWith(".wav")) {
							continue;
						}
						File file = new File(path);
						if (!file.exists()) {
							continue;
						}
						// The FileEntry fields hold the file's modification time, the album, the
						// artist, the title and the album id, in that order.
						info.timestamp = file.lastModified();
						info.path = cursor.getString(albumIndex);
						if (info.path != null && info.path.equals("<unknown>")) {
							info.path = "";
						}
						info.name = cursor.getString(artistIndex);
						if (info.name != null && info.name.equals("<unknown>")) {
							info.name = "";
						}
						info.hash = cursor.getString(titleIndex);
						info.size = cursor.getInt(albumIdIndex);
						item.key = info;
						break;
					}
					case 8: {
						Tagged info = new Tagged();
						info.label = cursor.getString(albumArtistIndex);
						if (info.label != null && info.label.equals("<unknown>")) {
							info.label = "";
						}
						info.index = cursor.getInt(numSongsIndex);
						item.key = info;
						break;
					}
					case 16: {
						IntPair info = new IntPair();
						// low holds the album count and high the track count.
						info.low = cursor.getInt(albumCountIndex);
						info.high = cursor.getInt(trackCountIndex);
						item.key = info;
						break;
					}
					case 32:
						item.key = cursor.getString(dataIndex);
						break;
					default:
						break;
					}
					// A new row is inserted at -pos - 1, which keeps the order. A match keeps its
					// position and its enabled and hidden state, and takes the fresh name, phone
					// flag and extra.
					if (pos < 0) {
						items.add(-pos - 1, item);
					} else {
						SearchState existing = items.get(pos);
						existing.removed = false;
						existing.text = item.text;
						existing.readOnly = item.readOnly;
						existing.key = item.key;
					}
				}
			} while (cursor.moveToNext());
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	// Closes the setting pages and the CVC services, reloads the language and rescans everything
	final void runChangeLocale(String message) {
		// Every setting page is closed first so none keeps using the old language while it is
		// reloaded.
		AdvSettingPage.waitForClose(this);
		DigitSettingPage.waitForClose(this);
		DigitTrainPage.waitUntilClosed(this);
		LangSettingPage.finishAll(this);
		ContactPage.waitForClose(this);
		ApplicationPage.waitForClose(this);
		MusicPage.finishAll(this);
		VocabSetting.waitUntilClosed(this);
		// State 35 is broadcast to this process, and the loop below waits for
		// VoiceCommanderActivity to go away.
		Intent intent = new Intent(ActionNames.ACTION_CHANGE_STATE);
		Bundle bundle = new Bundle();
		bundle.putInt("com.prilaren.cvc.State", 35);
		intent.putExtras(bundle);
		broadcaster.sendBroadcast(intent);
		int t = 0;
		// t is tested before it is raised, so the loop gives up after 51 sleeps of 200 ms, about
		// 10.2 s.
		while (VoiceCommanderActivity.hasCreated()) {
			if (t++ > 50) {
				Logger.error("Fail to wait CVC activity close!");
				break;
			}
			SystemUtils.sleep(200);
		}
		stopService(new Intent()
				.setComponent(new ComponentName(getPackageName(), "com.prilaren.VocabSetting.DigitTrainServ")));
		boolean notResponding;
		// stopService returns false when the service was not running. That case also takes the
		// kill path below, where isCvcServiceRunning then turns notResponding back to false.
		if (stopService(new Intent(this, VoiceCommander.class))) {
			notResponding = false;
			t = 0;
			while (isCvcServiceRunning()) {
				if (t++ > 50) {
					Logger.error("Fail to wait CVC service close!");
					notResponding = true;
					break;
				}
				SystemUtils.sleep(200);
			}
		} else {
			Logger.error("Stop service without response");
			notResponding = true;
		}
		if (notResponding) {
			// The kill broadcast targets VoiceCommander. The loop then checks up to 26 times at
			// 100 ms, 2.6 s, before notResponding is taken from the final state.
			intent = new Intent(ActionNames.ACTION_KILL_SERV);
			intent.setComponent(new ComponentName(this, VoiceCommander.class));
			broadcaster.sendBroadcast(intent);
			for (int i = 25; isCvcServiceRunning() && i >= 0; i--) {
				SystemUtils.sleep(100);
			}
			notResponding = isCvcServiceRunning();
		}
		if (message != null) {
			Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
		}
		// Engines and config are released before restoreLanguage, so the next reads use the
		// restored language.
		DigitTrainServ.releaseEngines();
		StaticConfig.reset();
		LangResourceHelper.restoreLanguage(this);
		Logger.debug("[runChangeLocale] specify lang=%04X", VCUtil.getSpecifiedLanguage());
		Intent reinitIntent = new Intent(ActionNames.ACTION_REINIT_DB);
		broadcaster.sendBroadcast(reinitIntent);
		// The short pause gives receivers of ACTION_REINIT_DB time before the service is
		// restarted.
		SystemUtils.sleep(200);
		if (!notResponding) {
			if (reporterBound) {
				LangResourceHelper.reportUsage(this);
			}
			// The earlier binding is reported before a new one is made, so each reportLangCode is
			// paired with one reportUsage.
			reporterBound = LangResourceHelper.reportLangCode(this);
			startService(new Intent(this, VoiceCommander.class));
			Logger.info("[runChangeLocale] call refreshAll()");
			// Clearing the flags makes the next "CVC" start intent request all six types again.
			contactsRefreshed = false;
			appsRefreshed = false;
			musicRefreshed = false;
			musicAlbumRefreshed = false;
			musicArtistRefreshed = false;
			playlistsRefreshed = false;
			handler.sendEmptyMessageDelayed(100, 100L);
		} else {
			Logger.error("Terminate process, because service not response");
			// When the services did not stop, message 500 is queued after 2500 ms instead of
			// restarting and rescanning.
			handler.sendEmptyMessageDelayed(500, 2500L);
		}
	}

	// Merges the launchable activities into the sorted application item list
	final void loadApplications(List<ResolveInfo> activities, PackageManager packageManager, ArrayList<SearchState> items) {
		// nextId ends one past the largest existing position (at least 0x20000000), so new items
		// never reuse an id. Existing ids 0x20000000 and 0x20000005 give 0x20000006. items must be
		// sorted by KeyComparator. All items are marked removed first, so null activities
		// leave every item removed.
		KeyComparator comparator = new KeyComparator();
		int nextId = 0x20000000;
		for (SearchState item : items) {
			item.removed = true;
			nextId = item.position >= nextId ? item.position + 1 : nextId;
		}
		if (activities == null) {
			return;
		}
		for (ResolveInfo info : activities) {
			if (!readAppFlag[0]) {
				return;
			}
			try {
				// The label is loaded before the own-activity check, so a label that throws skips
				// this entry through the catch.
				String label = info.loadLabel(packageManager).toString();
				// This app's own VoiceCommanderActivity is never listed.
				if (info.activityInfo.name.compareTo(VoiceCommanderActivity.class.getName()) == 0) {
					continue;
				}
				SearchState item = new SearchState();
				NamePair appInfo = new NamePair();
				item.bufferSize = 2;
				item.text = label;
				item.enabled = true;
				item.hidden = false;
				item.removed = false;
				appInfo.first = info.activityInfo.packageName;
				appInfo.second = info.activityInfo.name;
				item.key = appInfo;
				if (item.text == null || item.text.length() <= 0) {
					continue;
				}
				// The match uses KeyComparator on the NamePair key, package and activity name. A
				// match keeps its id and takes the fresh label.
				int pos = Collections.binarySearch(items, item, comparator);
				if (pos >= 0) {
					items.get(pos).text = item.text;
					items.get(pos).removed = false;
					continue;
				}
				item.position = nextId++;
				// offset is the id relative to the application base; id 0x20000006 gives offset 6.
				item.offset = item.position - 0x20000000;
				items.add(-pos - 1, item);
			} catch (Exception e) {
				Logger.info("", e);
			}
		}
	}

	// Marks the items that have a stored record and deletes the records without an item
	final void markStoredItems(int type, ArrayList<SearchState> items, Boolean[] running) {
		// Stored records are matched by position with a linear search per row. Orphan ids are
		// collected and deleted only after the cursor is closed, so the table is not changed while
		// the query is being read. Clearing running skips the rest of both loops.
		ArrayList<Integer> orphanIds = new ArrayList<>();
		// hidden is reset first, so after the scan an item is hidden only if a stored record has
		// its position. A null or empty cursor leaves every item unhidden and deletes nothing.
		for (SearchState item : items) {
			item.hidden = false;
		}
		Cursor cursor = null;
		try {
			cursor = VoiceCommanderApplication.getDataProvider(this).query(TrainedContract.trainedUri,
					new String[]{"object_id"}, String.format("%s=%s", "object_type", type));
			if (cursor != null && cursor.getCount() != 0) {
				int idIndex = cursor.getColumnIndexOrThrow("object_id");
				cursor.moveToFirst();
				while (running[0]) {
					int objectId = cursor.getInt(idIndex);
					boolean found = false;
					for (SearchState item : items) {
						if (item.position == objectId) {
							item.hidden = true;
							found = true;
							break;
						}
					}
					if (!found) {
						orphanIds.add(objectId);
					}
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.info("", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		for (Integer objectId : orphanIds) {
			if (!running[0]) {
				break;
			}
			VoiceCommanderApplication.getDataProvider(this).delete(TrainedContract.trainedUri,
					String.format("%s=%s AND %s=%s", "object_type", type, "object_id", objectId));
		}
	}

	static boolean isCvcServiceRunning() {
		// Either the VoiceCommander service or DigitTrainServ having an instance counts as
		// running; runChangeLocale waits on this.
		return VoiceCommander.isInstanceRunning() || DigitTrainServ.hasInstance();
	}

	// Posts the URL-encoded custom_id to the given URL
	static byte[] postRequest(String url, String custom_id) {
		// A null or empty id sends an empty body instead of an encoded one.
		if (TextUtils.isEmpty(custom_id)) {
			return sendPost(url, new byte[0]);
		}
		byte[] urlParameters = null;
		try {
			// Form encoding turns "a b&c" into "a+b%26c". If encoding throws, the raw string is
			// sent.
			custom_id = URLEncoder.encode(custom_id, "UTF-8");
		} catch (Exception e) {
		}
		urlParameters = custom_id.getBytes();
		return sendPost(url, urlParameters);
	}

	// HTTP POST request
	private static byte[] sendPost(String url, byte[] urlParameters) {
		HttpURLConnection connection = null;
		ArrayList<Byte> byteResult = null;
		try {

			URL obj = new URL(url);

			Logger.debug("Sending 'POST' request to URL : " + url);

			connection = (HttpURLConnection) obj.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// A null array is treated as an empty body, so Content-Length below is then "0".
			if (urlParameters == null) {
				urlParameters = new byte[0];
			}

			connection.setRequestProperty("Content-Length", String.valueOf(urlParameters.length));

			OutputStream wr = connection.getOutputStream();
			wr.write(urlParameters);
			wr.flush();
			wr.close();
			// getResponseCode sends the request and waits for the status. For an error status,
			// getInputStream then throws, byteResult is still null and null is returned.
			Logger.debug("Response Code : " + connection.getResponseCode());

			byte[] buf = new byte[128];
			InputStream responseStream = connection.getInputStream();
			int l;
			byteResult = new ArrayList<Byte>();

			// read returns -1 at end of stream, which ends the loop. Bytes are copied in chunks of
			// up to 128 into the growing list.
			while ((l = responseStream.read(buf)) > 0) {
				for (int i = 0; i < l; ++i) {
					byteResult.add(buf[i]);
				}
			}
			responseStream.close();

		} catch (Exception ex) {
			Logger.info("", ex);

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// the bytes read so far are returned even if the transfer failed
		if (byteResult == null) {
			return null;
		}
		// The boxed list is unboxed one by one into a plain array of the same length.
		Byte[] bytes = byteResult.toArray(new Byte[byteResult.size()]);
		byte[] result = new byte[bytes.length];

		for (int i = 0; i < bytes.length; ++i) {
			result[i] = bytes[i].byteValue();
		}
		return result;
	}

	/**
	 * Field initializers run before onCreate, so startOtherThread always finds this runnable.
	 */
	Runnable otherRunnable = new Carrier4GCertifyRunnable(this);

	/**
	 * floatingShown makes repeated calls harmless: a shown icon is not added twice and a hidden
	 * one is not removed. onDestroy calls this with false on the loop thread.
	 */
	final void setFloatingVisible(boolean bVisible) {
		try {
			if (bVisible) {
				if (!floatingShown) {
					windowManager.addView(floatingView, floatingParams);
					floatingShown = true;
				}
			}
			else if (floatingShown) {
				// removeViewImmediate takes the view out synchronously, so it is gone before the
				// loop quits in onDestroy.
				windowManager.removeViewImmediate(floatingView);
				floatingShown = false;
			}
		} catch (Exception e) {
			// failures to add or remove the view are ignored
		}
	}
}
