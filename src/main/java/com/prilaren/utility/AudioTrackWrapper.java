package com.prilaren.utility;

import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Speaker output of 16-bit mono PCM through a streaming AudioTrack. Playback and stop may run on
 * different threads, so each call works on the track it finds.
 */
public final class AudioTrackWrapper
{
	private volatile AudioTrack track = null;
	private int sampleRate = 8000;
	/** Samples written since create or reset. */
	private long writtenFrames = 0;

	/** 8 kHz. */
	public final boolean create(int streamType)
	{
		return create(streamType, 8000);
	}

	public final boolean create(int streamType, int sampleRate)
	{
		release();
		this.sampleRate = sampleRate;
		writtenFrames = 0;
		int minBytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack t;
		try
		{
			t = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes, sampleRate / 5), AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e)
		{
			Logger.error("[create] AudioTrack failed", e);
			return false;
		}
		if (t.getState() != AudioTrack.STATE_INITIALIZED)
		{
			t.release();
			return false;
		}
		track = t;
		return true;
	}

	public final void play()
	{
		AudioTrack t = track;
		if (t != null)
			t.play();
	}

	public final void write(byte[] data)
	{
		AudioTrack t = track;
		if (t != null)
		{
			int n = t.write(data, 0, data.length);
			if (n > 0)
				writtenFrames += n / 2;
		}
	}

	/**
	 * Waits until everything written has been played, or the track is stopped. The wait ends at
	 * the latest one second after the written audio would have ended.
	 */
	public final void drain()
	{
		AudioTrack t = track;
		if (t == null)
			return;
		long deadline = System.currentTimeMillis() + writtenFrames * 1000 / sampleRate + 1000;
		try
		{
			while (t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
					&& (t.getPlaybackHeadPosition() & 0xffffffffL) < writtenFrames
					&& System.currentTimeMillis() < deadline)
				Thread.sleep(10);
		} catch (Exception e)
		{
		}
	}

	public final void stop()
	{
		AudioTrack t = track;
		if (t != null)
		{
			try
			{
				t.pause();
				t.flush();
				t.stop();
			} catch (IllegalStateException e)
			{
			}
		}
	}

	public final void release()
	{
		AudioTrack t = track;
		track = null;
		if (t != null)
			t.release();
	}

	/** Forgets the count of written audio. */
	public final void reset()
	{
		writtenFrames = 0;
	}
}
