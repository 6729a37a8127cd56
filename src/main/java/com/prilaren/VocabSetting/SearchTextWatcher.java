/*
 * Forwards each text change in the search box to the base handler as code 9, carrying the whole
 * trimmed query rather than only the changed part.
 */
package com.prilaren.VocabSetting;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher
  implements TextWatcher
{
  final VoiceTagBase base;

  SearchTextWatcher(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void afterTextChanged(Editable editable)
  {
  }

  public final void beforeTextChanged(CharSequence text, int start, int count, int after)
  {
  }

  public final void onTextChanged(CharSequence text, int start, int before, int count)
  {
    // A call with start, before and count all 0 changes nothing and is skipped.
    if ((start != 0) || (before != 0) || (count != 0))
    {
      String query = this.base.queryInput.getText().toString().trim();
      this.base.handler.sendMessage(this.base.handler.obtainMessage(9, query));
    }
  }
}
