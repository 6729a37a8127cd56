package com.prilaren.voicecommander;

import com.prilaren.cvc.config.ActionNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoiceSessionTest {
    @Test
    public void refusedLicenceEndsInError105() {
        Session s = new Session().start();
        s.waitFor(() -> s.lastBroadcast(ActionNames.ACTION_SHOW_ERROR) != null);
        assertEquals(105, s.lastBroadcast(ActionNames.ACTION_SHOW_ERROR).getIntExtra("com.prilaren.cvc.ErrorCode", 0));
    }

    @Test
    public void greetsListensAndEndsAfterSilence() {
        Session s = new Session().listening();
        s.waitFor(() -> s.sawState(21));
        assertTrue(s.spoken(), s.spoken().startsWith("#228"));
        assertNotNull(s.lastBroadcast(ActionNames.ACTION_PROGRESS_START));
        assertTrue(s.spoken(), s.spoken().endsWith("#215"));
    }
}
