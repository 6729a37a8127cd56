/*
 * Trains a voice tag on the contact page, then checks how the service and the page use it. In one
 * test, a later dialog resolves "call" plus the recorded sample to the tagged contact. In the
 * other, the page plays the name and the tag through the service's voice player and then deletes
 * the tag. Pages opens, drives and closes the pages and feeds the microphone, and each test closes
 * all pages afterwards.
 */
package com.prilaren.voicecommander;

import android.content.Intent;

import com.prilaren.VocabSetting.ContactPage;
import com.prilaren.VocabSetting.Pages;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.SearchState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The voice-tag page's work as the service then uses it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTagSessionTest {
    // The page records at 16 kHz and trains both recognizers, the 8 kHz one on every second
    // sample: the phrase is given with each sample twice, so that both hear "Annie".
    private static final String ANNIE = Pages.at16k("Annie");
    /**
     * Key of Ann Lee's entry in DatabaseManager.
     */
    private static final int ANN_LEE = 0x10000003; // contact 3

    @After
    public void closePages() {
        Pages.closeAll();
    }

    @Test
    public void serviceFollowsTheRecordedTagAndTheSelection() {
        Pages.makeDatabase();
        ContactPage page = Pages.page(ContactPage.class, 0);
        assertEquals("The voice tag is ready.", Pages.train(page, "Ann Lee", ANNIE, ANNIE));
        assertTrue(Pages.showsIcon(page, "Ann Lee"));
        SearchState ann = new DatabaseManager(page).getObject(ANN_LEE, true);
        // the 8 kHz and 16 kHz templates (the stand-in's are the heard samples)
        assertEquals("Annie" + ANNIE, new String(ann.indices, 2, 15));
        assertTrue(Pages.choose(page, "Zoe Quinn", Pages.SELECT)); // unselected
        // Closed before the session starts, so the service reads what the page stored.
        Pages.closeAll();

        Session s = new Session();
        Pages.mic(); // the first dialog hears nothing and ends
        s.listening();
        s.waitFor(() -> s.sawState(21));
        Pages.mic("call Zoe Quinn", "call " + ANNIE);
        // Only speech after this point is checked below.
        int said = s.spoken().length();
        // Starts a second dialog, which hears the two queued phrases.
        s.send(ActionNames.ACTION_START_CVC);
        s.waitFor(() -> s.spoken().indexOf("#566", said) > 0);
        Intent contact = null;
        // The last state-6 broadcast carries the chosen contact.
        for (Intent i : s.broadcasts)
            if (i.getIntExtra("com.prilaren.cvc.State", -1) == 6)
                contact = i;
        assertEquals("Ann Lee", contact.getStringExtra("com.prilaren.cvc.ContactName"));
        // Zoe Quinn is not understood (asked again); the voice tag says the contact's name
        assertEquals("#228#229#565Annie#566", s.spoken().substring(said));
    }

    @Test
    public void playsTheNameAndTheVoiceTagAndDeletesTheTag() {
        Pages.phoneData(Pages.PEOPLE);
        Session s = new Session().start().licensed(); // its player plays what the pages play
        // The pages play through LangResourceHelper's callback, so training waits until that
        // callback is the service's player and the files exist.
        s.waitFor(() -> LangResourceHelper.getCallback() == s.service.voicePlayer && Pages.filesExist());
        ContactPage page = Pages.page(ContactPage.class, 0);
        assertEquals("The voice tag is ready.", Pages.train(page, "Ann Lee", ANNIE, ANNIE));
        Pages.closeAll();
        // Reopened so the page shows the stored entries rather than the ones it held in memory.
        page = Pages.page(ContactPage.class, 0); // the entries as stored
        assertTrue(Pages.showsIcon(page, "Ann Lee"));
        int said = s.spoken().length();
        assertTrue(Pages.choose(page, "Ann Lee", Pages.PLAY));
        Pages.waitFor(() -> s.spoken().substring(said).equals("Ann Lee"));
        assertTrue(Pages.choose(page, "Ann Lee", Pages.PLAY_TAG));
        // The tag plays after the name, so the new speech is the two together.
        Pages.waitFor(() -> s.spoken().substring(said).equals("Ann LeeAnnie"));
        assertTrue(Pages.choose(page, "Ann Lee", Pages.DELETE));
        assertFalse(Pages.showsIcon(page, "Ann Lee"));
        assertFalse(new DatabaseManager(page).getObject(ANN_LEE, true).hidden);
        // Once the tag is deleted, playing it is no longer offered.
        assertFalse(Pages.choose(page, "Ann Lee", Pages.PLAY_TAG));
    }
}
