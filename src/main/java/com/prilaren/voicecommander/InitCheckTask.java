package com.prilaren.voicecommander;

import com.prilaren.engine.Vsr;
import com.prilaren.utility.Logger;

/**
 * Completes the initialisation by loading the speech recognition lexicon
 * and deciding whether all commands are to be used.
 *
 * <p>If the lexicon cannot be loaded an error is reported through
 * {@link VoiceCommander#sendError}.
 *
 * @see InitTask
 */
final class InitCheckTask implements Runnable
{
    /** Reference to the owning VoiceCommander service instance. */
    final VoiceCommander commander;

    /**
     * Constructs an InitCheckTask bound to the given service instance.
     *
     * @param app the owning VoiceCommander application context
     */
    InitCheckTask(VoiceCommander app)
    {
        this.commander = app;
    }

    /**
     * Runs the lexicon initialisation unless the service has been destroyed.
     */
    @Override
    public final void run()
    {
        Logger.info("Runnable() mInitialization");

        Logger.debug("mInitialization (1)");
        // destroyed is checked before and again after initLexicon(), so a service destroyed during
        // the lexicon load does not go on to load commands.
        if(this.commander.destroyed == false)
        {
            Logger.debug("mInitialization (2)");

            if(this.commander.initLexicon() == false)
            {
                // Error 103 when the recognizer never became ready, 102 when it was ready but the
                // lexicon failed.
                if(VoiceCommander.recognizerReady == false)
                {
                    this.commander.sendError(103, null);
                }
                else
                {
                    this.commander.sendError(102, null);
                }
            }
            else
            {
                if(this.commander.destroyed == false)
                {
                    Logger.debug("mInitialization (3)");

                    CommandLoader.setCommandLevel(this.commander.musicController, -1);
                    Logger.debug("mInitialization (4)");

                    // Grammar types: 1 single, 2 pre, 8 central, 4 post.
                    Logger.debug("Single command count : %d",
                        Vsr.GetNumCommandEx(this.commander.recognizer8kHandle, 1));
                    Logger.debug("Pre command count : %d",
                        Vsr.GetNumCommandEx(this.commander.recognizer8kHandle, 2));
                    Logger.debug("Central command count : %d",
                        Vsr.GetNumCommandEx(this.commander.recognizer8kHandle, 8));
                    Logger.debug("Post command count : %d",
                        Vsr.GetNumCommandEx(this.commander.recognizer8kHandle, 4));

                    // A zero or negative count of central commands (grammar type 8) switches to
                    // using all commands.
                    if(Vsr.GetNumCommandEx(this.commander.recognizer8kHandle, 8) <= 0)
                    {
                        Logger.info("[mInitialization] Central commands are empty, we all commands.");
                        CommandLoader.setUseAllCommands(this.commander.musicController, true);
                    }
                    else
                    {
                        CommandLoader.setUseAllCommands(this.commander.musicController, false);
                    }

                    // Loaded only after the command level and use-all flag are set, because both
                    // are set on the same controller.
                    this.commander.musicController.load();

                    Logger.debug("mInitialization (5)");

                    // The greeting may start recognition from now on; the license check follows.
                    this.commander.waitingForWake = true;

                    this.commander.startLicenseCheck(this.commander);
                }
            }
        }
    }
}
