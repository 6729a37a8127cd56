/*
 * Filters file names against a one-star wildcard set by setPattern; with no star, or no pattern
 * set, every name is accepted.
 */
package com.prilaren.cvc.config2;

import java.io.File;
import java.io.FilenameFilter;

final class WildcardFilter implements FilenameFilter {
	
	private int     starIndex = -1;
	private String  pattern   = "", prefix = "", suffix = "";
	
	@Override
	public final boolean accept(File dir, String name) {
		boolean yes = starIndex == -1;
		if (!yes) {
			// Example: rec*.wav gives prefix rec and suffix .wav, accepting rec01.wav; only the
			// first star splits, later ones stay literal.
			yes = name.startsWith(prefix) && name.endsWith(suffix);
		}
		return yes;
	}
	
	public final void setPattern(String s) {
		pattern = s;
		// Only the last path segment is matched.
		int idxSlash = pattern.lastIndexOf('/');
		if (idxSlash != -1) {
			pattern = pattern.substring(idxSlash + 1);
		}
		starIndex = pattern.indexOf('*');
		if (starIndex != -1) {
			prefix = pattern.substring(0, starIndex);
			suffix = pattern.substring(starIndex + 1);
		}
	}
}
