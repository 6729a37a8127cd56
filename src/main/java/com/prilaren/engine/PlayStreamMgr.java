/*
 * Wraps a native playback engine behind a long handle and connects it to Java-side callbacks.
 * initialize opens the engine for the language VCUtil reports and stores the handle, processData
 * and stopPlayback forward to it, and releasePlayback frees it. The private callback methods pass
 * audio chunks to the AudioSink, converted to 8 kHz when the sink asks for it, and pass file
 * lookups to the DataResolver.
 */
package com.prilaren.engine;

import android.content.Context;

import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.nio.MappedByteBuffer;

public class PlayStreamMgr
{
	private AudioSink sink = null;
	private DataResolver dataResolver = null;
	private long handle = 0;
	
	public static void loadNativeLibrary(Context context)
	{
		String strNativeLibPath = SystemUtils.getNativeLibraryDir(context) + "/libVCUtil.so";
		if (new File(strNativeLibPath).exists())
		{
			System.load(strNativeLibPath);
		}
		else
		{
			System.loadLibrary("VCUtil");
		}
	}
	
	public PlayStreamMgr(AudioSink mySink, DataResolver myDataResolver)
	{
		super();
		sink = mySink;
		dataResolver = myDataResolver;
	}
	
	/**
	 * init writes the handle into ret[0]. Success depends only on that handle being non-zero, and
	 * initRes is only logged.
	 */
	public final boolean initialize()
	{
		short sysLang = VCUtil.getSpecifiedLanguage();
		long[] ret = new long[1];
		int initRes = init(sysLang, ret);
		Logger.logf("init(0x%X) return %d", (int) sysLang, initRes);
		handle = ret[0];		
		return handle != 0;
	}
	public final void releasePlayback()
	{
		if (handle != 0)
		{
			release(handle);
			handle = 0;
		}
	}
	public final boolean processData(Object[] params)
	{
		return process(handle, params);
	}
	public final void stopPlayback()
	{
		stop(handle);
	}

	/**
	 * Always returns 0, and rev1 and rev2 are unused. In the converted path the chunk's own length
	 * replaces size, and a null conversion drops the chunk.
	 */
	private int runCallbackMethod(int rev1, int rev2, byte[] data, int size)
	{
		if (sink != null)
		{
			if (sink.needs8kHz())
			{
				byte[] data8k = translatesTo8kHz(handle, data);
				if (data8k != null)
					sink.onAudioData(data8k, data8k.length);
			}
			else
				sink.onAudioData(data, size);
		}
			
		return 0;
	}
	
	/**
	 * Without a resolver, both address and size lookups return 0.
	 */
	private long runDataCallbackMethod(String file)
	{
		if (dataResolver != null)
			return dataResolver.getDataAddress(file);
		else
			return 0;
	}
	
	private long runDataSizeCallbackMethod(String file)
	{
		if (dataResolver != null)
			return dataResolver.getDataSize(file);
		else
			return 0;
	}

	public static native long getLinuxAddress(MappedByteBuffer mbbBuffer);
	
	private native int init(int sysLang, long[] ret);
	private native void stop(long handle);
	private native void release(long handle);
	private native boolean process(long handle, Object[] params);
	private native byte[] translatesTo8kHz(long handle, byte[] data);
}
