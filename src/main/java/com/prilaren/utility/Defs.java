package com.prilaren.utility;

import android.graphics.drawable.Drawable;

/**
 * Default icons of FileBrowserDialog. They are looked up with no context, so there is nothing to
 * load them from: every id gives null (no icon). Callers install their own icons with
 * FileBrowserDialog.setExtensionIcons.
 */
final class Defs
{
	static Drawable getDrawable(ResourceId id)
	{
		return null;
	}
}
