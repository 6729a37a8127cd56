package com.prilaren.voicecommander;

import android.content.Intent;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calling by voice and by tapping the main screen's lists (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class CallingTest {
    private static Session session(String... phrases) {
        TableProvider.install();
        TableProvider.contact(7, "Ann Lee", 2, "5551234");
        TableProvider.contact(8, "Ann Smith", 2, "5559876");
        TableProvider.contact(9, "Bob Ray", 1, "111", 2, "222", 3, "333");
        Session s = new Session();
        for (String phrase : phrases)
            s.say(phrase);
        return s;
    }

    /** The session ended and the screen closed: the activity the service started. */
    private static Intent started(Session s) {
        s.screenEnds();
        Intent[] started = {null};
        s.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertCalls(String number, Session s) {
        Intent call = started(s);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    /** Taps item i of the main screen's list, once it shows it. */
    private static void tap(Session s, int listId, int i) {
        ListView list = s.activity.findViewById(listId);
        s.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getCount() > i);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    private static Intent state(Session s, int state) {
        for (Intent i : s.broadcasts)
            if (ActionNames.ACTION_CHANGE_STATE.equals(i.getAction()) && i.getIntExtra("com.prilaren.cvc.State", -1) == state)
                return i;
        throw new AssertionError("no state " + state);
    }

    @Test
    public void callNameSpeaksAndShowsItsNumberAndConfirmCalls() {
        Session s = session("call Ann Lee", "confirm").listeningWithContacts();
        s.waitFor(() -> s.sawState(35));
        VCContact shown = (VCContact) state(s, 6).getParcelableArrayExtra("com.prilaren.cvc.AllContact")[0];
        assertEquals("5551234", shown.getPhoneNumber(0).getNumber());
        assertTrue(s.spoken(), s.spoken().contains("#527Ann Lee#528"));
        assertCalls("5551234", s);
    }

    @Test
    public void callNameAtWorkPicksTheWorkNumber() {
        Session s = session("call Bob Ray at work", "confirm").listeningWithContacts();
        s.waitFor(() -> s.sawState(35));
        assertEquals(0x4002, state(s, 7).getIntExtra("com.prilaren.cvc.PhoneState", 0));
        assertCalls("333", s);
    }

    @Test
    public void severalMatchesAreListedAndNumberTwoPicksOne() {
        Session s = session("call Ann", "number two", "confirm").listeningWithContacts();
        s.waitFor(() -> s.sawState(35));
        assertEquals(2, state(s, 6).getParcelableArrayExtra("com.prilaren.cvc.AllContact").length);
        System.out.println("SPOKEN3 " + s.spoken());
        assertCalls("5559876", s);
    }

    @Test
    public void tapOnTheListedMatchCallsIt() {
        Session s = session("call Ann");
        s.holdIn(6);
        s.listeningWithContacts();
        tap(s, R.id.NBEST_LIST, 1);
        assertCalls("5559876", s);
    }

    @Test
    public void tapOnAPhoneNumberCallsIt() {
        Session s = session("call Bob Ray");
        s.holdIn(6);
        s.listeningWithContacts();
        tap(s, R.id.MPHONE_LIST, 1);
        System.out.println("SPOKEN5 " + s.spoken());
        assertCalls("222", s);
    }

    @Test
    public void lookForListsContactsAndATapOpensOne() {
        Session s = session("look for Ann");
        s.holdIn(25);
        s.listeningWithContacts();
        tap(s, R.id.LIST, 1);
        Intent view = started(s);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.contacts/contacts/8", view.getDataString());
    }
}
