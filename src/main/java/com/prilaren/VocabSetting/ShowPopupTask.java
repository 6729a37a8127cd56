/*
 * Attaches base.positionIndicator as a wrap-content, translucent application window that takes
 * neither focus nor touches, so input still reaches the window below. The view must not already be
 * attached when this runs.
 */
package com.prilaren.VocabSetting;

import android.graphics.PixelFormat;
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
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT);
    this.base.windowManager.addView(this.base.positionIndicator, layoutParams);
  }
}
