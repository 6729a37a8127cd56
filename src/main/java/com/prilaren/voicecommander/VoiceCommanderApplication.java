/*
 * Builds the per-process state once in onCreate: the language resources and native engine, the
 * asset data map, the saved switches, and the media and Bluetooth headset helpers. The static
 * fields hold audio routing state for every component in the process. The instance switches mirror
 * saved preferences and are changed by the pages. The voice-tag store and the asset manager are
 * made lazily under the application object's own lock, so both share one monitor.
 */
package com.prilaren.voicecommander;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.trainingdb.TrainedDataStore;
import com.prilaren.utility.AssetDataManager;
import com.prilaren.utility.BluetoothHeadsetHelper;
import com.prilaren.utility.Logger;
import com.prilaren.utility.MapInfo;

/**
 * The application: sets up the engine and the shared state of every process (service, Daemon,
 * screens), and holds the settings that the pages change.
 */
public class VoiceCommanderApplication extends Application
{
	/** Volume stream of the screens and of the prompts. */
	public static int audioStream = AudioManager.STREAM_MUSIC;
	public static String titleSuffix = "";
	public static boolean bluetoothHeadsetConnected = false;
	public static boolean bluetoothConnected = false;
	public static boolean speakerModeDisabled = false;
	public static boolean headsetPlugged = false;

	public boolean keepBackgroundService;
	public boolean showFloatingButton;
	public boolean fullDuplex;
	public boolean longPressHeadset;
	public boolean databaseReady = false;

	public BluetoothHeadsetHelper headsetMonitor = new BluetoothHeadsetHelper();
	public MediaPlaybackController mediaController;

	private AssetDataManager assetDataManager = null;
	private TrainedDataStore dataProvider = null;
	private int shownActivities = 0;

	@Override
	public void onCreate()
	{
		// Runs in this order: the resource files are copied, then the native library is loaded and
		// given LangResourceHelper's libDir and binDir, then the language is restored. Only after
		// that is the asset map loaded with binDir as its folder.
		super.onCreate();
		ActionNames.initActions(this);
		LangResourceHelper.copyCvcResourceFiles(this);
		VCUtil.loadNativeLibrary(this);
		VCUtil.setLibResDir(LangResourceHelper.libDir, LangResourceHelper.binDir);
		LangResourceHelper.restoreLanguage(this);
		Vsr.application = this;
		initAssetDataManager();

		// Missing keys give the defaults: the background service is kept, and the floating button,
		// full duplex and long press are off.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		keepBackgroundService = prefs.getBoolean("Keep background service", true);
		showFloatingButton = prefs.getBoolean("Display floating button", false);
		fullDuplex = prefs.getBoolean("Full duplex", false);
		longPressHeadset = prefs.getBoolean("Long press wired headset button", false);

		StaticConfig.getInstance(this);
		// MSC counts as available only when the Main section's IDS_MSCFUNC_AVA is exactly 1; a
		// missing entry reads as 0.
		MediaPlaybackController.setMscAvailable(StaticConfig.getInt("Main", "IDS_MSCFUNC_AVA", 0) == 1);
		mediaController = new MediaPlaybackController(this);
		headsetMonitor.init(this, new BluetoothHeadsetCallback(this));
	}

	/** Maps the engine data in assets/data, or in the language folder, for the native callbacks. */
	public synchronized boolean initAssetDataManager()
	{
		// The manager is made once and reused. Every call loads again and returns whether the load
		// worked.
		if (assetDataManager == null)
			assetDataManager = new AssetDataManager();
		return assetDataManager.load(this, "data", LangResourceHelper.binDir);
	}

	public MapInfo getMapInfo(String name)
	{
		// Null until initAssetDataManager has run.
		return assetDataManager == null ? null : assetDataManager.getMapBuffer(name);
	}

	/** The voice-tag store that the service, the Daemon and the pages share. */
	public static TrainedDataStore getDataProvider(Context context)
	{
		// Throws ClassCastException when the application context is not this class. The lock is
		// the app object, the same one initAssetDataManager holds, so concurrent first calls still
		// make a single store.
		VoiceCommanderApplication app = (VoiceCommanderApplication) context.getApplicationContext();
		synchronized (app)
		{
			if (app.dataProvider == null)
				app.dataProvider = new TrainedDataStore(app);
			return app.dataProvider;
		}
	}

	/** "SWR30" once the band has been seen as a headset, else null. */
	public String getLicenseType()
	{
		return getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("SWR30", false) ? "SWR30" : null;
	}

	public String getDeviceModel()
	{
		return Build.MODEL;
	}

	public void onActivityShown()
	{
		shownActivities++;
	}

	public void onActivityHidden()
	{
		// Never goes below zero, so an extra onActivityHidden leaves the count at 0.
		if (shownActivities > 0)
			shownActivities--;
	}

	/** The service has gone: no session runs, so the music is given back. */
	public void onServiceDestroyed()
	{
		mediaController.restoreAudioState();
	}

	/** The Daemon has gone: the log is written out, since the process may end now. */
	public void invokeDetectAlive()
	{
		Logger.flush();
		Logger.info("shown activities: %d", shownActivities);
	}
}
