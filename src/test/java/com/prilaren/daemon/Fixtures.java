/*
 * Shared fixtures for the Daemon tests. They install an in-memory content provider under both the
 * contacts and media authorities, build rows, and add launcher apps to the shadow package manager.
 * They also route started-service intents and manifest broadcasts to the Daemon, record local
 * broadcasts, and poll conditions while driving the main looper. setUp must run first in each
 * test: it sets app, resets two static counters and replaces both providers, which every later
 * helper uses.
 */
package com.prilaren.daemon;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.voicecommander.VoiceCommanderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the Daemon tests: the contacts and media providers, launcher apps, and waiting. */
public final class Fixtures {
    public static Application app;
    public static TableProvider contacts, media;

    /** An in-memory provider: a list of rows per path; insert and delete notify the observers. */
    public static class TableProvider extends ContentProvider {
        /**
         * Rows are keyed by URI path only, so one instance serves every table under its authority.
         */
        private final Map<String, List<ContentValues>> tables = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Updates change nothing and report 0 rows.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        private List<ContentValues> rows(Uri uri) {
            // Creates an empty table on first access, so a query on a new path returns an empty
            // cursor rather than failing.
            return tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
        }

        /**
         * Selection, arguments and sort order are ignored: every row of the path is returned with
         * the requested columns, and a column missing from a row gives null. Synchronized because
         * the test thread and the Daemon's threads may reach the tables at the same time.
         */
        @Override public synchronized Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(cols);
            for (ContentValues row : rows(uri)) {
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++)
                    values[i] = row.get(cols[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            rows(uri).add(values);
            // The notification is what makes registered observers, such as the Daemon's, resync.
            getContext().getContentResolver().notifyChange(uri, null);
            // values must contain _id, because the returned URI appends it; a null _id would throw
            // here.
            return ContentUris.withAppendedId(uri, values.getAsLong("_id"));
        }

        @Override public synchronized int delete(Uri uri, String s, String[] args) {
            // Only args[0] is compared with each row's _id, and the selection text is ignored. The
            // method returns 1 if any row went, and it notifies even when none did.
            boolean gone = rows(uri).removeIf(row -> row.getAsString("_id").equals(args[0]));
            getContext().getContentResolver().notifyChange(uri, null);
            return gone ? 1 : 0;
        }
    }

    public static void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test in the shared sandbox: pages left open by other tests, and the
        // screens of an earlier test.
        setStatic(VoiceCommanderActivity.class, "createdCount", 0);
        setStatic(VoiceCommanderActivity.class, "resumedCount", 0);
        // A fresh provider for each test drops rows left by earlier tests.
        contacts = Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        media = Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Reflection reaches the private static field; the previous value is returned.
     */
    private static Object setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /**
     * Arguments alternate key and value. Every value is stored as its String form, so ints and
     * Files become text, and an odd count throws at pairs[i + 1].
     */
    public static ContentValues row(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    /**
     * Every contact added here has has_phone_number set to 1.
     */
    public static void addContact(int id, String name) {
        contacts.insert(ContactsContract.Contacts.CONTENT_URI,
                row("_id", id, "display_name", name, "has_phone_number", 1));
    }

    /**
     * Registers a main launcher activity named pkg + ".Main" with a plain label.
     */
    public static void addApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Hands the next intent that the app sent to startService for the Daemon to it, as Android would:
     * to the running one, or to a new one when running is null.
     */
    public static ServiceController<Daemon> followToDaemon(ServiceController<Daemon> running) {
        // Intents for other services are skipped and removed from the queue.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !Daemon.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(app).getNextStartedService();
        if (intent == null)
            throw new AssertionError("nothing sent to the Daemon");
        // create runs only for a new controller; startCommand with flags 0 and startId 1 is
        // delivered in both cases.
        return (running != null ? running.withIntent(intent)
                : Robolectric.buildService(Daemon.class, intent).create()).startCommand(0, 1);
    }

    /**
     * Delivers a system broadcast to the receivers that the manifest declares for it (Robolectric's
     * sendBroadcast would match them by action only, without their data schemes).
     */
    public static void broadcastToManifest(Intent intent) throws Exception {
        // Builds each receiver through its no-arg constructor and calls onReceive directly on the
        // test thread.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
    }

    /** Whether one of the next intents (startService or stopService ones) names the class. */
    public static boolean sent(Supplier<Intent> next, Class<?> component) {
        // Intents read before a match are consumed; when nothing matches, the whole queue is
        // drained.
        for (Intent intent = next.get(); intent != null; intent = next.get())
            if (intent.getComponent() != null && component.getName().equals(intent.getComponent().getClassName()))
                return true;
        return false;
    }

    /** Records the local broadcasts of the action. */
    public static List<Intent> record(String action) {
        List<Intent> got = new ArrayList<>();
        // The receiver is never unregistered, so it keeps recording until the test ends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, new IntentFilter(action));
        return got;
    }

    /** Runs the main looper and moves the clock on until the condition holds (60 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 60 s wall-clock limit. Each step runs 100 ms of looper time, then sleeps 10 ms so other
        // threads can move on.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The names stored in files/VC*.bin for the type (1 contacts, 2 apps, 4 songs, ...). */
    public static List<String> names(int type) {
        List<String> names = new ArrayList<>();
        // Names come in the order that getObjectsOfType returns them.
        for (SearchState item : new DatabaseManager(app).getObjectsOfType(type, false))
            names.add(item.text);
        return names;
    }
}
