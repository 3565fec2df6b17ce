/*
 * Searches a sequence of archive files for events that match a boolean expression over named
 * fields. For each file, a name index is read entry by entry for the time span, and the value
 * terms of the fields the expression uses are loaded. The expression is then evaluated against
 * those terms to get candidate blocks (Hits), and only those blocks are read and each event is
 * fully re-evaluated before it reaches the consumer. The three reader fields hold per-file state:
 * they are created lazily and closed after every file. The search ends early when an event at or
 * past the span end is read, or when a channel is closed.
 */
package com.lanretro.archive.search;

import com.lanretro.archive.Event;
import com.lanretro.archive.EventID;
import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.SparseFileReader;
import com.lanretro.archive.SymcArchiveFile;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.idx.Field;
import com.lanretro.archive.idx.NameReader;
import com.lanretro.archive.idx.ValueReader;
import com.lanretro.archive.utils.Evaluator;
import com.lanretro.archive.utils.Hits;
import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Parser;
import com.lanretro.archive.utils.Token;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BooleanExpSearchWorker
{
	private static final Logger logger = LoggerFactory.getLogger(BooleanExpSearchWorker.class);

	private final TimeSpan span;
	
	private final Path archiveHome;
	
	/**
	 * Consumed by forEach, so the worker can search its files only once.
	 */
	private final Iterator<SymcArchiveFile> files;
	
	/**
	 * Created at the first non-empty hits in a file, reused for that file's later index entries,
	 * and reset to null by closeArchiveFiles.
	 */
	private SparseFileReader sar;
	
	private NameReader ndx;
	
	private ValueReader vdx;
	
	private final Node root;

	/**
	 * Field names the parsed expression refers to, used as the keys that are reset to null in the
	 * fields map.
	 */
	private final String[] names;
	
	public BooleanExpSearchWorker(
		Path archiveHome, Iterator<SymcArchiveFile> files, TimeSpan span, String exp)
		throws InvalidExpressionException
	{
		this.archiveHome = archiveHome;
		this.files = files;
		this.span = span;
		
		// Parsing happens here, so a bad expression fails with InvalidExpressionException before
		// any file is opened.
		var parser = new Parser(exp);
		this.root = parser.parse();
		this.names = parser.getFieldNames();
		
		if (logger.isDebugEnabled())
			logger.debug("{}: exp={}", span, exp);
	}

	public void forEach(Consumer<Event> consumer)
	{
		// Maps each expression field name to its loaded terms; a null value means the field has no
		// values in the current index entry.
		var fields = new HashMap<String, Field>();
		final var span = this.span;
		
		try {
			
			while (files.hasNext())
			{
				final var file = files.next();
				final var baseName = file.getBaseName();
				
				if (logger.isTraceEnabled())
					logger.trace("Searching: " + file.getTimeSpan());

				// clear field values
				
				for(String name : names)
					fields.put(name, null);
				
				// Any failure other than a closed channel is confined to this file: it is logged
				// and the loop moves on to the next file.
				try {

					ndx = new NameReader(baseName);
					
					// Each true return leaves the fields map ready for readFieldValues to load;
					// the file is done when it returns false.
					while (ndx.readNameIndex(span, fields)) 
					{
						// Zero means none of the named fields had terms in this entry, so
						// evaluating would find nothing.
						if ( readFieldValues(baseName, fields) > 0 ) 
						{
							final Hits hits = evaluate(root, fields);
							if (!hits.empty()) 
							{
								if (sar == null)
									sar = new SparseFileReader(archiveHome, file.getPath(), ndx.fieldTable(), span);

								// A true result means an event at or past the span end was seen,
								// so the remaining entries and files are skipped; the finally
								// blocks still close the readers.
								if (processEvents(span, hits, consumer)) // stop here
									return;
							}
							
							// Only needed on this path, because when readFieldValues returns 0 it
							// has already set every named entry to null.
							for (String name : names) // clear field values
								fields.put(name, null);
						}
					}
				}
				catch(ClosedChannelException e)
				{
					// Interrupting a thread blocked in an interruptible channel closes the channel
					// with a ClosedChannelException subclass, so this ends the whole search rather
					// than only this file.
					logger.debug("Channel closed, the search has been stopped");
					return;
				}
				catch(Exception e)
				{
					logger.warn("Unable to read file: {} {}", baseName, e.getMessage());
				}
				finally
				{
					// Runs after every file, whether it finished, failed or stopped the search.
					closeArchiveFiles();
				}
			}
		}
		finally
		{
			if (logger.isInfoEnabled())
				logger.debug("Search has ended: {}", span);
		}
	}

	private static final Hits evaluate(Node root, Map<String, Field> fields)
	{
		// Each top-level evaluation starts from a new Hits sized to EventID.MAX_BLOCKS.
		return evaluate(root, fields, new Hits(EventID.MAX_BLOCKS)); 
	}
	
	/**
	 * A relational node is a leaf whose left child names the field and whose right child holds the
	 * constant; the field may be null, and IndexRelOp decides per operator what an absent field
	 * yields. Every other node combines the results of its two children.
	 */
	private static final Hits evaluate(Node root, Map<String, Field> fields, Hits hits)
	{
		final Token op = root.op;
		
		if (op.isRelOp())
		{
			Field field = fields.get(root.left.op.fieldName());
			Object value = root.right.op.value();
			
			return IndexRelOp.evaluate(op.token, field, value, new Hits(EventID.MAX_BLOCKS));
		}
		else
		{
			Hits res = evaluate(root.left, fields, hits);

			// And short-circuits: for a = 1 AND b = 2 where a matches no block, the right side is
			// never evaluated.
			if (op == Token.And)
			{
				// try and limit the grow of the bits set
				return (res.empty()) ? res : res.and(evaluate(root.right, fields, hits));
			}
			
			// Any operator other than And is combined as Or.
			return res.or(evaluate(root.right, fields, hits));
		}
	}

	/**
	 * Package-visible so EventSearchStream can apply its extra filter with the same full
	 * evaluation.
	 */
	static final boolean evaluate(Node root, Event event)
	{
		return Evaluator.evaluate(root, event.getMap());
	}
	
	/**
	 * Index hits only narrow the search to blocks, so every event read from them is checked again
	 * against the whole expression. Returns true only when an event time reaches the span end.
	 */
	private final boolean processEvents(TimeSpan logged, Hits hits, Consumer<Event> consumer) 
		throws IOException
	{
		// When init returns false there is nothing to read for these hits, and the result is
		// false.
		if (sar.init(hits.getOffset(), hits.getBlocks()))
		{
			final int start = logged.start();
			final int end = logged.end();

			Event event;
			
			while ((event = sar.read()) != null) 
			{
				int time = event.getTimeInSec();
				
				// The span is half-open: with start 100 and end 200, time 99 is skipped, 199 is
				// checked, and 200 stops the whole search.
				if (time >= end) 
					return true;
				
				if (time < start) 
					continue;
				
				// full evaluation
				if (evaluate(root, event)) 
					consumer.accept(event);
			}
		}
		
		return false;
	}

	// read the values and returns the number of fields that have been read
	
	private final int readFieldValues(String filename, Map<String, Field> fields)
		throws IOException
	{
		if (vdx == null) 
			vdx = new ValueReader(filename);

		int n = 0;
		for (String name : names)
		{
			Field field = fields.get(name);
			if (field != null) 
			{
				if (vdx.read(field) > 0)
					++n;
				else  
					fields.put(name, null);
			}
		}
		
		return n;
	}
	
	/**
	 * Each reader is closed and nulled so the next file opens its own. A close failure on the
	 * sparse reader is logged and does not stop the search.
	 */
	private final void closeArchiveFiles()
	{
		if (sar != null)
		{
			try {
				sar.close();
			} 
			catch (IOException e) {
				logger.warn("Close failure: {}", sar, e);
			}
			
			sar = null;
		}
		
		if (ndx != null)
		{
			ndx.close();
			ndx = null;
		}
		
		if (vdx != null) 
		{
			vdx.close();
			vdx = null;
		}
	}
	
}
