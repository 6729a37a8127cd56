/*
 * Declares JNI bindings for a codec. create returns an int that destroy and encodeBuffer take as
 * hGSMCodec, and encodeBuffer reads a slice of 16-bit samples, chosen by offset and length, and
 * returns bytes.
 */
package com.prilaren.engine;

import android.content.Context;

import com.prilaren.utility.SystemUtils;

import java.io.File;

public class GSMCodec
{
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
	
	public static native int create();
	
	public static native void destroy(int hGSMCodec);
	
	public static native byte[] encodeBuffer(int hGSMCodec, short[] buffer, int offset, int length);
}
