/*
 * Runs the main voice-command screen: it keeps the screen awake and shown over the lock screen,
 * binds to the VoiceCommander service, and tells it about resume, pause and destroy through
 * StateReceiver intents and ActivityHandler messages. For restricted builds it also tracks a trial
 * limit time, stored as two longs in a RunSetting.bin file on primary or secondary storage and
 * mirrored into SharedPreferences, and it shows the trial, expired, purchase and store dialogs.
 * Static flags and counters are shared by all instances, so helper classes can query the version
 * and lifecycle state without a reference to the activity. The menu, key and dialog callbacks all
 * route to openPage, startPurchase or openMarket.
 */
package com.prilaren.voicecommander;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.voicecommander.RUS.R;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.cvc.billing.ActivationChecker;
import com.prilaren.cvc.billing.util.Inventory;
import com.prilaren.cvc.billing.util.BillingResult;
import com.prilaren.cvc.billing.util.InventoryListener;
import com.prilaren.cvc.billing.util.PurchaseListener;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;
import com.prilaren.utility.TimedToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.Date;

public class VoiceCommanderActivity extends Activity
	implements KeyguardManager.OnKeyguardExitResult
{
	/**
	 * Global build-mode flag, read by isRestrictedVersion and startPurchase; onCreate clears it
	 * and sets trialVersion instead when the "SWR30" setting is true.
	 */
	public static boolean iapNoBluetoothVersion = false;
	/**
	 * Global trial flag; when true, onCreate computes and saves a limit time, and the dialogs and
	 * toasts pick their trial-specific prompts.
	 */
	public static boolean trialVersion = false;
	public static boolean swr30Active = false;
	public static Sonyswr30Addon swr30Addon = null;
	
	/**
	 * Receives the message codes posted throughout this class (0, HANDLER_WAIT_CMD,
	 * HANDLER_RESUME, HANDLER_PAUSE).
	 */
	final ActivityHandler handler = new ActivityHandler(this);
	StateReceiver commandSender = null;
	PromptStrings stringLookup = null;
	MainViewController mainPanel = null;

	/**
	 * Shown in onCreate and dismissed in onPause; it is nulled after dismissal, so later dismiss
	 * calls do nothing.
	 */
	ProgressDialog initializingDialog = null;
	/**
	 * Holds the last trial, expired or purchase dialog so onPause can close it.
	 */
	AlertDialog activeDialog = null;
	AlertDialog marketDialog = null;

	ActivationChecker licenseChecker = null;
	BillingResult purchaseHelper = null;
	Inventory billingListener = null;
	
	/**
	 * Request code that startPurchase passes to the purchase flow; onActivityResult forwards every
	 * result to licenseChecker whatever its code.
	 */
	int licenseRequestCode = 1234;
	/**
	 * Only MENU_MODE_FULL or 36 make onPrepareOptionsMenu rebuild the menu; any other value leaves
	 * it as it is.
	 */
	int menuMode = MENU_MODE_FULL;
	/**
	 * When false, the next onPause dispatches ACTION_KILL_SERV and finishes the activity, so a
	 * true value means the activity stays alive across a pause.
	 */
	boolean finishOnPause = true;
	/**
	 * Tracks whether this instance is counted in resumedCount, so the counter is changed at most
	 * once per resume/pause pair.
	 */
	private boolean resumed = false;
	boolean optionsMenuUsed = false;
	/**
	 * Set once the lock screen is seen as locked in onCreate, onStart or onResume, and cleared in
	 * onStop; while it is set, resume and pause work is delayed by 250 ms.
	 */
	private boolean keyguardLocked = false;
	
	/**
	 * Counts live instances across the process; onCreate increments it and onDestroy decrements
	 * it, and hasCreated reads it.
	 */
	private static int createdCount = 0;
	/**
	 * Counts instances that are currently between onResume and onPause; onDestroy also subtracts
	 * when an instance is destroyed while still marked resumed.
	 */
	private static int resumedCount = 0;
	private static boolean sonyDeviceReady = false;
	private PowerManager.WakeLock wakeLock = null;
	
	IVoiceCommanderService service = null;
	private boolean serviceBound = false;
	VoiceCommanderApplication app = null;
	
	TimedToast toastHolder = null;
	boolean showPrompt = true;

	/// Constant definition for menu
	private static final int MENU_SETTING = Menu.FIRST;
	/**
	 * With Menu.FIRST equal to 1, the item ids are 1 for settings, 2 for help, 3 for about and 4
	 * for purchase.
	 */
	private static final int MENU_HELP = MENU_SETTING + 1;
	private static final int MENU_ABOUT = MENU_HELP + 1;
	/**
	 * The purchase item is added only in onPrepareOptionsMenu's billing branch, which is why the
	 * menu checks accept either 3 or 4 items.
	 */
	private static final int MENU_PURCHASE = MENU_ABOUT + 1;

	/// Constant definition for menu mode
	public static final int MENU_MODE_FULL = MENU_SETTING
			| MENU_HELP | MENU_ABOUT;


	/// Constant definition for Activities startActivityForResult()
	private final static int PAGE_ABOUT = 1;
	/**
	 * Page codes double as request codes for startActivityForResult, so onActivityResult
	 * recognises them as known results.
	 */
	private final static int PAGE_HELP = 2;
	private final static int PAGE_SETTING = 3;

	/**
	 * Static helpers such as this one let listener classes drive the activity's private dialogs
	 * and state without the methods being public.
	 */
	static void showErrorMessage(VoiceCommanderActivity activity, String message)
	{
		activity.showError(message, null);
	}

	/**
	 * Delegates to openMarket, which always returns false, so callers always get false.
	 */
	static boolean launchMarket(VoiceCommanderActivity activity,
		DialogInterface.OnClickListener onCancel,
		DialogInterface.OnCancelListener onCancelCallback)
	{
		return activity.openMarket(onCancel, onCancelCallback);
	}

	static void showLicensingFailure(VoiceCommanderActivity activity, int code)
	{
		// Both buttons of the licensing-failure dialog go through kill-service listeners, so
		// tapping OK and cancelling with back end the same way.
		KillServiceCancelListener cancelListener =
			new KillServiceCancelListener(activity);
		KillServiceClickListener okListener =
			new KillServiceClickListener(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setTitle(activity.getString(R.string.app_name));
		builder.setIcon(R.drawable.error);
		// The numeric failure code is appended to the localized text, so an unreadable prompt
		// still shows the code.
		builder.setMessage(activity.stringLookup.lookupPrompt("VCStaticPrompt",
			"IDS_LICENSING_FAIL") + " Code: " + code);
		builder.setPositiveButton(activity.stringLookup.lookupPrompt(
			"VCStaticPrompt", "IDS_OK"), okListener);
		builder.setOnCancelListener(cancelListener);
		builder.show();
	}

	static void showErrorWithAction(VoiceCommanderActivity activity, String message)
	{
		activity.showError(message, new FinishClickListener(activity));
	}

	static void openHelpPage(VoiceCommanderActivity activity)
	{
		activity.openPage(PAGE_HELP);
	}

	/**
	 * Shows a buy dialog when the expired prompt exists; otherwise it shows only a fixed English
	 * toast and leaves activeDialog unchanged.
	 */
	static void showExpiredDialog(VoiceCommanderActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		// Posts message 0 to the handler before any dialog is built, as showTrialDialog and
		// openMarket also do.
		activity.handler.sendMessage(activity.handler.obtainMessage(0));
		
		String message = activity.stringLookup.lookupPrompt("VCStaticPrompt",
			"IDS_EXIPREED");
		
		if(message != null && message.length() > 0)
		{
			ConfirmDialogListener buyListener =
				new ConfirmDialogListener(activity);
			KillServiceCancelListener cancelListener =
				new KillServiceCancelListener(activity);
			
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setOnCancelListener(cancelListener);
			builder.setPositiveButton(activity.stringLookup.lookupPrompt(
				"VCStaticPrompt", "IDS_BUY"), buyListener);
		}
		else
		{
			// A null builder marks the toast path, so the show call below is skipped.
			builder = null;
			Toast.makeText(activity, "VoiceCommander's expire date arrived",
				Toast.LENGTH_LONG).show();
		}
		
		if(builder != null)
			activity.activeDialog = builder.show();
	}

	/**
	 * The positive button starts buying, the negative button finishes the activity, and the back
	 * key runs FinishCancelListener.
	 */
	static void showTrialDialog(VoiceCommanderActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		FinishCancelListener cancelListener = new FinishCancelListener(activity);
		PermissionClickListener buyListener = new PermissionClickListener(activity);
		
		activity.handler.sendMessage(activity.handler.obtainMessage(0));
		
		builder.setTitle(activity.getString(R.string.app_name));
		
		if(trialVersion)
		{
			builder.setMessage(activity.stringLookup.lookupPrompt("VCStaticPrompt",
				"IDS_TRIAL_MSG_NO_BT_30DAY_FULL"));
		}
		else
		{
			builder.setMessage(activity.stringLookup.lookupPrompt("VCStaticPrompt",
				"IDS_TRIAL_MSG"));
		}
		
		builder.setPositiveButton(activity.stringLookup.lookupPrompt(
			"VCStaticPrompt", "IDS_BUY"), buyListener);
		builder.setNegativeButton(activity.stringLookup.lookupPrompt(
			"VCStaticPrompt", "IDS_CANCEL"),
			new FinishClickListener(activity));
		builder.setCancelable(true);
		builder.setOnCancelListener(cancelListener);
		builder.setIcon(R.drawable.ic_dialog_alert);
		activity.activeDialog = builder.show();
	}

	/**
	 * Returns false so callers can return it directly from a boolean callback.
	 */
	static boolean clearFinishOnPause(VoiceCommanderActivity activity)
	{
		activity.finishOnPause = false;
		return false;
	}

	static boolean clearShowPrompt(VoiceCommanderActivity activity)
	{
		activity.showPrompt = false;
		return false;
	}

	/**
	 * Builds a toast about the version state and keeps it in toastHolder, so sendPauseIntent can
	 * cancel it when the activity pauses.
	 */
	static void showVersionToast(VoiceCommanderActivity activity)
	{
		// Loads the static configuration and the service settings first, because the trial checks
		// below read them.
		StaticConfig.getInstance(activity);
		VoiceCommander.loadSettings();
		
		String message;
		
		if(trialVersion)
		{
			if(VoiceCommander.isTrialActive() && !trialVersion)
			{
				message = StaticConfig.getString("VCStaticPrompt", "IDS_TRIAL_MSG",
					"The trial version only supports dial-up to the home.");
			}
			else
			{
				Date date;
				
				if(trialVersion)
				{
					// An activated license means there is nothing to report, so no toast is shown.
					if(ActivationChecker.isActivated(activity))
						return;
					
					// Without a start-time array, readLimitTime returns only the stored limit; 0
					// means none was found, which gives a Date at the epoch.
					date = new Date(readLimitTime(activity, null));
				}
				else
				{
					date = new Date();
					VCUtil.getTrialDate(date);
				}
				
				// When isTrialValid returns true, the fixed expire prompt is used; otherwise the
				// limit date is formatted into the expire-at prompt.
				if(VoiceCommander.isTrialValid(activity))
				{
					if(trialVersion)
					{
						message = activity.stringLookup.lookupPrompt("VCStaticPrompt",
							"IDS_EXPIRE_MSG_NO_BT_30DAY_FULL_VERSION");
					}
					else
					{
						message = activity.stringLookup.lookupPrompt("VCStaticPrompt",
							"IDS_EXPIRE_MSG");
					}
				}
				else
				{
					String dateText = date.toLocaleString();
					
					if(trialVersion)
					{
						message = String.format(activity.stringLookup.lookupPrompt(
							"VCStaticPrompt",
							"IDS_EXPIRE_AT_NO_BT_30DAY_FULL_VERSION"), dateText);
					}
					else
					{
						message = String.format(activity.stringLookup.lookupPrompt(
							"VCStaticPrompt", "IDS_EXPIRE_AT"), dateText);
					}
				}
			}
		}
		else if(iapNoBluetoothVersion)
		{
			message = activity.stringLookup.lookupPrompt("VCStaticPrompt",
				"IDS_IAP_MSG_NO_BT");
		}
		else
		{
			message = null;
		}
		
		// A null or empty message means no toast, and toastHolder keeps its earlier value.
		if(!TextUtils.isEmpty(message))
		{
			Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
			toast.show();
			activity.toastHolder = new TimedToast(toast);
		}
	}
	
	/**
	 * True for either the in-app-no-bluetooth build or the trial build; onCreate uses it to decide
	 * whether to set up ActivationChecker.
	 */
	public static boolean isRestrictedVersion()
	{
		return iapNoBluetoothVersion || trialVersion;
	}
	
	public static boolean hasCreated()
	{
		return VoiceCommanderActivity.createdCount > 0;
	}
	
	public static boolean hasResumed()
	{
		return VoiceCommanderActivity.resumedCount > 0;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Logger.trace("onCreate()");
		
		// Read before the window flags are added, because FLAG_DISMISS_KEYGUARD can change the
		// lock state afterwards.
		keyguardLocked = SystemUtils.isKeyguardLocked(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is not reference counted, so the repeated acquire calls in onStart and
		// showAllExampleAndEnablePowerAwake do not stack and the single release in onStop frees
		// it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
			PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
		wakeLock.setReferenceCounted(false);
		
		VoiceCommanderActivity.createdCount++;
		
		setContentView(R.layout.main);
		stringLookup = new PromptStrings(this);

		// License setup runs only for restricted builds; for other builds licenseChecker stays
		// null, which onPrepareOptionsMenu and onDestroy check for.
		if(isRestrictedVersion())
		{
			String key = ActivationChecker.getLicenseKey();
			licenseChecker = new ActivationChecker(this, key);
			licenseChecker.prepare();
			
			licenseChecker.startSetup(new LicenseCheckListener(this));
		}

		setIntent(getIntent());
		mainPanel = new MainViewController(this);

		commandSender = new StateReceiver(this, this);
		
		// The indeterminate, non-cancelable progress dialog stays up until
		// dismissInitializingDialog runs, at the latest in onPause.
		initializingDialog = ProgressDialog.show(this, null,
			stringLookup.lookupPrompt("VCStaticPrompt", "IDS_INITIALIZING"),
			true, false);

		// The service is started before it is bound, so it keeps running after unbindService in
		// onDestroy.
		LangResourceHelper.startVoiceCommanderService(this);
		
		try
		{
			// Bind to CVCService
			serviceBound = bindService(new Intent(this, VoiceCommander.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
			// A failed bind leaves serviceBound false, so onDestroy skips unbindService.
			if(!serviceBound)
			{
				Logger.warn("Fail to bind CVCService");
			}
		}
		catch(Exception e)
		{
			Logger.traceException("", e);
		}
		
		setVolumeControlStream(VoiceCommanderApplication.audioStream);

		app = (VoiceCommanderApplication)getApplication();
		
		sonyDeviceReady = MediaPlaybackController.isMusicServiceBound();
		
		SharedPreferences settings =
  	        app.getSharedPreferences("Setting", 0);
  		  
  		boolean bSWR30 = settings.getBoolean("SWR30", false);
  		Logger.debug("bSWR30 = " + bSWR30);
  		  
  		// The SWR30 setting turns the in-app-no-bluetooth build into the trial build before the
  		// limit calculation below runs.
  		if (iapNoBluetoothVersion == true && bSWR30 == true)
  		{
  			Logger.debug("Change IAP_NO_BLUETOOTH_VERSION to IAP_NO_BLUETOOTH_30DAY_FULL_VERSION.");
  			trialVersion = true;
  			iapNoBluetoothVersion = false;
  		}
  		  
  		if (trialVersion == true)
  		{
  			// 86400000 ms is one day, so 30 days is 2,592,000,000 ms and 60 days is 5,184,000,000
  			// ms.
  			long lCurrTime = System.currentTimeMillis();
  			long[] laStartTime = new long[1];
  			// laStartTime receives the stored start time when a storage file is read; it stays 0
  			// when the value comes only from SharedPreferences.
  			long lLimitTime = readLimitTime(this, laStartTime);
  			  
  			Logger.debug("lCurrTime = %s", DateFormat.getDateTimeInstance().format(new Date(lCurrTime)));
  			Logger.debug("lLimitTime = %s", DateFormat.getDateTimeInstance().format(new Date(lLimitTime)));
  			Logger.debug("laStartTime = %s", DateFormat.getDateTimeInstance().format(new Date(laStartTime[0])));
  			  
  			// A limit of 0 means no file and no preference were found; the limit is set to now
  			// plus 30 days, or 60 with SWR30, and saved with the current time as the start.
  			if (lLimitTime == 0)
  			{
  				// 1st run
  				if(bSWR30 == true)
  				{
  					// 60 days
  					lLimitTime = lCurrTime + 86400000L * 60;
  				}
  				else
  				{
  					// 30 days
  					lLimitTime = lCurrTime + 86400000L * 30; 
  				}
  				  
  				saveLimitTime(this, lLimitTime, lCurrTime);
  				  
  				Logger.debug("Change lLimitTime to %s",
  						DateFormat.getDateTimeInstance().format(new Date(lLimitTime)));
  			}
  			else if(bSWR30 == true)
  			{
  				// 60 days
  				if ((lLimitTime - laStartTime[0]) < (86400000L * 60))
  				{
  					if (lCurrTime < lLimitTime)
  					{
  						lLimitTime = laStartTime[0] + (86400000L * 60);
  					}
  					else
  					{
  						lLimitTime = (lCurrTime + 86400000L * 30);
  					}
  					  
  					// The original start time is kept, so a span that already reaches 60 days
  					// fails the check on the next launch and the limit is not changed again.
  					saveLimitTime(this, lLimitTime, laStartTime[0]);
  					  
  					Logger.debug("Change lLimitTime to %s",
  						DateFormat.getDateTimeInstance().format(new Date(lLimitTime)));
  				}
  			}
  		}
	}
	
	@Override
	protected void onDestroy()
	{
		Logger.trace("onDestry");
		
		if(VoiceCommanderActivity.swr30Active)
			VoiceCommanderActivity.swr30Addon.closeSwr30();

		// A pause delayed by the keyguard path would be lost when the activity is destroyed, so it
		// is removed and sent at once.
		if(handler.hasMessages(HANDLER_PAUSE))
		{
			handler.removeMessages(HANDLER_PAUSE);
			sendPauseIntent();
		}
		
		// The destroy intent is sent only when no other page is active.
		if(!LangResourceHelper.anyPageActive())
		{
			Intent intent = new Intent(ActionNames.ACTION_ACTIVITY_DESTROY);
			if(commandSender != null) commandSender.dispatch(intent);
		}
		
		if(commandSender != null)
			commandSender.unregister();
		
		if(licenseChecker != null)
		{
			licenseChecker.dispose();
			licenseChecker = null;
		}

		try
		{
			if(serviceBound)
			{
				unbindService(serviceConnection);
			}
		}
		catch(Exception e)
		{
			Logger.traceException("", e);
		}

		Logger.flush();
		super.onDestroy();
		// Removes this instance from resumedCount only if onPause has not already done so.
		VoiceCommanderActivity.resumedCount -= resumed ? 1 : 0;
		VoiceCommanderActivity.createdCount--;
	}

	@Override
	protected void onStart()
	{
		Logger.trace("onStart");
		
		// Only a change from unlocked to locked is recorded here; the flag is cleared only in
		// onStop.
		if(!keyguardLocked)
			keyguardLocked = SystemUtils.isKeyguardLocked(this);

		app.onActivityShown();
		
		// While a call is in progress the screen shows a busy toast and finishes; the wake lock is
		// still acquired below and released in onStop.
		if(SystemUtils.isPhoneInCall(this))
		{
			Logger.trace("Phone is in busy !!");
			Toast.makeText(this,
				stringLookup.lookupPrompt("VCStaticPrompt", "IDS_PHONE_BUSY"),
				Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			mainPanel.setCommandIndicator(isSwr30Ready());
		}
		
		if(!wakeLock.isHeld())
			wakeLock.acquire();
		
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		Logger.trace("onResume");
		// Adds 1 only when this instance was not already counted; for example, two onResume calls
		// in a row leave the count at 1.
		VoiceCommanderActivity.resumedCount += 1 - (resumed ? 1 : 0);
		resumed = true;
		optionsMenuUsed = false;
		
		// Wave logging is turned on when a logwav.cvc file exists on primary storage, or else on
		// secondary storage.
		String filePath = SystemUtils.getExternalStoragePath()
			+ File.separator + "logwav.cvc";
		boolean fileExists = SystemUtils.fileExists(filePath);
		
		if(!fileExists)
		{
			filePath = SystemUtils.getSecondaryStoragePath()
				+ File.separator + "logwav.cvc";
			fileExists = SystemUtils.fileExists(filePath);
		}
		
		Logger.enableWaveLog(fileExists);
		Logger.debug("CVC log wave file " + filePath +
			(fileExists ? " is exist." : " is not exist."));
		
		if(!keyguardLocked)
			keyguardLocked = SystemUtils.isKeyguardLocked(this);
		
		android.os.Process.setThreadPriority(
			android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		
		app.onActivityShown();
		
		if(!isFinishing())
		{
			KeyguardManager km = (KeyguardManager)
				getSystemService(KEYGUARD_SERVICE);
			// The result arrives in onKeyguardExitResult, which only logs a failure.
			km.exitKeyguardSecurely(this);
			
			LangResourceHelper.startVoiceCommanderService(this);
			// Any pending resume, pause or stop message is dropped before a new resume is posted,
			// so a quick pause-then-resume does not deliver a stale pause.
			handler.removeMessages(HANDLER_RESUME);
			handler.removeMessages(HANDLER_PAUSE);
			handler.removeMessages(HANDLER_STOP);
			
			if(keyguardLocked)
			{
				// On a locked screen the resume work is delayed by 250 ms; a pause within that
				// window removes it in onPause.
				handler.sendEmptyMessageDelayed(HANDLER_RESUME, 250L);
			}
			else
			{
				handler.sendEmptyMessage(HANDLER_RESUME);
			}
		}

		super.onResume();
	}

	@Override
	protected void onPostResume()
	{
		Logger.trace("onPostResume");
		super.onPostResume();
		// The wait-for-command message is posted after super.onPostResume, and only when the
		// activity is not finishing.
		if(!isFinishing())
			handler.sendMessage(handler.obtainMessage(HANDLER_WAIT_CMD));
	}

	@Override
	protected void onPause()
	{
		Logger.trace("onPause");
		
		if(!finishOnPause)
		{
			// finishOnPause false means the service is told to exit and this activity is closed at
			// this pause.
			Intent intent = new Intent(ActionNames.ACTION_KILL_SERV);
			commandSender.dispatch(intent);
			finish();
		}
		
		if(service != null)
		{
			try
			{
				// Asks the bound service to stop its current action; a RemoteException or any
				// other failure is only logged.
				service.stopAction();
			}
			catch(Exception e)
			{
				Logger.traceException("", e);
			}
		}

		if(SystemUtils.isPhoneInCall(this))
			app.onActivityHidden();

		// With the keyguard locked, the pause is delayed by 250 ms and replaces any pending
		// resume, so a pause and resume that come close together cancel out.
		if(keyguardLocked)
		{
			handler.removeMessages(HANDLER_RESUME);
			handler.removeMessages(HANDLER_PAUSE);
			handler.sendEmptyMessageDelayed(HANDLER_PAUSE, 250L);
		}
		else
		{
			sendPauseIntent();
		}
		
		dismissInitializingDialog();
		dismissActiveDialog();
		dismissMarketDialog();
		
		// Matches the increment in onResume, and resumed is cleared so onDestroy does not subtract
		// a second time.
		VoiceCommanderActivity.resumedCount -= resumed ? 1 : 0;
		resumed = false;
		
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Logger.debug("onStop");
		// Cleared so that the next start checks the lock state again.
		keyguardLocked = false;
		
		if(!LangResourceHelper.anyPageActive())
			app.onActivityHidden();
		
		if(wakeLock.isHeld())
			wakeLock.release();
		
		Logger.flush();
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Logger.trace(intent.getAction());

		// A second voice-command intent while the activity is resumed closes it instead of
		// replacing the current intent.
		if(resumed && Intent.ACTION_VOICE_COMMAND.equals(intent.getAction()))
		{
			Logger.warn("Close activity, because got VOICE_COMMAND intent");
		    finish();
		}
		else
		{
			setIntent(intent);
			super.onNewIntent(intent);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Items are added in the order settings, help, optional purchase, about; the menu
		// callbacks below rely on 3 or 4 items with settings (Menu.FIRST) first.
		if(menuMode == MENU_MODE_FULL || menuMode == 36)
		{
			menu.clear();

			menu.add(Menu.NONE, MENU_SETTING, Menu.NONE,
				stringLookup.lookupPrompt("VCStaticPrompt",
					"IDS_SETTING")).setIcon(R.drawable.ic_menu_preferences);
			menu.add(Menu.NONE, MENU_HELP, Menu.NONE, stringLookup
				.lookupPrompt("VCStaticPrompt", "IDS_HELP")).setIcon(R.drawable.ic_menu_help);
			
			if(purchaseHelper != null && licenseChecker != null &&
				purchaseHelper.isSuccess())
			{
				MenuItem item = menu.add(Menu.NONE, MENU_PURCHASE, Menu.NONE,
					stringLookup.lookupPrompt("VCStaticPrompt", "IDS_BUY"))
					.setIcon(R.drawable.ic_menu_purchase);
				// The purchase item stays visible but is disabled once the license is activated.
				item.setEnabled(!ActivationChecker.isActivated(this));
			}
			
			menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE,
				stringLookup.lookupPrompt("VCStaticPrompt",
					"IDS_ABOUT")).setIcon(R.drawable.ic_menu_info_details);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Marks that an item was picked, so closing the menu does not trigger the restart click.
		optionsMenuUsed = true;
		
		switch(item.getItemId())
		{
			case MENU_HELP:
				openPage(PAGE_HELP);
				break;
			case MENU_ABOUT:
				openPage(PAGE_ABOUT);
				break;
			case MENU_SETTING:
				openPage(PAGE_SETTING);
				break;
			case MENU_PURCHASE:
				startPurchase();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		Logger.debug("onMenuOpened");
		
		// Matches only the menu built in onPrepareOptionsMenu; opening it resets optionsMenuUsed
		// and posts message 0.
		if(menu != null && (menu.size() == 3 || menu.size() == 4) &&
			menu.getItem(0) != null && menu.getItem(0).getItemId() ==
			Menu.FIRST)
		{
			optionsMenuUsed = false;
			handler.sendMessage(handler.obtainMessage(0));
		}

		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		Logger.debug("onOptionsMenuClosed");

		// Closing this menu without choosing an item while resumed clicks the restart button
		// again.
		if(menu != null && (menu.size() == 3 || menu.size() == 4) &&
			menu.getItem(0) != null && menu.getItem(0).getItemId() ==
			Menu.FIRST && !optionsMenuUsed && resumed)
		{
			mainPanel.restartButton.performClick();
		}

		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu)
	{
		Logger.debug("onPanelClosed");

		// Same check as onOptionsMenuClosed; both callbacks can fire, and each one clicks restart
		// when the conditions hold.
		if(menu != null && (menu.size() == 3 || menu.size() == 4) &&
			menu.getItem(0) != null && menu.getItem(0).getItemId() ==
			Menu.FIRST && !optionsMenuUsed && resumed)
		{
			mainPanel.restartButton.performClick();
		}

		super.onPanelClosed(featureId, menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.trace("onActivityResult()");

		switch(requestCode)
		{
			case PAGE_SETTING:
			case PAGE_ABOUT:
			case PAGE_HELP:
				break;
			default:
				Logger.error("Unknown code: %d, %d", requestCode, resultCode);
		}

		// Every result, including purchase results sent with licenseRequestCode, is passed to the
		// license checker when one exists.
		if(licenseChecker != null)
			licenseChecker.handleActivityResult(requestCode, resultCode, data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		// Below the SDK level 200 threshold, back is handled on key down and false is returned;
		// onKeyUp then consumes the matching key-up.
		if(keyCode == KeyEvent.KEYCODE_BACK &&
			SystemUtils.getSdkLevel() < 200)
		{
			onBackPressed();
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Starts at true so that the key-up of a back key already handled in onKeyDown is reported
		// as consumed.
		boolean result = true;
		
		// The back key was already handled in onKeyDown()
		if(keyCode != KeyEvent.KEYCODE_BACK ||
			SystemUtils.getSdkLevel() >= 200)
		{
			// The S key opens the vocabulary settings page.
			if(keyCode == KeyEvent.KEYCODE_S)
			{
				openPage(PAGE_SETTING);
			}
			else
			{
				result = super.onKeyUp(keyCode, event);
			}
		}
		return result;
	}

	@Override
	public void onKeyguardExitResult(boolean success)
	{
		if(!success)
			Logger.warn("Failed to exit key guard");
	}

	/**
	 * Created when the instance is constructed, so it already exists when onCreate passes it to
	 * bindService and when onDestroy passes it to unbindService.
	 */
	private ServiceConnection serviceConnection = new ActivityServiceConnection(this);

	/**
	 * Stops recognition, tells listeners the activity paused and cancels any version toast; it is
	 * called directly from onPause or after the 250 ms delay on a locked screen.
	 */
	final void sendPauseIntent()
	{
		if(commandSender != null) commandSender.stopCvc();
		
		Intent intent = new Intent(ActionNames.ACTION_ACTIVITY_PAUSE);
		commandSender.dispatch(intent);

		if(toastHolder != null) toastHolder.cancel();
	}

	/**
	 * Each page is started for a result, with the page code as the request code; an unknown code
	 * is logged and nothing is started.
	 */
	final void openPage(int page)
	{
		Intent intent = null;

		switch(page)
		{
			case PAGE_HELP:
				intent = new Intent();
				// The help page is opened by class name within this package rather than by class
				// reference.
				intent.setClassName(getPackageName(),
					"com.prilaren.cvc.CVCHelp");
				break;
			case PAGE_ABOUT:
				intent = new Intent(this, About.class);
				break;
			case PAGE_SETTING:
				intent = new Intent(this, VocabSetting.class);
				break;
			default:
				Logger.error("Invalid page code: %d", page);
		}
		
		if(intent != null) startActivityForResult(intent, page);
	}

	final void dismissInitializingDialog()
	{
		if(initializingDialog != null)
		{
			initializingDialog.dismiss();
			initializingDialog = null;
		}
	}

	/**
	 * Clears the field even when the dialog is already hidden, so a stale dialog is never
	 * dismissed twice.
	 */
	final void dismissActiveDialog()
	{
		if(activeDialog != null && activeDialog.isShowing())
			activeDialog.dismiss();
		
		activeDialog = null;
	}

	final void dismissMarketDialog()
	{
		if(marketDialog != null && marketDialog.isShowing())
			marketDialog.dismiss();
		
		marketDialog = null;
	}

	/**
	 * Shows the initiating state and makes sure the screen wake lock is held again.
	 */
	final void showAllExampleAndEnablePowerAwake()
	{
		mainPanel.showInitiating();
		
		if(!wakeLock.isHeld())
			wakeLock.acquire();
	}

	final void saveData()
	{
		Logger.flush();
	}

	private void showError(String message,
		DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message);
		// The title is the activity's local class name, not a localized string.
		builder.setTitle(getLocalClassName());
		builder.setPositiveButton(stringLookup.lookupPrompt("VCStaticPrompt",
			"IDS_OK"), listener);
		builder.setIcon(R.drawable.error);
		builder.show();
	}

	final void startPurchase()
	{
		// Restricted builds see a warning first, and the actual purchase starts from
		// PurchaseClickListener; the other path starts the in-app flow for the "licensing" item at
		// once.
		if(iapNoBluetoothVersion || trialVersion)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(stringLookup.lookupPrompt("VCStaticPrompt",
				"IDS_IAP_MSG_NO_BT_BUY_WARNING"));
			builder.setPositiveButton(stringLookup.lookupPrompt("VCStaticPrompt",
				"IDS_BUY"), new PurchaseClickListener(this));
			builder.setNegativeButton(stringLookup.lookupPrompt("VCStaticPrompt",
				"IDS_CANCEL"), new PerformClickCancelListener(this));
			builder.setCancelable(true);
			builder.setOnCancelListener(new CancelButtonListener(this));
			builder.setIcon(R.drawable.ic_dialog_alert);
			activeDialog = builder.show();
		}
		else
		{
			licenseChecker.launchPurchaseFlow(this, "licensing", "inapp",
				licenseRequestCode, purchaseCallback, getPackageName());
		}
	}
	
	/**
	 * Always returns false; its visible results are a toast, a store launch or the store chooser
	 * dialog stored in marketDialog.
	 */
	private boolean openMarket(DialogInterface.OnClickListener onCancel,
		DialogInterface.OnCancelListener onCancelCallback)
	{
		boolean connection = false;
		
		handler.sendMessage(handler.obtainMessage(0));
		
		ConnectivityManager conMgr = null;
		if(this != null)
		{
			conMgr = (ConnectivityManager)getSystemService(
				Context.CONNECTIVITY_SERVICE);
		}
		
		if(conMgr != null)
		{
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			// Network use is allowed only when the active network is both available and connected;
			// otherwise a network-unavailable toast is shown.
			if(netInfo != null && netInfo.isAvailable() &&
				netInfo.isConnected())
			{
				connection = true;
			}
		}
		
		if(!connection)
		{
			Toast.makeText(this, stringLookup.lookupPrompt("VCStaticPrompt",
				"IDS_NETWORK_UNAVA"), Toast.LENGTH_LONG).show();
		}
		else
		{
			String trialURL = stringLookup
				.lookupPrompt("VCStaticPrompt", "IDS_TRIAL_BUY_URL");
			
			// An empty or blank trial buy URL prompt means a store is used; a non-blank one is
			// launched directly.
			if(trialURL == null || trialURL.trim().length() <= 0)
			{
				// When MarketAdapter does not support the current language, a single store entry
				// for this package is launched without a chooser.
				if(!MarketAdapter.isSupportedLanguage())
				{
					String marketURL = String.format(
						"market://details?id=%s", getPackageName());
					String marketName = stringLookup.lookupPrompt(
						"VCStaticPrompt", "IDS_MARKET_GOOGLE");
					String marketDisclaimer = stringLookup.lookupPrompt(
						"VCStaticPrompt", "IDS_MARKET_PROV_GOOGLE");
					MarketItem marketItem = new MarketItem(marketName,
						marketURL, marketDisclaimer);
					
					try
					{
						marketItem.launch(this);
					}
					catch(ActivityNotFoundException e)
					{
						Toast.makeText(this, stringLookup.lookupPrompt(
							"VCStaticPrompt", "IDS_MARKET_FAILED"),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					DialogInterface.OnClickListener listener = onCancel;
					
					// Without a caller-supplied listener, the cancel button only dismisses the
					// chooser.
					if(listener == null)
						listener = new DismissClickListener(this);

					builder.setTitle(getString(R.string.app_name));
					builder.setIcon(R.drawable.ic_dialog_alert);
					
					String title = stringLookup.lookupPrompt("VCStaticPrompt",
						"IDS_MARKET_SEL");

					if(title != null && title.length() > 0)
						builder.setTitle(title);
					
					MarketAdapter adapter = new MarketAdapter(this);
					// The adapter is also the click listener, so choosing a row is handled by
					// MarketAdapter.
					builder.setAdapter(adapter, adapter);
					builder.setNegativeButton(stringLookup.lookupPrompt(
						"VCStaticPrompt", "IDS_CANCEL"), listener);

					// The chooser can be closed with back only when the caller supplied a cancel
					// callback.
					if(onCancelCallback != null)
					{
						builder.setCancelable(true);
						builder.setOnCancelListener(onCancelCallback);
					}
					else
					{
						builder.setCancelable(false);
					}

					marketDialog = builder.show();
				}
			}
			else
			{
				try
				{
					(new MarketItem(null, trialURL,
						null)).launch(this);
				}
				catch(ActivityNotFoundException e)
				{
					Toast.makeText(this, stringLookup.lookupPrompt(
						"VCStaticPrompt", "IDS_MARKET_FAILED"),
						Toast.LENGTH_LONG).show();
				}
			}
		}
		
		return false;
	}
	
	public static boolean isSwr30Ready()
	{
		// True only when the music service was bound at onCreate and the controller reports it is
		// available now.
		return VoiceCommanderActivity.sonyDeviceReady &&
			MediaPlaybackController.isMscAvailable();
	}

	/**
	 * Returns the stored limit in ms, or 0 if none is found; it tries primary storage, then
	 * secondary storage, then SharedPreferences. When laStartTime is given, its first slot gets
	 * the start time from whichever file was read.
	 */
	public static long readLimitTime(Context context, long[] laStartTime)
	{
		String strPath = "";
		String strInternalStoragePath = SystemUtils.getExternalStoragePath();
		long lLimitTime = 0;
		
		String strPrefix = strInternalStoragePath + "/Android/data/com.system.setting/files";
		File SDPath = new File(strPrefix);
		  
    	// If not exist, mkdir it.
    	if(!SDPath.isDirectory())
    	{
    		// The directory is created even on this read path.
    		SDPath.mkdirs();
    	}

    	strPath = strPrefix + "/RunSetting.bin";
    	ObjectInputStream in = null;
		File file = new File(strPath);
		if (file.exists()) {
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				   
				lLimitTime = in.readLong();
				if (laStartTime != null) {
					// The start time is first set to limit minus 30 days, so a file that holds
					// only the limit leaves that value when the second readLong fails; for
					// example, a limit of day 30 gives a start of day 0.
					long testLong = lLimitTime - 86400000L * 30;
					laStartTime[0] = testLong;
					laStartTime[0] = in.readLong();
				}

				Logger.debug("Get lLimitTime from SD file! lLimitTime = %d", lLimitTime);
				Logger.debug("Get laStartTime from SD file! laStartTime = %d", laStartTime[0]);
			} catch (Exception e) {
				Logger.debug("Can't read lLimitTime from SD file!");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			Logger.debug("Can't get lLimitTime from SD file!");
		}
		   
		// If read from 1st SD failed, try read from 2nd.
		if (lLimitTime == 0) {
			strPrefix = SystemUtils.getSecondaryStoragePath()
					+ "/Android/data/com.system.setting/files";
			File file2ndPath = new File(strPrefix);

			// If not exists, mkdir it.
			if (!file2ndPath.isDirectory()) {
				file2ndPath.mkdirs();
			}

			strPath = strPrefix + "/RunSetting.bin";
			File file2nd = new File(strPath);
			if (file2nd.exists()) {
				try {
					in = new ObjectInputStream(new FileInputStream(file2nd));
					lLimitTime = in.readLong();
					if (laStartTime != null) {
						laStartTime[0] = lLimitTime - 86400000L * 30;
						laStartTime[0] = in.readLong();
					}

					Logger.debug("Get lLimitTime from second SD2 file! lLimitTime = %d", lLimitTime);
				} catch (Exception e) {
					Logger.debug("Can't read lLimitTime from SD2 file!");
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			} else {
				Logger.debug("Can't get lLimitTime from SD2 file!");
			}
		}

		// Read from SharedPreferences after read from SD fail.
		if (lLimitTime == 0) {
			lLimitTime = context.getApplicationContext()
				.getSharedPreferences("RunSetting", 0).getLong("LimitTime", 0L);

			Logger.debug("Get lLimitTime from SharedPreferences, lLimitTime = %d", lLimitTime);
		} else {
			// A limit read from a file is copied into preferences, so the fallback stays current
			// if the files are later lost.
			SharedPreferences.Editor editor = context.getApplicationContext()
				.getSharedPreferences("RunSetting", 0).edit();
			editor.putLong("LimitTime", lLimitTime);
			editor.commit();
		}
		  
		return lLimitTime;
	}
	
	/**
	 * Writes the limit and then the start as two longs, the order readLimitTime reads them; the
	 * secondary path is tried only when the primary write throws.
	 */
	public static void saveLimitTime(Context context, long lLimitTime, long lStartTime)
	{
		String strInternalStoragePath = SystemUtils.getExternalStoragePath();
		
		String strPrefix = strInternalStoragePath + "/Android/data/com.system.setting/files";
		File SDPath = new File(strPrefix);
		  
    	// If not exist, mkdir it.
    	if (!SDPath.isDirectory())
    	{
    		SDPath.mkdirs();
    	}

    	String strPath = strPrefix + "/RunSetting.bin";
    	ObjectOutputStream out = null;
		try
		{
			out = new ObjectOutputStream(new FileOutputStream(new File(strPath)));
		     
			// The limit comes first, so a reader that gets only one long still gets the limit.
			out.writeLong(lLimitTime);
			out.writeLong(lStartTime);
			out.flush();
			  
			Logger.debug("Save lLimitTime to SD OK, lLimitTime = %d", lLimitTime);
		}
		catch (Exception e)
		{
			strPrefix = SystemUtils.getSecondaryStoragePath()
					+ "/Android/data/com.system.setting/files";
			File file2ndPath = new File(strPrefix);

			// If not exists, mkdir it.
			if (!file2ndPath.isDirectory())
			{
				file2ndPath.mkdirs();
			}

			strPath = strPrefix + "/RunSetting.bin";
			ObjectOutputStream out2nd = null;
			try
			{
				out2nd = new ObjectOutputStream(new FileOutputStream(new File(strPath)));
				out2nd.writeLong(lLimitTime);
				out2nd.writeLong(lStartTime);
				out2nd.flush();

				Logger.debug("Save lLimitTime to SD2 OK, lLimitTime = %d", lLimitTime);
			}
			catch (Exception e2)
			{
			}
			finally
			{
				if (out2nd != null)
				{
					try
					{
						out2nd.close();
					}
					catch (Exception e3)
					{
					}
				}
			}
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e1)
				{
				}
			}
		}
		   
		// Save to SharedPreferences too.
		SharedPreferences.Editor editor = context.getApplicationContext()
			.getSharedPreferences("RunSetting", 0).edit();
		editor.putLong("LimitTime", lLimitTime);
		editor.commit();
	}
	
	/**
	 * Message codes handled by ActivityHandler; onResume removes resume, pause and stop codes
	 * before posting a new resume.
	 */
	private static final int HANDLER_WAIT_CMD = 10;
	private static final int HANDLER_RESUME = 51;
	private static final int HANDLER_PAUSE = 52;
	private static final int HANDLER_STOP = 50;
	
	/**
	 * Created with the instance, like serviceConnection, so the callback object exists before any
	 * license setup uses it.
	 */
	InventoryListener licenseCallback = new LicenseResponseListener(this);
	
	/**
	 * Passed to launchPurchaseFlow in startPurchase as the purchase completion callback.
	 */
	PurchaseListener purchaseCallback = new LicenseResultListener(this);
}
