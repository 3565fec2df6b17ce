/*
 * Stores resume positions, one event time and id per archive path, in a JSON file and builds
 * finders that start from them. The constructor only works out where the file lives. load() must
 * run before any create() call, because the create paths look positions up in the map it fills.
 * create() remembers the finder it built; save() later asks that finder for its positions, writes
 * them as updated_time plus a path-keyed checkpoints object, and refreshes the in-memory map.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.Json;
import com.lanretro.archive.utils.JsonParseException;
import com.lanretro.archive.utils.JsonParser;
import com.lanretro.archive.utils.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveFinderCheckpoint {
    /**
     * Position for one archive path. A time of 0, the default for paths not yet stored, makes
     * ArchiveFinderWithCheckpoint read from the start of the requested span.
     */
    static class Checkpoint {
        static final String Time = "event_time";
        static final String Uid = "event_uid";

        final Path path;
        final long time;
        final int uid;

        Checkpoint(Path path) {
            this(path, 0L, 0);
        }

        Checkpoint(Path path, long time, int uid) {
            this.path = path;
            this.time = time;
            this.uid = uid;
        }

        Checkpoint(Path path, Map<String, Object> props) {
            this(path, Maps.getLong(props, Time), Maps.getInt(props, Uid));
        }

        /**
         * Serialized form stored under the path key; insertion order puts event_time before
         * event_uid in the JSON.
         */
        Map<String, Object> toMap() {
            var map = new LinkedHashMap<String, Object>();
            map.put(Time, time);
            map.put(Uid, uid);
            return map;
        }

        @Override
        public String toString() {
            return "{path: '" + path + "', time: " + time + ", uid: " + uid + '}';
        }
    }

    /**
     * Shared empty result for finders that have nothing to checkpoint.
     */
    static final Checkpoint[] None = new Checkpoint[0];

    private static final Logger logger = LoggerFactory.getLogger(ArchiveFinderCheckpoint.class);
    private static final String CheckpointFilename = "archive-checkpoint.json";

    private final Path path;
    private EventFinder finder;

    private static final String UpdatedTime = "updated_time";
    private static final String Checkpoints = "checkpoints";

    /**
     * Keyed by absolute paths. Only load() and save() assign it, so it stays null until load()
     * runs.
     */
    private Map<Path, Checkpoint> checkpoints;

    /**
     * A directory maps to archive-checkpoint.json inside it; any other path, existing or not, is
     * used as the file itself.
     */
    public ArchiveFinderCheckpoint(Path path) {
        Objects.requireNonNull(path, "Checkpoint path cannot be null");
        this.path = checkpointFile(path.toAbsolutePath());
    }

    /**
     * A missing file, an unreadable or unparsable one, or JSON null all end with an empty map, so
     * a bad checkpoint file means starting from scratch rather than failing.
     */
    @SuppressWarnings("unchecked")
    public void load() {
        if (Files.isRegularFile(path)) {
            if (logger.isDebugEnabled()) logger.debug("loading the checkpoint: {}", path);
            try {
                Map<String, Object> map = (Map<String, Object>) JsonParser.to(Files.readAllBytes(path));
                if (map != null) {
                    checkpoints = checkpoints(map);
                    return;
                }
            } catch (IOException e) {
                logger.warn("unable to read the checkpoint: {}", path, e);
            } catch (JsonParseException e) {
                logger.warn("unable to parse the checkpoint: {}", path, e);
            }
        } else if (logger.isInfoEnabled()) {
            logger.info("new a checkpoint: {}", path);
        }
        checkpoints = new HashMap<>();
    }

    /**
     * Writes only when the finder reports positions. The in-memory map is then rebuilt from the
     * written data, so later create() calls resume from these positions.
     */
    public void save() {
        var map = checkpoint(finder);
        save(map);
        if (!map.isEmpty()) {
            checkpoints = checkpoints(map);
        }
    }

    /**
     * Builds the same map save() would write, without touching disk.
     */
    public Map<String, Object> create() {
        return checkpoint(finder);
    }

    /**
     * An empty map leaves any existing file as it is; write errors are logged, not thrown.
     */
    public void save(Map<String, Object> map) {
        if (map.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("no checkpoints to save: {}", path);
            }
        } else {
            try {
                Files.write(path, Json.format(map).getBytes(StandardCharsets.UTF_8));
                if (logger.isDebugEnabled()) {
                    logger.debug("saved the checkpoint: {}", path);
                }
            } catch (IOException e) {
                logger.warn("unable to save the checkpoint: {}", path, e);
            }
        }
    }

    /**
     * Archive names are resolved against home; a null or empty list means opening home itself.
     */
    public EventFinder create(Path home, List<String> archives) throws IOException {
        return (archives == null || archives.isEmpty()) ? create(home) :
                create(archives.stream().map(home::resolve).collect(Collectors.toList()));
    }

    /**
     * A directory is expanded into a list through EventFinder.archives; any other path becomes one
     * checkpointing finder.
     */
    public EventFinder create(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            return create(EventFinder.archives(path, new ArrayList<>()));
        }
        logger.info("single archive: {}", path);
        return finder = new ArchiveFinderWithCheckpoint(checkpoint(path));
    }

    public EventFinder create(String home) throws IOException {
        return create(Paths.get(home).toAbsolutePath().normalize());
    }

    /**
     * Every branch except the empty-list error stores its result in finder, which save() and
     * create() later read positions from.
     */
    public EventFinder create(List<Path> archives) throws IOException {
        switch (archives.size()) {
            case 0:
                logger.warn("No archives specified");
                throw new InvalidArchive("No archives specified");
            case 1:
                return finder = new ArchiveFinderWithCheckpoint(checkpoint(archives.get(0)));
            default:
                List<EventFinder> finders = new ArrayList<>(archives.size());

                for (var a: archives) {
                    finders.add(new ArchiveMultiFinderCheckpoint(checkpoint(a)));
                }
                return finder = new MultiArchiveFinder(finders);
        }
    }

    /**
     * Keys use Path.toString(); checkpoints(Map) turns them back into absolute, normalized paths.
     */
    private static Map<String, Object> checkpoint(EventFinder finder) {
        if (finder != null) {
            final Checkpoint[] checkpoints = finder.checkpoint();

            if (checkpoints.length > 0) {
                var map = new LinkedHashMap<String, Object>();
                map.put(UpdatedTime, System.currentTimeMillis());
                var points = new HashMap<String, Object>(checkpoints.length);
                for (var c: checkpoints) {
                    points.put(c.path.toString(), c.toMap());
                }
                map.put(Checkpoints, points);
                return map;
            }
        }
        return Collections.emptyMap();
    }

    private static Path checkpointFile(Path path) {
        if (Files.isDirectory(path)) {
            return path.resolve(CheckpointFilename).normalize();
        } else {
            return path;
        }
    }

    /**
     * Reuses a loaded position when the path equals a stored key. Otherwise it registers a new
     * zero position, so the path also appears in the map.
     */
    private Checkpoint checkpoint(Path path) {
        return checkpoints.computeIfAbsent(path, p -> new Checkpoint(p));
    }

    @SuppressWarnings("unchecked")
    private static Map<Path, Checkpoint> checkpoints(Map<String, Object> map) {
        Map<String, Object> points = (Map<String, Object>)map.get(Checkpoints);
        Map<Path, Checkpoint> checkpoints = new HashMap<>(points.size());
        points.forEach((key, value) -> {
            Path path = Paths.get(key).toAbsolutePath().normalize();
            checkpoints.put(path, new Checkpoint(path, (Map<String, Object>) value));
        });
        return checkpoints;
    }

    /**
     * For multiple archives, reading an event does not move the position. update returns an
     * EventEx, and only its ack() records time and id through the base update, so a position
     * advances only for events the caller acknowledges.
     */
    private static class ArchiveMultiFinderCheckpoint extends ArchiveFinderWithCheckpoint {
        ArchiveMultiFinderCheckpoint(Checkpoint checkpoint) throws IOException {
            super(checkpoint);
        }

        final class EventEx extends Event {
            EventEx(Event event) {
                super(event);
            }

            @Override
            final Event ack() {
                return ArchiveMultiFinderCheckpoint.super.update(this);
            }
        }

        @Override
        protected Event update(Event event) {
            return event == null ? null : new EventEx(event);
        }
    }
}
