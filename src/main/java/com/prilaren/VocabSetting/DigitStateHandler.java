/*
 * Handles two messages for the digit settings page. Message 0 reapplies each length spinner's
 * current enabled value through applyEnabledState, and message 1 opens the spinner whose index, 0
 * to 3, is in arg1. Other codes go to the base Handler.
 */
package com.prilaren.VocabSetting;

import android.os.Handler;
import android.os.Message;

final class DigitStateHandler extends Handler {
  final DigitSettingPage page;

  DigitStateHandler(DigitSettingPage page) {
    super();
    this.page = page;
  }

  public final void handleMessage(Message msg) {
    switch (msg.what) {
    default:
      super.handleMessage(msg);
      break;
    case 0:
    	// Each spinner is passed its own isEnabled value, so its enabled state stays the same
    	// while applyEnabledState runs again.
    	DigitSettingPage.applyEnabledState(page.spinLength1, page.spinLength1.isEnabled());
    	DigitSettingPage.applyEnabledState(page.spinLength2, page.spinLength2.isEnabled());
    	DigitSettingPage.applyEnabledState(page.spinLength3, page.spinLength3.isEnabled());
    	DigitSettingPage.applyEnabledState(page.spinLength4, page.spinLength4.isEnabled());
      break;
    case 1:
      // An arg1 outside 0 to 3 opens nothing.
      if (msg.arg1 == 0)
    	  page.spinLength1.performClick();
      else if (msg.arg1 == 1)
    	  page.spinLength2.performClick();
      else if (msg.arg1 == 2)
    	  page.spinLength3.performClick();
      else if (msg.arg1 == 3)
    	  page.spinLength4.performClick();
      break;
    }
  }
}
