/*
 * Finds a single event by its guid in one archive file. The time index gives the entry index for
 * the guid's second, the event id gives the block, and that one block is read and scanned for an
 * event whose id and time both match. It returns null when the time has no index entry, the block
 * is empty or no event matches.
 */
package com.lanretro.archive.search;

import com.lanretro.archive.Event;
import com.lanretro.archive.EventGuid;
import com.lanretro.archive.EventID;
import com.lanretro.archive.FieldTable;
import com.lanretro.archive.SparseFileReader;
import com.lanretro.archive.SymcArchiveFile;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.idx.NameReader;
import com.lanretro.archive.idx.TimeReader;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SingleEventFinder 
{
	private static final Logger logger = LoggerFactory.getLogger(SingleEventFinder.class);
	
	private final Path archiveHome;
	
	private final SymcArchiveFile file;

	public SingleEventFinder(Path archiveHome, SymcArchiveFile file) 
	{
		this.archiveHome = archiveHome;
		this.file = file;
	}
	
	public final Event findEvent(EventGuid guid) throws IOException
	{
		final int time = guid.getTimeInSec();
		final int uid = guid.getEventId();
		// The block to read comes from the event id alone.
		final int bid = EventID.blockUid(uid);

		final String base = file.getBaseName();
		if (logger.isInfoEnabled())
			logger.info("Searching archive: {}, uuid: {}", base, guid);
		
		// A negative index means no entry exists for that second, so the archive data is never
		// opened.
		int index = TimeReader.getEventIndex(base, time);
		if (index >= 0)
		{
			FieldTable table = NameReader.getFieldTable(base);
			
			// TimeSpan.All applies no time filter, and try-with-resources closes the reader on
			// return or on exception.
			try (SparseFileReader sar = 
				new SparseFileReader(archiveHome, file.getPath(), table, TimeSpan.All))
			{
				if (sar.readBlockBuffer(index, bid) > 0) 
				{
					Event event;
					while ((event = sar.readEvent()) != null) 
					{
						// The time is compared at getTime precision, not only the seconds used for
						// the index lookup, so two events sharing an id must also share the exact
						// time.
						if (uid == event.id() && event.getTime() == guid.getTime()) 
						{
							return event;
						}
					}
					
				}
			}
		}
		return null;
	}
}
