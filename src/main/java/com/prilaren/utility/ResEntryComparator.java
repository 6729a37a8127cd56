package com.prilaren.utility;

import java.util.Comparator;

/**
 * Orders ResEntry entries by name.
 */
final class ResEntryComparator implements Comparator
{
	public final int compare(Object first, Object second)
	{
		return ((ResEntry) first).name.compareTo(((ResEntry) second).name);
	}
}
