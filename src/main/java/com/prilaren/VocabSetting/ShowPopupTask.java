package com.prilaren.VocabSetting;

import android.view.WindowManager;

final class ShowPopupTask
  implements Runnable
{
  final VoiceTagBase base;

  ShowPopupTask(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void run()
  {
    // Wrap-content window of the application type, not focusable or touchable (8 | 16), with a
    // translucent format.
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-2, -2, 2, 24, -3);
    this.base.windowManager.addView(this.base.positionIndicator, layoutParams);
  }
}
