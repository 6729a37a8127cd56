/*
 * Receives service and audio link events from a HeadsetConnector's proxy and receiver.
 */
package com.prilaren.utility;

public interface HeadsetListener {
	void onConnected(HeadsetConnector pSender);
	void onDisconnected();
	
	void onAudioConnected();
	void onAudioDisconnected();
}
