/*
 * Turns a tap on a language row into a confirm request. A position inside langCodes that differs
 * from selectedLangIndex is stored as langIndex and dialog 1 is shown. Taps on the current
 * language, or on out-of-range positions, are ignored.
 */
package com.prilaren.VocabSetting;

import android.view.View;
import android.widget.AdapterView;

final class LangItemClickListener implements AdapterView.OnItemClickListener {
        
    final LangSettingPage page;
    
        
    LangItemClickListener(LangSettingPage page) {
        
        this.page = page;
    }
    
        
    public final void onItemClick(AdapterView parent, View view, int position, long id) {

        // If current selected item,ignore;or select item
        if ((position >= 0) && (position < this.page.langCodes.length))
            if (this.page.selectedLangIndex != position) {
                // Show confirm dialog
                this.page.langIndex = position;
                this.page.showDialog(1);
            }
    }

}
