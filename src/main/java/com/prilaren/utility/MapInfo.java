package com.prilaren.utility;

import java.nio.MappedByteBuffer;

/**
 * One named data block: its asset path, and the mapped buffer it lies in from offset for length
 * bytes.
 */
public final class MapInfo
{
	public String path;
	public MappedByteBuffer buffer;
	public long offset;
	public long length;
}
