package com.prilaren.daemon;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.prilaren.utility.Logger;

/**
 * Notifies the daemon when the phone becomes idle and logs the state of the
 * data connection.
 */
final class CallStateListener extends PhoneStateListener {

    /**
     * Daemon reference.
     */
    final Daemon daemon;

    /**
     * Constructor.
     *
     * @param daemonRef an instance of Daemon
     */
    CallStateListener(Daemon daemonRef) {
        super();
        this.daemon = daemonRef;
    }

    /**
     * Posts a delayed message to the daemon when the call state becomes idle,
     * otherwise unregisters the daemon's content observer.
     *
     * @see PhoneStateListener#onCallStateChanged(int, java.lang.String)
     */
    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        Logger.debug("onCallStateChanged(%d, %s)", state, incomingNumber);
        // PhoneState - idle
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Message 23 is posted to the daemon handler with a one-second delay instead of being
            // handled inside this callback.
            this.daemon.handler.sendEmptyMessageDelayed(23, 1000L);
        } else {
            // For any non-idle state the contact observer is unregistered once. Resetting the
            // field to null makes repeated non-idle callbacks harmless.
            if (this.daemon.contactObserver != null) {
                this.daemon.getContentResolver().unregisterContentObserver(
                        this.daemon.contactObserver);
                this.daemon.contactObserver = null;
            }
        }// END - PhoneState - idle

        super.onCallStateChanged(state, incomingNumber);
    }

    /**
     * Logs the data connection state.
     *
     * @see PhoneStateListener#onDataConnectionStateChanged(int)
     */
    @Override
    public final void onDataConnectionStateChanged(int state) {
        Logger.debug("[onDataConnectionStateChanged] (%d)", state);
        super.onDataConnectionStateChanged(state);
    }
}
