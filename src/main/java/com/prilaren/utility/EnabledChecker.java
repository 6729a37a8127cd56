package com.prilaren.utility;

/**
 * Use to determine the enabled status of list items.
 * During the call of <code>ItemAdapter.getView()</code>,
 * this checker tells whether the item at a position, given with its id, is enabled.
 *
 */
public interface EnabledChecker
{
	/**
	 * absPos is the item's id from ItemAdapter, or pos when the item has no id.
	 */
	public boolean isEnabled(int pos, int absPos);
}
