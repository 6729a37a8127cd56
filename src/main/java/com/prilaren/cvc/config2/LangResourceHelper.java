/*
 * Central static helper for the voice engine's language resources, file copying, engine flags and
 * app-wide Android actions. copyCvcResourceFiles sets libDir and binDir, and every later lookup
 * reads them: hasLangLib, existsInBinDir, getSupportedLangs, resolveLangFile and restoreLanguage.
 * Until it runs, those lookups search the default directories. Language codes are 16-bit values:
 * resolveLangFile and restoreLanguage compare the low 10 bits and vary the bits above them to find
 * a code that has an installed library. The 16k-engine flags, the playback callback and the single
 * WavePlayer are static state shared by every caller.
 */
package com.prilaren.cvc.config2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.prilaren.VocabSetting.AdvSettingPage;
import com.prilaren.VocabSetting.ApplicationPage;
import com.prilaren.VocabSetting.ContactPage;
import com.prilaren.VocabSetting.DigitSettingPage;
import com.prilaren.VocabSetting.DigitTrainPage;
import com.prilaren.VocabSetting.LangSettingPage;
import com.prilaren.VocabSetting.MusicPage;
import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.voicecommander.About;
import com.prilaren.voicecommander.CVCHelp;
import com.prilaren.voicecommander.PlaybackController;
import com.prilaren.voicecommander.VoiceCommander;
import com.prilaren.voicecommander.VoiceCommanderActivity;
import com.prilaren.voicecommander.WavePlayer;
import com.prilaren.daemon.Daemon;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class LangResourceHelper {
	
    /**
     * Set by setCallback and handed back by getCallback; null until a controller is registered.
     */
    private static PlaybackController callback = null;    
    /**
     * Created on first call to getWavePlayer and reused after that.
     */
    private static WavePlayer wavePlayer = null;
    /**
     * Cached engine probe: 0 means not yet asked, 1 means supported, 2 means not supported.
     */
    private static int engine16kState = 0;  
    /**
     * Stays true until setOverride or is16kEnabled resolves it against the engine probe.
     */
    private static boolean use16kEngine = true;
    
    /**
     * True while setOverride(true) is in force; in that state use16kEngine is false.
     */
    private static boolean suppressed = false;
    
    /**
     * Search directory for libLexMgr.XXXX.so libraries; copyCvcResourceFiles replaces it only when
     * another candidate directory holds such libraries.
     */
    public static String libDir = "/data/cvc/lib";
    /**
     * Directory where the language data files are looked up; copyCvcResourceFiles replaces it.
     */
    public static String binDir = "/data/cvc/bin";

	/**
	 * Packs the first nCount bytes into big-endian ints and zero-pads the last int, so nCount=5
	 * gives nByte=8 and two ints, and the second int is byte4<<24. abByte must hold at least
	 * nCount bytes.
	 */
	public static int[] bytesToInts(byte[] abByte, int nCount)
	{
		int[] anInt;
		int i, j, nByte, nInt;

		// check the length and copy to nByte-length array. Its length is
		// multiple of 4 (sizeof(int))
		j = nCount;
		nByte = (nCount + 4 - 1) / 4 * 4;
		byte[] nByte_Array = new byte[nByte];
		nInt = nByte / 4;
		anInt = new int[nInt];
		for (i = 0; i < j; i++)
		{
			nByte_Array[i] = abByte[i];
		}
		for (i = j; i < nByte; i++)
		{
			nByte_Array[i] = 0;
		}

		for (i = 0, j = 0; i < nInt; i++, j += 4)
		{
			// The & 0xFF stops sign extension, so a byte 0x80 becomes 0x00000080 before it is
			// shifted rather than 0xFFFFFF80.
			anInt[i] = ((nByte_Array[j] & 0xFF) << 24)
					| ((nByte_Array[j + 1] & 0xFF) << 16)
					| ((nByte_Array[j + 2] & 0xFF) << 8)
					| (nByte_Array[j + 3] & 0xFF);
		}
		return anInt;
	}

	/**
	 * Inverse of bytesToInts: writes each of the first nCount ints as four big-endian bytes, so
	 * 0x01020304 becomes 01 02 03 04.
	 */
	public static byte[] intsToBytes(int[] anValue, int nCount) {
	   byte[] abValue;
	   int i, j;
	   
	   abValue = new byte[4 * nCount];
	   for (i = 0; i < nCount; i++) {
	      for (j = 0; j < 4; j++) {
	         // For j=0 the shift is 24 and for j=3 it is 0; the cast to byte keeps only the low 8
	         // bits of each shifted value.
	         abValue[i * 4 + j] = (byte)(anValue[i] >> (3 - j) * 8);
	      }
	   }
	   
	   return abValue;
	}	
	
	/**
	 * Maps the device locale string, such as "fr_CA", to an internal code (8 in that case), then
	 * converts it with VCUtil.convertLangVSR2OS. Returns 0 if anything throws.
	 */
	public static short getDefaultLang(Context objContext)
	{
		short snLanguage = 0;		
		int LangCode = 0;
				
		try
		{
			String szVocab = objContext.getResources().getConfiguration().locale.toString();
			// Order matters: exact matches such as zh_CN, zh_HK and pt_PT are tested before the
			// bare "zh" or "pt" prefix that would also match them.
			if (szVocab.compareTo("zh_CN") == 0)
				LangCode = 2;
			else if (szVocab.compareTo("zh_HK") == 0)
				LangCode = 3;
			else if ((szVocab.compareTo("zh_TW") == 0) || szVocab.startsWith("zh"))
				LangCode = 1;
			else if (szVocab.compareTo("en_US") == 0)
				LangCode = 4;
			else if (szVocab.compareTo("en_GB") == 0)
				LangCode = 5;
			else if (szVocab.startsWith("en"))
				LangCode = 32;
			else if (szVocab.startsWith("de"))
				LangCode = 6;
			else if (szVocab.startsWith("es"))
				LangCode = 7;
			else if (szVocab.startsWith("fr"))
				LangCode = 8;
			else if (szVocab.startsWith("it"))
				LangCode = 9;
			else if (szVocab.startsWith("ko"))
				LangCode = 10;
			else if (szVocab.startsWith("ru"))
				LangCode = 11;
			else if (szVocab.compareTo("pt_PT") == 0)
				LangCode = 27;
			else if (szVocab.compareTo("pt_BR") == 0 || szVocab.startsWith("pt"))
				LangCode = 12;
			else if (szVocab.startsWith("th"))
				LangCode = 14;
			else if (szVocab.startsWith("nl"))
				LangCode = 16;
			else if (szVocab.startsWith("ja"))
				LangCode = 17;
			else if (szVocab.startsWith("pl"))
				LangCode = 19;
			else if (szVocab.compareTo("cs_CZ") == 0 || szVocab.startsWith("cs"))
				LangCode = 20;
			else if (szVocab.compareTo("tr_TR") == 0 || szVocab.startsWith("tr"))
				LangCode = 21;
			else if (szVocab.startsWith("da"))
				LangCode = 22;
			else if (szVocab.startsWith("sv"))
				LangCode = 23;
			else if (szVocab.startsWith("no"))
				LangCode = 24;
			else if (szVocab.startsWith("fi"))
				LangCode = 25;
			else if (szVocab.startsWith("hu"))
				LangCode = 29;
			else if (szVocab.startsWith("iw"))
				LangCode = 26;
			else if (szVocab.startsWith("ar"))
				LangCode = 15;
			else if (szVocab.startsWith("vi"))
				LangCode = 35;
			else if (szVocab.startsWith("hi"))
				LangCode = 18;				
						
			// unknown, fall back to WWE
			if (LangCode == 0)
			{
				Logger.info("[ConvertLangUI2VSR] unknown language, set to WWE");
				LangCode = 32;
			} 
			
			// The returned value is the converted code, not LangCode, so the logged code and
			// callers see the converted form.
			snLanguage = (short)VCUtil.convertLangVSR2OS(LangCode);						
						
			Logger.info("[getDefaultUILang] lang=%s, lang code=%d code=%04X", szVocab, snLanguage, snLanguage);
		} catch (Exception e) {
			Logger.error("[getDefaultLang]", e);
			
			// Logs the current thread's call stack so the caller that reached the failure can be
			// seen.
			StackTraceElement[] eTraces = Thread.currentThread().getStackTrace();
			
            if ( eTraces != null ) {
                for(int i = 0; i < eTraces.length; i++)
                    Logger.error("\t%d. %s", i, eTraces[i]);
            }			
		}
	   
	    return snLanguage;
	}

	/**
	 * Builds a language-specific file name, prefix + separator + 4-digit uppercase hex code +
	 * extension. For example "VCStatic.ini" with '_' and code 0x080A gives "VCStatic_080A.ini".
	 * When bReturnByFileNameOnly is true, the name is built from the current language with no
	 * existence checks. Otherwise it searches for a code whose library and file both exist.
	 */
	public static String resolveLangFile(Context objContext, String szFileName, char chSeparator, boolean bReturnByFileNameOnly) {
		String szMyInfo = "";
		// In search mode, a file that already exists in binDir under its plain name is returned
		// unchanged.
		boolean bShouldResolve = bReturnByFileNameOnly ? true : !existsInBinDir(szFileName);
		short snLangOSCode, snResOSCode;
		byte btLang;
		String szPrefix = "", szExt = "";
	    
		if (!bShouldResolve)
			return szFileName;
	   	   
	    // The explicitly specified language wins; the locale default is used only while none is
	    // set (value <= 0).
	    snResOSCode = VCUtil.getSpecifiedLanguage() > 0 ? 
	    		VCUtil.getSpecifiedLanguage() : getDefaultLang(objContext);		
		// Keeps the low bits of the code; the fallback loop ORs a variant index above bit 10 onto
		// them.
		btLang = (byte)(snResOSCode & 0x03ff);
		int nDotPos = szFileName.lastIndexOf('.');
		if (nDotPos != -1) {
			// Only the last dot splits the name, so "a.b.ini" keeps prefix "a.b" and extension
			// ".ini"; a name with no dot gets the code appended with no extension.
			szPrefix = szFileName.substring(0, nDotPos);
			szExt = szFileName.substring(nDotPos);
		} else {
			szPrefix = szFileName;
		}		

		szMyInfo = String.format("%s%s%04X%s", szPrefix, chSeparator, snResOSCode, szExt);
		if (!bReturnByFileNameOnly) {
		    if (!hasLangLib(snResOSCode) ||
				    !existsInBinDir(szMyInfo)) {
				boolean bFound = false;
				
				// Tries variant indexes 0 to 20 of the same base language, e.g. btLang 0x0A with
				// i=2 gives code 0x080A, and stops at the first code that has both a library and a
				// matching file.
				for (byte i = 0; i < 21; i++) {
					snLangOSCode = (short)((((short)i) << 10) | (short)btLang);
					szMyInfo = String.format("%s%s%04X%s", szPrefix, chSeparator, snLangOSCode, szExt);
		
					if (bReturnByFileNameOnly || (hasLangLib(snLangOSCode) && existsInBinDir(szMyInfo))) {
						bFound = true;
						break;
					}
				}
		
				if (!bFound) {
					if (!bReturnByFileNameOnly && (!hasLangLib(snResOSCode) ||
							!existsInBinDir(szMyInfo))) {				
						// The next fallbacks are the converted codes of internal languages 4 and
						// 5, then the first code found by getSupportedLangs.
						snLangOSCode = (short)VCUtil.convertLangVSR2OS(4);
						szMyInfo = String.format("%s%s%04X%s", szPrefix, chSeparator, snLangOSCode, szExt);
	
						if (bReturnByFileNameOnly || (hasLangLib(snLangOSCode) && existsInBinDir(szMyInfo))) {
							bFound = true;
						}
					}
		
					if (!bFound) {					
						if (!bReturnByFileNameOnly && (!hasLangLib(snResOSCode) ||
								!existsInBinDir(szMyInfo))) {					
							snLangOSCode = (short)VCUtil.convertLangVSR2OS(5);
							szMyInfo = String.format("%s%s%04X%s", szPrefix, chSeparator, snLangOSCode, szExt);
	
							if (bReturnByFileNameOnly || (hasLangLib(snLangOSCode) && existsInBinDir(szMyInfo))) {
								bFound = true;
							}			
						}
						
						if (!bFound) {
							// The order of this array follows the directory listing, so "first
							// supported" depends on what listFiles returns.
							short[] asnLangCodes = getSupportedLangs();
							if ((asnLangCodes == null) || (asnLangCodes.length == 0))
								szMyInfo = "";
							else
								szMyInfo = String.format("%s%s%04X%s", szPrefix, chSeparator, asnLangCodes[0], szExt);
						}
					}
				}
		    }   
		}
	    // Whenever no candidate was found, the caller gets its original file name back rather than
	    // an empty string.
	    if (szMyInfo.length() == 0)
	    	szMyInfo = szFileName;
	    
	    return szMyInfo;
	}
	
	private static boolean existsInBinDir(String szFileName) {
		return (new File(binDir + "/" + szFileName).exists() ||
				new File(binDir + "/" + szFileName).exists());
	}
	
	/**
	 * A language counts as installed if libLexMgr.XXXX.so, with XXXX as 4-digit uppercase hex,
	 * exists in libDir or in binDir.
	 */
	private static boolean hasLangLib(short snNumber) {
		String szLibName = String.format("libLexMgr.%04X.so", snNumber);
		File lib = new File(libDir + "/" + szLibName);
		File bin = new File(binDir + "/" + szLibName);
	
		return (lib.exists() || bin.exists());
	}
	
	/**
	 * Lists files in szDir that match the wildcard and reads a hex code from each name. For
	 * example "libLexMgr.1234.so" gives 0x1234. Returns an empty array, never null, when nothing
	 * matches or the directory cannot be listed.
	 */
	private static short[] findLangCodes(String szDir, String szFilterPattern) {
		short[] a_snLangs = new short[]{};
		
		WildcardFilter filter = new WildcardFilter();
		File dir = new File(szDir);
		filter.setPattern(szFilterPattern);
		File[] afSrcFiles = dir.listFiles(filter);
		
		if((afSrcFiles == null) || (afSrcFiles.length == 0)) {
			Logger.info("[getAllSupportLang] no file match in path %s", szDir);
		} else {	   		   
			a_snLangs = new short[afSrcFiles.length];
			
			for(int i = 0; i < afSrcFiles.length; i++) {
				String szName = afSrcFiles[i].getName();
				// The code is the text between the first and last dots; a name with a single dot
				// yields an empty string there.
				int nStart = szName.indexOf('.');
				int nEnd = szName.lastIndexOf('.');
				String szHexLang = szName.substring(nStart + 1, nEnd);
		    	byte byHi, byLow;
		    	
		    	// Entries whose middle part is not exactly four characters are stored as 0 rather
		    	// than skipped, so the array length always equals the number of matching files.
		    	if(szHexLang.length() != 4)
		    		a_snLangs[i] = 0;
		    	else {		    		
			    	byHi = Byte.parseByte(szHexLang.substring(0, 2), 16);
			    	byLow = Byte.parseByte(szHexLang.substring(2, 4), 16);	    	
			    	a_snLangs[i] = (short)((byHi << 8) | byLow);	    	
		    	}
			}
		}	
		return a_snLangs;
	}
	
	private static short[] scanLangDir(String szDir) {
		String szPattern = "libLexMgr*.so";
		
		return findLangCodes(szDir, szPattern);
	}
	
	/**
	 * Reads the current libDir on each call, so its result changes after copyCvcResourceFiles
	 * moves libDir.
	 */
	public static short[] getSupportedLangs() {		
		return scanLangDir(libDir);
	}

	/**
	 * Picks and applies the active language through VCUtil.specifyLanguage. The order tried is the
	 * code saved in the private file CVC.bin, the locale default, any installed code with the same
	 * low 10 bits as the default, 1033, 2057, and finally the first installed code. Returns false
	 * only when no language library is found.
	 */
	public static boolean restoreLanguage(Context objContext) {
		boolean bResult = false, bFound = false;		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		short snLanguage = 0;
		
		try {			
			// A missing or unreadable file is logged and leaves snLanguage at 0, which skips the
			// saved-code step.
			fis = objContext.openFileInput("CVC.bin");
			
			if(fis != null) {
				ois = new ObjectInputStream(fis);		
				snLanguage = ois.readShort();	
						
			}//if
		} catch (FileNotFoundException e) {
			Logger.info("", e);			
		} catch(IOException e) {
			Logger.info("", e);
		} finally {
			try {
				if(ois != null)
					ois.close();
				else if(fis != null)
					fis.close();
			} catch (IOException e) {
				Logger.info("", e);
			}
		}		   
		
		short[] a_snLangs = getSupportedLangs();
		
		if((a_snLangs != null) && (a_snLangs.length != 0)) {
		
			// A saved value of 0 means nothing was stored, so it is not looked up.
			if(snLanguage != 0)
				bFound = applyLangIfSupported(a_snLangs, snLanguage);
	
			if(!bFound)	{		
				short snLang = getDefaultLang(objContext);
	
				bFound = applyLangIfSupported(a_snLangs, snLang);
	
				if(!bFound)	{
					byte byLang;
					
					// Matches any installed variant of the same base language, e.g. default 0x040A
					// would accept an installed 0x080A.
					byLang = (byte)(snLang & 0x3ff);
						
					for(short snEntry = 0; snEntry < a_snLangs.length; snEntry++) {				
						if(byLang == (byte)(a_snLangs[snEntry] & 0x3ff)) {
		            VCUtil.specifyLanguage(a_snLangs[snEntry]);
		            bFound = true;		            
		          break;
						}//if
					}//for
				}//if
			}//if
		
			if(!bFound)	{
				bFound = applyLangIfSupported(a_snLangs, (short)1033); // 1033 = English		
			}
		
			if(!bFound)	{
				bFound = applyLangIfSupported(a_snLangs, (short)2057); // 2057 = English (UK)
			}
			
			if(!bFound)	{
				// Reached only when the array is non-empty, so index 0 is in range.
				VCUtil.specifyLanguage(a_snLangs[0]);
			} 
			
			// Any path leads to a successful language application
			bResult = true;
		}
		
	    return bResult;
	}

	/**
	 * Applies snLangCode and resets StaticConfig only if the code appears in asnLangCodes;
	 * otherwise it changes nothing and returns false.
	 */
	private static boolean applyLangIfSupported(short[] asnLangCodes, short snLangCode)
	{
		boolean isSupport = false;

		for (int i = 0; i < asnLangCodes.length; i++) {
			if (snLangCode == asnLangCodes[i]) {
				VCUtil.specifyLanguage(snLangCode);
				StaticConfig.reset();
				isSupport = true;
				break;
			}
		}

		return isSupport;
	}

	/**
	 * The engine is asked once and the answer is cached in engine16kState for every later call.
	 */
	public static boolean is16kEngineSupported() {
		if (engine16kState == 0) {
			engine16kState = VCUtil.get16kEngineSupported() ? 1 : 2;
		}
		
		return engine16kState == 1; 
	}
	
	/**
	 * Passing true turns the 16k engine off; passing false turns it on only if the engine reports
	 * support.
	 */
	public static void setOverride(boolean bValue) {
		use16kEngine = !bValue && is16kEngineSupported();
		suppressed = bValue;
	}
	
	public static boolean isOverride() {
		return suppressed;
	}
	
	/**
	 * Before the first probe the flag is still its initial true, so the engine is asked here; once
	 * the probe has run, the stored flag is returned as is.
	 */
	public static boolean is16kEnabled() {
		if (engine16kState == 0 && use16kEngine) {
			use16kEngine = is16kEngineSupported();
		}
		
		return use16kEngine;
	}	
	
	// Keeps the elements at even indices
	public static short[] evenElements(short[] a_snArray) {
	   short[] a_snResult = null;
	   int i, j;
	   
	   if (a_snArray != null && a_snArray.length >= 1) {
	      // Length rounds up so odd-length input keeps its last element: 5 elements give 3, taken
	      // from indexes 0, 2 and 4. Null or empty input returns null.
	      a_snResult = new short[(a_snArray.length + 1) / 2];
	      
	      for (i = 0; i < a_snResult.length; i++) {
	         j = i * 2;
	         a_snResult[i] = a_snArray[j];
	      }
	   }
	   
	   return a_snResult;
	}
	
	/**
	 * Reads the count for object type 1, then calls DatabaseManager.initialize() before returning
	 * it.
	 */
	public static int getContactCount(Context objContext) {		
		int nResult;
		DatabaseManager db = new DatabaseManager(objContext);
		
        nResult = db.getObjectCount(1);
		DatabaseManager.initialize();
		
		return nResult;
	}
	
	/**
	 * Same as getContactCount but counts object type 4.
	 */
	public static int getSongCount(Context objContext) {		
		int nResult;
		DatabaseManager db = new DatabaseManager(objContext);
		
        nResult = db.getObjectCount(4);
		DatabaseManager.initialize();
		
		return nResult;
	}	
	
	/**
	 * Copies every asset under "copy" into a "res" folder beside the app's files directory, then
	 * sets binDir and libDir. Returns false if any step throws; the VCDynamic*.ini copy still runs
	 * afterwards with whatever directories were set.
	 */
	public static boolean copyCvcResourceFiles(Context objContext) {
		final String szCopyFileFolder = "copy", szCopyTargetFolder = "res";
		AssetManager objAm = objContext.getAssets();
		InputStream objIs;
		FileOutputStream foTarget;
		byte[] abBuffer = new byte[1024];
		String SzOutPath = "", szLibDir = "", szTmp;
		int nPos, nLength;
		File fLibFile;
		boolean bResult = true;
		
		Logger.info("into copyCVCResourceFiles()");

	    SzOutPath = objContext.getFilesDir().getAbsolutePath();		
		// Drops the last path part, so ".../files" becomes its parent and the target becomes
		// ".../res".
		nPos = SzOutPath.lastIndexOf('/');
		if(nPos >= 0)
			SzOutPath = SzOutPath.substring(0, nPos);
		SzOutPath += "/" + szCopyTargetFolder;
		fLibFile = new File(SzOutPath);
		if (!fLibFile.isDirectory())
			fLibFile.mkdir();
				
		try {
			String[] astrFiles = objAm.list(szCopyFileFolder);
			if ((astrFiles != null) && (astrFiles.length > 0)) {			
				for (int i = 0; i < astrFiles.length; i++) {
					String szTmpOutPath = SzOutPath + "/" + astrFiles[i];
					
					// VCDynamic*.ini files are not allowed to overwrite
					if (!(new File(szTmpOutPath).exists()) || astrFiles[i].indexOf("VCDynamic") < 0) {
						// An asset is copied when the target is absent or its name lacks
						// "VCDynamic", so existing VCDynamic files stay as they are while all
						// others are overwritten.
						objIs = objAm.open(szCopyFileFolder + "/" + astrFiles[i]);
						foTarget = null;
						try {
							foTarget = new FileOutputStream(szTmpOutPath);
							
							while ((nLength = objIs.read(abBuffer)) > 0){
								foTarget.write(abBuffer, 0, nLength);
							}
							foTarget.flush();
						} finally {
							if (foTarget != null)
								foTarget.close();
							
							objIs.close();
						}
					}
				}
				
				// When assets were copied, binDir is always the res folder, and libDir is taken
				// from the first of res, the native library dir and /system/lib that holds
				// libLexMgr*.so.
				binDir = SzOutPath;
				szLibDir = SystemUtils.getNativeLibraryDir(objContext);
				
				szTmp = SzOutPath;
				// If none of the three directories holds a library, libDir keeps its previous
				// value.
				if (scanLangDir(szTmp).length > 0) {
					libDir = szTmp;
				} else {
					szTmp = szLibDir;
					
					if (scanLangDir(szTmp).length > 0) {
						libDir = szTmp;
					} else {
						szTmp = "/system/lib";
						
						if (scanLangDir(szTmp).length > 0) {
							libDir = szTmp;
						}
					}
				}				
			} else {
				// With nothing to copy, libDir is chosen the same way, but binDir is taken from
				// the first directory holding VCStatic*.ini: res, external storage cvc/bin, then
				// the external files dir.
				szLibDir = SystemUtils.getNativeLibraryDir(objContext);
				szTmp = SzOutPath;
				
				if (scanLangDir(szTmp).length > 0) {
					libDir = szTmp;
				} else {
					szTmp = szLibDir;
					
					if (scanLangDir(szTmp).length > 0) {
						libDir = szTmp;
					} else {
						szTmp = "/system/lib";
						
						if (scanLangDir(szTmp).length > 0) {
							libDir = szTmp;
						}
					}
				}
				
				szTmp = SzOutPath;
				// findLangCodes is used here only to count matching files; the parsed codes are
				// ignored.
				if (findLangCodes(szTmp, "VCStatic*.ini").length > 0) {
					binDir = szTmp;
				} else {
					szTmp = SystemUtils.getExternalStoragePath() + "/cvc/bin";
					
					if (findLangCodes(szTmp, "VCStatic*.ini").length > 0) {
						binDir = szTmp;
					} else {
						szTmp = objContext.getExternalFilesDir(null).getAbsolutePath();
						
						if (findLangCodes(szTmp, "VCStatic*.ini").length > 0) {
							binDir = szTmp;
						}
					}
				}				
			}			
		} catch (Exception e) {
			Logger.error("", e);
			bResult = false;
		}
		
		// Both calls run even after an exception, and they use whatever binDir and libDir hold at
		// that point.
		copyDynamicIniFiles(objContext, binDir);
		copyDynamicIniFiles(objContext, libDir);	
		
		return bResult;
	}
	
	/**
	 * Copies VCDynamic*.ini files from szFrom into the same res folder that copyCvcResourceFiles
	 * uses. A file already present there is never replaced.
	 */
	private static void copyDynamicIniFiles(Context objContext, String szFrom) {
		final String szCopyTargetFolder = "res";
		WildcardFilter filter = new WildcardFilter();
		File dir = new File(szFrom);
		String szTmpOutPath = "";
		int nPos;
		
		filter.setPattern("VCDynamic*.ini");
		File[] afSrcFiles = dir.listFiles(filter);
		
		if ((afSrcFiles != null) && (afSrcFiles.length > 0)) {
		    szTmpOutPath = objContext.getFilesDir().getAbsolutePath();		
			nPos = szTmpOutPath.lastIndexOf('/');
			if(nPos >= 0)
				szTmpOutPath = szTmpOutPath.substring(0, nPos);
			szTmpOutPath += "/" + szCopyTargetFolder;
			
			for (int i = 0; i < afSrcFiles.length; i++) {
				File fTarget = new File(szTmpOutPath + "/" + afSrcFiles[i].getName());
				
				if (!fTarget.exists()) {
					SystemUtils.copyFile(afSrcFiles[i], fTarget);
				}
			}
		}
	}
	
	public static void setCallback(PlaybackController objInterface) {
		callback = objInterface;
	}
	
	public static PlaybackController getCallback() {
		return callback;
	}

	// One player shared by the pages that play back a recorded take
	public static WavePlayer getWavePlayer() {
		if (wavePlayer == null) {
			wavePlayer = new WavePlayer();
		}
		return wavePlayer;
	}
	
	/**
	 * Encrypts the UTF-8 bytes of szText with a fixed key and a cipher whose name is built at run
	 * time. Returns null for empty text or when the cipher fails.
	 */
	public static byte[] encryptString(String szText) {
		byte[] abResult = null;
		
		if(szText.length() > 0) {
			StringBuffer objBuf = new StringBuffer();
			
			objBuf.append(Integer.toHexString(0x744E6DB0));
					
			// Keeps at most the first 8 characters of the hex text, and their bytes become the
			// key.
			objBuf.delete(8, objBuf.length());
			
			byte[] abKey = objBuf.toString().getBytes();
			// build the algorithm name from "000" shifted by the offsets below
			objBuf = new StringBuffer("000");
			int[] anArg = new int[]{20, 21, 35};
			for(int i = 0; i < anArg.length; i++) {
				char c = objBuf.charAt(i);
				c += anArg[i];
				objBuf.setCharAt(i, c);
			}
			SecretKeySpec keySpec = new SecretKeySpec(abKey, objBuf.toString());
			Cipher cipher;
			
			try {
				cipher = Cipher.getInstance(objBuf.toString());
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				abResult = cipher.doFinal(szText.getBytes("UTF8"));
				
			} catch (Exception e) {
				Logger.error("", e);
			}
		}
		
		return abResult;
	}

    /**
     * Returns the last-modified time in milliseconds of the installed package file at
     * ApplicationInfo.sourceDir, or -1 if the lookup fails.
     */
    public static long getAppLastModified(Context objContext) {
        final PackageManager objPm = objContext.getPackageManager();
        ApplicationInfo objAi;
        long nLastModified;

        try {
            objAi = objPm.getApplicationInfo(objContext.getPackageName(), 0);
            nLastModified = (new File(objAi.sourceDir)).lastModified();
        } catch (Exception e) {
            Logger.error(e.toString());
            nLastModified = -1;
        }

        return nLastModified;
    }

	/**
	 * Starts the Daemon service with szAction as its intent action.
	 */
	public static void startDaemon(Context objContext, String szAction) {
		Intent it = new Intent();
		
		it.setComponent(new ComponentName(objContext,
				Daemon.class));
		it.setAction(szAction);
		objContext.startService(it);
	}
	
	public static void startVoiceCommanderService(Context objContext) {
	    // Does nothing if a VoiceCommander instance is already running, so repeated calls do not
	    // restart it.
	    if ( VoiceCommander.isInstanceRunning() ) return;
	    
	    Intent it = new Intent();
	    it.setComponent(new ComponentName(objContext, VoiceCommander.class));
	    objContext.startService(it);
	}
	
	/**
	 * Skips everything while a VocabSetting page is resumed. If the main activity is resumed, it
	 * sends a local restart broadcast; otherwise it launches the main activity by its launcher
	 * intent.
	 */
	public static void restartOrLaunchApp(Context objContext) {
		boolean bAnyResumed = false;
		
		bAnyResumed |= VocabSetting.isAnyResumed();
		
		if (!bAnyResumed) {
			if (VoiceCommanderActivity.hasResumed()) {
				final Intent objIntent = new Intent("com.prilaren.cvc.RESTART");
				LocalBroadcastManager.getInstance(objContext).sendBroadcast(objIntent);
			} else {
				final Intent objIntent = new Intent(Intent.ACTION_MAIN);
				
				objIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				objIntent.setComponent(new ComponentName(objContext.getPackageName()
						, "com.prilaren.cvc.VoiceCommanderActivity"));
				// FLAG_ACTIVITY_NEW_TASK is needed because objContext may not be an Activity, and
				// Android requires a new task to start an activity from such a context.
				objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						   Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				objContext.startActivity(objIntent);
			}
		}
	}
	
	/**
	 * Sends the current language as 4-digit lowercase hex under the key "lang_code"; the result is
	 * whatever bindReporter returns.
	 */
	public static boolean reportLangCode(Context objContext) {
    	final String[][] aObjSets = new String[][] { { "lang_code",
				String.format("%04x", VCUtil.getSpecifiedLanguage()) } };
		
    	return ReporterConnection.bindReporter(objContext, aObjSets);
	}
	
	public static void reportUsage(Context objContext) {
	    ReporterConnection.unbindReporter(objContext);		
	}
	
	public static void sendMediaKey(Context objContext, int nKeyCode) {
		sendMediaKeyWithExtra(objContext, nKeyCode, null);
	}
	
	/**
	 * Simulates a full key press as two ordered ACTION_MEDIA_BUTTON broadcasts, key down then key
	 * up, each with its own uptime timestamp.
	 */
	public static void sendMediaKeyWithExtra(Context objContext, int nKeyCode, String szExtra) {
		final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		long when = SystemClock.uptimeMillis();
		
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(when, when, KeyEvent.ACTION_DOWN, nKeyCode, 0));
		
		// The extra uses the same string as key and value, and it is added only when szExtra is
		// non-empty.
		if (!TextUtils.isEmpty(szExtra))
			intent.putExtra(szExtra, szExtra);
		objContext.sendOrderedBroadcast(intent, null);
		
		// short pause between key down and key up
		SystemUtils.sleep(50);
		
		final Intent intentUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		when = SystemClock.uptimeMillis();
		intentUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(when, when, KeyEvent.ACTION_UP, nKeyCode, 0));
		
		if (!TextUtils.isEmpty(szExtra))
			intentUp.putExtra(szExtra, szExtra);
		objContext.sendOrderedBroadcast(intentUp, null);
	}

	/**
	 * True if any of the listed pages or activities is currently resumed.
	 */
	public static boolean anyPageActive() {
		boolean bResult = false;
		
		bResult |= About.isPageResumed();
		bResult |= CVCHelp.isPageResumed();
		bResult |= VoiceCommanderActivity.hasResumed();
		bResult |= VocabSetting.isAnyResumed();
		bResult |= AdvSettingPage.isAnyResumed();
		bResult |= DigitSettingPage.isAnyResumed();
		bResult |= DigitTrainPage.isAnyResumed();
		bResult |= LangSettingPage.hasResumedInstance();	
		bResult |= ContactPage.isAnyResumed();
		bResult |= ApplicationPage.isAnyResumed();
		bResult |= MusicPage.isAnyResumed();
		
		return bResult;
	}
	
	/**
	 * Broader than anyPageActive: true if any listed page has been created or is active, even when
	 * none is resumed.
	 */
	public static boolean anyPageEnabled() {
		boolean bResult = false;
		
		bResult |= About.isActive();
		bResult |= CVCHelp.isActive();
		bResult |= VoiceCommanderActivity.hasCreated();
		bResult |= VocabSetting.isAnyActive();
		bResult |= AdvSettingPage.isCreated();
		bResult |= DigitSettingPage.isCreated();
		bResult |= DigitTrainPage.isAnyCreated();
		bResult |= LangSettingPage.hasCreatedInstance();
		bResult |= ContactPage.isAnyCreated();
		bResult |= ApplicationPage.isAnyCreated();
		bResult |= MusicPage.isAnyCreated();
		
		return bResult;
	}
	
}
