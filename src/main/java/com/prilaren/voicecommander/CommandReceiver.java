/*
 * Receives local broadcasts meant for the voice commander and turns each action into calls on the
 * owning VoiceCommander: stopping or starting sessions, posting messages to its handler, changing
 * its state, and picking entries from its candidate list. registerReceiver must run first, because
 * it stores the local broadcast manager that unregisterReceiver and sendIntent reuse. Most
 * selection actions are honoured only in certain values of the commander's state; otherwise they
 * are logged and dropped. The receiver also drives a UI wait: startUiWait runs a UiWaitTask on its
 * own thread, which polls the two volatile flags here and, once markUiReady has been called and
 * its minimum wait has passed, moves the commander on from its current state.
 */
package com.prilaren.voicecommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config.VcStateNames;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.utility.HeadsetConnector;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.util.Arrays;

/**
 * Broadcast receiver, handle broadcast actions sent to the voice commander.
 */
final class CommandReceiver extends BroadcastReceiver {
    /** reference to associated commander */
    final VoiceCommander commander;
    /** broadcast helper */
    private LocalBroadcastManager broadcastHelper;

    /**
     * Thread running the current UiWaitTask; startUiWait replaces it each time it is called.
     */
    private Thread uiThread = null;
    /**
     * These flags are written on the receiver's side and read by the UiWaitTask thread, so
     * volatile makes each write visible there without locking; a raised uiWaitCancelled both ends
     * the polling and skips the task's final state step.
     */
    volatile boolean uiWaitCancelled = false;
    volatile boolean uiReady = false;

    /**
     * @param ownerCommander owner, associated VoiceCommander.
     */
    CommandReceiver(final VoiceCommander ownerCommander) {
        super();
        this.commander = ownerCommander;
    }

    /**
     * Register the BroadcastReceiver with the intent values to be matched.
     */
    protected final void registerReceiver(final Context ctx) {
        // The helper delivers only in-process broadcasts; unregisterReceiver and sendIntent use
        // this stored instance, so they depend on this method having run first.
        broadcastHelper = LocalBroadcastManager.getInstance(ctx);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionNames.ACTION_START_CVC);
        intentFilter.addAction(ActionNames.ACTION_STOP_CVC);
        intentFilter.addAction(ActionNames.ACTION_SELECT_NBEST);
        intentFilter.addAction(ActionNames.ACTION_SELECT_PHONE);
        intentFilter.addAction(ActionNames.ACTION_SELECT_DIGIT);
        intentFilter.addAction(ActionNames.ACTION_FIND_CONTACT);
        intentFilter.addAction(ActionNames.ACTION_ACTIVITY_RESUME);
        intentFilter.addAction(ActionNames.ACTION_ACTIVITY_PAUSE);
        intentFilter.addAction(ActionNames.ACTION_ACTIVITY_DESTROY);
        intentFilter.addAction(ActionNames.ACTION_ADD_ALLCOMMANDS);
        intentFilter.addAction(ActionNames.ACTION_KILL_SERV);
        intentFilter.addAction(ActionNames.ACTION_READ_SMS);
        intentFilter.addAction(ActionNames.ACTION_ACTIVITY_DESTROY);

        broadcastHelper.registerReceiver(this, intentFilter);
    }

    /**
     * Unregister the BroadcastReceiver.
     */
    protected final void unregisterReceiver() {
        broadcastHelper.unregisterReceiver(this);
    }

    @Override
    public final void onReceive(final Context ctx, final Intent intent) {
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        final VoiceCommander vc = commander;

        // Cleared for every incoming action, including a null one; only ACTION_STOP_CVC sets it
        // back to true further down.
        commander.recognizerSuspended = false;
        Logger.info("Action = " + action);
        if (action == null) {
            Logger.error("Action is null");
        } else if (action.equals(ActionNames.ACTION_KILL_SERV)) {
            vc.releaseBluetooth();
            // The message is posted only when no copy is already queued, so repeated broadcasts do
            // not stack several copies in the handler.
            if (!vc.handler.hasMessages(-2147483646)) {
                vc.handler.sendEmptyMessage(-2147483646);
            }
        } else if (action.equals(ActionNames.ACTION_START_CVC)) {
            // The same guard applies here: if a start is already pending, the broadcast is
            // ignored; otherwise the current session is stopped with no delay before the start
            // message is posted.
            if (!vc.handler.hasMessages(-2147483647)) {
                vc.stopSession(0);
                vc.handler.sendMessage(vc.handler.obtainMessage(-2147483647));
            }
        } else if (action.equals(ActionNames.ACTION_STOP_CVC)) {
            vc.recognizerSuspended = true;
            vc.stopSession(0);
            vc.resetState();
        } else if (action.equals(ActionNames.ACTION_ACTIVITY_RESUME)) {
            // Both early returns leave activityOn and the music untouched: one when the activity
            // has not reported a resume, the other when it is already on and a start message is
            // still queued.
            if (!VoiceCommanderActivity.hasResumed()) {
                return;
            }
            if (vc.activityOn && vc.handler.hasMessages(-2147483647)) {
                return;
            }
            vc.activityOn = true;
            // The session starts: background music is paused or muted until the activity pauses.
            ((VoiceCommanderApplication) vc.getApplication()).mediaController.muteAndPauseMusic();
            vc.releaseBluetooth();
            final Message WAKE_UP_MSG = vc.handler.obtainMessage(-2147483647, 1, 0);
            // request the use of bluetooth or not.
            boolean useBt;
            // useBt works out as follows. Ordinary builds always get true. Trial or no-bluetooth
            // builds get true only when the license type equals SWR30 ignoring case and
            // swr30Active is set; for example, license "swr30" with swr30Active false gives false,
            // and an empty or null license also gives false.
            if (VoiceCommanderActivity.iapNoBluetoothVersion || VoiceCommanderActivity.trialVersion) {
                final VoiceCommanderApplication app = (VoiceCommanderApplication) vc.getApplication();
                final String LICENSE_TYPE = app.getLicenseType();
                // should check license?
                boolean needCheckLicense = !TextUtils.isEmpty(LICENSE_TYPE)
                        && (LICENSE_TYPE.compareToIgnoreCase("SWR30") == 0);
                if (!needCheckLicense) {
                    useBt = false;
                } else if (!VoiceCommanderActivity.swr30Active) {
                    useBt = false;
                } else {
                    useBt = true;
                }
            } else {
                useBt = true;
            }

            // When a headset object exists, the start message is delayed 5 s, giving the headset
            // time to connect while waitingBt is true; if create returns null, the flag is cleared
            // and the message goes out at once.
            if (useBt) {
                vc.waitingBt = true;
                vc.greetingDone = true;
                Logger.info("BtHeadset.createInstance");
                vc.btHeadset = HeadsetConnector.create(vc, vc);
                if (vc.btHeadset == null) {
                    vc.waitingBt = false;
                    vc.handler.sendMessage(WAKE_UP_MSG);
                } else {
                    vc.handler.sendMessageDelayed(WAKE_UP_MSG, 5000);
                }
            } else
                vc.handler.sendMessage(WAKE_UP_MSG);
        } else if (action.equals(ActionNames.ACTION_ACTIVITY_PAUSE)) {
            // don't stop CVC when screen is off
            final int SCREEN_STATE = SystemUtils.isScreenOn(ctx);

            // Any other result takes the full teardown in this order: stop the session, disconnect
            // the command sender, release bluetooth and hand the audio state back.
            if (SCREEN_STATE == 0) {
                // Don't turn off activity at screen off
                Logger.warn("Ignore activity off event");
                vc.recognizerActive = true;
            } else {
                vc.recognizerActive = false;
                vc.activityOn = false;
                vc.stopSession(0);
                vc.voiceCommandSender.disconnect();
                vc.releaseBluetooth();
                // The session ends: the music is given back and a music command it stored runs.
                ((VoiceCommanderApplication) vc.getApplication()).mediaController.restoreAudioState();
            }
        } else if (action.equals(ActionNames.ACTION_ACTIVITY_DESTROY)) {
            // The destroy work is not done here but through the handler, 3 s later.
            vc.handler.sendMessageDelayed(vc.handler.obtainMessage(-2147483645), 3000);
        } else if (action.equals(ActionNames.ACTION_SELECT_PHONE)) {
            // binarySearch serves as a membership test only because the array is sorted; a
            // negative result means the state is not one of 6 to 9.
            if (Arrays.binarySearch(new int[]{6, 7, 8, 9}, vc.state) < 0) {
                Logger.warn("Ignore %s at state %s.", action,
                        VcStateNames.getStateName(vc.state));
            } else {
                // Bundle.getInt returns 0 for a missing key, so an absent index passes the check
                // below and selects entry 0.
                final int INDEX = extras.getInt("com.prilaren.cvc.SelectIndex");
                final int PHONE_TYPE = extras.getInt("com.prilaren.cvc.PhoneType");
                final String PHONE_NO = extras.getString("com.prilaren.cvc.PhoneNo");
                // The session is stopped before the index is checked, so an invalid index still
                // ends it.
                vc.stopSession(500);
                if (INDEX < 0) {
                    Logger.error("Invalid phone ID: %d", INDEX);
                    return;
                }

                vc.phoneType = PHONE_TYPE;
                vc.confirmController.setPhone(INDEX, PHONE_TYPE, null, PHONE_NO);
            }
        } else if (action.equals(ActionNames.ACTION_SELECT_NBEST)) {
            final int INDEX = extras.getInt("com.prilaren.cvc.SelectIndex");
            Logger.debug("mState=%d", vc.state);
            if (vc.state == 50) {
                vc.stopSession(500);
                // Index 0 calls launchApp directly; any index from 1 to count minus 1 is selected
                // first and then handed to state 28; anything else is only logged. For example,
                // with 3 candidates, 2 selects and enters 28, while 3 is rejected.
                if ((INDEX < 0) || (INDEX >= vc.candidateList.getObjectCount())) {
                    Logger.error("Invalid index: %d", INDEX);
                } else if (INDEX == 0) {
                    vc.launchApp();
                } else {
                    vc.candidateList.selectObject(INDEX);
                    vc.enterState(28);
                }
            } else if (vc.state == 52
                    || vc.state == 53) {
                vc.stopSession(500);
                // The music states follow the same rule as above, with playMusic for index 0 and
                // state 42 for a selected index.
                if ((INDEX < 0) || (INDEX >= vc.candidateList.getObjectCount())) {
                    Logger.error("Invalid index: %d", INDEX);
                } else if (INDEX == 0) {
                    vc.playMusic();
                } else {
                    vc.candidateList.selectObject(INDEX);
                    Logger.info("selectedMusic(%d), go to VC_STATE_PLAY", INDEX);
                    vc.enterState(42);
                }
            }
            else if (vc.state == 6
                    || vc.state == 7
                    || vc.state == 8
                    || vc.state == 9) {
                vc.stopSession(500);
                // Contacts are range-checked against getContactCount, not the object count used by
                // the two groups above.
                if ((INDEX < 0) || (INDEX >= vc.candidateList.getContactCount())) {
                    Logger.error("Invalid index: %d", INDEX);
                    return;
                }

                vc.candidateList.selectContact(INDEX);
                // After selectContact, the contact is read from position 0. One phone number
                // confirms it at once; more than one sends the commander to state 6.
                final VCContact CONTACT = vc.candidateList.getContact(0);
                if (CONTACT == null) {
                    Logger.error("VCContact is null");
                } else if (CONTACT.getPhoneNumberCount() == 1) {
                    final VCPhoneNumber PHONE = CONTACT.getPhoneNumber(0);
                    vc.phoneType = PHONE.getType();
                    vc.confirmController.setPhone(PHONE.getValue(),
                            CONTACT.getContactType(), null, PHONE.getNumber());
                } else {
                    vc.enterState(6);
                }
            } else {
                Logger.warn("Ignore %s at state %s.", action,
                        VcStateNames.getStateName(vc.state));
            }
        } else if (action.equals(ActionNames.ACTION_FIND_CONTACT)) {
            if (vc.state == 25) {
                final int INDEX = extras.getInt("com.prilaren.cvc.SelectIndex");
                // The last argument is true for every index above 0.
                vc.pickController.open(vc.candidateList.getContact(INDEX),
                        vc.candidateList.isMarked(INDEX), INDEX > 0);
            } else {
                Logger.warn("Ignore %s at state %s.", action,
                        VcStateNames.getStateName(vc.state));
            }
        } else if (action.equals(ActionNames.ACTION_SELECT_DIGIT)) {
            if (vc.state != 13
                    && vc.state != 12) {
                Logger.warn("Ignore %s at state %s.", action,
                        VcStateNames.getStateName(vc.state));
            } else {
                final int INDEX = extras.getInt("com.prilaren.cvc.SelectIndex");
                vc.stopSession(500);
                if ((INDEX < 0) || (INDEX >= vc.candidateList.getPhoneNumberCount())) {
                    Logger.error("Invalid index: %d", INDEX);
                    return;
                }

                // phoneType is set to 0 here, whereas the other selection paths copy it from the
                // chosen number.
                vc.phoneType = 0;
                vc.candidateList.selectPhoneNumber(INDEX);
                final String DIGITS = vc.candidateList.getPhoneNumber(0).getNumber();
                vc.confirmController.setPhoneNumber(DIGITS);
            }
        } else if (action.equals(ActionNames.ACTION_READ_SMS)) {
            // The index defaults to -1, so a missing extra fails the range check and, like a null
            // smsItems array or an out-of-range index, leads to state 24; a valid index is stored
            // before state 57 is entered.
            int index = extras.getInt("com.prilaren.cvc.SmsIndex", -1);
            vc.stopSession(0);
            if ((vc.smsItems == null) || (index < 0 || index >= vc.smsItems.length)) {
                vc.enterState(24);
            } else {
                vc.smsIndex = index;
                vc.enterState(57);
            }
        } else if (action.equals(ActionNames.ACTION_ADD_ALLCOMMANDS)) {
            // With forceAdd false, commands are reloaded only when the database file time differs
            // from the last load. The call returns false when a loader thread is still alive, the
            // active handle is one of the commander's recognizer handles, or the loader is
            // cancelled; the handler is then asked again after 2 s.
            boolean started = CommandLoader.startCommandAdd(vc.musicController, false);
            if (!started)
                vc.handler.sendEmptyMessageDelayed(-2147483644, 2000L);
        }
    }

    /**
     * @param intent  message to be sent.
     */
    protected final void sendIntent(final Intent intent) {
        // Sent through the local broadcast manager, so only receivers in this process see it.
        broadcastHelper.sendBroadcast(intent);
    }

    protected final void startUiWait() {
        UiWaitTask worker = new UiWaitTask(this);

        // The old thread is stopped and joined before the flags are reset, so it cannot see the
        // cleared flags and keep running beside the new one.
        stopUiWait(true);
        uiWaitCancelled = false;
        uiReady = false;
        uiThread = new Thread(worker);
        uiThread.start();
    }

    protected final void stopUiWait(boolean join) {
        // The cancel flag is raised only for a live thread. With join false the caller does not
        // wait for that thread to exit, so the flag stays raised for it to see; after a join it is
        // cleared again.
        if (uiThread != null && uiThread.isAlive()) {
            Logger.debug("Terminates previous UI waiting thread.");

            uiWaitCancelled = true;
            if (join) try { uiThread.join(); } catch (InterruptedException ex) {}
        }
        if (join) uiWaitCancelled = false;
    }

    protected final void markUiReady() {
        // The waiting task acts on this only after its minimum wait has passed.
        uiReady = true;
    }
}
