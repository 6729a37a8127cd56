/*
 * Checks that the digit-dialing lengths chosen on the settings page are saved to DynamicConfig and
 * then limit which spoken numbers the service accepts. SettingPages opens the page and is closed
 * after each test. choose taps a spinner and picks from the dialog that the tap opens, as a user
 * would. A Session then says a number of a length the settings no longer allow, then one they
 * allow.
 */
package com.prilaren.voicecommander;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import com.prilaren.VocabSetting.DigitSettingPage;
import com.prilaren.VocabSetting.SettingPages;
import com.prilaren.cvc.config2.DynamicConfig;
import com.prilaren.voicecommander.RUS.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigitDialSettingsTest {
    private final SettingPages pages = new SettingPages();

    @After
    public void closePages() {
        pages.close();
    }

    /** Picks the spinner's item as the user does: a tap opens the page's choice dialog. */
    private static void choose(Activity page, int spinnerId, int item) {
        // The tap opens the page's own AlertDialog, not a spinner popup, so the item is picked on
        // the dialog SettingPages returns; idling lets the selection's handlers run before the
        // next spinner.
        page.findViewById(spinnerId).performClick();
        AlertDialog dialog = SettingPages.dialog();
        shadowOf(dialog).clickOnItem(item);
        SettingPages.idle();
    }

    @Test
    public void savedLengthsAreTheOnlyOnesTheDigitDialingTakes() {
        Activity page = pages.open(DigitSettingPage.class, 4);
        // Item index 4 is saved as the length 5, as the LegalDigitLength1 check below shows; index
        // 0 is saved as 0.
        choose(page, R.id.spinDigitSetLen01, 4); // "5 digits"
        choose(page, R.id.spinDigitSetLen02, 0); // "None"
        choose(page, R.id.spinDigitSetLen03, 0);
        choose(page, R.id.spinDigitSetLen04, 0);
        CheckBox noConstraint = page.findViewById(R.id.digitSet_noConstraint);
        // The box writes 1 at once and disables the first length spinner; the second click clears
        // it, so the saved value ends at 0.
        noConstraint.performClick();
        assertEquals(1, new DynamicConfig(page).getInt("DigitDial", "NoConstraint"));
        assertFalse(page.findViewById(R.id.spinDigitSetLen01).isEnabled());
        noConstraint.performClick();
        // The saved values are read only after closing the pages.
        pages.close();

        DynamicConfig saved = new DynamicConfig(page);
        assertEquals(0, saved.getInt("DigitDial", "NoConstraint"));
        assertEquals(5, saved.getInt("DigitDial", "LegalDigitLength1"));
        assertEquals(0, saved.getInt("DigitDial", "LegalDigitLength2"));
        assertEquals(0, saved.getInt("DigitDial", "LegalDigitLength3"));
        assertEquals(0, saved.getInt("DigitDial", "LegalDigitLength4"));

        Session s = new Session();
        s.say("dial number");
        s.say("1234567"); // a length the settings no longer allow
        s.say("12345");
        s.listening();
        // Once state 12 is reported, only the five-digit number is a candidate: the seven-digit
        // one was refused by the saved lengths.
        s.waitFor(() -> s.sawState(12));
        assertEquals(1, s.service.candidateList.getPhoneNumberCount());
        assertEquals("12345", s.service.candidateList.getPhoneNumber(0).getNumber());
        s.close();
    }
}
