/*
 * Callback target that receives audio chunks and can request 8 kHz data.
 */
package com.prilaren.engine;

public interface AudioSink
{
	public boolean needs8kHz();
	public int onAudioData(byte[] data, int size);
}
