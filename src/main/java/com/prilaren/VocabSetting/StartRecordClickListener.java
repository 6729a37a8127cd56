/*
 * Starts a recording take for the selected item. It resets the chunk counter, sets the prompt text
 * and a duration of 6.0, takes the wake lock, and shows the record dialog before the recorder
 * starts.
 */
package com.prilaren.VocabSetting;

import android.view.View;

import com.prilaren.utility.FileEntry;

final class StartRecordClickListener implements View.OnClickListener {
  final DigitTrainPage page;

  StartRecordClickListener(DigitTrainPage page) {
    this.page = page;
  }

  public final void onClick(View view) {
    FileEntry entry = (FileEntry)this.page.adapter.getItem(this.page.selectedIndex);
    String extraLine = VocabSetting.getSettingString("IDS_EXTRA_LINE");
    // A currentIndex of 0 marks the take as active for RecordHandler, which treats -1 as idle.
    this.page.currentIndex = 0;
    // The extra line is appended after a blank line only when it is non-empty.
    this.page.recorder.setMessage(String.format("%s\n\"%s\"%s", VocabSetting.getSettingString("IDS_RECORD_AFTER_BEEP"), entry.getName(), extraLine!=null&&extraLine.length()>0?(String.format("\n\n%s", extraLine)):""));
    this.page.recorder.setDuration(6.0F);
    this.page.wakeLock.acquire();
    	page.showDialog(DigitTrainPage.DIALOG_RECORD);
    this.page.recorder.start();
  }
}
