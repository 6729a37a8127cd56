package com.prilaren.utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile with one buffer of bufSize bytes in front of it. The typed reads and writes
 * inherited from RandomAccessFile (big-endian) all go through the buffer. Written bytes reach the
 * file on flushBuffer, on a seek, when the buffer is full or moves, and on closeFile.
 */
public final class BinaryDataFile extends RandomAccessFile
{
	private final byte[] buffer;
	/** File position of buffer[0]. */
	private long bufferStart = 0;
	/** Valid bytes in the buffer. */
	private int bufferLength = 0;
	/** Current position inside the buffer. */
	private int bufferPos = 0;
	private boolean dirty = false;

	public BinaryDataFile(File file, String mode, int bufSize) throws IOException
	{
		super(file, mode);
		buffer = new byte[bufSize];
	}

	public final void flushBuffer() throws IOException
	{
		if (dirty)
		{
			super.seek(bufferStart);
			super.write(buffer, 0, bufferLength);
			dirty = false;
		}
	}

	/** Moves the buffer to the current position, loading up to bufSize bytes when reading. */
	private void moveBuffer(boolean load) throws IOException
	{
		flushBuffer();
		bufferStart += bufferPos;
		bufferPos = 0;
		bufferLength = 0;
		if (load)
		{
			super.seek(bufferStart);
			int n = super.read(buffer, 0, buffer.length);
			if (n > 0)
				bufferLength = n;
		}
	}

	public final void seekTo(long pos) throws IOException
	{
		seek(pos);
	}

	@Override
	public void seek(long pos) throws IOException
	{
		flushBuffer();
		bufferStart = pos;
		bufferPos = 0;
		bufferLength = 0;
	}

	@Override
	public long getFilePointer() throws IOException
	{
		return bufferStart + bufferPos;
	}

	@Override
	public long length() throws IOException
	{
		return Math.max(super.length(), bufferStart + bufferLength);
	}

	public final int readByteValue() throws IOException
	{
		return readByte();
	}

	@Override
	public int read() throws IOException
	{
		if (bufferPos >= bufferLength)
		{
			moveBuffer(true);
			if (bufferLength == 0)
				return -1;
		}
		return buffer[bufferPos++] & 0xff;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int done = 0;
		while (done < len)
		{
			if (bufferPos >= bufferLength)
			{
				moveBuffer(true);
				if (bufferLength == 0)
					break;
			}
			int n = Math.min(len - done, bufferLength - bufferPos);
			System.arraycopy(buffer, bufferPos, b, off + done, n);
			bufferPos += n;
			done += n;
		}
		return (done == 0 && len > 0) ? -1 : done;
	}

	@Override
	public void write(int b) throws IOException
	{
		if (bufferPos >= buffer.length)
			moveBuffer(false);
		buffer[bufferPos++] = (byte) b;
		if (bufferPos > bufferLength)
			bufferLength = bufferPos;
		dirty = true;
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			if (bufferPos >= buffer.length)
				moveBuffer(false);
			int n = Math.min(len, buffer.length - bufferPos);
			System.arraycopy(b, off, buffer, bufferPos, n);
			bufferPos += n;
			off += n;
			len -= n;
			if (bufferPos > bufferLength)
				bufferLength = bufferPos;
			dirty = true;
		}
	}

	public final void closeFile() throws IOException
	{
		close();
	}

	@Override
	public void close() throws IOException
	{
		flushBuffer();
		super.close();
	}
}
