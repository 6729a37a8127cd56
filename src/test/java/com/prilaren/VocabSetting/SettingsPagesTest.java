/*
 * Robolectric tests of the settings pages. They cover the list's rows and the page each row opens,
 * the shared strings when two lists exist, and the digit trainer's recount on resume. They also
 * cover name order and search on the contacts page, selection flags written to the database,
 * training failures, the music category spinner, and reloads on database broadcasts. Most tests
 * build the database and pages through the Pages helper, and the After method closes whatever a
 * test left open.
 */
package com.prilaren.VocabSetting;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    @After
    public void closePages() {
        // Runs after every test, failed ones included, so pages opened by one test do not carry
        // into the next.
        Pages.closeAll();
    }

    @Test
    public void settingsListShowsItsRowsAndEachOpensItsPage() {
        VocabSetting list = Pages.settings();
        ListAdapter rows = list.getListAdapter();
        StringBuilder titles = new StringBuilder();
        // Joins the row items with ';' so that the order of all rows is checked in one comparison.
        for (int i = 0; i < rows.getCount(); i++)
            titles.append(rows.getItem(i)).append(';');
        // Digit dialing is on in the language's strings; music needs a bound player; one language only
        assertEquals("Contacts;Applications;Digit trainer;Digit dial settings;Language;Advanced settings;", titles.toString());
        // Parallel to the rows above. null marks the Language row, which is disabled and starts
        // nothing when only one language exists.
        Class<?>[] pages = {ContactPage.class, ApplicationPage.class, DigitTrainPage.class, DigitSettingPage.class, null, AdvSettingPage.class};
        for (int i = 0; i < pages.length; i++) {
            Intent started = Pages.tapRow(list, i);
            if (pages[i] == null) {
                // Checks the built row view, since its enabled state is what decides whether a tap
                // does anything.
                assertFalse(rows.getView(i, null, list.getListView()).isEnabled());
                assertNull(started);
            } else {
                assertEquals(pages[i].getName(), started.getComponent().getClassName());
                // Each page receives its row's title as the TIT_PAGE extra.
                assertEquals(rows.getItem(i), started.getStringExtra("com.prilaren.VocabSetting.TIT_PAGE"));
            }
        }
    }

    @Test
    public void anOlderSettingsListClosingKeepsTheSharedStrings() {
        ActivityController<VocabSetting> first = Robolectric.buildActivity(VocabSetting.class).setup();
        ActivityController<VocabSetting> second = Robolectric.buildActivity(VocabSetting.class).setup();
        // Setting up a second list finishes the first one.
        assertTrue(first.get().isFinishing());
        // Destroying the finished first list must leave the static strings readable for the second
        // list, which is still open.
        first.pause().stop().destroy();
        assertEquals("Select", VocabSetting.getSettingString("IDS_SELECT"));
        second.pause().stop().destroy();
    }

    @Test
    public void digitTrainerCountsTheStoredScriptsEachTimeItResumes() {
        SettingPages pages = new SettingPages();
        // 3 is the digit trainer's row id in the list.
        DigitTrainPage page = pages.open(DigitTrainPage.class, 3);
        android.widget.TextView count = page.findViewById(com.prilaren.voicecommander.RUS.R.id.digitTrain_trainNum);
        // "2@0" is stored and then ""; each value is followed by pause and resume, so the page
        // recounts from what is stored at that moment. The final text therefore comes from the
        // empty value.
        for (String stored : new String[] {"2@0", ""}) { // two scripts trained, then their records deleted
            VocabSetting.setString("DigitDial", "CurrTrainIndex", stored);
            pages.pause();
            pages.resume();
        }
        // After the empty value the page shows 0/10 and the delete-model button is disabled.
        assertEquals("0/10", count.getText().toString());
        assertFalse(page.findViewById(com.prilaren.voicecommander.RUS.R.id.btnDelDigitModel).isEnabled());
        pages.close();
    }

    @Test
    public void tagPageListsInNameOrderAndSearchMovesToTheEntry() {
        Pages.makeDatabase();
        ContactPage page = Pages.page(ContactPage.class, 0);
        assertEquals("Ann Lee;Bob Stone;Carl Diaz;Zoe Quinn;", Pages.names(page));
        // "bz" is a prefix of no name, yet position 2, Carl Diaz, is selected: the entry that
        // follows Bob Stone in the order above.
        page.queryInput.setText("bz");
        // Lets the page's response to the text change run before the selection is read.
        Pages.idle();
        assertEquals(2, page.tagListView.getSelectedItemPosition());
        page.queryInput.setText("Zoe Quinn");
        Pages.idle();
        assertEquals(3, page.tagListView.getSelectedItemPosition());
    }

    @Test
    public void selectionChangesTheDatabaseFlags() {
        Pages.makeDatabase();
        ContactPage page = Pages.page(ContactPage.class, 0);
        assertTrue(Pages.option(page, Pages.UNSELECT_ALL));
        // flags(1) lists the stored type-1 entries, with '+' for enabled and '-' for disabled.
        assertEquals("Ann Lee-;Bob Stone-;Carl Diaz-;Zoe Quinn-;", Pages.flags(1));
        assertTrue(Pages.option(page, Pages.SELECT_ALL));
        assertEquals("Ann Lee+;Bob Stone+;Carl Diaz+;Zoe Quinn+;", Pages.flags(1));
        // SELECT on an entry that is already enabled turns it off, as Zoe Quinn's '-' shows.
        assertTrue(Pages.choose(page, "Zoe Quinn", Pages.SELECT));
        assertEquals("Ann Lee+;Bob Stone+;Carl Diaz+;Zoe Quinn-;", Pages.flags(1));
        // Bob Stone has no phone number
        assertTrue(Pages.option(page, Pages.PHONE_ONLY));
        // PHONE_ONLY clears Bob Stone, who has no number, and leaves Zoe Quinn off.
        assertEquals("Ann Lee+;Bob Stone-;Carl Diaz+;Zoe Quinn-;", Pages.flags(1));
        // The contact options leave type 16 alone, so Coldplay stays enabled.
        assertEquals("Coldplay+;", Pages.flags(16));
    }

    @Test
    public void aDifferentPhraseOrSilenceFailsWithThePageMessage() {
        Pages.makeDatabase();
        ContactPage page = Pages.page(ContactPage.class, 0);
        // Two different phrases for one entry fail training, and an empty recording counts as
        // silence and ends in the time-out message.
        assertEquals("Training failed.", Pages.train(page, "Ann Lee", Pages.at16k("Annie"), Pages.at16k("Andy")));
        assertEquals("Time-out: nothing was heard.", Pages.train(page, "Ann Lee", ""));
        // After both failures the entry shows no icon and its stored object is not hidden.
        assertFalse(Pages.showsIcon(page, "Ann Lee"));
        assertFalse(new DatabaseManager(page).getObject(0x10000003, true).hidden);
    }

    @Test
    public void musicSpinnerSwitchesBetweenSongsAlbumsArtistsAndPlaylists() {
        Pages.makeDatabase();
        MusicPage page = Pages.music();
        assertEquals(View.VISIBLE, page.findViewById(com.prilaren.voicecommander.RUS.R.id.spinCategory).getVisibility());
        // Spinner positions 0 to 3 show the song, the album, the artist and the playlist.
        String[] shown = {"Yellow;", "Parachutes;", "Coldplay;", "Road trip;"};
        for (int i = 0; i < shown.length; i++) {
            Pages.spin(page, i);
            assertEquals(shown[i], Pages.names(page));
        }
        // With the artist category (position 2) shown, UNSELECT_ALL clears Coldplay in type 16 but
        // leaves the album in type 8 enabled.
        Pages.spin(page, 2);
        assertTrue(Pages.option(page, Pages.UNSELECT_ALL));
        assertEquals("Coldplay-;", Pages.flags(16));
        assertEquals("Parachutes+;", Pages.flags(8));
    }

    @Test
    public void databaseUpdatesReloadTheOpenPage() {
        // With no contacts, the page hides both the list and the search box.
        Pages.makeDatabase(new Object[0][]);
        ContactPage page = Pages.page(ContactPage.class, 0);
        assertEquals(View.GONE, page.tagListView.getVisibility()); // "No contacts" instead
        assertEquals(View.GONE, page.queryInput.getVisibility());
        // The Daemon hears the contacts change, rebuilds the file and says so (DATABASE_UPDATED)
        Pages.addContact(new Object[] {11, "Dan Fox", 1});
        // The reload arrives asynchronously through the Daemon, so the test polls until the name
        // shows.
        Pages.waitFor(() -> Pages.names(page).equals("Dan Fox;"));
        assertEquals(View.VISIBLE, page.tagListView.getVisibility());
        assertEquals(View.VISIBLE, page.queryInput.getVisibility());
        // Another category's update leaves the page; ADD_ALLCOMMANDS reloads it
        Pages.stopDaemon();
        new DatabaseManager(page).setAllFlags(1, false);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(page);
        // DatabaseType 2 is not the contacts category, so the page keeps the entry it loaded,
        // which is still enabled.
        broadcasts.sendBroadcast(new Intent(ActionNames.ACTION_DATABASE_UPDATED).putExtra("com.prilaren.cvc.DatabaseType", 2));
        Pages.idle();
        assertTrue(page.tagAdapter.getTagAt(0).enabled);
        // ADD_ALLCOMMANDS reloads without a type check, so the flag cleared above now shows.
        broadcasts.sendBroadcast(new Intent(ActionNames.ACTION_ADD_ALLCOMMANDS));
        Pages.idle();
        assertFalse(page.tagAdapter.getTagAt(0).enabled);
    }
}
