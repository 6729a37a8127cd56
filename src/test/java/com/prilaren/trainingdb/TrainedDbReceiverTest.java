/*
 * Checks that the trained-data store picks up a language that appears after the store was
 * obtained. A library file named for a new language code is created and the engine is switched to
 * that code. The store then has no voice-tag table until ACTION_REINIT_DB is broadcast locally and
 * the main looper has run.
 */
package com.prilaren.trainingdb;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.daemon.Fixtures;
import com.prilaren.engine.VCUtil;
import com.prilaren.voicecommander.VoiceCommanderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrainedDbReceiverTest {
    /** A language that comes after the store opened gets its voice-tag table on ACTION_REINIT_DB. */
    @Test
    public void reinitDbCreatesTheTableOfANewLanguage() throws Exception {
        Fixtures.setUp();
        // The store is fetched before the language file exists and before the language is chosen,
        // so it opened without that language.
        TrainedDataStore store = VoiceCommanderApplication.getDataProvider(Fixtures.app);
        new File(LangResourceHelper.libDir, "libLexMgr.0C09.so").createNewFile();
        VCUtil.specifyLanguage((short) 0x0C09);
        // A null cursor is how the store reports that the current language has no table yet.
        assertNull(store.query(TrainedContract.trainedUri, null, null));

        LocalBroadcastManager.getInstance(Fixtures.app).sendBroadcast(new Intent(ActionNames.ACTION_REINIT_DB));
        // LocalBroadcastManager delivers on the main looper, so the receiver has not run until the
        // looper is idled; without this the second query would still return null.
        shadowOf(Looper.getMainLooper()).idle();
        Cursor table = store.query(TrainedContract.trainedUri, null, null);
        assertNotNull(table);
        // The cursor is closed so the test leaves no open database cursor.
        table.close();
    }
}
