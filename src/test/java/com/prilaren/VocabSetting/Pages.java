/*
 * Static helper shared by the settings-page tests. phoneData installs in-memory contact and media
 * providers and fills them, and makeDatabase then starts the Daemon and waits until every database
 * file exists. closeAll tears down the pages and the Daemon between tests. mic replaces
 * Robolectric's AudioRecord source so each new recording plays a queued phrase. The page helpers
 * open pages through the settings list's intents, tap rows and menu items, and read names, flags,
 * icons and dialog text, using waitFor to run the main looper while background threads work.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.cvc.config2.TextComparator;
import com.prilaren.daemon.Daemon;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the settings pages: phone data in Robolectric's providers, the database files
 * that the Daemon makes from it, a microphone whose every new recording hears the next phrase, and
 * the pages opened and tapped as a user would.
 */
public final class Pages {
    /** Context menu items of a voice-tag entry. */
    public static final int PLAY = 0, RECORD = 1, PLAY_TAG = 2, DELETE = 3, SELECT = 4;
    /** Options menu items of a voice-tag page ("select phone only": contacts). */
    static final int SELECT_ALL = 5, UNSELECT_ALL = 6, PHONE_ONLY = 7;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An in-memory provider: rows per path, every column a string. */
    public static class Table extends ContentProvider {
        /**
         * Rows are kept per URI path. Inserts append, while update and delete change nothing and
         * return 0.
         */
        final Map<String, List<ContentValues>> rows = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Keeps the values object itself, and returns the URI that was passed in rather than a
            // row URI.
            rows.computeIfAbsent(uri.getPath(), k -> new ArrayList<>()).add(v);
            return uri;
        }
        @Override public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
            // Selection, arguments and sort order are ignored. Every row of the path comes back in
            // insert order with only the requested columns, and a column a row lacks is null.
            MatrixCursor c = new MatrixCursor(cols);
            for (ContentValues v : rows.getOrDefault(uri.getPath(), new ArrayList<>())) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++)
                    row[i] = v.get(cols[i]);
                c.addRow(row);
            }
            return c;
        }
    }

    private static ContentValues row(Object... pairs) {
        // Takes key and value pairs and stores each value as its String.valueOf text, so 7 becomes
        // "7". An odd number of arguments throws ArrayIndexOutOfBoundsException.
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    /** Contacts: id, name, has a phone number. */
    public static final Object[][] PEOPLE = {{7, "Zoe Quinn", 1}, {3, "Ann Lee", 1}, {5, "Bob Stone", 0}, {9, "Carl Diaz", 1}};
    private static Table contacts;
    private static ServiceController<Daemon> daemon;
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** The contacts and one song, album, artist and playlist in the providers. */
    public static void phoneData(Object[]... people) {
        // setupContentProvider registers a new Table for the authority, so each call starts from
        // empty providers.
        contacts = Robolectric.setupContentProvider(Table.class, ContactsContract.AUTHORITY);
        Table media = Robolectric.setupContentProvider(Table.class, MediaStore.AUTHORITY);
        for (Object[] p : people)
            addContact(p);
        File song = new File(app().getFilesDir(), "yellow.mp3"); // the Daemon lists songs whose file exists
        try {
            song.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // One row per media table. The song row's _data is the file just made, and album_id 1
        // matches the album row's _id.
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row("_id", 1, "_data", song.getPath(),
                "_display_name", "yellow.mp3", "album", "Parachutes", "artist", "Coldplay", "title", "Yellow", "album_id", 1));
        media.insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                row("_id", 1, "album", "Parachutes", "artist", "Coldplay", "numsongs", 1));
        media.insert(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                row("_id", 1, "artist", "Coldplay", "number_of_albums", 1, "number_of_tracks", 1));
        media.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                row("_id", 1, "name", "Road trip", "_data", "/music/road.m3u"));
    }

    /** The phone data; the Daemon makes the database files from it. */
    static void makeDatabase(Object[]... people) {
        phoneData(people);
        // Started as Android would with the app's "CVC" intent
        Intent intent = new Intent(app(), Daemon.class).setAction("CVC");
        // startCommand(0, 1) passes no flags and start id 1. The files appear later, so they are
        // waited for.
        daemon = Robolectric.buildService(Daemon.class, intent).create().startCommand(0, 1);
        waitFor(Pages::filesExist);
    }

    public static void makeDatabase() {
        makeDatabase(PEOPLE);
    }

    /** Whether the Daemon has made every database file. */
    public static boolean filesExist() {
        // The types are the bit flags 1, 2, 4, 8, 16 and 32; the shift ends the loop once the type
        // reaches 64.
        for (int type = 1; type < 64; type <<= 1)
            if (!DatabaseManager.dbFileExists(app(), type))
                return false;
        return true;
    }

    /** Stops the Daemon, and runs the broadcasts it had sent. */
    static void stopDaemon() {
        // destroy runs the Daemon's onDestroy, and idle then delivers what it posted to the main
        // looper. With no Daemon only the idle runs.
        if (daemon != null)
            daemon.destroy();
        daemon = null;
        idle();
    }

    /** Adds a contact {id, name, has phone}; the provider tells its observers. */
    static void addContact(Object[] p) {
        contacts.insert(ContactsContract.Contacts.CONTENT_URI, row("_id", p[0], "display_name", p[1], "has_phone_number", p[2]));
        // Table.insert tells no one, so notifyChange alerts the observers of the contacts URI.
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    /** Each entry of the type in the database files, in name order, + when selected, - when not. */
    static String flags(int type) {
        // Sorted with TextComparator; for example, two entries give "A+;B-;" when only A is
        // selected.
        List<SearchState> list = new DatabaseManager(app()).getObjectsOfType(type, false);
        list.sort(new TextComparator());
        StringBuilder b = new StringBuilder();
        for (SearchState s : list)
            b.append(s.text).append(s.enabled ? "+;" : "-;");
        return b.toString();
    }

    /**
     * Each new recording (AudioRecord) hears the next phrase, one 16-bit sample per character (the
     * engine stand-in's encoding), then silence; "" is silence only.
     */
    public static void mic(String... phrases) {
        // Each AudioRecord gets its source once: computeIfAbsent polls the queue only for a record
        // not seen before, so later reads of one recording keep its phrase. Once the queue is
        // empty, poll gives null and the record hears silence. The weak map lets finished records
        // be collected, and it is synchronized because recording threads reach it.
        ArrayDeque<String> next = new ArrayDeque<>(Arrays.asList(phrases));
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> heard = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> heard.computeIfAbsent(record, r -> hearing(next.poll())));
    }

    private static ShadowAudioRecord.AudioRecordSource hearing(String phrase) {
        // at is a one-element array so the anonymous class can advance the read position that both
        // read methods share.
        char[] text = phrase == null ? new char[0] : phrase.toCharArray();
        int[] at = {0};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Fills all size samples, with 0 past the end of the phrase, and always reports a
                // full read.
                for (int i = 0; i < size; i++)
                    data[offset + i] = at[0] < text.length ? (short) text[at[0]++] : 0;
                return size;
            }
            @Override public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Writes with absolute puts into a little-endian duplicate, so the caller's buffer
                // keeps its position and order. size counts bytes, so size / 2 samples are
                // written; size 8 writes 4.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++)
                    out.putShort(i * 2, at[0] < text.length ? (short) text[at[0]++] : 0);
                return size;
            }
        };
    }

    /** A phrase as the 16 kHz recording hears it, so that the every-second-sample 8 kHz side hears it once. */
    public static String at16k(String phrase) {
        // Doubles each character, so "ab" becomes "aabb".
        StringBuilder b = new StringBuilder();
        for (char c : phrase.toCharArray())
            b.append(c).append(c);
        return b.toString();
    }

    /** Runs the main looper (its clock too) until the condition holds, or fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time. Each pass advances the main looper's clock by 100 ms and
        // runs what falls due, then sleeps 10 ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs what the main looper has queued. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> page, Intent intent) {
        // setup takes the activity through create, start and resume. The controller is kept so
        // closeAll can end the page.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Closes the pages that the test opened, newest first, and the Daemon, so that the pages' counts start from none. */
    public static void closeAll() {
        // Newest first, so a page opened over another goes before it. Each page goes through
        // pause, stop and destroy.
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).pause().stop().destroy();
        opened.clear();
        stopDaemon();
    }

    /** The settings list, started as the main screen's menu starts it. */
    static VocabSetting settings() {
        return start(VocabSetting.class, new Intent(app(), VocabSetting.class));
    }

    /** Taps a row of the settings list; returns the intent of the page it starts, or null. */
    static Intent tapRow(VocabSetting list, int row) {
        // The row click calls startActivity, which Robolectric records without launching, so the
        // intent is read back. It is null when the row starts nothing.
        shadowOf(list.getListView()).performItemClick(row);
        return shadowOf(list).getNextStartedActivity();
    }

    /** The voice-tag page that the settings list's row opens. */
    public static <T extends VoiceTagBase> T page(Class<T> page, int row) {
        // The settings list stays open under the page, and closeAll closes it along with the page.
        return start(page, tapRow(settings(), row));
    }

    /** The music page, started over the settings list as its row would (the row shows only with a bound player). */
    static MusicPage music() {
        settings();
        return start(MusicPage.class, new Intent(app(), MusicPage.class));
    }

    /** Picks a category in the media page's spinner. */
    static void spin(VoiceTagBase page, int position) {
        ((android.widget.Spinner) page.findViewById(com.prilaren.voicecommander.RUS.R.id.spinCategory)).setSelection(position);
        // The selection is handled through the looper, so the test waits for the page's own
        // spinnerSelection.
        waitFor(() -> page.spinnerSelection == position);
    }

    static String names(VoiceTagBase page) {
        StringBuilder b = new StringBuilder();
        // Names in list order, each followed by ';', for example "A;B;".
        for (int i = 0; i < page.tagAdapter.getCount(); i++)
            b.append(page.tagAdapter.getTagAt(i).text).append(';');
        return b.toString();
    }

    static int row(VoiceTagBase page, String name) {
        for (int i = 0; i < page.tagAdapter.getCount(); i++)
            if (page.tagAdapter.getTagAt(i).text.equals(name))
                return i;
        // A missing name fails the test rather than returning -1.
        throw new AssertionError(name + " not listed");
    }

    /**
     * Taps the entry, which opens its context menu, and picks the item with the id; false when
     * the menu has no such item or it is disabled.
     */
    public static boolean choose(VoiceTagBase page, String name, int id) {
        int row = row(page, name);
        // Passes the row's child view, which is null when that row is not laid out. The click
        // opens the context menu as an AlertDialog.
        page.tagListView.performItemClick(page.tagListView.getChildAt(row), row, row);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            if (item.getItemId() == id && item.isEnabled()) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        // An unmatched menu is dismissed, so no menu stays open for the next step.
        menu.dismiss();
        return false;
    }

    /**
     * Records a voice tag for the entry; each pass of the recording dialog hears the next phrase.
     * Returns the dialog's last message, once the dialog has closed.
     */
    public static String train(VoiceTagBase page, String name, String... passes) {
        mic(passes);
        assertTrue(choose(page, name, RECORD));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loop keeps the last end text found, and the wait ends only once one has been seen
        // and the recording dialog has closed. A take that fails returns the text VocabSetting
        // gives for IDS_TRAIN_FAILED.
        String[] ends = {"IDS_TRAIN_DONE", "IDS_TRAIN_FAILED", "IDS_MSG_TIMEOUT"};
        String[] shown = {null};
        waitFor(() -> {
            for (String end : ends)
                if (dialogText().contains(VocabSetting.getSettingString(end)))
                    shown[0] = VocabSetting.getSettingString(end);
            return shown[0] != null && !dialog.isShowing();
        });
        return shown[0];
    }

    /** Picks an item of the page's options menu, as built for it; false when absent or disabled. */
    static boolean option(VoiceTagBase page, int id) {
        // A new RoboMenu goes through onCreateOptionsMenu and then onPrepareOptionsMenu, so its
        // items carry the enabled state the page gives them now. The result is what
        // onOptionsItemSelected returns.
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        return item != null && item.isEnabled() && page.onOptionsItemSelected(item);
    }

    /** Whether the entry's row shows the voice-tag icon. */
    public static boolean showsIcon(VoiceTagBase page, String name) {
        // Builds a new row view through the adapter and takes its second child as the icon.
        ViewGroup row = (ViewGroup) page.tagAdapter.getView(row(page, name), null, page.tagListView);
        return row.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    /** The text that the latest dialog shows. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Empty when no dialog has been shown.
        return d == null ? "" : text(d.getWindow().getDecorView());
    }

    private static String text(View v) {
        // Depth-first: each TextView's text is followed by a newline. TextView subclasses such as
        // buttons count too, and their children are not searched.
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
