/*
 * When the spinner selection changes, reloads the tag list with getTagList(false), hands it to the
 * adapter unless it is null, and stores the new position in spinnerSelection. Clearing the
 * selection changes nothing.
 */
package com.prilaren.VocabSetting;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class SpinnerSelectionListener
  implements AdapterView.OnItemSelectedListener
{
  final VoiceTagBase base;

  SpinnerSelectionListener(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    ArrayList list = this.base.getTagList(false);
    if (list != null)
      this.base.tagAdapter.setItems(list);
    this.base.spinnerSelection = position;
  }

  public final void onNothingSelected(AdapterView<?> parent)
  {
  }
}
