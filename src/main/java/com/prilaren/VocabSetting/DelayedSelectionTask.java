/*
 * Posts code 8 to the base handler; TrainHandler's case 8 scrolls to pendingScrollPos if it is
 * non-negative.
 */
package com.prilaren.VocabSetting;

final class DelayedSelectionTask
  implements Runnable
{
  final VoiceTagBase base;

  DelayedSelectionTask(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void run()
  {
    this.base.handler.sendMessage(this.base.handler.obtainMessage(8));
  }
}
