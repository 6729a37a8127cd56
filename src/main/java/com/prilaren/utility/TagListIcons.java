/*
 * Holds the row icons in static fields that a page sets before building the tag list. The fields
 * stay null until set, and only code in this package reads them.
 */
package com.prilaren.utility;

import android.graphics.drawable.Drawable;

/**
 * Icons for the rows of TagListAdapter, handed in by the page before the list is built.
 */
public final class TagListIcons
{
	/**
	 * Check box states in this order: off disabled, off, on disabled, on, off disabled focused,
	 * off pressed, on disabled focused, on pressed.
	 */
	static Drawable[] checkBoxIcons = null;
	/** Shown on a row whose tag is trained. */
	static Drawable voiceTagIcon = null;

	public static void setCheckBoxIcons(Drawable[] icons)
	{
		checkBoxIcons = icons;
	}

	public static void setVoiceTagIcon(Drawable icon)
	{
		voiceTagIcon = icon;
	}
}
