/*
 * Runs a spoken command session as an Android service built around a numbered state machine.
 * enterState starts the prompt, recognizer or action for a state. gotoNextState runs when a prompt
 * ends through onPlayEnd, or when forced through dispatchCommand and switchStateForcibly; it reads
 * the recognizer results and picks the next state. Matched contacts, apps, media or digit strings
 * are collected in candidateList, spoken through voicePlayer, broadcast to the UI through
 * broadcaster and logged as text through voiceCommandSender. No state is entered until
 * onLicenseChecked sets licenseStatus to 1. Native recognizer handles are kept as ints, with 0
 * meaning none, and are destroyed before being replaced and in onDestroy.
 */
package com.prilaren.voicecommander;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prilaren.cvc.billing.ActivationChecker;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config.VcStateNames;
import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.FileEntry;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.NamePair;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.engine.Digit;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.HeadsetConnector;
import com.prilaren.utility.HeadsetListener;
import com.prilaren.utility.Logger;
import com.prilaren.utility.MediaQueries;
import com.prilaren.utility.SmsManager;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public class VoiceCommander extends Service implements HeadsetListener {
   /**
    * Count of live service objects: onCreate increments it, the end of onDestroy decrements it,
    * and isInstanceRunning reports whether it is above zero.
    */
   private static int instanceCount = 0;
   /**
    * Long.MIN_VALUE means the trial date has not been read yet; isTrialActive replaces it with the
    * stored trial time on its first call.
    */
   private static long trialEndMillis = Long.MIN_VALUE;
   /**
    * Set by initLexicon from the Lexicon status; the greeting states report error 103 instead of
    * prompting while it is false.
    */
   static boolean recognizerReady = false;
   StaticConfig promptProvider = null;
   CommanderHandler handler = null;
   HopperConnection voiceCommandSender = null;
   private CommandReceiver broadcaster = new CommandReceiver(this);
   CommandLoader musicController = null;
   CallDialer confirmController = new CallDialer(this);
   ContactOpener pickController = new ContactOpener(this);
   private SmsManager smsManager = null;
   PlaybackController voicePlayer = null;
   RecognitionController recognizerController = null;
   RecognizerManager grammarEngine = null;
   PlayItemList candidateList = null;
   private PhoneRecord pendingResult = null;
   HeadsetConnector btHeadset = null;
   SmsManager.SmsItem[] smsItems = null;
   /**
    * resetState releases Bluetooth, clears activityOn and stops recognition only while this flag
    * is set, and it clears the flag when it does so.
    */
   boolean recognizerActive = false;
   /**
    * Current state number; enterState writes it and gotoNextState switches on it to decide what
    * follows the state that just finished.
    */
   int state = 1;
   /**
    * Volatile so writes from the service callbacks are seen by the init and loader threads;
    * onCreate clears it and onDestroy sets it.
    */
   volatile boolean destroyed = false;
   /**
    * Filled from the start intent by handleIntent; enterState stops the session instead of
    * entering any state other than 2 or 21 while it is false.
    */
   volatile boolean activityOn = false;
   /**
    * In the greeting states, false only re-posts the greeting message after one second; true
    * speaks the command prompt and starts the session.
    */
   boolean waitingForWake = false;
   Object lock = new Object();
   /**
    * Lexicon handle that every grammar recognizer is built on; destroyed through Lexicon.Destroy
    * in onDestroy.
    */
   private int lexiconHandle = 0;
   /**
    * Main command recognizers for 8 kHz and 16 kHz audio; state 4 listens with the 16 kHz one when
    * LangResourceHelper reports it enabled.
    */
   int recognizer8kHandle = 0;
   int recognizer16kHandle = 0;
   private int confirmRecognizer = 0;
   private int digitRecognizer = 0;
   private int digitConfirmRecognizer = 0;
   private int contactRecognizer = 0;
   private int contactPhoneRecognizer = 0;
   /**
    * Set when an app launch prompt is queued; state 28 in gotoNextState checks and clears it under
    * the service lock, so one prompt leads to at most one launch.
    */
   boolean launchPending = false;
   /**
    * While set, enterState ignores requests for state 3, and the headset callbacks clear it and
    * post the greeting message themselves.
    */
   boolean waitingBt = false;
   boolean pendingRestart = false;
   boolean resourceEnabled = true;
   /**
    * Failed recognitions count down from 3; the main command gets two say-again retries (state 36)
    * and then gives up in state 55, and digit dialing does the same through state 10.
    */
   private int retryCount = 3;
   /**
    * Main command and location from the last grammar parse, in that order; Integer.MAX_VALUE marks
    * an entry as unset, which logCommand checks.
    */
   private int[] commandCode = {Integer.MAX_VALUE, Integer.MAX_VALUE};
   /**
    * Id of the prompt queue last started by play(); onPlayEnd ignores the end of any other item.
    */
   int playingItem = 0;
   int smsIndex = 0;
   boolean recognizerSuspended = false;
   /**
    * Type of the number chosen for dialing, using the same values the code pairs with prompts: 1
    * home, 4 mobile, 2 business, 8 other, 16 custom label, 0 unknown. State 54 checks it in
    * restricted builds.
    */
   int phoneType = 0;
   /**
    * 0 until licensing answers, 1 after success and -1 after failure; enterState returns at once
    * unless it is 1.
    */
   private int licenseStatus = 0;
   boolean greetingDone = false;
   private final VoiceCommanderServiceStub binder = new ServiceControl(this);
   /**
    * Posted to the handler in onCreate; initTask below runs on its own thread each time state 2 is
    * entered.
    */
   private Runnable initRunnable = new InitTask(this);
   Runnable initTask = new InitCheckTask(this);
   /**
    * Public key handed to the LicenseChecker when the online check is needed.
    */
   private final String licenseKey = "YOUR_LICENSE_PUBLIC_KEY";
   String deviceId = null;
   private final int licenseResultOk = 1;
   private final int licenseResultFail = 2;
   LicenseChecker licenseChecker = null;
   LicenseCheckerCallback licenseCallback = new LicenseCallback(this);
   /**
    * Registered for call state changes in onCreate and unregistered first thing in onDestroy.
    */
   private PhoneStateListener phoneStateListener = new PhoneStateMonitor(this);

   // Skips the online check when a cached license matches this device, otherwise asks the licensing service
   void startLicenseCheck(Context context) {
      // The telephony device id is read only once and kept; TelephonyManager.getDeviceId returns
      // null on devices without a telephony id.
      if (this.deviceId == null) {
         this.deviceId = ((TelephonyManager) this.getSystemService("phone")).getDeviceId();
      }

      String androidId = Settings.Secure.getString(this.getContentResolver(), "android_id");
      if (this.deviceId == null) {
         this.deviceId = androidId.toString();
      }

      byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      String packageName = context.getPackageName();
      // Only packages whose lowercased name contains ".cht" may skip the network check, and only
      // when the cache file matches the current deviceId; the skip reports result 1 with reason 0,
      // as a success would.
      if (this.getPackageName().toLowerCase().indexOf(".cht") >= 0 && this.isLicenseFileValid(context, this.deviceId)) {
         Logger.info("licensing passed already.");
         this.onLicenseChecked(1, 0);
      } else {
         try {
            // Flag 64 is PackageManager.GET_SIGNATURES; up to min(24, signature length) bytes of
            // the first certificate are copied into the salt.
            byte[] signature = context.getPackageManager().getPackageInfo(packageName, 64).signatures[0].toByteArray();
            System.arraycopy(signature, 0, salt, 0, Math.min(salt.length, signature.length));
         } catch (Exception e) {
            // Keep the default salt when the signature is not available
         }

         this.licenseChecker = new LicenseChecker(context,
               new ServerManagedPolicy(context, new AESObfuscator(salt, packageName, androidId)),
               this.licenseKey);
         // checkAccess is asynchronous: the verdict arrives later on licenseCallback, not as a
         // return value.
         this.licenseChecker.checkAccess(this.licenseCallback);
      }
   }

   /**
    * Writes the cache file that isLicenseFileValid reads back: the encoded id bytes, followed by
    * the app's last-modified time as decimal ASCII (a value of 12345 adds the five bytes "12345").
    * The old file is deleted first, and nothing is written when the encoded id is 2 bytes or
    * shorter.
    */
   void saveLicenseCache(String id) {
      File file = new File(this.getFilesDir().getAbsolutePath() + "/VCLca.bin");
      if (file.exists()) {
         file.delete();
      }

      try {
         byte[] idBytes = LangResourceHelper.encryptString(id);
         if (idBytes.length > 2) {
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(idBytes);
            stream.write(Long.valueOf(LangResourceHelper.getAppLastModified(this)).toString().getBytes());
            stream.close();
         }
      } catch (Exception e) {
         Logger.error(e.toString(), new Object[0]);
      }
   }

   public static boolean isInstanceRunning() {
      return instanceCount > 0;
   }

   public final boolean isActivityOn() {
      return this.activityOn;
   }

   /**
    * In trial builds, true when isTrialValid holds and the app is not activated; in other builds,
    * true only for the no-Bluetooth in-app purchase build when not activated. gotoNextState and
    * state 54 limit phone types while it is true.
    */
   public static boolean isEnabled(Context context) {
      return VoiceCommanderActivity.trialVersion ? isTrialValid(context) && !ActivationChecker.isActivated(context)
            : VoiceCommanderActivity.iapNoBluetoothVersion && !ActivationChecker.isActivated(context);
   }

   public static boolean isFeatureDisabled() {
      return false;
   }

   /**
    * Called by the activity before it shows the version prompts. Nothing is left to load here:
    * isTrialActive reads the trial date itself when it is asked.
    */
   public static void loadSettings() {
   }

   /**
    * Reads the trial date only while the cached value is negative. A stored time of 0 is cached
    * and reported as inactive, while a negative one is read again on every call.
    */
   public static boolean isTrialActive() {
      if (trialEndMillis < 0L) {
         Date date = new Date();
         VCUtil.getTrialDate(date);
         trialEndMillis = date.getTime();
      }

      return trialEndMillis > 0L;
   }

   /**
    * Returns true once the limit has been reached. For trial builds this means a limit of 0 or the
    * current time at or past the limit: with a limit of 1000, time 999 gives false and time 1000
    * gives true. Other builds need an active trial date already in the past.
    */
   public static boolean isTrialValid(Context context) {
      boolean result = false;
      if (VoiceCommanderActivity.trialVersion) {
         long limitTime = VoiceCommanderActivity.readLimitTime(context, null);
         long now = System.currentTimeMillis();
         if (limitTime == 0L || now >= limitTime) {
            result = true;
         }
      } else if (isTrialActive() && System.currentTimeMillis() > trialEndMillis) {
         result = true;
      }

      return result;
   }

   /**
    * Command 0 forces the state to value and advances. Commands 2 and 3 show errors 2 and 5.
    * Command 4 plays the confirm prompt (state 55) when value is 4, and the retry prompt (state
    * 24) otherwise. Other commands are ignored.
    */
   public final void dispatchCommand(int command, int value) {
      switch (command) {
      case 0:
         this.switchStateForcibly(value);
         break;
      case 2:
         this.sendError(2, null);
         break;
      case 3:
         this.sendError(5, null);
         break;
      case 4:
         if (value != 4) {
            this.enterState(24);
         } else {
            this.enterState(55);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Setup order: the instance count goes first, then logging, the music command loader and the
    * broadcast receiver. Init is queued on the handler before the recognition controller is built,
    * and call-state listening starts last.
    */
   @Override
   public void onCreate() {
      Logger.info("into");
      if (instanceCount > 0) {
         Logger.warn("With existed instance");
      }

      ++instanceCount;
      this.destroyed = false;
      LangResourceHelper.startDaemon(this, "CVC");
      LogStateReceiver.loadLogSettings(this);
      this.musicController = CommandLoader.create(this);
      this.broadcaster.registerReceiver(this);
      this.smsManager = SmsManager.getInstance(this);
      this.handler = new CommanderHandler(this);
      // Only queues initRunnable; it runs when the handler's looper reaches it, not inside this
      // call.
      this.handler.post(this.initRunnable);
      this.recognizerController = new RecognitionController(this, this.handler);
      ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
      super.onCreate();
   }

   /**
    * Teardown runs in dependency order. Call-state listening stops first. Then the session stops,
    * pending messages are removed, the loader is cancelled and waited for, and the UI is told
    * through state 35. After that the sender and receiver shut down, the native lexicon and
    * recognizers are freed, and the player stops.
    */
   @Override
   public void onDestroy() {
      Logger.info("VoiceCommander Service onDestroy()");
      ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
      this.destroyed = true;
      this.stopSession(0L);
      // Drops any queued message with this code so it cannot run against the torn-down service.
      if (this.handler.hasMessages(-2147483646)) {
         this.handler.removeMessages(-2147483646);
      }

      if (this.musicController != null) {
         this.musicController.cancel();
         this.musicController.waitForLoad();
      }

      this.broadcastState(35);
      if (this.voiceCommandSender != null) {
         this.voiceCommandSender.disconnect();
      }

      this.broadcaster.unregisterReceiver();
      CommandLoader.cancelLoader(this.musicController);
      // The lexicon is destroyed before the recognizers built on it; the field is zeroed so it is
      // not destroyed twice.
      if (this.lexiconHandle != 0) {
         Lexicon.Destroy(this.lexiconHandle);
         this.lexiconHandle = 0;
      }

      destroyRecognizer(this.recognizer8kHandle);
      destroyRecognizer(this.recognizer16kHandle);
      destroyRecognizer(this.confirmRecognizer);
      destroyRecognizer(this.contactRecognizer);
      destroyRecognizer(this.contactPhoneRecognizer);
      // The digit recognizer comes from createDigitRecognizer and is freed through Digit rather
      // than through Vsr like the others.
      if (this.digitRecognizer != 0) {
         Digit.DestroyRecognizer(this.digitRecognizer);
      }

      destroyRecognizer(this.digitConfirmRecognizer);
      // All handles are zeroed so any later code sees no recognizer rather than a freed one.
      this.recognizer16kHandle = 0;
      this.recognizer8kHandle = 0;
      this.confirmRecognizer = 0;
      this.contactRecognizer = 0;
      this.contactPhoneRecognizer = 0;
      this.digitRecognizer = 0;
      this.digitConfirmRecognizer = 0;
      Logger.flush();
      Logger.debug("release player");
      this.voicePlayer.stop();
      ((VoiceCommanderApplication) this.getApplication()).onServiceDestroyed();
      super.onDestroy();
      // The count drops only after super.onDestroy, so isInstanceRunning stays true for the whole
      // teardown.
      --instanceCount;
   }

   @Override
   public void onStart(Intent intent, int startId) {
      Logger.debug("Service onStart()");
      this.handleIntent(intent);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Logger.debug("Service onStartCommand()");
      this.handleIntent(intent);
      // After the process is killed the sticky service is restarted with a null intent, which
      // handleIntent tolerates.
      return START_STICKY;
   }

   /**
    * activityOn takes the intent's ActivityState extra, defaulting to whether the activity has
    * been created; a null intent leaves activityOn unchanged.
    */
   private void handleIntent(Intent intent) {
      if (intent != null) {
         this.activityOn = intent.getBooleanExtra("com.prilaren.cvc.ActivityState", VoiceCommanderActivity.hasCreated());
      }

      Logger.debug("onStart() : mActivityOn = %s", this.activityOn);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return this.binder;
   }

   /**
    * Returning true makes the system call onRebind instead of onBind when clients bind again.
    */
   @Override
   public boolean onUnbind(Intent intent) {
      Logger.info("onUnbind()");
      return true;
   }

   /**
    * Starts headset voice recognition only while waitingBt is set; the flag stays set until an
    * audio or disconnect callback clears it and resumes the greeting.
    */
   @Override
   public final void onConnected(HeadsetConnector headset) {
      Logger.info("onBtConnected(), m_bWaitBt = " + this.waitingBt);
      if (this.waitingBt) {
         Logger.debug("Call startVoiceRecognition()");
         headset.startVoiceRecognition();
      } else {
         Logger.warn("Not with waiting flag");
      }
   }

   /**
    * A disconnect while waiting turns the override off and posts the greeting message at once, so
    * the session goes on without the headset.
    */
   @Override
   public final void onDisconnected() {
      Logger.info("onBtDisconnected(), m_bWaitBt = " + this.waitingBt);
      LangResourceHelper.setOverride(false);
      if (this.waitingBt) {
         this.waitingBt = false;
         Logger.info("Call MSG_ENTER_STATE, VC_STATE_GREETING()");
         this.handler.sendMessage(this.handler.obtainMessage(-2147483647, 0, 0));
      } else {
         Logger.warn("Not with waiting flag");
      }
   }

   /**
    * When headset audio comes up during the wait, the override is turned on and the greeting
    * message is posted 300 ms later instead of at once.
    */
   @Override
   public final void onAudioConnected() {
      Logger.info("onBtAudioConnected(), m_bWaitBt = " + this.waitingBt);
      LangResourceHelper.setOverride(true);
      if (this.waitingBt) {
         this.waitingBt = false;
         Logger.info("Call MSG_ENTER_STATE, VC_STATE_GREETING()");
         this.handler.sendMessageDelayed(this.handler.obtainMessage(-2147483647, 0, 0), 300L);
      } else {
         Logger.warn("Not with waiting flag");
      }
   }

   /**
    * The override is always turned off; only a pending wait resumes the greeting, and otherwise
    * the event is just logged.
    */
   @Override
   public final void onAudioDisconnected() {
      Logger.info("onBtAudioDisconnected(), m_bWaitBt = " + this.waitingBt);
      LangResourceHelper.setOverride(false);
      if (this.waitingBt) {
         this.waitingBt = false;
         Logger.info("Call MSG_ENTER_STATE, VC_STATE_GREETING()");
         this.handler.sendMessage(this.handler.obtainMessage(-2147483647, 0, 0));
      } else {
         Logger.info("Call MSG_ENTER_STATE, VC_STATE_STAND_BY()");
      }
   }

   /**
    * Called with the id of the item that finished playing; the queue is cleared before advancing,
    * so the next state's prompts start on an empty queue.
    */
   public final void onPlayEnd(int item) {
      Logger.debug("onPlayEnd(): execute state function, next state = %d", this.state);
      if (this.playingItem != item) {
         Logger.warn("Incorrect playing item: %d, %d", item, this.playingItem);
      } else {
         this.voicePlayer.clearQueue();
         this.gotoNextState();
      }
   }

   /**
    * Synchronized on the service, like releaseBluetooth and the launch step in gotoNextState.
    * Stops recognition, stops playback waiting up to timeout ms (0 on destroy and reset, 100
    * before a greeting), then ends any UI wait.
    */
   public final synchronized void stopSession(long timeout) {
      this.recognizerController.stopRecognition();
      if (this.voicePlayer != null) {
         this.voicePlayer.stopAndWait(timeout);
      }

      this.broadcaster.stopUiWait(false);
   }

   /**
    * Nulls the headset after releasing it, so repeated calls release it only once.
    */
   public final synchronized void releaseBluetooth() {
      if (this.btHeadset != null) {
         Logger.debug("Release BT");
         HeadsetConnector.release(this.btHeadset);
         this.btHeadset = null;
      }
   }

   /**
    * Sends a state change with no extra data.
    */
   void broadcastState(int newState) {
      this.changeUiState(newState, new Bundle());
   }

   /**
    * bundle is changed in place: the state is added under "com.prilaren.cvc.State" before
    * broadcasting.
    */
   private void changeUiState(int newState, Bundle bundle) {
      Logger.debug("changeUIState() to %d", newState);
      Intent intent = new Intent(ActionNames.ACTION_CHANGE_STATE);
      // The state always goes under the same key, so callers add their own extras to the bundle
      // before calling this.
      bundle.putInt("com.prilaren.cvc.State", newState);
      intent.putExtras(bundle);
      this.broadcaster.sendIntent(intent);
   }

   /**
    * Commands 25 to 29 pick candidate 0 to 4 in the states below; those states log the pick
    * together with the chosen name or number, so the generic command log skips them.
    */
   private static boolean isContactCommand(int command) {
      switch (command) {
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
         return true;
      default:
         return false;
      }
   }

   /**
    * Builds "#" plus the main command name and "\t&1", adding a tab and the location name when a
    * location is set, and sends it with the given name. The error message says "Pre-command" when
    * the main command is unset and "Central command" in every other case, including a null name.
    */
   private void logCommand(String name) {
      if (this.commandCode[0] != Integer.MAX_VALUE && name != null) {
         StringBuffer buffer = new StringBuffer("#");
         buffer.append(RecognizerManager.getMainCommandName(this.commandCode[0]));
         buffer.append("\t&1");
         if (this.commandCode[1] != Integer.MAX_VALUE) {
            buffer.append("\t");
            buffer.append(RecognizerManager.getLocationCommandName(this.commandCode[1]));
         }

         this.voiceCommandSender.enqueueMessage(buffer.toString(), name);
      } else {
         Logger.error("Invalid data: %s is invalid", this.commandCode[0] == Integer.MAX_VALUE ? "Pre-command" : "Central command");
      }
   }

   /**
    * The loop lets a case redirect to another state with newState = 24 and continue, instead of
    * calling itself. Every pass returns after one switch.
    */
   final void enterState(int newState) {
      while (true) {
         Logger.info("Enter state: %d", newState);
         // The licensing gate and the Bluetooth wait both return before state is written, so the
         // previous state is kept.
         if (this.licenseStatus != 1 || newState == 3 && this.waitingBt) {
            return;
         }

         this.state = newState;
         Logger.warn("State: %s, Act: %s", VcStateNames.getStateName(this.state), this.activityOn ? "On" : "Off");
         // States 2 (init) and 21 (idle) may run without the activity; any other state is written
         // but only stops the session.
         if (this.state != 21 && this.state != 2 && !this.activityOn) {
            Logger.warn("Enter %s without activated activity", VcStateNames.getStateName(this.state));
            this.stopSession(0L);
            return;
         }

         switch (this.state) {
         case 2:
            Logger.debug("[gotoNextState] VC_STATE_INIT");
            // Initialization runs on a new thread, not on the caller's.
            new Thread(this.initTask).start();
            break;
         case 3:
         case 36:
            // Greeting (3) and say-again (36) share this branch. Any queued greeting message is
            // removed and recognition stopped before deciding whether to prompt.
            this.greetingDone = false;
            this.handler.removeMessages(-2147483647);
            if (this.recognizerController != null) {
               this.recognizerController.stopRecognition();
            }

            if (!this.activityOn) {
               Logger.warn("Greeting but activity not activated");
               break;
            }

            // The command sender is connected before any message is queued on it below.
            this.voiceCommandSender.connect();
            // The delayed message is posted only when none is queued, so repeated greetings do not
            // stack messages.
            if (!this.waitingForWake) {
               if (!this.handler.hasMessages(-2147483647)) {
                  this.handler.sendMessageDelayed(this.handler.obtainMessage(-2147483647), 1000L);
               }
            } else if (!recognizerReady) {
               this.sendError(103, null);
            } else if (this.recognizer8kHandle != 0 && (!LangResourceHelper.is16kEngineSupported() || this.recognizer16kHandle != 0)) {
               // The music loader limit is set, its cancel flag cleared, and waitForLoad called
               // before the prompt is queued.
               this.musicController.loadLimit = 20;
               this.musicController.cancelled = false;
               this.musicController.waitForLoad();
               this.broadcastState(3);
               this.voicePlayer.clearQueue();
               this.stopSession(100L);
               // State 36 speaks say-again and keeps its number; otherwise the say-command prompt
               // is used and the state is state 3.
               if (this.state == 36) {
                  this.voicePlayer.speakSayAgain();
                  this.voiceCommandSender.enqueueMessage("#CVC_SAYAGAIN", null);
               } else {
                  this.state = 3;
                  this.voicePlayer.speakSayCommand();
                  this.voiceCommandSender.enqueueMessage("#CVC_SAYCOMMAND", null);
               }

               // Without the activity, or while recognition is suspended, the prompt stays queued
               // and playingItem keeps its old value.
               if (this.activityOn && !this.recognizerSuspended) {
                  this.playingItem = this.voicePlayer.play();
               }
            } else {
               Logger.warn("Main Recognizer check fail!");
               this.sendError(102, null);
            }

            // Confirmation data is cleared on every greeting, including the error paths above.
            this.confirmController.reset();
            break;
         case 4:
            // State 4 listens for the main command. The pick controller is reset first, and a
            // missing recognition controller sends the session to the retry prompt through the
            // loop.
            this.pickController.reset();
            if (this.activityOn) {
               if (this.recognizerController == null) {
                  Logger.warn("Without valid recognizer");
                  newState = 24;
                  continue;
               }

               this.recognizerController.startVsr(LangResourceHelper.is16kEnabled() ? this.recognizer16kHandle : this.recognizer8kHandle, this.state);
            }
            break;
         case 6:
            this.speakContactNumber();
            break;
         case 7:
            this.speakContact();
            break;
         case 8:
            this.createContactRecognizer();
            break;
         case 9:
            this.createConfirmRecognizer();
            break;
         case 10:
            // Both old digit recognizers are freed before a new digit recognizer is built, each
            // through the engine that made it.
            if (this.digitRecognizer != 0) {
               Digit.DestroyRecognizer(this.digitRecognizer);
               this.digitRecognizer = 0;
            }

            if (this.digitConfirmRecognizer != 0) {
               Vsr.DestroyRecognizer(this.digitConfirmRecognizer);
               this.digitConfirmRecognizer = 0;
            }

            // The UI hears about state 10 before the digit recognizer is built and the digit-dial
            // prompt plays; state 11 starts listening with the new handle when the prompt ends.
            this.broadcastState(this.state);
            this.digitRecognizer = this.grammarEngine.createDigitRecognizer();
            this.voicePlayer.speakDigitDial();
            this.playingItem = this.voicePlayer.play();
            break;
         case 11:
            if (this.recognizerController != null) {
               this.recognizerController.startDigit(this.digitRecognizer, this.state);
            }
            break;
         case 12:
            // Speaks the best digit string and builds the recognizer that state 13 listens with.
            this.createDigitConfirmRecognizer();
            break;
         case 13:
            if (this.recognizerController == null) {
               Logger.warn("Without valid recognizer");
               newState = 24;
               continue;
            }

            // A missing controller redirects to the retry prompt (24) through the loop.
            this.recognizerController.startVsr(this.digitConfirmRecognizer, this.state);
            break;
         case 21:
            this.resetState();
            break;
         case 24:
            // Both the retry prompt (24) and the confirm prompt (55) end in idle state 21 through
            // gotoNextState.
            this.broadcastState(this.state);
            this.voicePlayer.speakRetry();
            this.playingItem = this.voicePlayer.play();
            break;
         case 25:
            this.speakContactList();
            break;
         case 28: {
            // Expects candidateList to hold at least one app. The UI gets its name, the log gets
            // main command 3 with the name, and launchPending makes gotoNextState launch it once
            // the prompt ends.
            String appName = this.candidateList.getObject(0).text;
            Bundle bundle = new Bundle();
            bundle.putString("com.prilaren.cvc.StringValue", appName);
            this.changeUiState(this.state, bundle);
            this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1", RecognizerManager.getMainCommandName(3)), appName);
            SearchState object = this.candidateList.getObject(0);
            this.voicePlayer.speakObject(object, this.candidateList.isMarked(0));
            this.launchPending = true;
            this.playingItem = this.voicePlayer.play();
            break;
         }
         case 29: {
            Date date = new Date();
            // The short style carries hours and minutes only.
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            Bundle bundle = new Bundle();
            bundle.putString("com.prilaren.cvc.StringValue", time);
            this.changeUiState(29, bundle);
            // Italian time is spoken with ':' as the separator
            String spoken = VCUtil.getSpecifiedLanguage() == 1040 ? time.replace('.', ':') : time;
            // The replacement only touches '.' separators, so a time of "14.30" is spoken as
            // "14:30" while "14:30" stays unchanged.
            this.voicePlayer.speakSpelled(spoken);
            this.playingItem = this.voicePlayer.play();
            break;
         }
         case 30: {
            Bundle bundle = new Bundle();
            bundle.putString("com.prilaren.cvc.StringValue", this.grammarEngine.getCurrentString());
            this.changeUiState(30, bundle);
            this.voicePlayer.speakUnknown();
            this.playingItem = this.voicePlayer.play();
            break;
         }
         case 31:
         case 32: {
            PendingFinder finder = new PendingFinder(this);
            // Entered only as 31 (redial) or 32 (call back), so the null branch is never reached
            // from the switch above.
            if (this.state == 31) {
               // pendingResult is kept for state 33, which dials its number if the user confirms,
               // and is cleared there.
               this.pendingResult = finder.findLastOutgoing();
            } else if (this.state == 32) {
               this.pendingResult = finder.findLastIncoming();
            } else {
               this.pendingResult = null;
            }

            // With no call found, the UI gets a null string and the help prompt plays. Otherwise
            // the entry's label is preferred over its number for both speech and display.
            if (this.pendingResult == null) {
               Bundle bundle = new Bundle();
               bundle.putString("com.prilaren.cvc.StringValue", null);
               this.changeUiState(this.state, bundle);
               this.voicePlayer.speakHelp();
            } else {
               String shownText;
               if (!TextUtils.isEmpty(this.pendingResult.label)) {
                  this.voicePlayer.speakText(this.pendingResult.label);
                  shownText = this.pendingResult.label;
               } else {
                  this.voicePlayer.speakPhone(this.pendingResult.phoneNumber);
                  shownText = this.pendingResult.phoneNumber.getNumber();
               }

               Bundle bundle = new Bundle();
               bundle.putString("com.prilaren.cvc.StringValue", shownText);
               this.changeUiState(this.state, bundle);
            }

            this.playingItem = this.voicePlayer.play();
            break;
         }
         case 33:
            // Any previous confirm recognizer is freed before a new yes/no recognizer is built and
            // listened with.
            if (this.confirmRecognizer != 0) {
               Vsr.DestroyRecognizer(this.confirmRecognizer);
               this.confirmRecognizer = 0;
            }

            this.confirmRecognizer = this.grammarEngine.createConfirmRecognizer(this.lexiconHandle);
            if (this.recognizerController != null) {
               this.recognizerController.startVsr(this.confirmRecognizer, this.state);
            }
            break;
         case 34:
            // No prompt plays here; gotoNextState immediately sends the open-help intent.
            this.gotoNextState();
            break;
         case 37:
         case 39:
         case 40:
         case 41:
            // Play (37), resume (39), previous (40) and next (41) all check for an empty media
            // store first. The empty case always reports state 37 with MusicIsEmpty, whichever
            // command was asked.
            if (MediaQueries.isMediaEmpty(this)) {
               Bundle bundle = new Bundle();
               bundle.putBoolean("com.prilaren.cvc.MusicIsEmpty", true);
               this.changeUiState(37, bundle);
               this.voicePlayer.speakNoMusic();
               this.playingItem = this.voicePlayer.play();
               break;
            }

            switch (this.state) {
            case 37:
               this.broadcastState(37);
               this.voicePlayer.speakPlayMusic();
               this.playingItem = this.voicePlayer.play();
               break;
            case 39:
               this.broadcastState(39);
               this.voicePlayer.speakResumeMusic();
               this.playingItem = this.voicePlayer.play();
               break;
            case 40:
               this.broadcastState(40);
               this.voicePlayer.speakPreviousSong();
               this.playingItem = this.voicePlayer.play();
               break;
            case 41:
               this.broadcastState(41);
               this.voicePlayer.speakNextSong();
               this.playingItem = this.voicePlayer.play();
               break;
            default:
               break;
            }
            break;
         case 38:
            // Pause is not checked against an empty media store.
            this.broadcastState(38);
            this.voicePlayer.speakPauseMusic();
            this.playingItem = this.voicePlayer.play();
            break;
         case 42: {
            // Expects one media candidate. It is logged under main command 4 with its text, and
            // gotoNextState calls playMusic when the prompt ends.
            this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1", RecognizerManager.getMainCommandName(4)), this.candidateList.getObject(0).text);
            SearchState object = this.candidateList.getObject(0);
            this.voicePlayer.speakMusic(object, this.candidateList.isMarked(0));
            this.playingItem = this.voicePlayer.play();
            break;
         }
         case 50:
            this.speakApps();
            break;
         case 52:
            this.speakMusicList();
            break;
         case 54: {
            // Asks the UI to place the call, then connects the confirm controller before playback
            // starts.
            Intent intent = new Intent(ActionNames.ACTION_MAKE_CALL);
            this.broadcaster.sendIntent(intent);
            this.confirmController.connect();
            this.playingItem = this.voicePlayer.play();
            break;
         }
         case 55:
            // The confirm prompt reports state 24 to the UI, the same state the retry prompt
            // shows.
            this.broadcastState(24);
            this.voicePlayer.speakConfirm();
            this.playingItem = this.voicePlayer.play();
            break;
         case 56:
            this.speakSmsList();
            break;
         case 57: {
            Bundle bundle = new Bundle(0);
            // Reads the current message, then marks it read. The spoken index is 1-based: smsIndex
            // 0 is announced as message 1.
            SmsManager.SmsItem item = this.smsItems[this.smsIndex];
            // Falls back to the sender number when no sender name is known.
            String sender = item.getSenderName() != null ? item.getSenderName() : item.getSenderNumber();
            item.markRead();
            bundle.putInt("com.prilaren.cvc.SmsNum", this.smsItems.length);
            bundle.putInt("com.prilaren.cvc.SmsIndex", this.smsIndex);
            bundle.putParcelable("com.prilaren.cvc.SmsItem", item);
            this.changeUiState(57, bundle);
            this.voicePlayer.speakFullEntry(this.smsIndex + 1, sender, item.getBody(), this.getPrompt("IDS_SMS_F"), this.getPrompt("IDS_SMS_B"), this.getPrompt("IDS_SMS_SENDER"), this.getPrompt("IDS_SMS_BODY"));
            this.playingItem = this.voicePlayer.play();
            break;
         }
         default:
            this.resetState();
            Logger.error("Unknow state");
            break;
         }

         return;
      }
   }

   final void switchStateForcibly(int newState) {
      // A negative state or the current one leaves state as it is; gotoNextState still runs, so
      // the current state is finished either way. For example, state 50 with one app forces 28 and
      // launches it.
      if (newState >= 0 && newState != this.state) {
         Logger.warn("State conflicted, switch into %s forcibly: %s", VcStateNames.getStateName(newState), VcStateNames.getStateName(this.state));
         this.state = newState;
      }

      this.gotoNextState();
   }

   private void gotoNextState() {
      // Advances from the state that just finished. States that wait on the UI or a controller
      // (25, 34, 50 with several apps, 52 with several items) do not enter a new state here.
      switch (this.state) {
      case 3:
      case 36:
         this.enterState(4);
         break;
      case 4: {
         int nextState;
         // A parse result of 1 is a fixed command, 2 is a grammar command with matched objects, 6
         // and 7 get their own prompts, and anything else is a failed recognition. 8 stands in for
         // the handle when there is no controller.
         switch (this.grammarEngine.parseNBestResults(this.recognizerController != null ? this.recognizerController.getRecognizerHandle() : 8)) {
         case 1: {
            // Fixed command map as used below: 1 retry, 2 digit dial, 4 help, 11 SMS (candidates
            // cleared), 12 play, 13 pause, 14 resume, 15 previous, 16 next, 21 time, 22 last
            // outgoing call, 23 last incoming call, 24 call log. Any other command greets again.
            int commandId = this.grammarEngine.getCurrentCommandId();
            switch (commandId) {
            case 1:
               nextState = 24;
               break;
            case 2:
               nextState = 10;
               break;
            case 4:
               nextState = 34;
               break;
            case 11:
               this.candidateList.clear();
               nextState = 56;
               break;
            case 12:
               nextState = 37;
               break;
            case 13:
               nextState = 38;
               break;
            case 14:
               nextState = 39;
               break;
            case 15:
               nextState = 40;
               break;
            case 16:
               nextState = 41;
               break;
            case 21:
               nextState = 29;
               break;
            case 22:
               nextState = 31;
               break;
            case 23:
               nextState = 32;
               break;
            case 24:
               nextState = 30;
               break;
            default:
               nextState = 3;
               break;
            }

            // Each recognized command is logged by name and resets the retry count.
            this.voiceCommandSender.enqueueMessage(String.format("#%s", this.grammarEngine.getCommandName(commandId)), null);
            this.retryCount = 3;
            break;
         }
         case 2: {
            Logger.info("into checkGrammarCommand()");
            // Grammar commands: main command 1 calls a contact (with optional location), 2 lists
            // contacts, 3 opens an app, 4 plays media. Any other command greets again.
            int grammarType = this.grammarEngine.getCurrentMainCommand();
            int location = this.grammarEngine.getCurrentLocation();
            switch (grammarType) {
            case 1:
            case 2: {
               int resultCount = this.grammarEngine.getResultCount();
               ContactPhoneCursor cursor = new ContactPhoneCursor(this);
               String spokenName = null;
               // At most five contacts are kept; the loop stops once five have been added.
               this.candidateList.clear();
               for (int i = 0; i < resultCount; i++) {
                  int objectId = this.grammarEngine.getResultObjectId(i);
                  if (this.candidateList.getContactCount() >= 5) {
                     break;
                  }

                  // Contact object ids are offset by 0x10000000
                  int contactId = objectId - 268435456;
                  // contactId is the object id minus 268435456; for example, object id 268435461
                  // gives contact 5.
                  String name = this.grammarEngine.getResultString(i);
                  // Results ending with this marker skip the database lookup and keep the
                  // recognized string as the name.
                  if (!name.endsWith("\t#%^?+\t")) {
                     SearchState object = new DatabaseManager(this).getObject(objectId, false);
                     if (object != null) {
                        // spokenName keeps the recognized string of the first result whose stored
                        // name differed. For example, the first result heard as "Bob" for stored
                        // "Robert" sets spokenName to "Bob" and the name to "Robert". Later
                        // results keep spokenName and take their stored names. A first result that
                        // matched exactly leaves spokenName null.
                        if (spokenName != null || name.compareTo(object.text) == 0) {
                           name = spokenName;
                        }

                        String text = object.text;
                        spokenName = name;
                        name = text;
                     }

                     DatabaseManager.initialize();
                  }

                  // A contact whose phones cannot be read is logged and left out of the
                  // candidates.
                  if (cursor.selectByContactId(contactId)) {
                     cursor.moveToFirst();
                     int contactType = 0;
                     String label = "";
                     // A spoken location picks a type and prompt: 1 is home (type 1), 2 is mobile
                     // (4), 3 is business (2). Integer.MAX_VALUE means no location was said.
                     if (location == 1) {
                        contactType = 1;
                        label = this.getPrompt("IDS_HOME");
                     } else if (location == 2) {
                        contactType = 4;
                        label = this.getPrompt("IDS_MOBILE");
                     } else if (location == 3) {
                        contactType = 2;
                        label = this.getPrompt("IDS_BUSINESS");
                     }

                     VCContact contact = new VCContact();
                     contact.setValue(objectId);
                     contact.setContactId(contactId);
                     contact.setName(name);
                     contact.setContactType(contactType);
                     // With a location, only a number of that type is added, so the contact can
                     // end up with no numbers; speakContact reports that case with its 0x2000
                     // flag.
                     if (location != Integer.MAX_VALUE) {
                        if (cursor.hasPhoneType(contactType)) {
                           VCPhoneNumber number = new VCPhoneNumber();
                           number.setValue(cursor.getId());
                           number.setNumber(cursor.getNumber());
                           number.setType(contactType);
                           number.setLabel(label);
                           number.setPrimary(cursor.isPrimary());
                           contact.addPhoneNumber(number);
                        }
                     } else {
                        // Without a location, every number is added. A single number gets a label
                        // from its type, or the cursor's own label for type 16; other types keep
                        // an empty label in the single case and get no label in the multiple case.
                        int phoneCount = cursor.getCount();
                        if (phoneCount != 0) {
                           if (phoneCount == 1) {
                              int type = cursor.getType();
                              if (type == 1) {
                                 label = this.getPrompt("IDS_HOME");
                              } else if (type == 4) {
                                 label = this.getPrompt("IDS_MOBILE");
                              } else if (type == 2) {
                                 label = this.getPrompt("IDS_BUSINESS");
                              } else if (type == 8) {
                                 label = this.getPrompt("IDS_OTHER");
                              } else if (type == 16) {
                                 label = cursor.getLabel();
                              }

                              cursor.moveToFirst();
                              VCPhoneNumber number = new VCPhoneNumber();
                              number.setValue(cursor.getId());
                              number.setNumber(cursor.getNumber());
                              number.setType(type);
                              number.setLabel(label);
                              number.setPrimary(cursor.isPrimary());
                              contact.addPhoneNumber(number);
                           } else if (phoneCount > 1) {
                              while (!cursor.isAfterLast()) {
                                 VCPhoneNumber number = new VCPhoneNumber();
                                 number.setValue(cursor.getId());
                                 number.setNumber(cursor.getNumber());
                                 int type = cursor.getType();
                                 number.setType(type);
                                 if (type == 1) {
                                    number.setLabel(this.getPrompt("IDS_HOME"));
                                 } else if (type == 4) {
                                    number.setLabel(this.getPrompt("IDS_MOBILE"));
                                 } else if (type == 2) {
                                    number.setLabel(this.getPrompt("IDS_BUSINESS"));
                                 } else if (type == 8) {
                                    number.setLabel(this.getPrompt("IDS_OTHER"));
                                 } else if (type == 16) {
                                    number.setLabel(cursor.getLabel());
                                 }

                                 number.setPrimary(cursor.isPrimary());
                                 contact.addPhoneNumber(number);
                                 cursor.moveToNext();
                              }
                           }
                        }
                     }

                     this.candidateList.addContact(contact);
                  } else {
                     Logger.error("Fail to read phones from contact (%d)", contactId);
                  }
               }

               cursor.close();
               nextState = 3;
               // When a name was heard differently from the stored one, the candidates are sorted
               // by the heard name.
               if (spokenName != null) {
                  this.candidateList.sortByName(spokenName);
               }

               // With candidates, a call goes to state 6 (no location) or 7 (location given) and a
               // list request goes to 25; with none, the greeting plays again.
               if (this.candidateList.getContactCount() > 0) {
                  if (grammarType == 1) {
                     nextState = location == Integer.MAX_VALUE ? 6 : 7;
                  } else if (grammarType == 2) {
                     nextState = 25;
                  }
               }
               break;
            }
            case 3: {
               // All result ids are looked up at once in category 2. A null answer sets
               // resultCount to 0, so no candidates are added and the greeting plays again.
               int resultCount = this.grammarEngine.getResultCount();
               int[] ids = new int[resultCount];
               for (int i = 0; i < resultCount; i++) {
                  ids[i] = this.grammarEngine.getResultObjectId(i);
               }

               SearchState[] objects = new DatabaseManager(this).getObjects(2, ids, true);
               DatabaseManager.initialize();
               if (objects == null) {
                  resultCount = 0;
               } else if (objects.length >= 2 && objects[0] != null
                     && objects[0].text.compareToIgnoreCase("Google+") == 0 && objects[1] != null
                     && objects[1].text.compareToIgnoreCase("Google") == 0) {
                  // Put "Google" ahead of "Google+" when both are matched
                  SearchState first = objects[0];
                  objects[0] = objects[1];
                  objects[1] = first;
               }

               this.candidateList.clear();
               for (int i = 0; i < resultCount; i++) {
                  SearchState object = objects[i];
                  if (object != null) {
                     if (this.candidateList.getContactCount() >= 5) {
                        break;
                     }

                     this.candidateList.addObject(object, this.grammarEngine.getResultString(i));
                  }
               }

               // One or more apps leads to state 50, which speaks the list.
               if (this.candidateList.getObjectCount() > 0) {
                  nextState = 50;
                  break;
               }

               nextState = 3;
               break;
            }
            case 4: {
               int resultCount = this.grammarEngine.getResultCount();
               // Media ids are looked up per category; each category is queried once, at the first
               // id in its range, with the whole id array.
               int[] ids = new int[resultCount];
               for (int i = 0; i < resultCount; i++) {
                  ids[i] = this.grammarEngine.getResultObjectId(i);
               }

               DatabaseManager database = new DatabaseManager(this);
               SearchState[] albums = null;
               SearchState[] songs = null;
               SearchState[] playlists = null;
               SearchState[] artists = null;
               // The object id range tells the media category of each result
               for (int i = 0; i < resultCount; i++) {
                  // Id ranges map to categories: 0x30000000 to 0x3FFFFFFF songs (4), 0x40000000 to
                  // 0x4FFFFFFF albums (8), 0x50000000 to 0x5FFFFFFF artists (16), 0x60000000 to
                  // 0x6FFFFFFF playlists (32). For example, id 0x40000005 triggers the album
                  // query.
                  if (songs == null && ids[i] >= 805306368 && ids[i] <= 1073741823) {
                     songs = database.getObjects(4, ids, true);
                  } else if (albums == null && ids[i] >= 1073741824 && ids[i] <= 1342177279) {
                     albums = database.getObjects(8, ids, true);
                  } else if (artists == null && ids[i] >= 1342177280 && ids[i] <= 1610612735) {
                     artists = database.getObjects(16, ids, true);
                  } else if (playlists == null && ids[i] >= 1610612736 && ids[i] <= 1879048191) {
                     playlists = database.getObjects(32, ids, true);
                  }
               }

               DatabaseManager.initialize();
               this.candidateList.clear();
               // Each result position takes the first non-null entry at that position, checked in
               // the order songs, albums, artists, playlists.
               for (int i = 0; i < resultCount; i++) {
                  SearchState object;
                  if (songs == null) {
                     object = null;
                  } else {
                     object = songs[i];
                  }

                  if (object == null) {
                     if (albums == null) {
                        object = null;
                     } else {
                        object = albums[i];
                     }

                     if (object == null) {
                        if (artists == null) {
                           object = null;
                        } else {
                           object = artists[i];
                        }

                        if (object == null) {
                           if (playlists == null) {
                              object = null;
                           } else {
                              object = playlists[i];
                           }
                        }
                     }
                  }

                  if (object != null) {
                     if (this.candidateList.getContactCount() >= 5) {
                        break;
                     }

                     this.candidateList.addObject(object, this.grammarEngine.getResultString(i));
                  }
               }

               // Any media candidate leads to state 52, which speaks the list; otherwise the
               // greeting plays again.
               if (this.candidateList.getObjectCount() != 0) {
                  nextState = 52;
                  break;
               }

               nextState = 3;
               break;
            }
            default:
               nextState = 3;
               break;
            }

            Logger.info("leave checkGrammarCommand()");
            // The parsed command and location are kept for logCommand, which logs them when a
            // candidate is picked later.
            this.commandCode[0] = this.grammarEngine.getCurrentMainCommand();
            this.commandCode[1] = this.grammarEngine.getCurrentLocation();
            // In restricted builds a call's location fixes phoneType (1 gives 1, 2 gives 4, 3
            // gives 2, else 0), and other commands give 0; state 54 checks this value. Otherwise
            // phoneType is left as it was.
            if (isEnabled(this)) {
               if (this.commandCode[0] == 1) {
                  switch (this.commandCode[1]) {
                  case 1:
                     this.phoneType = 1;
                     break;
                  case 2:
                     this.phoneType = 4;
                     break;
                  case 3:
                     this.phoneType = 2;
                     break;
                  default:
                     this.phoneType = 0;
                     break;
                  }
               } else {
                  this.phoneType = 0;
               }
            }

            this.retryCount = 3;
            break;
         }
         // Results 6 and 7 start their prompt directly with startPlayback, go to the retry prompt
         // and reset the retry count.
         case 6:
            this.voicePlayer.speakNoContacts();
            this.playingItem = this.voicePlayer.startPlayback(false, true);
            nextState = 24;
            this.retryCount = 3;
            break;
         case 7:
            this.voicePlayer.speakNoMusic();
            this.playingItem = this.voicePlayer.startPlayback(false, true);
            nextState = 24;
            this.retryCount = 3;
            break;
         default:
            // Failures count down from 3: the first two failures give say-again (36), and the
            // third reaches 0 and gives the confirm prompt (55).
            --this.retryCount;
            nextState = this.retryCount > 0 ? 36 : 55;
            break;
         }

         this.enterState(nextState);
         break;
      }
      case 6:
      case 7: {
         // The player mode after the contact prompt decides how to listen. Mode 2 gives yes/no (9)
         // and mode 3 gives number type (8). Modes 4 and 5 give 24 with at most one candidate, and
         // otherwise 5 leads to 8 and 4 to 9. Any other mode enters no state.
         int mode = this.voicePlayer.getMode();
         int nextState = -1;
         if (mode != 5 && mode != 4) {
            if (mode == 2) {
               nextState = 9;
            } else if (mode == 3) {
               nextState = 8;
            }
         } else if (this.candidateList.getContactCount() <= 1) {
            nextState = 24;
         } else if (mode == 5) {
            nextState = 8;
         } else {
            nextState = 9;
         }

         if (nextState >= 0) {
            this.enterState(nextState);
         }
         break;
      }
      case 8:
         if (this.recognizerController != null) {
            // Contact reply. Command 1 gives retry; command 6, or no parsed command, greets again.
            // Type commands choose a number for confirmController, and picks 25 to 29 select a
            // candidate and speak it in state 6.
            if (this.grammarEngine.parseNBestResults(this.recognizerController.getRecognizerHandle()) == 1) {
               int commandId = this.grammarEngine.getCurrentCommandId();
               VCContact contact = this.candidateList.getContact(0);
               String label = this.grammarEngine.getCurrentString();
               // Commands other than picks are logged by name here; picks are logged by logCommand
               // with the chosen contact's name.
               if (!isContactCommand(commandId)) {
                  this.voiceCommandSender.enqueueMessage(String.format("#%s", this.grammarEngine.getCommandName(commandId)), null);
               }

               if (commandId == 1) {
                  this.enterState(24);
                  break;
               }

               if (commandId != 6) {
                  int dialType;
                  selectType:
                  switch (commandId) {
                  case 5: {
                     VCContact first = this.candidateList.getContact(0);
                     int fallbackType = 0;
                     // Scans the first candidate's numbers from last to first. The first home,
                     // business or mobile number found wins with its label. Otherwise type 8
                     // always becomes the fallback, and type 16 only when no fallback is set yet.
                     // For example, [mobile, other] yields mobile, and [custom, other] yields
                     // other.
                     for (int i = first.getPhoneNumberCount() - 1; i >= 0; i--) {
                        VCPhoneNumber number = first.getPhoneNumber(i);
                        dialType = number.getType();
                        if (dialType != 8 && (dialType != 16 || fallbackType != 0)) {
                           if (dialType == 1 || dialType == 2 || dialType == 4) {
                              label = number.getLabel();
                              break selectType;
                           }
                        } else {
                           label = number.getLabel();
                           fallbackType = dialType;
                        }
                     }

                     dialType = fallbackType;
                     break;
                  }
                  // Spoken types: 18 home (1), 19 mobile (4), 20 business (2), 37 other (8), and
                  // 38 to 47 a custom label (16) matched by the recognized string.
                  case 18:
                     dialType = 1;
                     break;
                  case 19:
                     dialType = 4;
                     break;
                  case 20:
                     dialType = 2;
                     break;
                  // A pick logs the name and selects that candidate, then dialType 0 sends the
                  // session to state 6 to speak it.
                  case 25:
                     this.logCommand(this.candidateList.getContact(0).getName());
                     this.candidateList.selectContact(0);
                     dialType = 0;
                     break;
                  case 26:
                     this.logCommand(this.candidateList.getContact(1).getName());
                     this.candidateList.selectContact(1);
                     dialType = 0;
                     break;
                  case 27:
                     this.logCommand(this.candidateList.getContact(2).getName());
                     this.candidateList.selectContact(2);
                     dialType = 0;
                     break;
                  case 28:
                     this.logCommand(this.candidateList.getContact(3).getName());
                     this.candidateList.selectContact(3);
                     dialType = 0;
                     break;
                  case 29:
                     this.logCommand(this.candidateList.getContact(4).getName());
                     this.candidateList.selectContact(4);
                     dialType = 0;
                     break;
                  case 37:
                     dialType = 8;
                     break;
                  default:
                     if (commandId >= 38 && commandId <= 47) {
                        dialType = 16;
                        break;
                     }

                     dialType = 0;
                     break;
                  }

                  // contact was read before any selection, so the match runs on that earlier first
                  // candidate. Type 16 matches by label and the others by type; with no match,
                  // setPhone gets -1 and a null number. No state is entered after setPhone.
                  if (dialType != 0) {
                     int phoneId = -1;
                     String phoneNumber = null;
                     for (int i = 0; i < contact.getPhoneNumberCount(); i++) {
                        VCPhoneNumber number = contact.getPhoneNumber(i);
                        if (dialType == 16) {
                           if (number.getLabel().compareTo(label) == 0) {
                              phoneId = number.getValue();
                              this.phoneType = number.getType();
                              phoneNumber = number.getNumber();
                              Logger.debug("[onPostConfirmCallASR] phone num =%s", number.getNumber());
                              break;
                           }
                        } else if (number.getType() == dialType) {
                           phoneId = number.getValue();
                           phoneNumber = number.getNumber();
                           this.phoneType = dialType;
                           Logger.debug("[onPostConfirmCallASR] phone num =%s", number.getNumber());
                           break;
                        }
                     }

                     this.confirmController.setPhone(phoneId, dialType, label, phoneNumber);
                     break;
                  }

                  this.enterState(6);
                  break;
               }
            }

            this.enterState(3);
         }
         break;
      case 9:
         if (this.recognizerController != null) {
            if (this.grammarEngine.parseNBestResults(this.recognizerController.getRecognizerHandle()) == 1) {
               int commandId = this.grammarEngine.getCurrentCommandId();
               int phoneId = Integer.MAX_VALUE;
               // Yes/no reply over the candidates. Command 1 gives retry, command 6 greets again,
               // and command 5 takes the best number.
               if (!isContactCommand(commandId)) {
                  this.voiceCommandSender.enqueueMessage(String.format("#%s", this.grammarEngine.getCommandName(commandId)), null);
               }

               int nextState;
               if (commandId == 1) {
                  nextState = 24;
               } else if (commandId == 6) {
                  nextState = 3;
               } else {
                  // One-element arrays serve as out-parameters of getBestNumber for the number and
                  // its type.
                  String[] numbers = new String[1];
                  switch (commandId) {
                  case 5: {
                     int[] types = new int[1];
                     phoneId = this.candidateList.getBestNumber(types, numbers);
                     this.phoneType = types[0];
                     break;
                  }
                  case 25:
                     this.logCommand(this.candidateList.getContact(0).getName());
                     this.candidateList.selectContact(0);
                     break;
                  case 26:
                     this.logCommand(this.candidateList.getContact(1).getName());
                     this.candidateList.selectContact(1);
                     break;
                  case 27:
                     this.logCommand(this.candidateList.getContact(2).getName());
                     this.candidateList.selectContact(2);
                     break;
                  case 28:
                     this.logCommand(this.candidateList.getContact(3).getName());
                     this.candidateList.selectContact(3);
                     break;
                  case 29:
                     this.logCommand(this.candidateList.getContact(4).getName());
                     this.candidateList.selectContact(4);
                     break;
                  default:
                     break;
                  }

                  // A found number goes to confirmController, and the break leaves the state
                  // switch without entering a new state.
                  if (phoneId != Integer.MAX_VALUE) {
                     this.confirmController.setPhone(phoneId, 0, null, numbers[0]);
                     break;
                  }

                  // With no number chosen, the unknown type (0) together with a contact having
                  // several numbers asks for a number (6); anything else speaks the single contact
                  // (7).
                  nextState = this.confirmController.getPhoneType() == 0 && this.candidateList.getContact(0).getPhoneNumberCount() > 1 ? 6 : 7;
               }

               this.enterState(nextState);
               break;
            }

            this.enterState(3);
         }
         break;
      case 10:
         this.enterState(11);
         break;
      case 11:
         if (this.recognizerController != null) {
            // Every digit string candidate becomes a phone-number candidate. Result 4 moves to
            // confirmation (12) and resets retries; other results retry the dial prompt until the
            // count reaches 0, then give state 55.
            int digitResult = this.grammarEngine.stopDigitRecognition(this.recognizerController.getRecognizerHandle());
            this.candidateList.clear();
            for (int i = 0; i < this.grammarEngine.getDigitResultCount(); i++) {
               VCPhoneNumber number = new VCPhoneNumber();
               number.setNumber(this.grammarEngine.getDigitString(i));
               this.candidateList.addPhoneNumber(number);
            }

            int nextState;
            if (digitResult == 4) {
               nextState = 12;
               this.retryCount = 3;
            } else {
               --this.retryCount;
               nextState = this.retryCount <= 0 ? 55 : 10;
            }

            this.enterState(nextState);
         }
         break;
      case 12:
         this.enterState(13);
         break;
      case 13:
         if (this.recognizerController != null) {
            if (this.grammarEngine.parseNBestResults(this.recognizerController != null ? this.recognizerController.getRecognizerHandle() : 8) != 1) {
               this.enterState(3);
               break;
            }

            // Digit confirmation. 1 gives retry, 3 dials again (10), 6 greets again, 5 takes the
            // first string, and picks 25 to 29 log and take that string. Anything else speaks the
            // confirmation again (12).
            int commandId = this.grammarEngine.getCurrentCommandId();
            if (!isContactCommand(commandId)) {
               this.voiceCommandSender.enqueueMessage(String.format("#%s", this.grammarEngine.getCommandName(commandId)), null);
            }

            if (commandId == 1) {
               this.enterState(24);
               break;
            }

            if (commandId == 3) {
               this.enterState(10);
               break;
            }

            if (commandId == 6) {
               this.enterState(3);
               break;
            }

            int index = -1;
            switch (commandId) {
            case 5:
               index = 0;
               break;
            case 25:
               this.voiceCommandSender.enqueueMessage("#&1", String.format("$%s", this.candidateList.getPhoneNumber(0).getNumber()));
               index = 0;
               break;
            case 26:
               this.voiceCommandSender.enqueueMessage("#&1", String.format("$%s", this.candidateList.getPhoneNumber(1).getNumber()));
               index = 1;
               break;
            case 27:
               this.voiceCommandSender.enqueueMessage("#&1", String.format("$%s", this.candidateList.getPhoneNumber(2).getNumber()));
               index = 2;
               break;
            case 28:
               this.voiceCommandSender.enqueueMessage("#&1", String.format("$%s", this.candidateList.getPhoneNumber(3).getNumber()));
               index = 3;
               break;
            case 29:
               this.voiceCommandSender.enqueueMessage("#&1", String.format("$%s", this.candidateList.getPhoneNumber(4).getNumber()));
               index = 4;
               break;
            default:
               break;
            }

            // A chosen number is handed to confirmController with phoneType reset to 0, and no
            // state is entered.
            if (index >= 0) {
               this.phoneType = 0;
               this.confirmController.setPhoneNumber(this.candidateList.getPhoneNumber(index).getNumber());
               break;
            }

            this.enterState(12);
         }
         break;
      case 24:
      case 55:
         this.enterState(21);
         break;
      case 25:
         // The UI is marked ready. With several contacts the UI handles the choice; a single
         // contact is opened directly.
         this.broadcaster.markUiReady();
         if (this.candidateList.getContactCount() <= 1) {
            this.pickController.open(this.candidateList.getContact(0), this.candidateList.isMarked(0), false);
         }
         break;
      case 28:
         // The flag is checked and cleared inside one synchronized block, so a pending launch runs
         // once even when this step is reached twice.
         synchronized (this) {
            if (this.launchPending) {
               this.launchApp();
            }

            this.launchPending = false;
            break;
         }
      case 29:
         this.enterState(21);
         break;
      case 30: {
         // Opens the system call log from the service, then goes idle.
         Intent intent = new Intent(Intent.ACTION_VIEW);
         // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.setDataAndType(CallLog.Calls.CONTENT_URI, CallLog.Calls.CONTENT_TYPE);
         this.startActivity(intent);
         this.enterState(21);
         break;
      }
      case 31:
      case 32:
         // Player mode 7 after the last-call prompt listens for yes/no (33); any other mode goes
         // idle.
         this.enterState(this.voicePlayer.getMode() == 7 ? 33 : 21);
         break;
      case 33:
         if (this.recognizerController != null) {
            if (this.grammarEngine.parseNBestResults(this.recognizerController.getRecognizerHandle()) == 1) {
               int commandId = this.grammarEngine.getCurrentCommandId();
               this.phoneType = 0;
               // Command 5 dials the saved call's number with phoneType 0, 1 gives retry, and 6 or
               // a failed parse greets again. pendingResult is cleared afterwards in every case.
               if (commandId == 5) {
                  this.confirmController.setPhoneNumber(this.pendingResult.phoneNumber.getNumber());
               } else if (commandId != 6) {
                  if (commandId == 1) {
                     this.enterState(24);
                  }
               } else {
                  this.enterState(3);
               }
            } else {
               this.enterState(3);
            }
         }

         this.pendingResult = null;
         break;
      case 34: {
         // Only the help intent is sent; the state stays 34 until something else moves it.
         Intent intent = new Intent(ActionNames.ACTION_OPEN_HELP);
         this.broadcaster.sendIntent(intent);
         break;
      }
      case 37:
      case 39:
      case 40:
      case 41:
         // Mode 9 after a music prompt gives the retry prompt instead of sending the control.
         if (this.voicePlayer.getMode() == 9) {
            this.enterState(24);
            break;
         }

         switch (this.state) {
         case 37: {
            int[][] lists = null;
            // When isSwr30Ready holds and the loader returns lists, "play songs" is sent with
            // them; otherwise a plain "play".
            if (VoiceCommanderActivity.isSwr30Ready()) {
               lists = this.musicController.pickRandomCommands();
            }

            if (lists != null) {
               this.sendMusicControl("play songs", lists[0], lists[1], 0);
            } else {
               this.sendMusicControl("play", null, null, 0);
            }

            this.enterState(21);
            break;
         }
         case 39:
            this.sendMusicControl("resume", null, null, 0);
            this.enterState(21);
            break;
         case 40:
            this.sendMusicControl("previous", null, null, 0);
            this.enterState(21);
            break;
         case 41:
            this.sendMusicControl("next", null, null, 0);
            this.enterState(21);
            break;
         default:
            break;
         }
         break;
      case 38:
         this.sendMusicControl("pause", null, null, 0);
         this.enterState(21);
         break;
      case 42:
         this.playMusic();
         break;
      case 50:
         this.broadcaster.markUiReady();
         // A single app skips the UI choice and is launched by forcing state 28.
         if (this.candidateList.getObjectCount() <= 1) {
            this.switchStateForcibly(28);
         }
         break;
      case 52:
         this.broadcaster.markUiReady();
         // A single media item skips the UI choice and is played by forcing state 42.
         if (this.candidateList.getObjectCount() <= 1) {
            this.switchStateForcibly(42);
         }
         break;
      case 54:
         // The session and headset are released before the call.
         this.stopSession(0L);
         this.releaseBluetooth();
         // Restricted builds refuse business, mobile, other and custom numbers (types 2, 4, 8, 16)
         // with error 201; types 0 and 1 go ahead. For example, phoneType 4 shows error 201.
         if (isEnabled(this)) {
            switch (this.phoneType) {
            case 2:
            case 4:
            case 8:
            case 16:
               this.sendError(201, null);
               break;
            default:
               this.enterState(21);
               this.broadcastState(35);
               // The call path goes idle, tells the UI through state 35, and posts the message
               // -2147483643 200 ms later.
               this.handler.sendEmptyMessageDelayed(-2147483643, 200L);
               break;
            }
            break;
         }

         this.enterState(21);
         this.broadcastState(35);
         this.handler.sendEmptyMessageDelayed(-2147483643, 200L);
         break;
      case 56: {
         int nextState = 24;
         // Reading starts at the first message when any exist; otherwise the retry prompt plays.
         if (this.smsItems != null && this.smsItems.length > 0) {
            this.smsIndex = 0;
            nextState = 57;
         }

         this.enterState(nextState);
         break;
      }
      case 57:
         // The pre-increment moves to the next message before comparing. With 3 messages, after
         // reading index 0 the index becomes 1 and 1 < 3 continues; after index 2 it becomes 3 and
         // the session goes idle.
         this.enterState(this.smsItems != null && this.smsItems.length > ++this.smsIndex ? 57 : 21);
         break;
      default:
         break;
      }
   }

   private void createContactRecognizer() {
      int handle = 0;
      // Player modes 4 and 5 build an N-best chooser sized by the candidate count. Mode 3 builds a
      // number-type recognizer. Other modes log an error and start nothing.
      int mode = this.voicePlayer.getMode();
      int contactCount = this.candidateList.getContactCount();
      VCContact contact = this.candidateList.getContact(0);
      if (mode != 5 && mode != 4) {
         if (mode == 3) {
            int types = 0;
            for (int i = 0; i < contact.getPhoneNumberCount(); i++) {
               // The first candidate's number types are OR'd into a mask, e.g. home 1 with mobile
               // 4 gives 5.
               types |= contact.getPhoneNumber(i).getType();
            }

            if (this.contactRecognizer != 0) {
               Vsr.DestroyRecognizer(this.contactRecognizer);
               this.contactRecognizer = 0;
            }

            // With one candidate, the recognizer covers only its number types; with more, it also
            // includes every candidate for picking.
            if (contactCount <= 1) {
               this.contactRecognizer = this.grammarEngine.createContactRecognizer(this.lexiconHandle, types, contact);
            } else {
               VCContact[] contacts = new VCContact[this.candidateList.getContactCount()];
               for (int i = 0; i < this.candidateList.getContactCount(); i++) {
                  contacts[i] = this.candidateList.getContact(i);
               }

               this.contactRecognizer = this.grammarEngine.createContactRecognizerWithNBest(this.lexiconHandle, types, contact, contactCount, contacts);
            }

            handle = this.contactRecognizer;
            Logger.debug("Recog: 0x%08x, at %d", handle, mode);
         } else {
            Logger.error("Invalid result: %d", mode);
         }
      } else {
         if (this.contactPhoneRecognizer != 0) {
            Vsr.DestroyRecognizer(this.contactPhoneRecognizer);
            this.contactPhoneRecognizer = 0;
         }

         this.contactPhoneRecognizer = this.grammarEngine.createNBestRecognizer(this.lexiconHandle, contactCount);
         handle = this.contactPhoneRecognizer;
         Logger.debug("Recog: 0x%08x, at %d", handle, mode);
      }

      // Listening starts only when a recognizer was built.
      if (handle != 0) {
         this.recognizerController.startVsr(handle, this.state);
      }
   }

   private void createConfirmRecognizer() {
      int contactCount = this.candidateList.getContactCount();
      if (this.confirmRecognizer != 0) {
         Vsr.DestroyRecognizer(this.confirmRecognizer);
         this.confirmRecognizer = 0;
      }

      // One candidate gets a plain yes/no recognizer; several get one that can also pick among all
      // candidates. The replaced handle is freed first.
      if (contactCount <= 1) {
         this.confirmRecognizer = this.grammarEngine.createConfirmRecognizer(this.lexiconHandle);
      } else {
         VCContact[] contacts = new VCContact[this.candidateList.getContactCount()];
         for (int i = 0; i < this.candidateList.getContactCount(); i++) {
            contacts[i] = this.candidateList.getContact(i);
         }

         this.confirmRecognizer = this.grammarEngine.createRecognizerWithNBest(this.lexiconHandle, contactCount, contacts);
      }

      Logger.debug("Confirm Recognizer : 0x%x", this.confirmRecognizer);
      if (this.recognizerController != null) {
         this.recognizerController.startVsr(this.confirmRecognizer, this.state);
      }
   }

   private void speakContact() {
      int contactCount = this.candidateList.getContactCount();
      if (contactCount != 0) {
         VCContact contact = this.candidateList.getContact(0);
         boolean marked = this.candidateList.isMarked(0);
         VCContact[] contacts = null;
         Bundle bundle = new Bundle();
         int dialType;
         // The spoken location wins; otherwise the type already held by confirmController is used.
         // If that is 0, the first number's type is taken in the loop.
         if (contact.getContactType() != 0) {
            dialType = contact.getContactType();
         } else {
            dialType = this.confirmController.getPhoneType();
         }

         if (contactCount > 0) {
            contacts = new VCContact[contactCount];
            for (int i = 0; i < contactCount; i++) {
               contacts[i] = this.candidateList.getContact(i);
            }
         }

         bundle.putParcelableArray("com.prilaren.cvc.AllContact", contacts);
         if (contact.getPhoneNumberCount() > 0) {
            boolean found = false;
            for (int i = 0; i < contact.getPhoneNumberCount(); i++) {
               if (dialType == 0) {
                  dialType = contact.getPhoneNumber(i).getType();
               }

               if (dialType == contact.getPhoneNumber(i).getType()) {
                  found = true;
                  break;
               }
            }

            // A contact whose numbers include none of the wanted type goes to state 6 to speak all
            // its numbers.
            if (!found) {
               this.enterState(6);
               return;
            }

            // The UI flag is 0x4000 with the type, so mobile (4) becomes 0x4004. The log location
            // is 1 for type 1, 2 for type 4, 3 for type 2, and 0 otherwise.
            bundle.putInt("com.prilaren.cvc.PhoneState", dialType | 0x4000);
            bundle.putString("com.prilaren.cvc.ContactName", contact.getName());
            this.changeUiState(7, bundle);
            int location = dialType == 1 ? 1 : dialType == 4 ? 2 : dialType == 2 ? 3 : 0;
            this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1\t%s", RecognizerManager.getMainCommandName(1), RecognizerManager.getLocationCommandName(location)), String.format("$%s", contact.getName()));
            this.voicePlayer.speakContact(contact, marked, dialType);
         } else {
            // A contact with no numbers is flagged 0x2000 with the type and logged with
            // IDS_NO_NUMBER.
            bundle.putInt("com.prilaren.cvc.PhoneState", dialType | 0x2000);
            bundle.putString("com.prilaren.cvc.ContactName", contact.getName());
            this.changeUiState(7, bundle);
            this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1\t%s", RecognizerManager.getMainCommandName(1), "IDS_NO_NUMBER"), String.format("$%s", contact.getName()));
            this.voicePlayer.speakContactTyped(contact, marked, dialType, contactCount > 1);
         }

         this.confirmController.setPhoneType(dialType);
         this.playingItem = this.voicePlayer.play();
      }
   }

   private void speakContactNumber() {
      int contactCount = this.candidateList.getContactCount();
      if (contactCount != 0) {
         VCContact contact = this.candidateList.getContact(0);
         boolean marked = this.candidateList.isMarked(0);
         Bundle bundle = new Bundle();
         VCContact[] contacts = null;
         if (contactCount > 0) {
            contacts = new VCContact[contactCount];
            for (int i = 0; i < contactCount; i++) {
               contacts[i] = this.candidateList.getContact(i);
            }
         }

         bundle.putParcelableArray("com.prilaren.cvc.AllContact", contacts);
         // UI flags: 0x1000 for no numbers, 0x4000 with the type for one number, 0x8000 with the
         // OR of all types for several (home plus mobile gives 0x8005). phoneType becomes the
         // single number's type, or 0 when there are several.
         if (contact.getPhoneNumberCount() == 0) {
            bundle.putInt("com.prilaren.cvc.PhoneState", 4096);
            bundle.putString("com.prilaren.cvc.ContactName", contact.getName());
            this.changeUiState(6, bundle);
            this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1\t%s", RecognizerManager.getMainCommandName(1), "IDS_NO_NUMBER"), String.format("$%s", contact.getName()));
            this.voicePlayer.speakContactFlag(contact, marked, contactCount > 1);
         } else if (contact.getPhoneNumberCount() == 1) {
            this.phoneType = contact.getPhoneNumber(0).getType();
            bundle.putInt("com.prilaren.cvc.PhoneState", this.phoneType | 0x4000);
            bundle.putString("com.prilaren.cvc.ContactName", contact.getName());
            this.changeUiState(6, bundle);
            this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1", RecognizerManager.getMainCommandName(1)), String.format("$%s", contact.getName()));
            this.voicePlayer.speakContact(contact, marked, this.phoneType);
         } else if (contact.getPhoneNumberCount() > 1) {
            int types = 0;
            for (int i = 0; i < contact.getPhoneNumberCount(); i++) {
               types |= contact.getPhoneNumber(i).getType();
            }

            this.phoneType = 0;
            bundle.putInt("com.prilaren.cvc.PhoneState", 0x8000 | types);
            bundle.putString("com.prilaren.cvc.ContactName", contact.getName());
            this.changeUiState(6, bundle);
            this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1", RecognizerManager.getMainCommandName(1)), String.format("$%s", contact.getName()));
            this.voicePlayer.speakContactMode(contact, marked, types);
         }

         // confirmController gets the contact's own type, not phoneType.
         this.confirmController.setPhoneType(contact.getContactType());
         this.playingItem = this.voicePlayer.play();
      }
   }

   private void createDigitConfirmRecognizer() {
      String number = this.candidateList.getPhoneNumber(0).getNumber();
      Bundle bundle = new Bundle();
      VCPhoneNumber[] numbers = null;
      bundle.putString("com.prilaren.cvc.StringValue", number);
      // The full list goes to the UI only when the count differs from 1; a single string leaves
      // the array null.
      if (this.candidateList.getPhoneNumberCount() != 1) {
         numbers = new VCPhoneNumber[this.candidateList.getPhoneNumberCount()];
         for (int i = 0; i < this.candidateList.getPhoneNumberCount(); i++) {
            numbers[i] = this.candidateList.getPhoneNumber(i);
         }
      }

      bundle.putParcelableArray("com.prilaren.cvc.AllPhoneNumber", numbers);
      this.changeUiState(12, bundle);
      this.voiceCommandSender.enqueueMessage("#&1", String.format("$%s", number));
      this.voicePlayer.speakSpelling(number);
      this.playingItem = this.voicePlayer.play();
      // The confirm recognizer is rebuilt after the prompt starts playing; state 13 uses it once
      // the prompt ends. Several strings get the N-best variant.
      if (this.digitConfirmRecognizer != 0) {
         Vsr.DestroyRecognizer(this.digitConfirmRecognizer);
         this.digitConfirmRecognizer = 0;
      }

      if (this.candidateList.getPhoneNumberCount() <= 1) {
         this.digitConfirmRecognizer = this.grammarEngine.createReDigitRecognizer(this.lexiconHandle);
      } else {
         this.digitConfirmRecognizer = this.grammarEngine.createReDigitRecognizerWithNBest(this.lexiconHandle, this.candidateList.getPhoneNumberCount());
      }

      Logger.debug("Digit Confirm Recognizer = 0x%x", this.digitConfirmRecognizer);
   }

   private void speakContactList() {
      Bundle bundle = new Bundle();
      VCContact[] contacts = new VCContact[this.candidateList.getContactCount()];
      for (int i = 0; i < this.candidateList.getContactCount(); i++) {
         contacts[i] = this.candidateList.getContact(i);
      }

      bundle.putParcelableArray("com.prilaren.cvc.AllContact", contacts);
      VCContact contact = this.candidateList.getContact(0);
      this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1", RecognizerManager.getMainCommandName(2)), String.format("$%s", contact.getName()));
      // With several contacts the sender skip count is 1, and the UI wait started below lets the
      // user pick on screen.
      this.voiceCommandSender.setSkipCount(this.candidateList.getContactCount() > 1 ? 1 : 0);
      this.voicePlayer.speakContactOnly(contact, this.candidateList.isMarked(0));
      if (this.candidateList.getContactCount() > 1) {
         this.broadcaster.startUiWait();
      }

      this.changeUiState(this.state, bundle);
      this.playingItem = this.voicePlayer.play();
   }

   public final void launchApp() {
      NamePair app = null;
      try {
         // The UI is told the session ends before the activity starts.
         this.broadcastState(35);
         // The candidate key holds the package name in first and the class name in second.
         app = (NamePair) this.candidateList.getObject(0).key;
         Intent intent = new Intent();
         intent.setComponent(new ComponentName(app.first, app.second));
         intent.addCategory(Intent.CATEGORY_LAUNCHER);
         intent.setAction(Intent.ACTION_MAIN);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
         this.startActivity(intent);
         this.enterState(21);
      } catch (Exception e) {
         Logger.error("Launch %s failed", e, app != null ? app.first : "unknow");
         // The error carries the app's label and names; if the key could not be read, app is null
         // and the names are sent empty.
         this.sendError(8, new ParcelAppInfo(this.candidateList.getObject(0).text, app));
      }
   }

   private void speakApps() {
      int count = this.candidateList.getObjectCount();
      SearchState first = this.candidateList.getObject(0);
      boolean marked = this.candidateList.isMarked(0);
      Bundle bundle = new Bundle();
      // ApplicationInfo objects carry each candidate's package, class and label to the UI under
      // the AllContact key.
      ApplicationInfo[] infos = new ApplicationInfo[count];
      for (int i = 0; i < count; i++) {
         infos[i] = new ApplicationInfo();
         NamePair app = (NamePair) this.candidateList.getObject(i).key;
         infos[i].className = app.second;
         infos[i].packageName = app.first;
         infos[i].name = this.candidateList.getObject(i).text;
      }

      bundle.putParcelableArray("com.prilaren.cvc.AllContact", infos);
      bundle.putString("com.prilaren.cvc.StringValue", first.text);
      this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1", RecognizerManager.getMainCommandName(3)), String.format("$%s", first.text));
      this.voicePlayer.speakAppList(first, marked);
      // Set even for a list, so a later launch through state 28 goes through the pending check.
      this.launchPending = true;
      if (this.candidateList.getObjectCount() > 1) {
         this.voiceCommandSender.setSkipCount(1);
         this.broadcaster.startUiWait();
      }

      this.changeUiState(50, bundle);
      this.playingItem = this.voicePlayer.play();
   }

   final void playMusic() {
      // bufferSize holds the media category (4 song, 8 album, 16 artist, 32 playlist) and offset
      // the media id.
      int mediaType = this.candidateList.getObject(0).bufferSize;
      int mediaId = this.candidateList.getObject(0).offset;
      int[][] lists = null;
      String method = "play songs";
      switch (mediaType) {
      case 4:
         // A song is sent as a single track, its id paired with the size value from its file
         // entry; the other categories ask MediaQueries for their track lists.
         lists = new int[][]{{mediaId}, {((FileEntry) this.candidateList.getObject(0).key).size}};
         method = "play song";
         break;
      case 8:
         method = "play album";
         lists = MediaQueries.getAlbumTrackIds(this, mediaId);
         break;
      case 16:
         method = "play artist";
         lists = MediaQueries.getArtistTrackIds(this, mediaId);
         break;
      case 32:
         method = "play playlist";
         lists = MediaQueries.getPlaylistTrackIds(this, mediaId);
         break;
      default:
         break;
      }

      this.sendMusicControl(method, lists[0], lists[1], mediaId);
      this.enterState(21);
   }

   private void speakMusicList() {
      int count = this.candidateList.getObjectCount();
      SearchState first = this.candidateList.getObject(0);
      boolean marked = this.candidateList.isMarked(0);
      Bundle bundle = new Bundle();
      String[] names = new String[count];
      // Parallel arrays send each item's name and category to the UI.
      int[] types = new int[count];
      for (int i = 0; i < count; i++) {
         SearchState object = this.candidateList.getObject(i);
         names[i] = object.text;
         types[i] = object.bufferSize;
      }

      bundle.putStringArray("com.prilaren.cvc.ContactName", names);
      bundle.putIntArray("com.prilaren.cvc.PhoneState", types);
      bundle.putString("com.prilaren.cvc.StringValue", first.text);
      this.voiceCommandSender.enqueueMessage(String.format("#%s\t&1", RecognizerManager.getMainCommandName(4)), String.format("$%s", first.text));
      this.voicePlayer.speakMusicList(first, marked);
      if (this.candidateList.getObjectCount() > 1) {
         this.voiceCommandSender.setSkipCount(1);
         this.broadcaster.startUiWait();
      }

      this.changeUiState(52, bundle);
      this.playingItem = this.voicePlayer.play();
   }

   private void speakSmsList() {
      Bundle bundle = new Bundle(0);
      // A null message list becomes an empty array, so the count and the later reads never see
      // null.
      this.smsItems = this.smsManager.getMessages();
      if (this.smsItems == null) {
         this.smsItems = new SmsManager.SmsItem[0];
      }

      // Reverse the order of the messages
      for (int i = 0; i < this.smsItems.length / 2; i++) {
         // An in-place swap: [a, b, c] becomes [c, b, a], and the middle item of an odd-length
         // array stays in place.
         SmsManager.SmsItem item = this.smsItems[i];
         this.smsItems[i] = this.smsItems[this.smsItems.length - i - 1];
         this.smsItems[this.smsItems.length - i - 1] = item;
      }

      bundle.putInt("com.prilaren.cvc.SmsNum", this.smsItems.length);
      this.changeUiState(56, bundle);
      if (this.smsItems.length > 0) {
         // The count is spoken between two prompt fragments; with no messages, only the
         // no-messages prompt plays.
         this.voicePlayer.speakNumber(this.smsItems.length, this.getPrompt("IDS_SMS_NUM_F"), this.getPrompt("IDS_SMS_NUM_B"));
      } else {
         this.voicePlayer.speakPlainText(this.getPrompt("IDS_SMS_NONE"));
      }

      this.playingItem = this.voicePlayer.play();
   }

   /**
    * Idle reset: stops the session, reports the current state, and restores three retries.
    */
   void resetState() {
      this.stopSession(0L);
      this.broadcastState(this.state);
      this.retryCount = 3;
      if (this.recognizerActive) {
         this.recognizerActive = false;
         this.activityOn = false;
         this.releaseBluetooth();
         if (this.recognizerController != null) {
            Logger.debug("Release recognizer");
            this.recognizerController.stopRecognition();
         }
      }
   }

   /**
    * The play and album lists are added only when present; the value is always sent.
    */
   private void sendMusicControl(String method, int[] playList, int[] albumList, int value) {
      Intent intent = new Intent(ActionNames.ACTION_MUSIC_CONTROL);
      Bundle bundle = new Bundle();
      bundle.putString("com.prilaren.cvc.ControlMethod", method);
      if (playList != null) {
         bundle.putIntArray("com.prilaren.cvc.PlayList", playList);
      }

      if (albumList != null) {
         bundle.putIntArray("com.prilaren.cvc.AlbumList", albumList);
      }

      bundle.putInt("com.prilaren.cvc.Value", value);
      intent.putExtras(bundle);
      this.broadcaster.sendIntent(intent);
   }

   /**
    * Missing prompts come back as empty strings.
    */
   private String getPrompt(String key) {
      return StaticConfig.getString("VCStaticPrompt", key, "");
   }

   /**
    * Returns true only when the lexicon and the needed main recognizers exist: the 8 kHz one
    * always, the 16 kHz one when that engine is supported. Both are always attempted. Exceptions
    * are logged and give false.
    */
   final boolean initLexicon() {
      boolean created = false;
      try {
         int[] status = new int[1];
         this.lexiconHandle = Lexicon.Create(this, status);
         Logger.debug("Lexicon Handle : 0x%x", this.lexiconHandle);
         // Two specific status codes clear recognizerReady; the greeting states then report error
         // 103.
         recognizerReady = status[0] != -9001 && status[0] != -9002;
         if (this.lexiconHandle == 0) {
            Logger.warn("Lexicon create fail!");
         } else {
            this.recognizer8kHandle = this.grammarEngine.createMainRecognizer(this.lexiconHandle, false);
            this.recognizer16kHandle = this.grammarEngine.createMainRecognizer(this.lexiconHandle, true);
            Logger.debug("Main Recognizer : 16k:0x%X, 8k:0x%X", this.recognizer16kHandle, this.recognizer8kHandle);
            if (this.recognizer8kHandle != 0 && (!LangResourceHelper.is16kEngineSupported() || this.recognizer16kHandle != 0)) {
               created = true;
            } else {
               Logger.warn("Main Recognizer create fail!");
            }
         }
      } catch (Exception e) {
         Logger.error("", e);
      }

      return created;
   }

   /**
    * Zero handles mean none and are skipped.
    */
   private static void destroyRecognizer(int handle) {
      if (handle != 0) {
         Vsr.DestroyRecognizer(handle);
      }
   }

   /**
    * The extra object is attached only when given.
    */
   void sendError(int errorCode, Parcelable extra) {
      Intent intent = new Intent(ActionNames.ACTION_SHOW_ERROR);
      intent.putExtra("com.prilaren.cvc.ErrorCode", errorCode);
      if (extra != null) {
         intent.putExtra("com.prilaren.cvc.ExtraObject", extra);
      }

      this.broadcaster.sendIntent(intent);
   }

   /**
    * The checker is shut down whatever the result; it is null when the cache path reported
    * success. Success posts the greeting message unless one is queued. Failure sets the status to
    * -1 and shows error 105 with the reason.
    */
   final void onLicenseChecked(int result, int reason) {
      if (this.licenseChecker != null) {
         this.licenseChecker.onDestroy();
      }

      if (result == 1) {
         this.licenseStatus = 1;
         if (!this.handler.hasMessages(-2147483647)) {
            this.handler.sendMessage(this.handler.obtainMessage(-2147483647));
         }
      } else {
         this.licenseStatus = -1;
         Intent intent = new Intent(ActionNames.ACTION_SHOW_ERROR);
         intent.putExtra("com.prilaren.cvc.ErrorCode", 105);
         intent.putExtra("com.prilaren.cvc.ExtraObject", reason);
         this.broadcaster.sendIntent(intent);
      }
   }

   // The cache file holds the encoded device id followed by the install time
   private boolean isLicenseFileValid(Context context, String id) {
      // A missing file, or a path that is not a regular file, is not valid.
      File file = new File(this.getFilesDir().getAbsolutePath() + "/VCLca.bin");
      if (!file.exists() || !file.isFile()) {
         return false;
      }

      boolean valid = true;
      FileInputStream stream;
      try {
         stream = new FileInputStream(file);
         byte[] expectedId = LangResourceHelper.encryptString(id);
         boolean idMatches = false;
         // Exactly as many bytes as the encoded id are read and compared; an encoded id of 2 bytes
         // or fewer never matches.
         if (expectedId.length > 2) {
            byte[] storedId = new byte[expectedId.length];
            stream.read(storedId);
            idMatches = Arrays.equals(storedId, expectedId);
         }

         if (!idMatches) {
            valid = false;
         } else {
            long installTime = LangResourceHelper.getAppLastModified(context);
            // The time part is checked only when the app time is positive; bytes past the expected
            // lengths are not read.
            if (installTime > 0L) {
               byte[] expectedTime = Long.valueOf(installTime).toString().getBytes();
               byte[] storedTime = new byte[expectedTime.length];
               stream.read(storedTime);
               if (!Arrays.equals(storedTime, expectedTime)) {
                  valid = false;
               }
            }
         }
      } catch (Exception e) {
         Logger.error(e.toString(), new Object[0]);
         return false;
      }

      try {
         stream.close();
      } catch (Exception e) {
         Logger.error(e.toString(), new Object[0]);
      }

      return valid;
   }

   /**
    * Carries an app's label, package and class to the UI in an error intent.
    */
   public static class ParcelAppInfo implements Parcelable {
      public static final Parcelable.Creator CREATOR = new AppInfoCreator();
      private String label = null;
      private String packageName = null;
      private String className = null;

      /**
       * A null parcel leaves all three fields empty; otherwise the strings are read in the order
       * writeToParcel writes them.
       */
      ParcelAppInfo(Parcel parcel) {
         String value;
         if (parcel != null) {
            value = parcel.readString();
         } else {
            value = "";
         }

         this.label = value;
         if (parcel != null) {
            value = parcel.readString();
         } else {
            value = "";
         }

         this.packageName = value;
         if (parcel != null) {
            value = parcel.readString();
         } else {
            value = "";
         }

         this.className = value;
      }

      /**
       * A null name becomes empty, and a null app leaves the package and class empty.
       */
      ParcelAppInfo(String name, NamePair app) {
         this.label = name == null ? "" : name;
         this.packageName = app != null ? app.first : "";
         this.className = app != null ? app.second : "";
      }

      @Override
      public int describeContents() {
         return 0;
      }

      /**
       * Writes label, package and class in the order the parcel constructor reads them.
       */
      @Override
      public void writeToParcel(Parcel parcel, int flags) {
         parcel.writeString(this.label);
         parcel.writeString(this.packageName);
         parcel.writeString(this.className);
      }

      /**
       * Prefers the label, then the class name, then the package. For example, an empty label with
       * class "x.Main" gives "x.Main".
       */
      @Override
      public String toString() {
         String text;
         if (this.label != null && this.label.length() > 0) {
            text = this.label;
         } else if (this.className != null && this.className.length() > 0) {
            text = this.className;
         } else {
            text = this.packageName;
         }

         return text;
      }
   }
}
