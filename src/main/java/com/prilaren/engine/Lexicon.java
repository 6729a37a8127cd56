/*
 * Declares JNI bindings for a lexicon: Create, Destroy and GetPron. The latter two take the int
 * nLexicon, and GetPron receives a word or pronunciation string, case and symbol flags, and
 * caller-supplied byte arrays.
 */
package com.prilaren.engine;

import android.content.Context;

import com.prilaren.utility.SystemUtils;

import java.io.File;

public class Lexicon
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
	
	public static native int Create(Context context, int[] pLexicon);
	
	public static native int Destroy(int nLexicon);
	
	public static native int GetPron(int nLexicon, short lingual, String word_pron, byte[] firstGuess, byte[] idx, byte[] fallback, boolean autoLowerCase, boolean explicitSymbol);
}
