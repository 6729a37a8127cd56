/*
 * A tap on a list row makes that row the selected item. Whichever record button is visible is then
 * enabled only when an item is selected and buttons are allowed.
 */
package com.prilaren.VocabSetting;

import android.view.View;
import android.widget.AdapterView;

final class DigitItemClickListener implements AdapterView.OnItemClickListener {
  final DigitTrainPage page;

  DigitItemClickListener(DigitTrainPage page) {
    this.page = page;
  }

  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    this.page.selectedIndex = position;
    this.page.adapter.setSelectedPosition(this.page.selectedIndex, true);
    // Only the visible button is updated, and the hidden one keeps its previous state.
    if (this.page.recordButton1.getVisibility() == View.VISIBLE) {
      this.page.recordButton1.setEnabled(this.page.selectedIndex >= 0 && this.page.enableButtons);
    } else {
      this.page.recordButton2.setEnabled(this.page.selectedIndex >= 0 && this.page.enableButtons);
    }
  }
}
