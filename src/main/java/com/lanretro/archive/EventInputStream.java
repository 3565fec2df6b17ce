/*
 * Streams events from a sequence of archive files, limited to a time span. The constructor opens
 * the first readable file; read() drains each StreamFileReader in turn and moves to the next file
 * when one runs out. Events before span.start are skipped, and the first event at or past span.end
 * closes the whole stream. Files that fail to open are logged and skipped.
 */
package com.lanretro.archive;

import com.lanretro.archive.idx.NameReader;
import com.lanretro.archive.idx.TimeReader;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EventInputStream extends EventInputImpl {
	private final static Logger logger = LoggerFactory.getLogger(EventInputStream.class);

	private final Path archiveHome;
	private final Iterator<SymcArchiveFile> files;
	private final TimeSpan span;
	private StreamFileReader reader;
	private boolean eof;
	private boolean seekToTime = true;

	EventInputStream(final Path archiveHome, final Iterator<SymcArchiveFile> files, final TimeSpan ts) {
		this.archiveHome = archiveHome;
		this.files = files;
		this.span = ts;
		reader = createFileReader();
	}

	@Override
	public final Event read() throws IOException {
		// Once closed, further reads raise EOFException instead of returning null again.
		if(eof) throw new EOFException();
		while(reader != null) {
			Event event;
			while((event = reader.read()) != null) {
				// Times compare in seconds; start is inclusive, end exclusive.
				if(event.getTimeInSec() < span.start) continue;
				if(event.getTimeInSec() < span.end) return event;
				// past the end of the time span
				reader.close();
				this.close();
				return null;
			}
			reader.close(); 
			reader = createFileReader();
		}
		this.close();
		return null;
	}

	private final StreamFileReader openArchiveFile(final SymcArchiveFile file) throws IOException {
		String name = file.getBaseName();
		final var schema = NameReader.getFieldTable(name);
		var reader = new StreamFileReader(archiveHome, file.getPath(), schema, span);
		// Only the first file opened is positioned through the time index; later files are read
		// from their beginning.
		if(seekToTime) {
			try {
				var pos = TimeReader.getEventIndex(name, span.start());
				if(pos > 0) reader.position(pos);
			} catch (Exception e) {
				// The reader is closed before rethrowing so a failed seek does not leave the file
				// open.
				reader.close();
				throw e;
			}
			seekToTime = false;
		}
		return reader;
	}

	private final StreamFileReader createFileReader() {
		while(files.hasNext()) {
			final var file = files.next();
			try {
				return openArchiveFile(file);
			} catch (IOException e) {
				logger.warn("Unable to read archive: {}. Error: {}", file.getBaseName(), e.getMessage());
			} catch (Exception e) {
				logger.warn("Empty or corrupted archive: {}", file.getBaseName());
			}
		}
		return null;
	}

	@Override
	public final void close() throws IOException {
		// Marks the end and closes the current reader.
		eof = true;
		if(reader != null) reader.close();
	}

	@Override
	public int available() {
		return reader != null && !eof ?  1 : 0;
	}
}
