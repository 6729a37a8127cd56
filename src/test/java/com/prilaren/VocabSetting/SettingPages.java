/*
 * Opens a settings page the way a user reaches it. It builds the settings list activity, clicks
 * the row whose adapter id matches, reads the intent that click started, and builds the page from
 * that intent. Every controller it builds goes onto one list, so pause and resume act on the
 * newest page and close destroys them in reverse order. The static helpers run the main looper in
 * 10 ms steps, poll a condition until it holds, and return the latest dialog once it shows.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: opens a settings page as the app does (the settings list started by its intent, a
 * tap on the page's row, the page built from the intent that the tap starts) and closes them all.
 */
public final class SettingPages {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in creation order: each list, then its page. pause and resume use the last one;
     * close uses all of them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** rowId: the row's id in VocabSetting (3 digit trainer, 4 digit settings, 5 language, 6 advanced). */
    public <T extends Activity> T open(Class<T> page, int rowId) {
        // setup runs create, start and resume, so the list has its adapter before the rows are
        // scanned.
        ActivityController<VocabSetting> hub = Robolectric.buildActivity(VocabSetting.class,
                new Intent(app, VocabSetting.class)).setup();
        opened.add(hub);
        ListView list = hub.get().getListView();
        // Matches by item id rather than position, because which rows appear can vary. rowId must
        // match some row, or no activity is started and the intent read below is null.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == rowId)
                list.performItemClick(null, i, rowId);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails when the row starts a different page than the caller asked for.
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands the page the extras that the list put there.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        opened.add(controller);
        // Runs main-thread work that the page's setup posted before the page is returned.
        idle();
        return controller.get();
    }

    /** Pauses the newest page, as leaving it does, and resumes it, as coming back does. */
    public void pause() {
        // Acts on the last controller; calling it before open throws, since the list is empty.
        opened.get(opened.size() - 1).pause();
    }

    public void resume() {
        opened.get(opened.size() - 1).resume();
    }

    /** Destroys the pages and the list, newest first. */
    public void close() {
        // Newest first, so each page goes before the list that started it. clear lets the helper
        // be reused.
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).destroy();
        opened.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds (or fails after 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the condition may wait on other threads that
        // idling alone does not drive.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // Gives other threads time to post their work between looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The newest dialog, once it shows. */
    public static AlertDialog dialog() {
        // Requires the dialog to be showing as well as to exist, so a dialog that was created but
        // is not yet shown is not returned.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
