/*
 * Reads events newest-first across a sequence of archive files, one ReverseFileReader at a time.
 * Each file is positioned at span.start using its time index before reading. When a file runs out,
 * the next file from the iterator is opened the same way. After the last file, read() returns null
 * once and throws EOFException on later calls.
 */
package com.lanretro.archive;

import com.lanretro.archive.idx.NameReader;
import com.lanretro.archive.idx.TimeReader;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;

final class RevEventInputStream extends EventInputImpl {
    private final Path archiveHome;
    private final Iterator<SymcArchiveFile> fileIter;
    private ReverseFileReader reader;
    private final TimeSpan span;
    private boolean eof = false;

    RevEventInputStream(Path archiveHome, Iterator<SymcArchiveFile> files, TimeSpan span) throws IOException {
        this.archiveHome = archiveHome;
        this.span = span;
        this.fileIter = files;

        if (fileIter.hasNext()) {
            SymcArchiveFile file = fileIter.next();
            open(file);
            try {
                // If seeking fails, the reader just opened is closed before the exception
                // propagates.
                seekToTime(file);
            } catch (IOException e) {
                close();
                throw e;
            }
        }
    }

    @Override
    public final Event read() throws IOException {
        if (eof) {
            throw new EOFException();
        }

        if (reader != null) {
            Event event = reader.read();
            if (event != null) {
                return event;
            }
            // Files that yield no events are skipped until one does or the iterator ends.
            while (fileIter.hasNext()) {
                close();
                SymcArchiveFile file = fileIter.next();
                open(file);
                seekToTime(file);
                if ((event = reader.read()) != null) {
                    return event;
                }
            }
        }

        eof = true;
        close();
        return null;
    }

    private final void open(SymcArchiveFile file) throws IOException {
        reader = new ReverseFileReader(archiveHome,
                file.getPath(),
                NameReader.getFieldTable(file.getBaseName()),
                span);
    }

    private final void seekToTime(SymcArchiveFile file) throws IOException {
        int pos;
        try (TimeReader tdx = new TimeReader(file.getBaseName())) {
            pos = tdx.getRevEventIndex(span.start);
        }
        reader.seek(pos, span.start);
    }

    @Override
    public final void close() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

	@Override
	public int available() {
		// Reports 1 while a reader is open, not an exact count.
		return reader != null && !eof ? 1 : 0;
	}
	
	@Override
	public String toString() {
		return String.valueOf(reader);
	}
}
