/*
 * Handles the confirm dialog for a language switch. On the positive button it reads the language
 * the page stored in langIndex and builds the notice from the app title and that language's name.
 * It then asks the page to change language, sends the task to the back and closes the page. Any
 * other button does nothing.
 */
package com.prilaren.VocabSetting;

import android.content.DialogInterface;

final class LangChangeConfirmListener implements DialogInterface.OnClickListener {
        
    final LangSettingPage page;
    
        
    LangChangeConfirmListener(LangSettingPage page) {
        
        this.page = page;
    }
    
        
    public final void onClick(DialogInterface dialog, int whichButton) {
        
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // Get language code
            short langId = this.page.langCodes[this.page.langIndex];
            // Form dialog info
            String appName = VocabSetting.getString("VCStaticPrompt", "IDS_APP_TITLE");
            String msg = String.format(VocabSetting.getSettingString("IDS_LANG_CHANGED"), appName,
                    this.page.langNames[this.page.langIndex]);

            LangSettingPage.changeLanguage(this.page, langId, msg);
            this.page.moveTaskToBack(true);
            this.page.finish();
        }
    }

}
