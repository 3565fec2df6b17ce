/*
 * Gives the same reader interface as the windowed reader by mapping the whole file read-only into
 * memory. Every read goes to the mapped ByteBuffer, which is big-endian by default. Its relative
 * reads use and move the buffer's own position, and its absolute reads leave it unchanged. Files
 * under four bytes are rejected.
 */
package com.lanretro.archive.idx;

import com.lanretro.archive.utils.BufferedIndexReader;
import com.lanretro.archive.utils.StringDecoder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class MappedIndexFileReader implements BufferedIndexReader {
	private static final Logger logger = LoggerFactory.getLogger(MappedIndexFileReader.class);
    
    private final int size;
	private ByteBuffer buffer;
	
	private final String filename;
	
	MappedIndexFileReader(String fileName) throws IOException {
		filename = fileName;
		// the channel is closed once the file is mapped
		try (FileChannel ch = (new RandomAccessFile(fileName, "r")).getChannel()) {
			size = (int) ch.size();
	    	if (size < 4) {
	    		throw new IOException(fileName + " is too small");
	    	}
			buffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, size);
		}
	}
	
	private final static AtomicInteger freedMemSize = new AtomicInteger();
	@Override
	public final void close() {
	    logger.debug("closed");
	    // Close drops the reference, and the static counter shared by all instances adds the
	    // released size; once the total passes 256 MB it is reset and a collection and
	    // finalization are requested, so unreferenced mappings can be released.
	    buffer = null; // let GC collect the mapped memory
	    // call GC after every 256MB of released mappings
	    if (freedMemSize.addAndGet(size) > (256*1024*1024)) {
	        logger.debug("calling gc");
	        freedMemSize.set(0);
	        System.gc();
	        System.runFinalization();
	    }
	}
	
	@Override
	public void advance(int b) {
		buffer.position(buffer.position() + b);
	}

	@Override
	public byte get(int pos) {		
		return buffer.get(pos);
	}

	@Override
	public byte get() {		
		return buffer.get();
	}

	@Override
	public int getInt(int pos) {
		return buffer.getInt(pos);
	} 

	@Override
	public int getInt() {
		return buffer.getInt();
	}

	@Override
	public long getLong(int pos) {
		return buffer.getLong(pos);
	}

	@Override
	public long getLong() {
		return buffer.getLong();
	}

	@Override
	public short getShort(int pos) {
		return buffer.getShort(pos);
	}

	@Override
	public short getShort() {
		return buffer.getShort();
	}

	@Override
	public String getString() {
		return StringDecoder.decode(buffer);
	}
	
	@Override
	public double getDouble(int pos) {
		return buffer.getDouble(pos);
	}

	@Override
	public double getDouble() {
		return buffer.getDouble();
	}

	@Override
	public boolean hasRemaining() {
		return buffer.remaining() > 0;
	}

	@Override
	public int position() {
		return buffer.position();
	}

	@Override
    public void position(int pos) {
	    buffer.position(pos);
	}
	
	@Override
	public int remaining() {
		return buffer.remaining();
	}

	@Override
	public void rewind() {
		buffer.rewind();

	}

	@Override
	public int size() {
		// The limit equals the mapped size, since this class never changes it.
		return buffer.limit();
	}

	@Override
	public void skipString() {
		// Reads the two-byte length, then moves past that many bytes.
		int size = getShort();
		advance(size);
	}
	
	@Override
	public String toString() {
		return filename;
	}
}
