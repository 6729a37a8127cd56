/*
 * Declares static JNI bindings for shared engine settings: library and resource directories, the
 * language that PlayStreamMgr.initialize reads, a mapped buffer's native address, and capability
 * queries. loadNativeLibrary must run before any of them.
 */
package com.prilaren.engine;

import android.content.Context;

import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.nio.MappedByteBuffer;
import java.util.Date;

public class VCUtil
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
	
	public static native void setLibResDir(String strLibDir, String strResDir);
	
	public static native long getLinuxAddress(final MappedByteBuffer mbbBuffer);
	
	public static native int convertLangVSR2OS(int nLangVSR);
	
	public static native void getTrialDate(Date pDate);
	
	public static native short getSpecifiedLanguage();
	public static native short specifyLanguage(short sLang);
	
	public static native boolean get16kEngineSupported();
}
