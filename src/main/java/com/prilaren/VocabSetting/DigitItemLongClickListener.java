/*
 * A long press selects the row the same way a tap does and updates the visible record button from
 * the selection and enableButtons.
 */
package com.prilaren.VocabSetting;

import android.view.View;
import android.widget.AdapterView;

final class DigitItemLongClickListener implements AdapterView.OnItemLongClickListener {
  final DigitTrainPage page;

  DigitItemLongClickListener(DigitTrainPage page) {
    this.page = page;
  }

  public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    this.page.selectedIndex = position;
	    this.page.adapter.setSelectedPosition(this.page.selectedIndex, true);
	    if (this.page.recordButton1.getVisibility() == View.VISIBLE) {
	      this.page.recordButton1.setEnabled(this.page.selectedIndex >= 0 && this.page.enableButtons);
	    } else {
	      this.page.recordButton2.setEnabled(this.page.selectedIndex >= 0 && this.page.enableButtons);
	    }
    // Returning false leaves the long press unconsumed, so the framework may still go on to other
    // handling of it.
    return false;
  }
}
