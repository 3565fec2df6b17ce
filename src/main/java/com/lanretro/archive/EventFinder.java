package com.lanretro.archive;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link EventFinder} interface supports the methods for
 * finding various information about the archived events.
 */
public interface EventFinder {

	static final Logger logger = LoggerFactory.getLogger(EventFinder.class);
    static final int MAX_TOP_N = Archive.MB;

    /**
	 * Factory method to create an {@code EventFinder}.
	 *
	 * @param path the archive path
	 * @return an EventFinder
	 */
	public static EventFinder create(final Path path) throws IOException {
		// The guard skips building the log call when info logging is off.
		if(logger.isInfoEnabled()) logger.info("create archive finder: {}", path);
		if(Files.isDirectory(path)) {
			final var folders = archives(path, new ArrayList<Path>());
			// One archive found gets its own finder instead of one on the home; two or more get a
			// finder per archive.
			switch(folders.size()) { // if size == 0 then fall thru to the single archive finder
			case 0: break;
			case 1: return new ArchiveFinder(folders.get(0));
			default: return createFromPaths(folders);
		}}
		// Reached for a non-directory, or for a directory with no archive anywhere under it.
		return new ArchiveFinder(path);
	}

	/**
	 * Factory method to create an {@code EventFinder}.
	 *
	 * @param home the archive store path
	 * @return an EventFinder
	 */
	static EventFinder create(final String home) throws IOException {
		// A comma after the first character means a list, split with the spaces around each comma
		// trimmed: "a , b" gives ["a", "b"]. A leading comma is not a separator, and "a," splits
		// to just ["a"]. A listed path is used as given, with no search for nested archives; a
		// single path is made absolute and normalized first.
		return home.indexOf(',') > 0 ? create(home.split("\\s*,\\s*")) : create(Paths.get(home).toAbsolutePath().normalize());
	}

	/**
	 * Finds the archive directories under the path.
	 * @param path the home directory
	 * @param list the list collecting the archive directories
	 * @return archive directories under the home
	 * @throws IOException in case of an error reading a directory
	 */
	static List<Path> archives(final Path path, final List<Path> list) throws IOException {
		// The search stops at an archive, so directories inside an archive are never searched. Any
		// other directory is walked depth first through its child directories.
		if(Archive.IsArchive.test(path)) list.add(path); else 
		try(final DirectoryStream<Path> children = Files.newDirectoryStream(path, child -> Files.isDirectory(child))) { 
			// The list follows the directory stream's order, which is not sorted.
			for(var child: children) { archives(child, list); } 
		} catch(DirectoryIteratorException x) { // I/O error encounted during the iteration, the cause is an IOException
			// Unwraps the iteration error so that callers see the IOException it carries.
			throw x.getCause();
		} catch (AccessDeniedException e) {
			// A directory that cannot be read is logged and skipped, and the walk goes on with its
			// siblings. If the home itself is denied, the list stays empty and create falls back
			// to a single ArchiveFinder on the home.
			logger.warn("unable to access: {}. Error: {}", path, e.getMessage()); 
		}
		return list;
	}

	/**
	 * Factory method to create an {@code EventFinder}.
	 *
	 * @param folders the archive root directories
	 * @return an EventFinder
	 */
	static EventFinder create(final String[] folders) throws IOException {
		// An empty array fails on folders[0] with ArrayIndexOutOfBoundsException instead of giving
		// an empty finder.
		return folders.length > 1 ? new MultiArchiveFinder(createFinders(folders)) : new ArchiveFinder(folders[0]);
	}

	/**
	 * Factory method to create an {@code EventFinder}.
	 *
	 * @param paths the archive root directories
	 * @return an EventFinder
	 */
	static EventFinder create(final List<String> paths) throws IOException {
		// An empty list fails on get(0) with IndexOutOfBoundsException.
		if(paths.size() > 1) {
			final List<EventFinder> finders = new ArrayList<EventFinder>(paths.size());
			for(final var path: paths) finders.add(new ArchiveFinder(path));
			return new MultiArchiveFinder(finders);
		} else return new ArchiveFinder(paths.get(0));
	}

	/**
	 * Factory method to create an {@code EventFinder}.
	 *
	 * @param paths the archive root directories
	 * @return an EventFinder
	 */
	static EventFinder createFromPaths(final List<Path> paths) throws IOException {
		// The factory above only calls this with two or more paths; an empty list fails on get(0).
		if(paths.size() > 1) {
			final List<EventFinder> finders = new ArrayList<EventFinder>(paths.size());
			for(final var path: paths) finders.add(new ArchiveFinder(path));
			return new MultiArchiveFinder(finders);
		} else return new ArchiveFinder(paths.get(0));
	}

	/**
	 * One ArchiveFinder per folder, in input order. If any constructor throws, the finders already
	 * built are dropped.
	 */
	static List<EventFinder> createFinders(final String[] folders) throws IOException {
		final List<EventFinder> finders = new ArrayList<EventFinder>(folders.length);
		for(final var folder: folders) finders.add(new ArchiveFinder(folder));
		return finders;
	}

	/**
	 * Returns the time span of the archive
	 * @return the time span of the archive
	 */
    TimeSpan getArchiveTimeSpan();

    /**
     * Returns the field names that are indexed
     * @return a collection of the index names
     * @throws IOException in case of an error reading archive files 
     */
    Collection<String> getIndexedFields() throws IOException;
    
    /**
     * Returns an iterator over the files of the archive
     * @return an iterator over the archive files
     */
    Iterator<SymcArchiveFile> fileIterator();


    /**
     * Returns an iterator over the files of the archive within the time span
     * @return an iterator over the archive files
     */
    Iterator<SymcArchiveFile> fileIterator(TimeSpan span);

    /**
     * Returns a collection of {@code EventFinder}s for each of the file entries of
     * the archive. Whereas the prior method provided an iterator over the various
     * file entries in the archive, this method returns the actual {@code EventFinder} objects. 
     * @return a collection of {@code EventFinder}s
     * @throws IOException in case of an error reading the archive
     */
    Collection<EventFinder> split() throws IOException;

    Collection<EventFinder> split(TimeSpan span) throws IOException;

    /**
     * Returns a {@link com.lanretro.archive.Histogram} that represents the frequency distribution
     * of events over the time span of the finder. Calculating a histogram can be an expensive
     * computation that involves processing the entire archive so use sparingly.
     * @param span the timespan to scope the histogram calculation to.
     * @param segments the number of histogram segments
     * @return a {@code Histogram} object
     * @throws IOException in case of an error reading the archive
     */
    Histogram getTimeHistogram(TimeSpan span, final int segments) throws InterruptedException, IOException;

    /**
     * Returns the N most frequently occurring values of the field in the archive.
     * For example, if we wish to find out the most frequent values of "ipAddress" field, 
     * the results may look about like below<br/> 
     * <blockquote><code><pre>[ { "value": "10.1.19.88", "count": 21 },
     * { "value": "10.2.19.32", "count": 3 },
     * { "value": "10.2.1.3", "count": 1 } ]</pre></code></blockquote>
        The field must be a string type.
     * @param field the name of the field for which the N most values are to be retrieved
     * @param count the number atop N values
     * @return an array of FieldSample objects representing the distribution of the field values,
     * sorted by frequency in descending order.
     * @throws IOException in case of an error accessing the archive.
     */
    FieldSample[] getTopNByField(TimeSpan span, String field, int count)  throws InterruptedException, IOException;

    FieldSample[] getTopNByField(TimeSpan span, String field, String expr, int count)  throws InterruptedException, IOException, InvalidExpressionException;
    FieldSample[] getTopNByField(TimeSpan span, String field, String expr, String filter, int count)  throws InterruptedException, IOException, InvalidExpressionException;
    
    EventInput createEventInput(TimeSpan span) throws IOException;
        
    /**
     * Returns a read stream for the events matching the expression over the archive time-span.
     * @param expression a query expression; for example.<br/> 
     * {@code "accessIPv4: (10.1.19.18 10.2.1.3 10.3.19.32)"} 
     * @return an {@code EventInput} object
     * @throws IOException in case of an error accessing the archive.
     */
    EventInput search(TimeSpan span, String expression) throws IOException, InvalidExpressionException;
    void search(TimeSpan span, String expression, Consumer<Event> consumer) throws IOException, InvalidExpressionException; 

    /**
     * Returns a read stream for the events matching the expression over the archive time-span.
     * @param expression a query expression; for example.<br/> 
     * {@code "accessIPv4: (10.1.19.18 10.2.1.3 10.3.19.32)"} 
     * @return an {@code EventInput} object
     * @throws IOException in case of an error accessing the archive.
     */
    EventInput search(TimeSpan span, String expression, String filter) throws IOException, InvalidExpressionException;
    EventInput search(TimeSpan span, String expression, EventFilter filter) throws IOException, InvalidExpressionException;
    void search(TimeSpan span, String expression, String filter, Consumer<Event> consumer) throws IOException, InvalidExpressionException;
        
    /**
     * Returns an {@link Event} object for the given guid.
     * @param guid event guid
     * @return an {@link Event} object
     * @throws IOException in case of an error reading the archive file entry corresponding to the guid.
     */
    Event readEvent(EventGuid guid) throws IOException;

    /**
     * Returns an {@link Event} object for the given guid.
     * @param guid event guid
     * @return an {@link Event} object
     * @throws IOException in case of an error reading the archive file entry corresponding to the guid.
     */
    Event readEvent(final String guid) throws IOException;

    void scanArchive();

    ArchiveFinderCheckpoint.Checkpoint[] checkpoint();
}
