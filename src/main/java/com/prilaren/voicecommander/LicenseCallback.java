package com.prilaren.voicecommander;

import com.prilaren.utility.Logger;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Receives the results of the license check and passes them on to the
 * VoiceCommander.
 */
final class LicenseCallback implements LicenseCheckerCallback
{
    /** Reference to the owning VoiceCommander service instance. */
    final VoiceCommander commander;

    /**
     * Constructs a new callback bound to the given service instance.
     *
     * @param app the owning VoiceCommander application context
     */
    LicenseCallback(VoiceCommander app)
    {
        this.commander = app;
    }

    /**
     * Called when the license is valid.
     */
    @Override
    public final void a()
    {
        // The license cache is saved before the status is reported as 1.
        this.commander.saveLicenseCache(this.commander.deviceId);

        // 1: licensed
        this.commander.onLicenseChecked(1, 0);

        Logger.info("LicenseCheckerCallback allow() into");
    }

    /**
     * Called when the application is not licensed.
     *
     * @param resultCode the result code of the check
     */
    @Override
    public final void b(int resultCode)
    {
        // 2: not licensed
        this.commander.onLicenseChecked(2, resultCode);

        Logger.info("LicenseCheckerCallback dontAllow() into");
    }

    /**
     * Called when an error prevents the license check from completing.
     *
     * @param errorCode the error code of the check
     */
    @Override
    public final void a(int errorCode)
    {
        // An error is reported with the same status 2 as "not licensed", so only the second
        // argument tells the two apart.
        this.commander.onLicenseChecked(2, errorCode);

        Logger.error("LicenseCheckerCallback applicationError() into, because: "
                + errorCode);
    }
}
