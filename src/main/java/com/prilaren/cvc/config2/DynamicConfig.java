/*
 * Loads a language-chosen INI file, looking first in a res directory beside the app's files
 * directory and then under a fixed data path, and exposes string and int reads that pass true as
 * the last base-class argument.
 */
package com.prilaren.cvc.config2;

import android.content.Context;

import com.prilaren.utility.IniFile;

import java.io.File;

public final class DynamicConfig extends IniFile {
	
	public DynamicConfig(Context cx) {
		String fileName, path;
		fileName = LangResourceHelper.resolveLangFile(cx, "VCDynamic.ini", '.', false);
		path = cx.getFilesDir().getAbsolutePath();
		// Example: a files dir of /data/data/pkg/files gives /data/data/pkg/res.
		int slashPos = path.lastIndexOf('/');
		if (slashPos >= 0) {
			path = path.substring(0, slashPos + 1) + "res";
		}
		path = path + '/' + fileName;
		if (!(new File(path)).exists()) {
			path = "/data/anr/prilaren/" + fileName;
			if (!(new File(path)).exists()) {
				// With neither file present nothing is loaded.
				return;
			}
		}
		load(path);
	}
	
	public final String getString(String section, String key, String defaultValue) {
		return super.getString(section, key, defaultValue, true);
	}
	
	public final int getInt(String section, String key) {
		return super.getInt(section, key, 0, true);
	}
}
