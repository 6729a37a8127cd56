/*
 * Enables every language row except the one at the page's selectedLangIndex; itemId is not
 * consulted.
 */
package com.prilaren.VocabSetting;

import com.prilaren.utility.EnabledChecker;

final class NotCurrentLangFilter implements EnabledChecker {
    
    final LangSettingPage page;

    
    NotCurrentLangFilter(LangSettingPage page) {
        
        this.page = page;
    }

    
    @Override
    public final boolean isEnabled(int index, int itemId) {
        
        return index != this.page.selectedLangIndex;
    }

}
