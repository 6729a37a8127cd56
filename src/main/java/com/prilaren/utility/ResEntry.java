package com.prilaren.utility;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A file from the data directory, mapped whole; its channel and file stay open while the mapping
 * is in use.
 */
final class ResEntry
{
	String name;
	MappedByteBuffer buffer;
	long size;
	FileChannel channel;
	RandomAccessFile file;
}
