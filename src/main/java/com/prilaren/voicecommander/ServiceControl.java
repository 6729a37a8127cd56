package com.prilaren.voicecommander;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.cvc.config.ActionNames;

/**
 * Service interface implementation that delegates to the owning
 * VoiceCommander instance.
 */
final class ServiceControl extends VoiceCommanderServiceStub
{
    /** Back-reference to the owning VoiceCommander service/application. */
    final VoiceCommander owner;

    /**
     * Creates a new instance backed by the given VoiceCommander.
     *
     * @param context the VoiceCommander service application instance
     */
    ServiceControl(VoiceCommander context)
    {
        this.owner = context;
    }

    /**
     * Does nothing.
     *
     * @param isActive
     *            ignored
     */
    @Override
    public final void setActivityState(boolean isActive)
    {
    }

    /**
     * Returns the activity state of the VoiceCommander.
     *
     * @return {@code true} if the service is in an active state;
     *         {@code false} otherwise
     */
    @Override
    public final boolean getActivityState()
    {
        // Reports the owner's state, even though setActivityState() ignores its argument.
        return this.owner.isActivityOn();
    }

    /**
     * Requests the voice recognition system to start by broadcasting
     * {@link ActionNames#ACTION_START_CVC} locally.
     *
     * @param isBlocking
     *            ignored
     */
    @Override
    public final void start(boolean isBlocking)
    {
        Intent intent = new Intent(ActionNames.ACTION_START_CVC);

        LocalBroadcastManager.getInstance(this.owner).sendBroadcast(intent);
    }

    /**
     * Does nothing.
     *
     * @param isBlocking
     *            ignored
     */
    @Override
    public final void stop(boolean isBlocking)
    {
    }

    /**
     * Posts the exit message to the VoiceCommander's handler.
     */
    @Override
    public final void destroy()
    {
        // Post the message only if it is not already queued.
        if(owner.handler.hasMessages(-2147483646) == false)
        {
            // Message code -2147483646 is Integer.MIN_VALUE + 2. The hasMessages check keeps
            // repeated destroy() calls from queueing it twice.
            owner.handler.sendEmptyMessage(-2147483646);
        }
    }

    /**
     * Stops the current action of the VoiceCommander.
     */
    @Override
    public final void stopAction()
    {
        // Both flags are set before the session stops, then Bluetooth is released: the same
        // stop-then-release order PhoneStateMonitor uses.
        this.owner.recognizerSuspended = true;
        this.owner.activityOn = false;
        this.owner.stopSession(0);
        this.owner.releaseBluetooth();
    }
}
