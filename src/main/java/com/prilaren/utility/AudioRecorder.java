package com.prilaren.utility;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Microphone capture of 16-bit mono PCM, one frame at a time. The recognizer takes frames as a
 * direct ByteBuffer (getWaveData), the recording dialog as short[] (readBuffer).
 */
public final class AudioRecorder
{
	private AudioRecord audioRecord = null;
	/** Bytes in one frame. */
	private int frameBytes = 0;
	/** Reused for every frame that getWaveData returns. */
	private ByteBuffer frame = null;

	/**
	 * frameBytes is the size of one frame; the platform buffer holds bufferFrames frames (at least
	 * its minimum size), so capture goes on while a frame is being processed.
	 */
	public final boolean create(int audioSource, int sampleRate, int frameBytes, int bufferFrames)
	{
		release();
		this.frameBytes = frameBytes;
		int minBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try
		{
			audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes, frameBytes * bufferFrames));
		} catch (IllegalArgumentException e)
		{
			Logger.error("[create] AudioRecord failed", e);
			audioRecord = null;
		}
		return isInitialized();
	}

	public final void init(int sampleRate, int frameBytes)
	{
		create(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, frameBytes, 100);
	}

	public final boolean isInitialized()
	{
		return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
	}

	public final AudioRecord getAudioRecord()
	{
		return audioRecord;
	}

	public final boolean startRecording()
	{
		if (!isInitialized())
			return false;
		try
		{
			audioRecord.startRecording();
		} catch (IllegalStateException e)
		{
			Logger.error("[startRecording] failed", e);
			return false;
		}
		return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	/**
	 * Blocks until one frame is read. The buffer is direct, little-endian PCM from 0 to its limit,
	 * and is reused by the next call. Returns null when nothing can be read.
	 */
	public final ByteBuffer getWaveData()
	{
		if (audioRecord == null)
			return null;
		if (frame == null)
			frame = ByteBuffer.allocateDirect(frameBytes).order(ByteOrder.LITTLE_ENDIAN);
		frame.clear();
		int n = audioRecord.read(frame, frameBytes);
		if (n <= 0)
			return null;
		frame.limit(n);
		return frame;
	}

	/**
	 * Blocks until one frame is read, as frameBytes / 2 samples.
	 */
	public final short[] readBuffer() throws IOException
	{
		short[] samples = new short[frameBytes / 2];
		int n = audioRecord.read(samples, 0, samples.length);
		if (n < 0)
			throw new IOException("AudioRecord.read returned " + n);
		return samples;
	}

	/**
	 * Safe to call when create or startRecording failed.
	 */
	public final void stop()
	{
		if (isInitialized())
		{
			try
			{
				audioRecord.stop();
			} catch (IllegalStateException e)
			{
				Logger.error("[stop] failed", e);
			}
		}
	}

	public final void release()
	{
		if (audioRecord != null)
		{
			audioRecord.release();
			audioRecord = null;
		}
		frame = null;
	}
}
