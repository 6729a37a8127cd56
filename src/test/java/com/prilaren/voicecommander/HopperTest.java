/*
 * Checks that recognised commands are forwarded to the external hopper client service in order.
 * The application's bind to the client's component is answered by a stub: connectServer always
 * succeeds and sendMessage records "module command". The session says one phrase, starts licensed
 * and waits for state 21 before comparing what the stub received.
 */
package com.prilaren.voicecommander;

import android.content.ComponentName;
import android.os.IBinder;

import com.prilaren.CVCHopperClient.CVCHopperClientServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HopperTest {
    private final Session session = new Session();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void eachRecognisedCommandGoesToTheHopperClientInOrder() {
        List<String> received = new ArrayList<>();
        // Registered before startLicensed, so that the service's bind to the client finds the
        // stub.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.prilaren.CVCHopperClient", "com.prilaren.CVCHopperClient.ClientService"),
                new CVCHopperClientServiceStub() {
                    @Override
                    public IBinder asBinder() {
                        return this;
                    }

                    @Override
                    public boolean connectServer(String ip, int port, int timeoutSec, String name) {
                        return true;
                    }

                    @Override
                    public boolean sendMessage(String module, String command) {
                        received.add(module + " " + command);
                        return true;
                    }
                });
        // The phrase is queued before the session starts listening.
        session.say("what time is it");
        session.startLicensed();
        session.waitFor(() -> session.service.state == 21);
        // Two messages, the say-command one first and the time command second; each command
        // argument arrives as null and is recorded as the text "null".
        assertEquals("[#CVC_SAYCOMMAND null, #IDS_CMD_TIME null]", received.toString());
    }
}
