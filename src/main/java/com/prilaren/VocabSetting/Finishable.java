/*
 * Lets callers close an object through a single finish method.
 */
package com.prilaren.VocabSetting;

public abstract interface Finishable
{
	public abstract void finish();
}
