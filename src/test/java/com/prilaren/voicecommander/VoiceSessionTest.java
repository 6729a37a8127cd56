/*
 * Runs whole voice dialogs through Session: say queues phrases, listening starts the dialog, and
 * waitFor polls until a condition holds. Most tests wait for state 21 before reading spoken() (the
 * "#NNN" tokens said so far) or the broadcasts and activities the session produced.
 */
package com.prilaren.voicecommander;

import android.content.Intent;
import android.provider.CallLog;

import com.prilaren.cvc.config.ActionNames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceSessionTest {
    private Session s;

    @After
    public void close() {
        // Every test assigns s first, so it is set by the time this runs.
        s.close();
    }

    @Test
    public void startUpReachesTheLicenceCheckWhoseRefusalIsError105() {
        // Uses start alone, without the licensed setup that the other tests use.
        s = new Session().start();
        s.waitFor(() -> s.lastBroadcast(ActionNames.ACTION_SHOW_ERROR) != null);
        // the engine came up (no error 102 or 103): the licence check ran and refused
        assertEquals(1, s.broadcasts.stream().filter(i -> ActionNames.ACTION_SHOW_ERROR.equals(i.getAction())).count());
        assertEquals(105, s.lastBroadcast(ActionNames.ACTION_SHOW_ERROR).getIntExtra("com.prilaren.cvc.ErrorCode", 0));
        // State 3 is never reached after a refused check.
        assertFalse(s.sawState(3));
    }

    @Test
    public void greetsListensAndEndsAfterSilence() {
        s = new Session().listening();
        s.waitFor(() -> s.sawState(21));
        // The spoken text is the failure message, so a mismatch shows what was said.
        assertTrue(s.spoken(), s.spoken().startsWith("#228"));
        assertNotNull(s.lastBroadcast(ActionNames.ACTION_PROGRESS_START));
        assertTrue(s.spoken(), s.spoken().endsWith("#215"));
    }

    @Test
    public void tellsTheTime() {
        s = new Session();
        s.say("what time is it");
        s.listening();
        s.waitFor(() -> s.sawState(29));
        String time = null; // from state 29's own broadcast: a later state may have come in the same run
        for (Intent i : s.broadcasts)
            if (i.getIntExtra("com.prilaren.cvc.State", -1) == 29)
                time = i.getStringExtra("com.prilaren.cvc.StringValue");
        s.waitFor(() -> s.sawState(21));
        // The time taken from state 29 must appear in what was spoken.
        assertTrue(s.spoken(), s.spoken().contains(time));
    }

    @Test
    public void helpOpensTheHelpPage() {
        s = new Session();
        s.say("help");
        s.listening();
        s.waitFor(() -> s.lastBroadcast(ActionNames.ACTION_OPEN_HELP) != null);
    }

    @Test
    public void callHistoryOpensTheCallLog() {
        s = new Session();
        s.say("call history");
        s.listening();
        s.waitFor(() -> s.sawState(21));
        Intent intent;
        // Skips other started activities until one opens the call log URI; null means none did.
        do {
            intent = shadowOf(s.app).getNextStartedActivity();
        } while (intent != null && !CallLog.Calls.CONTENT_URI.equals(intent.getData()));
        assertNotNull(intent);
    }

    @Test
    public void goodbyeEndsTheSessionAndTheScreen() {
        s = new Session();
        s.say("goodbye");
        s.listening();
        s.waitFor(() -> s.sawState(21));
        // State 24 must have appeared on the way to state 21.
        assertTrue(s.sawState(24));
        s.waitFor(() -> s.activity.isFinishing());
    }

    @Test
    public void unknownPhraseAsksAgainThenEnds() {
        s = new Session();
        s.say("xyzzy");
        s.say("plugh");
        s.say("plover");
        s.listening();
        s.waitFor(() -> s.sawState(21));
        // After the greeting, each unknown phrase adds #229 until the third one ends the dialog
        // with #215.
        assertEquals(s.spoken(), "#228#229#229#215", s.spoken());
    }

    @Test
    public void pauseStopsTheSessionAndResumeStartsItAgain() {
        s = new Session().listening();
        s.activityController.pause();
        s.waitFor(() -> !s.service.activityOn);
        assertFalse(s.service.recognizerController.recognizing);
        // split with limit -1 gives one more part than there are greetings; for example,
        // "#228x#228" gives 3. Only the growth of this count matters.
        int greetings = s.spoken().split("#228", -1).length;
        s.activityController.resume();
        s.waitFor(() -> s.spoken().split("#228", -1).length > greetings);
    }
}
