package com.prilaren.VocabSetting;

final class HideIndicatorTask
  implements Runnable
{
  final VoiceTagBase base;

  HideIndicatorTask(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void run()
  {
    this.base.hideIndicator();
  }
}
