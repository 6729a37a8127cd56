/*
 * Checks the dialer codes that switch file logging and wave recording. The manifest's receiver
 * gets each code and writes logstate.bin, two bytes: the first follows the log switch, the second
 * the wave switch, as the byte pairs and Logger checks show. Last, a new process is simulated by
 * writing the file and resetting settingsLoaded, and starting the service reads the choice back.
 */
package com.prilaren.voicecommander;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;

import com.prilaren.utility.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogStateReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the dialer's code as Android does: to the receiver the manifest names for it. */
    private byte[] dial(String code) throws Exception {
        // The receiver is found through the package manager from the manifest and must be the only
        // match; it is created by reflection and called directly, and the file is read after it
        // returns.
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        return Files.readAllBytes(new File(app.getFilesDir(), "logstate.bin").toPath());
    }

    @Test
    public void secretCodesSwitchTheLogAndWaveFilesAndAreReadAtStart() throws Exception {
        Session session = new Session();
        // Log on gives {1, 0} and shows a toast; the process is then killed.
        assertArrayEquals(new byte[] {1, 0}, dial("2825641"));
        assertTrue(Logger.isLogToFileEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("terminated"));
        // the process ends 3 s later (Robolectric's Process shadow only records it)
        session.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        // Wave on keeps the log byte: {1, 1}; log off then gives {0, 1}, and wave off {0, 0}.
        assertArrayEquals(new byte[] {1, 1}, dial("2829281"));
        assertTrue(Logger.isWaveToFileEnabled());
        assertArrayEquals(new byte[] {0, 1}, dial("2825640"));
        assertArrayEquals(new byte[] {0, 0}, dial("2829280"));
        assertFalse(Logger.isLogToFileEnabled() || Logger.isWaveToFileEnabled());

        // a new process reads the choice when the service starts
        Files.write(new File(app.getFilesDir(), "logstate.bin").toPath(), new byte[] {0, 1});
        // Reset so the next start reads the file again instead of keeping the values already
        // loaded.
        ReflectionHelpers.setStaticField(LogStateReceiver.class, "settingsLoaded", false);
        session.start(false);
        session.close();
        assertTrue(Logger.isWaveToFileEnabled());
        assertFalse(Logger.isLogToFileEnabled());
        // Logger's switches are reached through static calls, so the wave flag is cleared for
        // later tests.
        Logger.setWaveToFile(false);
    }
}
