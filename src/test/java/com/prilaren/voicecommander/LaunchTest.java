/*
 * Launches the main activity as the launcher does and checks that its screen is built and that the
 * first service it starts is VoiceCommander. The activity is then taken through pause, stop and
 * destroy.
 */
package com.prilaren.voicecommander;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherActivityStartsTheService() {
        // Built like the launcher's intent, explicit for this package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prilaren.voicecommander.RUS", VoiceCommanderActivity.class.getName());
        org.robolectric.android.controller.ActivityController<VoiceCommanderActivity> controller =
                Robolectric.buildActivity(VoiceCommanderActivity.class, launch).setup();
        VoiceCommanderActivity activity = controller.get();
        assertNotNull(activity.findViewById(com.prilaren.voicecommander.RUS.R.id.BTN_RESTART));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(VoiceCommander.class.getName(), started.getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
