/*
 * Keeps base.selectedPos in step with the list's selected row; when nothing is selected the
 * previous position is left as it is.
 */
package com.prilaren.VocabSetting;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectedListener
  implements AdapterView.OnItemSelectedListener
{
  final VoiceTagBase base;

  ItemSelectedListener(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    this.base.selectedPos = position;
  }

  public final void onNothingSelected(AdapterView<?> parent)
  {
  }
}
