/*
 * Runs voice and tap scenarios for calling, contact lookup, dialing digits, redial, call back and
 * reading messages. Contacts, call-log rows and SMS rows are set up through TableProvider before
 * the session starts. Checks rest on three outputs: the spoken prompt string, where prompt N
 * appears as #N; the ACTION_CHANGE_STATE broadcasts with their extras; and the activity started
 * once the screen ends. Phrases are queued with say before listening, and holdIn lets a test tap
 * or press on the main screen at a chosen state.
 */
package com.prilaren.voicecommander;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.voicecommander.RUS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calling by voice and by tapping the main screen (issue 5). The engine stand-in speaks prompt N
 * as "#N"; digits are the prompts 216 to 225.
 */
@RunWith(RobolectricTestRunner.class)
public class CallingTest {
    /**
     * Installs the shared contacts: ids 7 and 8 each have one number of type 2, and id 9 has one
     * number of each of types 1, 2 and 3.
     */
    private static Session session(String... phrases) {
        TableProvider.install();
        TableProvider.contact(7, "Ann Lee", 2, "5551234");
        TableProvider.contact(8, "Ann Smith", 2, "5559876");
        TableProvider.contact(9, "Bob Ray", 1, "111", 2, "222", 3, "333");
        return says(new Session(), phrases);
    }

    private static Session says(Session s, String... phrases) {
        for (String phrase : phrases)
            s.say(phrase);
        return s;
    }

    /** The session ended and the screen closed: the activity that the service started. */
    private static Intent started(Session s) {
        // The screen must end first, because the call or view activity is looked for only after
        // that.
        s.screenEnds();
        Intent[] started = {null};
        // Takes the next started activity whatever its action; the callers check the action
        // themselves.
        s.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertCalls(String number, Session s) {
        Intent call = started(s);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    /** Taps item i of a list on the main screen, once the screen shows it. */
    private static void tap(Session s, int listId, int i) {
        ListView list = s.activity.findViewById(listId);
        s.waitFor(() -> list.isShown() && list.getAdapter() != null && list.getCount() > i);
        // The item view and id come from the adapter, so the click carries what a real tap on that
        // row would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    private static void press(Session s, int buttonId, Integer tag) {
        View button = s.activity.findViewById(buttonId);
        // The button must carry the expected tag and be visible, so the press lands on the step
        // the test means.
        s.waitFor(() -> tag.equals(button.getTag()) && button.isShown());
        button.performClick();
    }

    /** The first broadcast of this state (the last one when last is set). */
    private static Intent state(Session s, int state, boolean last) {
        Intent found = null;
        for (Intent i : s.broadcasts)
            if (ActionNames.ACTION_CHANGE_STATE.equals(i.getAction()) && i.getIntExtra("com.prilaren.cvc.State", -1) == state
                    && (found == null || last))
                found = i;
        if (found == null)
            throw new AssertionError("no state " + state);
        return found;
    }

    private static String shown(Session s, int state) {
        // The StringValue extra can be null, as the empty call-log test checks.
        return state(s, state, true).getStringExtra("com.prilaren.cvc.StringValue");
    }

    @Test
    public void callNameSpeaksAndShowsItsNumberAndConfirmCalls() {
        Session s = session("call Ann Lee", "confirm").listening();
        s.waitFor(() -> s.sawState(35));
        // State 6 carries the matched contacts; the first number of the first contact is checked.
        VCContact contact = (VCContact) state(s, 6, false).getParcelableArrayExtra("com.prilaren.cvc.AllContact")[0];
        assertEquals("5551234", contact.getPhoneNumber(0).getNumber());
        assertTrue(s.spoken(), s.spoken().contains("#527Ann Lee#528")); // "Call Ann Lee on mobile"
        assertCalls("5551234", s);
    }

    @Test
    public void aPhoneWhoseNumberCannotBeReadIsCalledByItsEntry() {
        TableProvider.install();
        TableProvider.contact(7, "Ann Lee", 2, null);
        Session s = says(new Session(), "call Ann Lee", "confirm").listening();
        s.waitFor(() -> s.sawState(35));
        // With no readable number, the call uses the phone entry's content URI instead of a tel:
        // URI.
        assertEquals("content://com.android.contacts/data/phones/1", started(s).getDataString());
    }

    @Test
    public void leavingTheContactListOpensNoContact() {
        Session s = session("look for Ann").listening();
        ListView list = s.activity.findViewById(R.id.LIST);
        s.waitFor(() -> list.isShown() && list.getCount() > 1);
        s.activityController.pause(); // before the service would open the first contact by itself
        // The long idle runs past the delay after which the service would open the first contact,
        // so any ACTION_VIEW would show up below.
        s.idle(6000);
        Intent started;
        while ((started = shadowOf(s.app).getNextStartedActivity()) != null)
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
    }

    @Test
    public void callNameAtWorkPicksTheWorkNumber() {
        Session s = session("call Bob Ray at work", "confirm").listening();
        s.waitFor(() -> s.sawState(35));
        // The PhoneState of state 7 is compared as given, and 333, the number stored under type 3,
        // is called.
        assertEquals(0x4002, state(s, 7, false).getIntExtra("com.prilaren.cvc.PhoneState", 0));
        assertCalls("333", s);
    }

    @Test
    public void severalMatchesAreListedAndNumberTwoPicksOne() {
        // "number two" picks the second match, so the number 5559876 of contact 8 is called.
        Session s = session("call Ann", "number two", "confirm").listening();
        s.waitFor(() -> s.sawState(35));
        assertEquals(2, state(s, 6, false).getParcelableArrayExtra("com.prilaren.cvc.AllContact").length);
        assertTrue(s.spoken(), s.spoken().contains("#527Ann Lee#528#527Ann Smith#528"));
        assertCalls("5559876", s);
    }

    @Test
    public void tapOnAListedMatchCallsIt() {
        Session s = session("call Ann");
        s.holdIn(6);
        // Item 1 is the second listed match, whose number 5559876 is called.
        tap(s.listening(), R.id.NBEST_LIST, 1);
        assertCalls("5559876", s);
    }

    @Test
    public void tapOnAPhoneNumberCallsIt() {
        Session s = session("call Bob Ray");
        s.holdIn(6);
        tap(s.listening(), R.id.MPHONE_LIST, 1);
        // Item 1 of the phone list is the second number, 222, stored under type 2.
        assertEquals(0x8007, state(s, 6, false).getIntExtra("com.prilaren.cvc.PhoneState", 0));
        assertCalls("222", s);
    }

    @Test
    public void lookForListsTheContactsAndATapOpensOne() {
        Session s = session("look for Ann").listening();
        tap(s, R.id.LIST, 1); // the service waits for a tap about 4.5 s before it opens the first
        Intent view = started(s);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Item 1 opens contact 8, the second match.
        assertEquals("content://com.android.contacts/contacts/8", view.getDataString());
    }

    @Test
    public void digitsAreSpokenBackRedoGoesBackAndConfirmCallsThem() {
        Session s = says(new Session(), "dial number", "123", "redo", "5551234", "confirm").listening();
        s.waitFor(() -> s.sawState(35));
        // Digits are prompts 216 to 225, so "123" is #217#218#219 and "5551234" is
        // #221#221#221#217#218#219#220. Each digit run sits between #226 and #227, and redo brings
        // the second run after the first.
        assertTrue(s.spoken(), s.spoken().contains("#226#217#218#219#227#226#221#221#221#217#218#219#220#227"));
        assertTrue(s.sawState(10));
        // The last state-12 broadcast shows the redone number, not 123.
        assertEquals("5551234", shown(s, 12));
        assertCalls("5551234", s);
    }

    @Test
    public void tapOnTheDigitsCallsThem() {
        Session s = says(new Session(), "dial number", "5551234");
        s.holdIn(12);
        s.listening().waitFor(() -> s.sawState(12));
        // The digit list shows only for several candidates, and the engine stand-in hears one.
        s.activity.<ListView>findViewById(R.id.DIGIT_LIST).performItemClick(null, 0, 0);
        assertCalls("5551234", s);
    }

    @Test
    public void redialCallsTheLastOutgoingNumber() {
        TableProvider.install();
        TableProvider.call(2, "5550009", null, 1000);
        TableProvider.call(2, "5550001", "Cy Young", 2000);
        // Redial picks the newest type-2 row (time 2000) even though a type-1 row at 3000 is
        // newer.
        TableProvider.call(1, "5550002", null, 3000);
        Session s = says(new Session(), "redial", "confirm").listening();
        s.waitFor(() -> s.sawState(35));
        assertEquals("Cy Young", shown(s, 31));
        assertTrue(s.spoken(), s.spoken().contains("#529Cy Young#530"));
        assertCalls("5550001", s);
    }

    @Test
    public void callBackCallsTheLastIncomingNumber() {
        TableProvider.install();
        TableProvider.call(3, "5550003", null, 1000);
        TableProvider.call(1, "5550002", null, 2000);
        // Call back picks the newest type-1 row (time 2000), not the newer type-2 row at 3000.
        TableProvider.call(2, "5550001", "Cy Young", 3000);
        Session s = says(new Session(), "call back", "confirm").listening();
        s.waitFor(() -> s.sawState(35));
        assertEquals("5550002", shown(s, 32));
        // "5550002" spoken as digits is #221#221#221#216#216#216#218.
        assertTrue(s.spoken(), s.spoken().contains("#221#221#221#216#216#216#218"));
        assertCalls("5550002", s);
    }

    @Test
    public void readMessagesSaysTheCountReadsEachAndTheButtonsStep() {
        TableProvider.install();
        TableProvider.contact(7, "Ann Lee", 2, "5551234");
        TableProvider.sms("5550002", "See you at noon", 1000);
        TableProvider.sms("5551234", "Call me", 2000);
        Session s = says(new Session(), "read messages");
        s.holdIn(57); // while a message is read, only a button goes on
        s.listening();
        press(s, R.id.BTN_SMS_NEXT, 1);
        press(s, R.id.BTN_SMS_PREV, 0);
        // State-57 broadcasts carry index 0 at start, 1 after next and 0 after previous. Once the
        // hold is lifted, the session reads on to index 1, which gives 0101.
        s.waitFor(() -> smsIndexes(s).length() == 3);
        s.holdIn(-1);
        s.waitFor(() -> s.sawState(21));
        assertEquals(2, state(s, 56, false).getIntExtra("com.prilaren.cvc.SmsNum", 0));
        assertEquals("0101", smsIndexes(s));
        // The newer message, from a known contact, is read first with the sender's name. The older
        // one, from an unknown number, is read second with its number.
        assertTrue(s.spoken(), s.spoken().contains("You have2new messages.Message1"));
        assertTrue(s.spoken(), s.spoken().contains("; From:; Ann Lee; Message:; Call me"));
        assertTrue(s.spoken(), s.spoken().contains("Message2; From:; 5550002; Message:; See you at noon"));
        // Reading leaves no unread rows in the inbox.
        assertEquals(0, s.app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, "read = 0", null, null).getCount());
    }

    private static String smsIndexes(Session s) {
        // Concatenates the SmsIndex of every state-57 broadcast in the order sent; a broadcast
        // without the extra adds -1.
        StringBuilder indexes = new StringBuilder();
        for (Intent i : s.broadcasts)
            if (ActionNames.ACTION_CHANGE_STATE.equals(i.getAction()) && i.getIntExtra("com.prilaren.cvc.State", -1) == 57)
                indexes.append(i.getIntExtra("com.prilaren.cvc.SmsIndex", -1));
        return indexes.toString();
    }

    @Test
    public void aMessageWithoutASenderIsRead() {
        TableProvider.install();
        TableProvider.sms(null, "See you at noon", 1000);
        Session s = says(new Session(), "read messages").listening();
        // With no sender, the From part is left out and the message text follows directly.
        s.waitFor(() -> s.spoken().contains("Message1; Message:; See you at noon"));
    }

    @Test
    public void noMessagesSaysTheNoMessagePrompt() {
        TableProvider.install();
        Session s = says(new Session(), "read messages").listening();
        s.waitFor(() -> s.sawState(21));
        // A default of -1 makes a missing extra fail instead of passing as zero.
        assertEquals(0, state(s, 56, false).getIntExtra("com.prilaren.cvc.SmsNum", -1));
        assertTrue(s.spoken(), s.spoken().contains("You have no new messages."));
    }

    // Branches the jobs rest on: going back without a call, and an empty call log.

    @Test
    public void cancelOnTheDigitsGoesBackWithoutCalling() {
        Session s = says(new Session(), "dial number", "123", "cancel").listening();
        s.waitFor(() -> s.sawState(21));
        assertTrue(s.spoken(), s.spoken().contains("#217#218#219#227#228")); // digits, then "say a command"
        // No make-call broadcast was sent at all.
        assertNull(s.lastBroadcast(ActionNames.ACTION_MAKE_CALL));
    }

    @Test
    public void redialWithAnEmptyCallLogSaysSoAndCallsNothing() {
        TableProvider.install();
        Session s = says(new Session(), "redial").listening();
        s.waitFor(() -> s.sawState(21));
        // With an empty call log, state 31 is broadcast without a StringValue.
        assertNull(shown(s, 31));
        assertTrue(s.spoken(), s.spoken().contains("#565#566#248#214"));
        assertNull(s.lastBroadcast(ActionNames.ACTION_MAKE_CALL));
    }
}
