package com.prilaren.voicecommander;

import android.os.SystemClock;

import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Logger;

/**
 * Performs the first part of the VoiceCommander initialisation and then
 * starts the next initialisation step on a new thread.
 *
 * @see InitCheckTask
 */
final class InitTask implements Runnable
{
    /** Reference to the owning VoiceCommander service instance. */
    final VoiceCommander commander;

    /**
     * Constructs an InitTask bound to the given service instance.
     *
     * @param app the owning VoiceCommander application context
     */
    InitTask(VoiceCommander app)
    {
        this.commander = app;
    }

    /**
     * Runs the initialisation sequence.
     */
    @Override
    public final void run()
    {
        // Load the static configuration.
        this.commander.promptProvider = StaticConfig.getInstance(this.commander);

        // These objects exist before the state changes to 2, so code reacting to that state can
        // use them.
        this.commander.candidateList = new PlayItemList();
        this.commander.grammarEngine = new RecognizerManager(this.commander);

        this.commander.broadcastState(2);

        Logger.debug("create player");

        // Create the audio player.
        this.commander.voicePlayer = new PlaybackController(this.commander, this.commander.handler);

        // The elapsed time is measured only for the log line below.
        long initTime = SystemClock.elapsedRealtime();
        ((VoiceCommanderApplication) (Vsr.application = this.commander.getApplication())).initAssetDataManager();

        Logger.info("initAssetDataManager() use %d ms.", (SystemClock.elapsedRealtime()-initTime));

        // Vsr.application must be assigned in the line above before the player is initialised with
        // it.
        this.commander.voicePlayer.init(Vsr.application);
        LangResourceHelper.setCallback(this.commander.voicePlayer);

        this.commander.voiceCommandSender = new HopperConnection(this.commander);
        this.commander.voiceCommandSender.connect();

        // The next step runs on its own thread, so this run() returns without waiting for it.
        new Thread(this.commander.initTask).start();
    }
}
