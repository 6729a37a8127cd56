package com.prilaren.VocabSetting;

final class RefreshTask
  implements Runnable
{
  final VoiceTagBase base;

  private RefreshTask(VoiceTagBase base)
  {
    this.base = base;
  }

  /**
   * The byte argument is ignored.
   */
  RefreshTask(VoiceTagBase base, byte unused)
  {
    this(base);
  }

  public final void run()
  {
    this.base.hideIndicator();
  }
}
