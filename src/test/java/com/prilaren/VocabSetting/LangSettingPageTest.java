/*
 * Robolectric test of the language page. A second language's library file is placed beside the
 * shipped one, so the page lists two languages and disables the current one. After the other is
 * confirmed, the page sends exactly one local broadcast with its code and prompt, then finishes.
 */
package com.prilaren.VocabSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.voicecommander.RUS.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LangSettingPageTest {
    private final SettingPages pages = new SettingPages();

    @After
    public void closePages() {
        pages.close();
    }

    @Test
    public void listsTheEngineLanguagesGreysTheCurrentOneAndSendsTheConfirmedChoice() throws Exception {
        // A second language's engine data beside the shipped 0409 one, where the start-up copy puts it.
        assertTrue(new File(LangResourceHelper.libDir, "libLexMgr.0407.so").createNewFile());
        // Collects every ACTION_CHANGE_LANGUAGE broadcast sent through LocalBroadcastManager so
        // the test can count them.
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(pages.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(ActionNames.ACTION_CHANGE_LANGUAGE));

        // Opened after the file and the receiver exist, so its list has both languages and its
        // broadcast is caught.
        LangSettingPage page = pages.open(LangSettingPage.class, 5);
        assertEquals("Current language: English (United States)",
                ((TextView) page.findViewById(R.id.textCurLang)).getText().toString());
        ListView list = page.findViewById(R.id.listLangSet);
        assertEquals(2, list.getAdapter().getCount());
        // The row order follows langCodes, so the current row's index is worked out rather than
        // assumed. It is 0 when 0x0409 comes first, else 1, and the other row is 1 minus that.
        int current = page.langCodes[0] == 0x0409 ? 0 : 1, other = 1 - current;
        assertFalse(list.getAdapter().getView(current, null, list).isEnabled());
        assertTrue(list.getAdapter().getView(other, null, list).isEnabled());

        // Tapping the disabled current row opens no dialog. Tapping the other row opens the
        // confirmation, whose positive button sends the broadcast.
        list.performItemClick(null, current, current);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        list.performItemClick(null, other, other);
        SettingPages.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingPages.idle();
        assertEquals(1, sent.size());
        assertEquals(0x0407, sent.get(0).getIntExtra("com.prilaren.cvc.LanguageCode", 0));
        // The 0409 texts hold no name for 0407.
        assertEquals("Voice Commander now uses .", sent.get(0).getStringExtra("com.prilaren.cvc.LanguagePrompt"));
        assertTrue(page.isFinishing());
    }
}
