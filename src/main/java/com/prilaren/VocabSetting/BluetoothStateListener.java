/*
 * Turns headset connect and disconnect callbacks into message 10 on the training page's handler,
 * with arg1 set to 1 for connected and 0 for disconnected. It acts only while the page's
 * waitingBluetooth flag is set and clears that flag, so one wait yields one message; audio
 * callbacks are ignored.
 */
package com.prilaren.VocabSetting;

import com.prilaren.utility.HeadsetConnector;
import com.prilaren.utility.HeadsetListener;
import com.prilaren.utility.Logger;

final class BluetoothStateListener implements HeadsetListener {
  final DigitTrainPage page;

  BluetoothStateListener(DigitTrainPage page) {
    this.page = page;
  }

  public final void onAudioConnected() {}
  public final void onAudioDisconnected() {}

  public final void onConnected(HeadsetConnector connector) {
    Logger.debug("m_bWaitBTCallback = " + this.page.waitingBluetooth);
    if (this.page.waitingBluetooth) {
      this.page.waitingBluetooth = false;
      // Queued copies of message 10 are dropped first, so the handler only sees the latest state.
      this.page.handler.removeMessages(10);
      this.page.handler.sendMessage(this.page.handler.obtainMessage(10, 1, 0));
    }
  }

  public final void onDisconnected() {
    Logger.debug("m_bWaitBTCallback = " + this.page.waitingBluetooth);
    if (this.page.waitingBluetooth) {
      this.page.waitingBluetooth = false;
      this.page.handler.removeMessages(10);
      this.page.handler.sendMessage(this.page.handler.obtainMessage(10, 0, 0));
    }
  }
}
