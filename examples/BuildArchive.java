import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;
import com.lanretro.archive.Event;
import com.lanretro.archive.EventInput;
import com.lanretro.archive.JsonEventInput;
import com.lanretro.archive.utils.TimeUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Builds an archive from a JSON file of events, each stamped with its own "time" field:
 *   java -cp target/archive.jar examples/BuildArchive.java examples/events.json /tmp/demo-archive
 */
public class BuildArchive {
    public static void main(String[] args) throws Exception {
        Archive archive = Archive.configure(Paths.get(args[1]),
            Map.of(Archive.Index, "machine,destination_ip,destination_port,event_id"));

        try (EventInput input = new JsonEventInput(new File(args[0]));
             ArchiveWriter writer = new ArchiveWriter(archive)) {
            Event event = input.read();
            // The first file is named after the first event's time.
            writer.init(event == null ? System.currentTimeMillis() : TimeUtils.toTime(event.get("time")));
            int count = 0;
            for (; event != null; event = input.read(), count++) {
                writer.write(TimeUtils.toTime(event.get("time")), event.getMap());
            }
            System.out.println("Wrote " + count + " events to " + archive);
        }
    }
}
