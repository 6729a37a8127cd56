/*
 * Holds one process-wide INI configuration, found by a language-resolved name in the bin directory
 * or else the lib directory. getInstance builds the singleton and rebuilds it while the last
 * attempt found no file. The static getString and getInt read the shared IniFile directly and
 * return the caller's default while none is loaded, so they see data only after a successful
 * getInstance.
 */
package com.prilaren.cvc.config2;

import android.content.Context;

import com.prilaren.utility.IniFile;
import com.prilaren.utility.Logger;

import java.io.File;

public final class StaticConfig {
	private static IniFile config = null;
	
	private static StaticConfig instance = null;
	private boolean loaded = false;
	
	private StaticConfig(Context cx) {
		String fname = LangResourceHelper.resolveLangFile(cx, "VCStatic.ini", '.', false);
		String path = LangResourceHelper.binDir + "/" + fname;
		if (!(new File(path)).exists()) {
			Logger.warn("File not found: %s", path);
			path = LangResourceHelper.libDir + "/" + fname;
			if (!(new File(path)).exists()) {
				// With no file in either place the shared config is cleared and dropped, so the
				// getters fall back to defaults.
				if (config != null) {
					config.clear();
					config = null;
				}
				Logger.warn("File not found: %s", path);
				loaded = false;
				return;
			}
		}
		if (config == null) {
			config = new IniFile(path);
		} else if (path.compareTo(config.getFilePath()) != 0) {
			config.load(path);
		}
		loaded = true;
	}
	
	public static StaticConfig getInstance(Context cx) {
		if ((instance == null || !instance.loaded) && cx != null) {
			instance = new StaticConfig(cx);
		}
		return instance;
	}
	
	/**
	 * Drops only the singleton; config stays readable until the next getInstance.
	 */
	public static void reset() {
		instance = null;
	}
	
	public static String getString(String sect, String key, String defaultValue) {
		return config != null ? config.getString(sect, key, defaultValue, false) : defaultValue;
	}
	
	public static int getInt(String sect, String key, int defaultValue) {
		return config != null ? config.getInt(sect, key, defaultValue, false) : defaultValue;
	}
}
