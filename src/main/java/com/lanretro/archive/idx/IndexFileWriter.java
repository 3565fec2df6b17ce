/*
 * Base for the index writers: bytes collect in a heap ByteBuffer, 64 KB by default, and are pushed
 * to a FileOutputStream that is created or truncated on construction. Subclasses fill `buffer` and
 * call writeBuffer to flush it.
 */
package com.lanretro.archive.idx;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class IndexFileWriter {
	private static final Logger logger = LoggerFactory.getLogger(IndexFileWriter.class);
	
	static final int BUFFER_SIZE = 1024 * 64;
	
	/* members that manage persistent files */
	protected final ByteBuffer buffer;
	final FileOutputStream outs;
	
	IndexFileWriter(String filename) throws FileNotFoundException {
		this(filename, BUFFER_SIZE);
	}

	IndexFileWriter(String filename, int buffersize) throws FileNotFoundException {
		if (logger.isInfoEnabled()) {
			logger.info("created: " + filename);
		}
		this.buffer = ByteBuffer.allocate(buffersize);
		this.outs = new FileOutputStream(filename);
	}

	/**
	 * Writes what the buffer holds to the file and empties it.
	 */
	void writeBuffer() throws IOException {
		// Only bytes up to the position are written, so the buffer must still be in write mode.
		outs.write(buffer.array(), 0, buffer.position());
		buffer.clear();
	}

	void close() {
		try {
			this.outs.close();
		} catch (IOException e) {
			logger.warn("close failed.", e);
		}
	}
}
