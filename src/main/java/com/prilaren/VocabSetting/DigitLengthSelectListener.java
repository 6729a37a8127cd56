/*
 * Stores the chosen spinner position under DigitDial, with the key picked by which of the page's
 * four length spinners fired; events from any other spinner are ignored.
 */
package com.prilaren.VocabSetting;

import android.view.View;
import android.widget.AdapterView;

final class DigitLengthSelectListener implements AdapterView.OnItemSelectedListener {
  final DigitSettingPage page;

  DigitLengthSelectListener(DigitSettingPage page) {
    this.page = page;
  }

  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    String key = null;
    if (parent == this.page.spinLength1) {
    	key = "LegalDigitLength1";
    	// Only the first spinner stores position plus one, so position 0 saves 1; the other three
    	// store the raw position.
    	position++;
    } else if (parent == this.page.spinLength2) {
    	key = "LegalDigitLength2";
    } else if (parent == this.page.spinLength3) {
    	key = "LegalDigitLength3";
    } else if (parent == this.page.spinLength4) {
		key = "LegalDigitLength4";
	}
    
    if (key != null) {
      VocabSetting.setInt("DigitDial", key, position);
    }
  }

  public final void onNothingSelected(AdapterView<?> parent) {}
}
