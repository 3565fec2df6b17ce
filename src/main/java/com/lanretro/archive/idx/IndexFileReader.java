/*
 * Reads big-endian numbers and length-prefixed strings from a file by byte position, holding only
 * a window of the file in a byte array. Each read first checks that its bytes lie in the window
 * and, if not, reloads a window aligned to WINDOW_SIZE that covers them plus neighbouring blocks.
 * Relative reads use and move the cursor `position`, which is kept apart from the window start;
 * absolute reads leave it alone. Remapping replaces the buffer, so one instance must not be shared
 * across threads.
 */
package com.lanretro.archive.idx;

import com.lanretro.archive.utils.BufferedIndexReader;
import com.lanretro.archive.utils.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class IndexFileReader implements BufferedIndexReader {
	private static final Logger logger = LoggerFactory.getLogger(IndexFileReader.class);
	
	/**
	 * Files shorter than this many bytes are rejected by the constructor.
	 */
	static final int HEADER_SIZE  = 4;
	/**
	 * Window unit: each remap starts on a multiple of it and spans two or more units.
	 */
	private static final int WINDOW_SIZE  = 32768;
	
	private final String filename;
    private final RandomAccessFile file;
    
    private final int size;
    
    /**
     * Window of file bytes; buffer[i] holds file byte start + i.
     */
    private byte[] buffer;
    private int start;
    /**
     * Cursor for relative reads; it may point outside the window until the next read remaps.
     */
    private int position;
    
    IndexFileReader(String fileName) throws IOException {
    	this(new File(fileName));
    }
    
    private IndexFileReader(File file) throws IOException {
    	filename = file.getPath();
    	if (logger.isDebugEnabled()) logger.debug("open file: {}", filename);
    	size = (int) file.length();
    	
    	if (size < HEADER_SIZE) {
    		throw new IOException(filename + " is too small");
    	}
		
    	this.file = new RandomAccessFile(file, "r");
    	
    	// Two windows, or the whole file if it is smaller.
    	int length = Math.min(2 * WINDOW_SIZE, size);
    	buffer = new byte[length];
    	this.map(0, length);
	}
    
    private final static long readLong(byte[] b, int pos) {
    	// Big-endian, most significant byte first.
    	return ((long)b[pos] << 56) |
    		   ((long)(b[pos+1] & 0xFF) << 48) |
    		   ((long)(b[pos+2] & 0xFF) << 40) |
    		   ((long)(b[pos+3] & 0xFF) << 32) |
    		   ((long)(b[pos+4] & 0xFF) << 24) |
    		   ((long)(b[pos+5] & 0xFF) << 16) |
    		   ((long)(b[pos+6] & 0xFF) << 8) |
    		   (b[pos+7] & 0xFF);    		
    }
    
    private final static int readInt(byte[] b, int pos) {
    	return b[pos] << 24 | (b[pos + 1] & 0xFF) << 16
    	    | (b[pos + 2] & 0xFF) << 8 | b[pos + 3] & 0xFF;
    }
    
    private final static short readShort(byte[] b, int pos) {
    	return (short)(b[pos] << 8 | b[pos + 1] & 0xFF);
    }
        
    @Override
    public final byte get(int pos) throws IOException {
    	ensureMapped(pos);
    	return buffer[pos - start];
    }

    @Override
    public final byte get() throws IOException {
    	return get(position++);
    }
    
    @Override
    public final int getInt(int pos) throws IOException {
        ensureMapped(pos, pos + 4);
    	return readInt(buffer, pos - start);
    }

    @Override
    public final int getInt() throws IOException {
    	int pos = position;
        // The cursor moves past the value first, so the range mapped is [pos, pos + 4).
        position += 4;
        ensureMapped(pos, position);
    	return readInt(buffer, pos - start);
    }

	@Override
	public long getLong() throws IOException {
		int pos = position;
        position += 8;
        ensureMapped(pos, position);
        return readLong(buffer,  pos - start);
	}

	@Override
	public long getLong(int pos) throws IOException {
		ensureMapped(pos, pos + 8);
        return readLong(buffer, pos - start);
	}
	
    @Override
	public double getDouble() throws IOException {
		int pos = position;
        position += 8;
        ensureMapped(pos, position);
        return Double.longBitsToDouble(readLong(buffer,  pos - start));
	}
    
	@Override
	public double getDouble(int pos) throws IOException {
		ensureMapped(pos, pos + 8);
        return Double.longBitsToDouble(readLong(buffer, pos - start));
	}

    @Override
    public final short getShort(int pos) throws IOException {
        ensureMapped(pos, pos + 2);
    	return readShort(buffer, pos - start);
    }
    
    @Override
    public final short getShort() throws IOException {
    	int pos = position;
    	position += 2;
    	ensureMapped(pos, position);
    	return readShort(buffer, pos - start);
    }
    
    @Override
    public final String getString() throws IOException {
    	// A string is a two-byte length followed by that many bytes; a zero length returns an
    	// empty string without touching the window.
    	int size = getShort();
    	if (size > 0) {
    		StringDecoder.Decoder decoder = StringDecoder.getDecoder();
    		int pos = position;
    		position += size;
    		ensureMapped(pos, position);
    		return decoder.decode(buffer, pos - start, size);
    	} else {
    		return "";
    	}
    }
    
    @Override
    public final void skipString() throws IOException {
    	int size = getShort();
    	position += size;
    }
    
    @Override
    public final int size() {
    	return size;
    }
    
    @Override
    public final int position() {
    	return position;
    }
    
    @Override
    public final void position(int pos) {
    	position = pos;
    }
    
    @Override
    public final void advance(int b) {
    	position += b;
    }
    
    @Override
    public final void rewind() {
    	position = 0;
    }
    
    @Override
    public final int remaining() {
    	return size - position;
    }
    
    @Override
    public final boolean hasRemaining() {
    	return position < size;
    }
        
    private final boolean notMapped(int pos) {
    	return (pos < start || pos >= (start + buffer.length));
    }
    
    // Note: will override or reallocate the buffer, not thread-safe
    private final void map(int from, int length) throws IOException {
    	if (logger.isTraceEnabled()) {
    		logger.trace("Map range: start={}, len={}", from, length);
    	}
    	
    	// do not map past the end of the file
    	if ((from + length) > size) {
    		// Clamped to the file end, e.g. from 65536 with length 98304 in a 100000-byte file
    		// reads 34464 bytes.
    		length = size - from;
    	} 
    	
    	if (length != buffer.length) {
    		// The array is replaced only when the length changes.
    		buffer = new byte[length];
    	}
    	file.seek(from);
    	file.read(buffer, 0, length);
    	start = from;
    }
    
    private final void ensureMapped(int pos) throws IOException {
    	if (notMapped(pos)) {
            // Maps one block before and one after the block holding pos: pos 70000 gives index 2
            // and maps bytes 32768 to 131071; block 0 has no block before it, so bytes 0 to 65535
            // are mapped.
            int index = pos/WINDOW_SIZE; 
            if (0 == index) {
                map(0, 2 * WINDOW_SIZE);
            } else {
                map(WINDOW_SIZE * (index-1), 3 * WINDOW_SIZE);
            }
    	}    	
    }
    
    private final void ensureMapped(int from, int to) throws IOException {
        // Both ends are checked, so a value straddling the window edge forces a remap.
        if (notMapped(from) || notMapped(to-1)) { // over the boundary
            int first = from/WINDOW_SIZE;
            int last = (to-1)/WINDOW_SIZE;
            // Maps from the block holding from through one block past the block holding to-1: from
            // 65530 and to 65538 give blocks 1 and 2, so 98304 bytes are mapped from 32768.
            map(first*WINDOW_SIZE, (last - first + 2) * WINDOW_SIZE);
        }
    }
        
    @Override
    public final void close() {
    	if (logger.isDebugEnabled()) logger.debug("close file: {}", filename);
    	try {
            file.close();
        } catch (IOException e) {
            logger.warn("Unable to close file: {}. Error: {}", filename, e.getMessage());
        }
    }
    
    public String toString() {
    	return filename;
    }
}
