/*
 * Applies a choice from the sensitivity dialog. The chosen index is kept on the page, and the
 * matching SENSITIVITY_LEVELS value is saved as the DigitDial CmdRejectionLevel setting. The
 * preference title is then updated and the dialog closed.
 */
package com.prilaren.VocabSetting;

import android.content.DialogInterface;

final class RejectionLevelListener implements DialogInterface.OnClickListener {
    
    final AdvSettingPage page;


    RejectionLevelListener(AdvSettingPage page) {
        
        this.page = page;
    }


    public final void onClick(DialogInterface dialog, int which) {
        
        this.page.sensitivityIndex = which;
        VocabSetting.setInt(
                "DigitDial",
                "CmdRejectionLevel",
                AdvSettingPage.SENSITIVITY_LEVELS[this.page.sensitivityIndex]);
        // Index 0 shows the sensitive label, 2 the accuracy label, and any other index, such as 1,
        // the normal label.
        if (this.page.sensitivityIndex == 0)
            this.page.sensitivityPref.setTitle(VocabSetting.getSettingString("IDS_SENSITIVE"));
        else if (this.page.sensitivityIndex == 2)
            this.page.sensitivityPref.setTitle(VocabSetting.getSettingString("IDS_ACCURACY"));
        else
            this.page.sensitivityPref.setTitle(VocabSetting.getSettingString("IDS_NORMAL"));
        dialog.dismiss();
    }

}
