/*
 * Drives the VoiceCommander service from another app's side, through its binder wrapped in a
 * proxy, to check that start, stopAction, getActivityState and destroy all reach the service. Each
 * step waits on state broadcast counts that Session collects, and every phrase goes through the
 * fake microphone.
 */
package com.prilaren.voicecommander;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {
    private final Session session = new Session();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void anotherAppStartsAndStopsSessionsThroughTheBinder() throws Exception {
        // The phrase is queued before start, so the microphone already holds it when the session
        // starts listening.
        session.say("what time is it");
        VoiceCommander service = session.startLicensed();
        session.waitFor(() -> service.state == 21);
        // another app's side: the binder it gets from bindService, marshalled through the proxy
        IVoiceCommanderService remote = new VoiceCommanderServiceProxy(service.onBind(new Intent()));
        assertTrue(remote.getActivityState());

        session.say("what time is it");
        remote.start(false);
        // After the second phrase, the service must have reached state 29 twice and come back to
        // state 21.
        session.waitFor(() -> session.count(29) == 2 && service.state == 21);

        remote.start(false);
        session.waitFor(() -> session.count(3) == 3);
        remote.stopAction();
        assertFalse(remote.getActivityState());
        session.say("what time is it");
        // After stopAction, a phrase heard over half a second must not add a third state 29
        // broadcast.
        session.idle(500);
        assertEquals(2, session.count(29));

        remote.destroy();
        // destroy over the binder must end in the service stopping itself.
        session.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
