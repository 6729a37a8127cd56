/*
 * Turns headset connect and disconnect callbacks into a single code-10 handler message, but only
 * while base.btWaiting is set; arg1 is 1 on connect and 0 on disconnect. Audio connect and
 * disconnect callbacks are ignored.
 */
package com.prilaren.VocabSetting;

import com.prilaren.utility.HeadsetConnector;
import com.prilaren.utility.HeadsetListener;
import com.prilaren.utility.Logger;

final class BtCallbackListener
  implements HeadsetListener
{
  final VoiceTagBase base;

  BtCallbackListener(VoiceTagBase base)
  {
    this.base = base;
  }

  public final void onAudioConnected()
  {
  }

  public final void onAudioDisconnected()
  {
  }

  public final void onConnected(HeadsetConnector connector)
  {
    Logger.debug("m_bWaitBTCallback = " + this.base.btWaiting);
    if (this.base.btWaiting)
    {
      // Clearing the flag first means only the first of the two callbacks posts a result, and
      // removeMessages drops any code-10 message still queued.
      this.base.btWaiting = false;
      this.base.handler.removeMessages(10);
      this.base.handler.sendMessage(this.base.handler.obtainMessage(10, 1, 0));
    }
  }

  public final void onDisconnected()
  {
    Logger.debug("m_bWaitBTCallback = " + this.base.btWaiting);
    if (this.base.btWaiting)
    {
      this.base.btWaiting = false;
      this.base.handler.removeMessages(10);
      this.base.handler.sendMessage(this.base.handler.obtainMessage(10, 0, 0));
    }
  }
}
