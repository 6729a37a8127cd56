/*
 * Writes mono 16-bit PCM audio as a WAV file. writeHeader lays down a 44-byte header with zero
 * size fields, the write methods append sample bytes after it while counting them in dataSize, and
 * finish patches both size fields and closes the file, so the calls run in that order. Multi-byte
 * header values go through reverseBytes before writeInt or writeShort, while writeShorts packs
 * samples little-endian itself.
 */
package com.prilaren.cvc.config2;

import com.prilaren.utility.BinaryDataFile;
import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WavWriter {
	private BinaryDataFile file  = null;
	/**
	 * Sample bytes written so far; each write lands at offset 44 plus this, and finish stores it
	 * as the data size.
	 */
	private int            dataSize = 0;

	public WavWriter(String filename) throws IOException {
		File wavFile;
		// A name without a leading separator goes under external storage, e.g. rec.wav becomes
		// <external storage>/rec.wav.
		if (!filename.startsWith(File.separator)) {
			filename = String.format("%s/%s", SystemUtils.getExternalStoragePath(), filename);
		}
		wavFile = new File(filename);
		file = new BinaryDataFile(wavFile, "rw", 8192);
	}
 
	/**
	 * Must follow all writes; until then both size fields hold 0.
	 */
	public final void finish() throws IOException {
		// Set RIFF size
		file.flushBuffer();
		file.seekTo(4);
		// RIFF size counts everything after its own 8 bytes: 1000 data bytes give 1000 + 44 - 8 =
		// 1036.
		file.writeInt(Integer.reverseBytes(dataSize + 44 - 8));
		
		// Set data size
		file.flushBuffer();
		// Offset 40 is the size field right after the "data" tag.
		file.seekTo(40);
		file.writeInt(Integer.reverseBytes(dataSize));
		
		file.flushBuffer();
		file.flushBuffer();
		file.closeFile();
	}
 
	public final void writeHeader(int nSampleRate) throws IOException {
		int nChannel = 1, nBit = 16;
 
		file.seekTo(0);
		
		// RIFF chunk
		file.writeByte('R'); file.writeByte('I');
		file.writeByte('F'); file.writeByte('F');
		file.writeInt(0); // RIFF size, set in finish()
		
		// WAVE chunk
		file.writeByte('W'); file.writeByte('A');
		file.writeByte('V'); file.writeByte('E');
 
		// fmt sub-chunk
		file.writeByte('f'); file.writeByte('m');
		file.writeByte('t'); file.writeByte(' ');
		file.writeInt(Integer.reverseBytes(16)); // fmt chunk size
		file.writeShort(Short.reverseBytes((short) 1)); // audio format (PCM=1)
		file.writeShort(Short.reverseBytes(((short) nChannel)));
		file.writeInt(Integer.reverseBytes(nSampleRate));
		// Byte rate: 16000 Hz mono 16-bit gives 16000 * 1 * 16 / 8 = 32000 bytes per second.
		file.writeInt(Integer.reverseBytes(nSampleRate * nChannel * nBit / 8));
		file.writeShort(Short.reverseBytes((short) (nChannel * (nBit / 8)))); // block align
		file.writeShort(Short.reverseBytes((short) (nBit)));
 
		// data sub-chunk
		file.writeByte('d'); file.writeByte('a');
		file.writeByte('t'); file.writeByte('a');
		file.writeInt(0); // data size, set in finish()
		file.flushBuffer();
 
	}
 
	public final void writeBytes(byte[] record, int length) throws IOException {
		// Seeking from dataSize places each write directly after the previous one, whatever the
		// file position was.
		file.seekTo(44 + dataSize);
		file.write(record, 0, length);
		dataSize += length;
	}

	/**
	 * Each sample becomes two little-endian bytes, so n samples add 2n bytes.
	 */
	public final void writeShorts(short[] record) throws IOException {
		ByteBuffer buffer;
		file.seekTo(44 + dataSize);
		buffer = ByteBuffer.allocate(record.length * 2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < record.length; i++) {
			buffer.putShort(record[i]);
		}
		file.write(buffer.array());
		dataSize += buffer.array().length;
	}

	public final void writeBuffer(ByteBuffer buf) throws IOException {
		byte[] record;
		file.seekTo(44 + dataSize);
		// Copies bytes 0 to limit after rewinding, so the buffer's position is ignored and ends at
		// limit.
		record = new byte[buf.limit()];
		buf.rewind();
		buf.get(record);
		file.write(record);
		dataSize += record.length;
	}
}
