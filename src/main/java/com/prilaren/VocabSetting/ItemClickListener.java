/*
 * Turns a plain tap into a long click on the tag list, storing the tapped position first so the
 * long-click handling sees that row in selectedPos.
 */
package com.prilaren.VocabSetting;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener
  implements AdapterView.OnItemClickListener
{
  final VoiceTagBase base;

  ItemClickListener(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    this.base.selectedPos = position;
    this.base.tagListView.performLongClick();
  }
}
