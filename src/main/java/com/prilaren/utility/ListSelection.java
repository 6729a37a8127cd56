package com.prilaren.utility;

/**
 * Told by TagListAdapter when the check box of a row is clicked.
 */
public interface ListSelection
{
	public void toggleSelection(int position);
}
