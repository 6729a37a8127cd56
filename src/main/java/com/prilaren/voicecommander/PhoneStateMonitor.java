package com.prilaren.voicecommander;

import android.telephony.PhoneStateListener;

import com.prilaren.utility.Logger;

/**
 * Listens for changes in the phone's call state.
 *
 * <p>When a call state other than idle is reported, the current session
 * is stopped and the VoiceCommander enters another state.
 */
final class PhoneStateMonitor extends PhoneStateListener
{
    /** Reference to the owning VoiceCommander service instance. */
    final VoiceCommander commander;

    /**
     * Creates a new {@code PhoneStateMonitor} instance bound to the given
     * VoiceCommander service instance.
     *
     * @param app the owning VoiceCommander application context
     */
    PhoneStateMonitor(VoiceCommander app)
    {
        super();
        this.commander = app;
    }

    /**
     * Called when the device's phone-call state changes.
     *
     * <p>For any non-zero state value the method stops the current session,
     * calls {@link VoiceCommander#releaseBluetooth()} and sets the
     * VoiceCommander to state 21.
     *
     * @param state          the new call state (0 = idle, 1 = ringing, 2 = off-hook)
     * @param incomingNumber the phone number associated with the change
     */
    @Override
    public final void onCallStateChanged(int state, String incomingNumber)
    {
        Logger.debug("onCallStateChanged(%d, %s)", state, incomingNumber);

        // Any non-idle state, ringing or off-hook, ends the session; a return to idle does nothing
        // here.
        if(state != 0)
        {
            // The session is stopped and Bluetooth released before the state change. Only the
            // state change holds the commander's monitor.
            this.commander.stopSession(0);

            this.commander.releaseBluetooth();

            synchronized(this.commander)
            {
                this.commander.enterState(21);
            }
        }    

        // The superclass is always called, whatever the state.
        super.onCallStateChanged(state, incomingNumber);
    }

    /**
     * Logs data-connection state changes.
     *
     * @param state
     *            the new data-connection state
     */
    @Override
    public final void onDataConnectionStateChanged(int state)
    {    	
        Logger.debug("[onDataConnectionStateChanged] (%d)", state);    	
        
        // Only logged; data-connection changes never affect the session.
        super.onDataConnectionStateChanged(state);
    }
}
