/*
 * Declares static JNI bindings into libVCUtil for a recognizer and adapter API. Most calls take an
 * int handle, named hRecognizer or hAdapter, as their first argument. loadNativeLibrary must run
 * before any native method is invoked, otherwise the first native call throws
 * UnsatisfiedLinkError.
 */
package com.prilaren.engine;

import android.content.Context;

import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class Digit
{
	/**
	 * Prefers the library in the app's native library directory and loads it by absolute path. If
	 * that file is absent, it falls back to System.loadLibrary, which searches the default library
	 * path for libVCUtil.so. Repeated loads of the same library in one class loader are ignored,
	 * so each class in this package can call its own copy of this loader.
	 */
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
	
	public static native int OpenAdaptation(short sLangID, String addr, byte[] addr_lin);
	
	public static native int CreateRecognizerEx(short sLangID, String addr, byte[] addr_lin, int nLicenseType);
	
	public static native boolean SetDigitUse16kModel(boolean value);
	
	public static native int CloseAdaptation(int hAdapter);
	
	public static native int DestroyRecognizer(int hRecognizer);
	
	public static native int SaveSAModel(int hRecognizer, String addr, byte[] addr_lin);
	
	public static native int StartRecognition(int hRecognizer);
	
	public static native int StopRecognition(int hRecognizer, short[] sAudio);
	
	public static native int[] AddSample_Nio(int hRecognizer, ByteBuffer buffer);
	
	public static native int SetAdaptData(int hRecognizer, short[] sAdapt, int nAdaptLen);
	
	public static native int GetScript(int hAdapter, short sLangID, char[] sScript);
	
	public static native int StartSetAdaptData(int hRecognizer, short sFlag);
	
	public static native int StopSetAdaptData(int hRecognizer, boolean bValid);
	
	public static native int AdaptTrain(int hAdapter);
	
	public static native int GetAdaptFeature(int hRecognizer, int nAdaptLen, byte[] cAdaptFeat);
	
	public static native int SetAdaptFeature(int hAdapter, int nIdx, int nLen, byte[] cAdaptFeat);
	
	public static native int GetSupportLang(short[] sArrLang);
	
	public static native int SetNBestOption(int hRecognizer, byte bType, byte[] data);
}
