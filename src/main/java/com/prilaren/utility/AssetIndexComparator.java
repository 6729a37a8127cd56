package com.prilaren.utility;

import java.util.Comparator;

/**
 * Orders MapInfo entries by path.
 */
final class AssetIndexComparator implements Comparator
{
	public final int compare(Object first, Object second)
	{
		return ((MapInfo) first).path.compareTo(((MapInfo) second).path);
	}
}
