/*
 * Records the long-pressed row in base.selectedPos; returning false leaves the event unconsumed,
 * so the list's normal long-click handling still runs.
 */
package com.prilaren.VocabSetting;

import android.view.View;
import android.widget.AdapterView;

final class LongClickSelectionListener
  implements AdapterView.OnItemLongClickListener
{
  final VoiceTagBase base;

  LongClickSelectionListener(VoiceTagBase base)
  {
    this.base = base;
  }

  public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {
    this.base.selectedPos = position;
    return false;
  }
}
