/*
 * Stores the no-constraint checkbox as 1 or 0, then disables all four length spinners while it is
 * checked and re-enables them when it is cleared.
 */
package com.prilaren.VocabSetting;

import android.view.View;

final class NoConstraintClickListener implements View.OnClickListener {
  final DigitSettingPage page;

  NoConstraintClickListener(DigitSettingPage page) {
    this.page = page;
  }

  public final void onClick(View view) {
    boolean isChecked = this.page.noConstraintBox.isChecked();
    VocabSetting.setInt("DigitDial", "NoConstraint", isChecked ? 1 : 0);
    // Each spinner takes the inverse of the box, so checking it locks every length choice.
    DigitSettingPage.applyEnabledState(this.page.spinLength1, !isChecked);
    DigitSettingPage.applyEnabledState(this.page.spinLength2, !isChecked);
    DigitSettingPage.applyEnabledState(this.page.spinLength3, !isChecked);
    DigitSettingPage.applyEnabledState(this.page.spinLength4, !isChecked);
  }
}
