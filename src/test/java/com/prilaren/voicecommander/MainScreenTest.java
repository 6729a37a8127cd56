/*
 * Drives VoiceCommanderActivity without the real service. state() and error() send the same local
 * broadcasts the service sends, and a recorder keeps the short name of each action the screen
 * sends back. launch() registers the recorder once, builds the activity through setup and idles
 * the main looper. tearDown closes every controller still alive and the service if one was built,
 * then unregisters the recorder. The activity's static counts are reset before each test.
 */
package com.prilaren.voicecommander;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.utility.SmsManager;
import com.prilaren.voicecommander.RUS.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen driven by the service's local broadcasts, its buttons, menu and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, so that long lines wrap
public class MainScreenTest {
    /**
     * Every controller built, so tearDown can close the ones left open.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the part after the last dot is kept, so tests compare short names such as
            // KILL_SERV.
            sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private LocalBroadcastManager lbm;
    private ServiceController<VoiceCommander> service;

    private VoiceCommanderActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prilaren.voicecommander.RUS", VoiceCommanderActivity.class.getName());
        // Registered at the first launch only; later launches in the same test reuse it, so each
        // broadcast is recorded once.
        if (lbm == null) {
            lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
            IntentFilter filter = new IntentFilter();
            for (String a : new String[] {ActionNames.ACTION_START_CVC, ActionNames.ACTION_STOP_CVC,
                    ActionNames.ACTION_ACTIVITY_RESUME, ActionNames.ACTION_ACTIVITY_PAUSE,
                    ActionNames.ACTION_ACTIVITY_DESTROY, ActionNames.ACTION_KILL_SERV, ActionNames.ACTION_READ_SMS})
                filter.addAction(a);
            lbm.registerReceiver(recorder, filter);
        }
        ActivityController<VoiceCommanderActivity> c = Robolectric.buildActivity(VoiceCommanderActivity.class, launch);
        controllers.add(c);
        VoiceCommanderActivity activity = c.setup().get();
        // Idling runs what setup posted, such as the broadcasts the lifecycle test counts.
        idle();
        return activity;
    }

    @Before
    public void forgetActivitiesLeftOpen() {
        // the counts are static: an activity another test left resumed would count as a page up
        ReflectionHelpers.setStaticField(VoiceCommanderActivity.class, "resumedCount", 0);
        ReflectionHelpers.setStaticField(VoiceCommanderActivity.class, "createdCount", 0);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers)
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        if (service != null)
            service.destroy();
        if (lbm != null)
            lbm.unregisterReceiver(recorder);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As VoiceCommander.changeUiState sends a state. */
    private void state(int state, Bundle bundle) {
        Intent intent = new Intent(ActionNames.ACTION_CHANGE_STATE);
        // The state goes into the caller's bundle, so state-specific extras travel in the same
        // intent.
        bundle.putInt("com.prilaren.cvc.State", state);
        intent.putExtras(bundle);
        lbm.sendBroadcast(intent);
        idle();
    }

    private void state(int state) {
        state(state, new Bundle());
    }

    /** As VoiceCommander.sendError sends an error. */
    private void error(int code, Parcelable extra) {
        Intent intent = new Intent(ActionNames.ACTION_SHOW_ERROR);
        intent.putExtra("com.prilaren.cvc.ErrorCode", code);
        // The extra object is added only when given.
        if (extra != null)
            intent.putExtra("com.prilaren.cvc.ExtraObject", extra);
        lbm.sendBroadcast(intent);
        idle();
    }

    private static Bundle bundle(Object... kv) {
        Bundle b = new Bundle();
        // Reads key-value pairs and prefixes each key: bundle("SmsNum", 3) puts the int 3 under
        // "com.prilaren.cvc.SmsNum". A value of no listed type, null included, is put as a
        // Parcelable, so "StringValue", null stores null. An odd argument count overruns the
        // array.
        for (int i = 0; i < kv.length; i += 2) {
            String k = "com.prilaren.cvc." + kv[i];
            Object v = kv[i + 1];
            if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof String) b.putString(k, (String) v);
            else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else if (v instanceof int[]) b.putIntArray(k, (int[]) v);
            else if (v instanceof String[]) b.putStringArray(k, (String[]) v);
            else if (v instanceof Parcelable[]) b.putParcelableArray(k, (Parcelable[]) v);
            else b.putParcelable(k, (Parcelable) v);
        }
        return b;
    }

    private static VCPhoneNumber number(String digits, int type) {
        VCPhoneNumber n = new VCPhoneNumber();
        n.setNumber(digits);
        n.setType(type);
        return n;
    }

    private static String text(VoiceCommanderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String allText(View v) {
        // Depth-first: every TextView's text followed by a newline, so a dialog's whole decor view
        // can be searched.
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += allText(((ViewGroup) v).getChildAt(i));
        return s;
    }

    private static boolean shown(VoiceCommanderActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void assertExamples(VoiceCommanderActivity a) {
        assertTrue(shown(a, R.id.TEXT_COMMAND) && shown(a, R.id.BTN_RESTART) && !shown(a, R.id.TEXT_MESSAGE));
        // The examples' text is read from the view's private field "text" by reflection.
        assertTrue(ReflectionHelpers.<String>getField(a.findViewById(R.id.TEXT_COMMAND), "text").startsWith("Say a command"));
    }

    @Test
    public void screenFollowsInitExamplesDigitsAndContacts() {
        VoiceCommanderActivity a = launch();
        // After states 1 and 2 the "Initializing..." dialog shows; state 3 closes it and shows the
        // examples.
        state(1);
        state(2);
        Dialog init = ShadowDialog.getLatestDialog();
        assertTrue(init.isShowing() && allText(init.getWindow().getDecorView()).contains("Initializing..."));
        state(3);
        assertFalse(init.isShowing());
        assertExamples(a);
        state(10);
        assertTrue(text(a, R.id.TEXT_MESSAGE).startsWith("Say the phone number."));
        state(12, bundle("StringValue", "5551234", "AllPhoneNumber",
                new Parcelable[] {number("5551234", 2), number("5551284", 2)}));
        // Two numbers give two rows.
        assertEquals(2, ((ListView) a.findViewById(R.id.DIGIT_LIST)).getAdapter().getCount());
        assertTrue(shown(a, R.id.DIGIT_LIST) && text(a, R.id.TEXT_MESSAGE).contains("5551234"));
        state(4);
        assertExamples(a);
        VCContact ann = new VCContact();
        ann.setName("Ann Lee");
        ann.addPhoneNumber(number("111", 1));
        ann.addPhoneNumber(number("222", 4));
        state(6, bundle("PhoneState", 0x8005, "ContactName", "Ann Lee", "AllContact", new Parcelable[] {ann}));
        // The one contact's two numbers fill two rows.
        assertEquals(2, ((ListView) a.findViewById(R.id.MPHONE_LIST)).getAdapter().getCount());
        assertTrue(text(a, R.id.TEXT_MESSAGE).contains("Ann Lee"));
        state(7, bundle("PhoneState", 0x2004, "ContactName", "Ann Lee", "AllContact", new Parcelable[] {ann}));
        assertTrue(text(a, R.id.TEXT_MESSAGE).contains("has no mobile number"));
        // An empty contact still counts as a row.
        state(25, bundle("AllContact", new Parcelable[] {ann, new VCContact()}));
        assertEquals(2, ((ListView) a.findViewById(R.id.LIST)).getAdapter().getCount());
        assertEquals("Select", text(a, R.id.TEXT_MESSAGE));
        state(36);
        assertExamples(a);
        // The activity keeps the last state in menuMode.
        assertEquals(36, a.menuMode);
        state(21);
        // State 21 finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "w140dp")
    public void examplesWrapOnANarrowScreenBetweenWords() {
        VoiceCommanderActivity a = launch();
        state(3);
        String lines = "";
        // Each text block's private "lines" are joined, one block per line of the result; more
        // than one line with "call" whole in quotes shows the wrap fell between words.
        for (Object block : ReflectionHelpers.<Object[]>getField(a.findViewById(R.id.TEXT_COMMAND), "blocks"))
            lines += String.join("", ReflectionHelpers.<String[]>getField(block, "lines")) + "\n";
        assertTrue(lines, lines.split("\n").length > 1 && lines.contains("\"call\""));
    }

    @Test
    public void screenFollowsListsHintsTimeAndMessages() {
        VoiceCommanderActivity a = launch();
        ApplicationInfo mail = new ApplicationInfo();
        mail.name = "Mail";
        mail.packageName = "com.x";
        // The application list travels under the AllContact key.
        state(50, bundle("StringValue", "Mail", "AllContact", new Parcelable[] {mail, new ApplicationInfo()}));
        assertEquals(2, ((ListView) a.findViewById(R.id.NBEST_LIST)).getAdapter().getCount());
        assertEquals("Mail", text(a, R.id.TEXT_MESSAGE));
        // Here ContactName carries a String array and PhoneState an int array.
        state(52, bundle("StringValue", "Abbey Road", "ContactName", new String[] {"Abbey Road", "Help"},
                "PhoneState", new int[] {8, 16}));
        assertEquals(2, ((ListView) a.findViewById(R.id.NBEST_LIST)).getAdapter().getCount());
        assertTrue(text(a, R.id.TEXT_MESSAGE).contains("Playing") && text(a, R.id.TEXT_MESSAGE).contains("Abbey Road"));
        state(38);
        assertEquals("Music paused.", text(a, R.id.TEXT_MESSAGE));
        state(41);
        assertEquals("Next song.", text(a, R.id.TEXT_MESSAGE));
        state(37, bundle("MusicIsEmpty", true));
        assertEquals("No music was found.", text(a, R.id.TEXT_MESSAGE));
        state(31, bundle("StringValue", "5550000"));
        assertTrue(text(a, R.id.TEXT_MESSAGE).contains("5550000"));
        state(32, bundle("StringValue", null));
        assertEquals("Call history.", text(a, R.id.TEXT_MESSAGE));
        state(29, bundle("StringValue", "10:30 AM"));
        assertTrue(text(a, R.id.TEXT_MESSAGE).startsWith("It is") && text(a, R.id.TEXT_MESSAGE).contains("10:30 AM"));
        state(56, bundle("SmsNum", 3));
        assertTrue(text(a, R.id.TEXT_MESSAGE).contains("3") && text(a, R.id.TEXT_MESSAGE).contains("new messages"));
        state(56, bundle("SmsNum", 0));
        assertEquals("You have no new messages.", text(a, R.id.TEXT_MESSAGE));
        Parcel p = Parcel.obtain();
        p.writeLong(1);
        p.writeString("5550000");
        p.writeString("Bob");
        p.writeString("See you");
        // Reset to 0 so the creator reads from the first value written.
        p.setDataPosition(0);
        Parcelable sms = (Parcelable) SmsManager.SmsItem.CREATOR.createFromParcel(p);
        // SmsIndex counts from 0: index 2 of 3 shows "Message 3", and being the last it disables
        // the next button.
        state(57, bundle("SmsNum", 3, "SmsIndex", 2, "SmsItem", sms));
        String shown = text(a, R.id.TEXT_MESSAGE_EX);
        assertTrue(shown, shown.contains("Message 3") && shown.contains("From:\tBob") && shown.endsWith("See you"));
        assertFalse(a.findViewById(R.id.BTN_SMS_NEXT).isEnabled());
        a.findViewById(R.id.BTN_SMS_PREV).performClick();
        idle();
        // The previous button sends READ_SMS.
        assertEquals("READ_SMS", sent.get(sent.size() - 1));
        state(35);
        assertTrue(a.isFinishing());
    }

    @Test
    public void progressBarFollowsProgressBroadcasts() {
        VoiceCommanderActivity a = launch();
        ProgressBar bar = a.findViewById(R.id.PROGRESS);
        Intent max = new Intent(ActionNames.ACTION_SET_PROGRESS_MAX).putExtra("com.prilaren.cvc.ProgressValue", 100);
        lbm.sendBroadcast(max);
        // The maximum is sent before the start, so the bar is at 1 of 100 once idled.
        lbm.sendBroadcast(new Intent(ActionNames.ACTION_PROGRESS_START));
        idle();
        assertEquals(100, bar.getMax());
        assertEquals(1, bar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // 400 ms later the bar has moved five more steps, to 6.
        assertEquals(6, bar.getProgress());
        lbm.sendBroadcast(new Intent(ActionNames.ACTION_PROGRESS_STOP));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // After the stop, another 400 ms leaves the bar at 0.
        assertEquals(0, bar.getProgress());
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void errorsOpenTheirDialogsAndToasts() {
        VoiceCommanderActivity a = launch();
        error(2, null);
        assertEquals("The test recording could not be played.", latestMessage());
        error(101, null);
        assertEquals("There is no test command.", latestMessage());
        error(102, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The recognizer could not be created.", latestMessage());
        // Closing this error's dialog with the positive button leaves the screen open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing() || a.isFinishing());
        error(103, null);
        assertEquals("The trial period has expired.", latestMessage());
        error(201, null);
        assertEquals("The trial version only supports dial-up to the home.", latestMessage());
        error(5, null);
        assertEquals("System failure.", latestMessage());
        // This error's positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());

        VoiceCommanderActivity b = launch();
        // Errors 7 and 8 show a toast instead of a dialog and finish the activity; error 8 names
        // the app from its ParcelAppInfo.
        error(7, null);
        assertEquals("The music player could not be started.", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
        VoiceCommanderActivity c = launch();
        error(8, new VoiceCommander.ParcelAppInfo("Mail", null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("could not be started."));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mail"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void licenceFailureDialogEndsTheService() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        VoiceCommanderActivity a = launch();
        service = Robolectric.buildService(VoiceCommander.class).create();
        // the stand-in refuses once the command loader has waited its 5 s for the Daemon
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !latestDialogSays("licence");) {
            idle();
            sleep();
        }
        assertTrue(latestMessage(), latestMessage().startsWith("The licence check failed. Code: "));
        sent.clear();
        // The positive button sends KILL_SERV alone, finishes the screen and stops the service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("KILL_SERV"), sent);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        VoiceCommanderActivity b = launch();
        error(105, null);
        sent.clear();
        // Cancelling the licence error's dialog has the same effect as its button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(Arrays.asList("KILL_SERV"), sent);
        assertTrue(b.isFinishing());
    }

    private static boolean latestDialogSays(String word) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && shadowOf(d).getMessage() != null && shadowOf(d).getMessage().toString().contains(word);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void restartAndFloatingButtons() {
        VoiceCommanderActivity a = launch();
        View restart = a.findViewById(R.id.BTN_RESTART);
        // Clicks are made after 600 ms of looper time; two quick clicks send START_CVC only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        sent.clear();
        restart.performClick();
        restart.performClick();
        idle();
        assertEquals(Arrays.asList("START_CVC"), sent);
        ProgressBar bar = a.findViewById(R.id.PROGRESS);
        bar.setMax(100);
        bar.setProgress(95);
        // While the bar stands at 95 of 100, a click sends nothing, so the count stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        restart.performClick();
        idle();
        assertEquals(1, sent.size());

        VoiceCommanderApplication app = (VoiceCommanderApplication) a.getApplication();
        boolean before = app.showFloatingButton;
        while (shadowOf(app).getNextStartedService() != null);
        // A click flips the application flag and the saved preference, and starts the Daemon with
        // action ChangeFloating; a second click restores the flag.
        a.findViewById(R.id.BTN_FLOATING_BUTTON).performClick();
        assertEquals(!before, app.showFloatingButton);
        assertEquals(!before, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Display floating button", before));
        Intent daemon = shadowOf(app).getNextStartedService();
        assertEquals("ChangeFloating", daemon.getAction());
        assertEquals(com.prilaren.daemon.Daemon.class.getName(), daemon.getComponent().getClassName());
        a.findViewById(R.id.BTN_FLOATING_BUTTON).performClick();
        assertEquals(before, app.showFloatingButton);
    }

    @Test
    public void menuInStates3And36OpensSettingsHelpAndAbout() {
        VoiceCommanderActivity a = launch();
        state(10);
        RoboMenu menu = new RoboMenu(a);
        // In state 10 the menu is empty; in state 3 it has three items.
        a.onPrepareOptionsMenu(menu);
        assertEquals(0, menu.size());
        state(3);
        a.onPrepareOptionsMenu(menu);
        assertEquals(3, menu.size());
        assertEquals("Settings", menu.getItem(0).getTitle());
        a.onOptionsItemSelected(menu.getItem(0));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(VocabSetting.class.getName(), settings.getComponent().getClassName());
        ActivityController<VocabSetting> list = Robolectric.buildActivity(VocabSetting.class, settings);
        controllers.add(list);
        // Six rows, with no Music row since no player is installed.
        assertEquals(6, list.setup().get().getListAdapter().getCount()); // no player installed: no Music row

        // Help and About are found by their ids, Menu.FIRST + 1 and Menu.FIRST + 2.
        a.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals("com.prilaren.cvc.CVCHelp", help.getComponent().getClassName());
        // The intent names an alias class; the manifest resolves it to CVCHelp as its target
        // activity.
        assertEquals(CVCHelp.class.getName(), a.getPackageManager().resolveActivity(help, 0).activityInfo.targetActivity);
        ActivityController<CVCHelp> page = Robolectric.buildActivity(CVCHelp.class, help);
        controllers.add(page);
        WebView web = (WebView) ((ViewGroup) page.setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/htm/VC_NoM.0409.htm", shadowOf(web).getLastLoadedUrl());

        state(36);
        a.onPrepareOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(Menu.FIRST + 2));
        ActivityController<About> about = Robolectric.buildActivity(About.class, shadowOf(a).getNextStartedActivity());
        controllers.add(about);
        ViewGroup texts = (ViewGroup) ((ViewGroup) about.setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // The About screen's second and third children are its title and the privacy-policy text.
        assertEquals("Voice Commander", ((TextView) texts.getChildAt(1)).getText().toString());
        assertTrue(((TextView) texts.getChildAt(2)).getText().toString().startsWith("Privacy policy"));
    }

    @Test
    public void lifecycleSendsResumePauseAndDestroy() {
        sent.clear();
        VoiceCommanderActivity a = launch();
        // Resuming sends ACTIVITY_RESUME then START_CVC; pausing sends STOP_CVC then
        // ACTIVITY_PAUSE; destroying sends ACTIVITY_DESTROY.
        assertEquals(Arrays.asList("ACTIVITY_RESUME", "START_CVC"), sent);
        ActivityController<?> c = controllers.get(0);
        sent.clear();
        c.pause();
        idle();
        assertEquals(Arrays.asList("STOP_CVC", "ACTIVITY_PAUSE"), sent);
        sent.clear();
        c.stop().destroy();
        idle();
        assertEquals(Arrays.asList("ACTIVITY_DESTROY"), sent);

        VoiceCommanderActivity b = launch();
        // A voice-command intent delivered to a running activity finishes it.
        controllers.get(1).newIntent(new Intent(Intent.ACTION_VOICE_COMMAND));
        assertTrue(b.isFinishing());
    }
}
