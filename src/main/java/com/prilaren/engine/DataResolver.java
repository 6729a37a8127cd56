/*
 * Callback that resolves a named file to a long address and a byte size.
 */
package com.prilaren.engine;

public interface DataResolver
{
	public long getDataAddress(String file);
	public long getDataSize(String file);
}
