/*
 * Acts as the band's host against the app's extension: the test binds ExtensionService, wraps its
 * binder in a Messenger and sends host messages through send(), whose reply handler records each
 * answer in host as "what extra". It checks the replies to start and tap, that a call said in a
 * Session dialog leaves through the band as MSG_MAKE_CALL and then MSG_REQUEST_STOP, and that a
 * tap with the activity already on screen broadcasts ACTION_START_CVC instead of starting an
 * activity. tearDown closes the session and clears the activity's static band fields.
 */
package com.prilaren.voicecommander;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.voicecommander.RUS.R;
import com.velnenor.smartwear.swr30.ExtensionService;
import com.velnenor.smartwear.swr30.SWR30;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartWearTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Session session = new Session();
    /** What the band's host got from the control: "what extra". */
    private final List<String> host = new ArrayList<>();
    /**
     * Set from onBind at the start of the test; send() needs it to be set.
     */
    private Messenger extension;

    @After
    public void tearDown() {
        session.close();
        // Static fields outlive this test instance, so they are cleared here instead of being left
        // for the next test.
        VoiceCommanderActivity.swr30Active = false;
        VoiceCommanderActivity.swr30Addon = null;
    }

    /** The host's part, as in README.md. */
    private void send(int what) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.getData().putString(SWR30.EXTRA_INSTANCE_ID, "1");
        msg.getData().putString(SWR30.EXTRA_CONTROL_NAME, Sonyswr30Addon.class.getName());
        // Replies are handled on the main looper, not inside send(), so the test waits for host to
        // reach a size instead of reading it right after sending.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                Bundle data = m.getData();
                // Example: the dial reply is recorded as MSG_MAKE_CALL + " tel:5551234". A message
                // with none of these extras gives its what and a trailing space, which is why the
                // request-stop check expects the space.
                host.add(m.what + " " + (m.what == SWR30.MSG_SHOW_IMAGE ? data.getInt(SWR30.EXTRA_RESOURCE_ID)
                        : m.what == SWR30.MSG_MAKE_CALL ? data.getString(SWR30.EXTRA_URI)
                        : m.what == SWR30.MSG_SET_AUTO_STOP_MODE ? data.getInt(SWR30.EXTRA_MODE) : ""));
            }
        });
        extension.send(msg);
    }

    @Test
    public void theBandShowsTheIconLaunchesOrRestartsTheAppAndPlacesCalls() throws Exception {
        Intent bind = new Intent(SWR30.ACTION_BIND).setPackage(app.getPackageName());
        // onBind is called directly on the created service, so the binder it returns must belong
        // to a Messenger for this wrapper to reach it.
        extension = new Messenger(Robolectric.buildService(ExtensionService.class, bind).create().get().onBind(bind));
        send(SWR30.MSG_START);
        session.waitFor(() -> host.size() == 1);
        assertEquals(SWR30.MSG_SHOW_IMAGE + " " + R.drawable.swr30_grayscale_icon, host.get(0));

        send(SWR30.MSG_TAP);
        session.waitFor(() -> host.size() == 2);
        assertEquals(SWR30.MSG_SET_AUTO_STOP_MODE + " 0", host.get(1));
        // The tap first answers with the auto-stop mode and then starts an activity.
        // getNextStartedActivity consumes that start, so the later assertNull sees only starts
        // made after it.
        session.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.prilaren.cvc.VoiceCommanderActivity", launch.getComponent().getClassName());
        // The launch intent names an activity alias, and resolving it shows that the alias targets
        // the real activity class.
        assertEquals(VoiceCommanderActivity.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.targetActivity);

        // a call placed while the band is active goes through the band
        session.say("dial number", "5551234", "yes");
        session.startLicensed();
        // Four replies: the two above, then the call and the stop request that follows it.
        session.waitFor(() -> host.size() == 4);
        assertEquals(SWR30.MSG_MAKE_CALL + " tel:5551234", host.get(2));
        assertEquals(SWR30.MSG_REQUEST_STOP + " ", host.get(3));
        session.close();

        // with the app on screen, a tap restarts its session
        List<Intent> starts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                starts.add(intent);
            }
        }, new IntentFilter(ActionNames.ACTION_START_CVC));
        // setClass points the alias intent at the real class, since buildActivity instantiates
        // that class.
        ActivityController<VoiceCommanderActivity> activity = Robolectric.buildActivity(VoiceCommanderActivity.class,
                launch.setClass(app, VoiceCommanderActivity.class)).setup();
        session.waitFor(() -> !starts.isEmpty());
        // Setting up the activity already broadcasts a start, so the count is taken after setup
        // and the tap must add one more.
        int before = starts.size();
        send(SWR30.MSG_TAP);
        session.waitFor(() -> starts.size() > before);
        assertNull(shadowOf(app).getNextStartedActivity());
        activity.pause().stop().destroy();
    }
}
