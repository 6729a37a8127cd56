/*
 * Reads from source in chunks capped so that current never passes limit; returns 0 once limit is
 * reached or a read throws.
 */
package com.prilaren.utility;

public final class LimitedReader
{
	BinaryDataFile source;
	int	limit;
	int	current;
	byte[]	data;

	public final int read(byte[] buffer)
	{
		int size = 0;
		if (current == limit)
			return 0;

		if (current + buffer.length <= limit)
			size = buffer.length;
		else
			size = limit - current;

		try
		{
			int result = source.read(buffer, 0, size);
			current += result;
			return result;
		} catch (Exception e)
		{
		}
		
		return 0;
	}
}
