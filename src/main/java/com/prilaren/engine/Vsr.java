/*
 * Declares JNI bindings for a speech recognizer API, most taking an int recognizer handle first,
 * plus a static callback that turns a file path into a native memory address. The callback needs
 * application to be the VoiceCommanderApplication instance, whose getMapInfo supplies the mapped
 * buffer and offset. An instance that still holds a non-zero recognizerHandle when finalized logs
 * a warning and destroys it.
 */
package com.prilaren.engine;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.utility.MapInfo;
import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class Vsr
{
	/**
	 * Must be set before runDataCallbackMethod runs. A null value causes a NullPointerException,
	 * and any other Application subclass causes a ClassCastException.
	 */
	public static Application application = null;
	protected int recognizerHandle = 0;
	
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
	
	/**
	 * Adds the entry's offset to the mapped buffer's base address, so a base of 0x1000 with offset
	 * 16 gives 0x1010. Returns 0 when there is no mapping or no buffer.
	 */
	@SuppressWarnings("unused")
	public static long runDataCallbackMethod(String filePath)
	{
		MapInfo mapInfo = ((VoiceCommanderApplication)application).getMapInfo(filePath);
		if (mapInfo != null && mapInfo.buffer != null)
			return VCUtil.getLinuxAddress(mapInfo.buffer) + mapInfo.offset;
		else
			return 0;
	}
	
	@Override
    protected void finalize() throws Throwable
	{
		if (recognizerHandle != 0)
		{
			Log.w("VSR", "Oject is not destroyed by program!");
			releaseRecognizer();
        }
		super.finalize();
	}
	
	/**
	 * Zeroing recognizerHandle after DestroyRecognizer keeps a later check from releasing the same
	 * handle again. Synchronized so two calls cannot both read the old handle.
	 */
	private synchronized int releaseRecognizer()
	{
		int ret = DestroyRecognizer(recognizerHandle);
		recognizerHandle = 0;
		return ret;
	}

	public static native int CreateRecognizer(int nLang, int nBank, Object[] pModel, int nSensitivity, Object[] pAction, int nAccuracy, Object[] pRejection, int nRejection, int nFlag1, boolean bUseBuffer);
	
	public static native int SetAccuracyLevel(int hRecognizer, int nAccuracyLevel);
	
	public static native int GetAvailableLanguage(int nLang, int[] pLangs, int nArraySize);
	
	public static native int SetModel(int h, int eModelType, String pModelFormat);
	
	public static native int AddSDCommand(int h, String pCommand, int[] pLexicon, int nGrammar, int nType, int nScore);
	
	public static native int AddCommandEx(int h, String pCommand, boolean bSlow, int nGrammar, int nIdx);	
	
	public static native int RemoveAllCommandEx(int h, int nType);
	
	public static native int SetGrammar(int h, int nCmd);
	
	public static native int SetHistoryCM(int h, int[] pCM);
	
	public static native int[] GetHistoryCM(int h);
	
	public static native int SetTimeout(int h, short sTime);
	
	public static native int StartRecognition(int h);
	
	public static native int GetNumCommandEx(int h, int nPW);
	
	public static native int GetSDCommandByID(int h, int iID, char[] pCmd, int[] pFlag, int[] pType, int[] pID, int nPW);
	
	public static native int GetNBestPath(int handle, int n, short[] data, char[] cmdIn, char[] pathOut, char[] phonOut, int[] score, int[] cmdPos);
	
	public static native int InitSyncTrainerEx(int h, String cmd, int trigger, int sdThreshold);
	
	public static native int[] AddSample_Nio(int h, ByteBuffer audio);
	
	public static native int AddSyncTrainSample(int h, short[] audio, int nLens, short score);
	
	public static native int CloseSyncTrainer(int h, int[] bPass1, int[] bPass2, int[] bPass3, int[] iIdx);
	
	public static native int AbortSyncTrainer(int h);

	public static native int DestroyRecognizer(int hRecognizer);
}
