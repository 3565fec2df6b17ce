package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helpers: the sample archive written as the README's example writes it, captured standard
 * output, and programs run in a child JVM for the paths that end in System.exit.
 */
public final class Fixtures {
    /** Time of the first sample event, 2026-12-01T08:00:05Z. */
    public static final long T0 = 1796112005000L;

    public interface Job {
        void run() throws Exception;
    }

    /**
     * Writes examples/events.json into a new archive under home, each event at its "time" field.
     */
    public static Path sample(Path home) throws IOException {
        Archive archive = Archive.configure(home,
            Map.of(Archive.Index, "machine,destination_ip,destination_port,event_id"));
        try (EventInput input = new JsonEventInput(new File("examples/events.json"));
             ArchiveWriter writer = new ArchiveWriter(archive)) {
            writer.init(T0);
            for (Event event = input.read(); event != null; event = input.read()) {
                writer.write(TimeUtils.toTime(event.get("time")), event.getMap());
            }
        }
        return home;
    }

    /**
     * Runs the job with standard input from the text and returns what it printed on standard
     * output.
     */
    public static String stdout(String input, Job job) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            job.run();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    public static String stdout(Job job) throws Exception {
        return stdout("", job);
    }

    /**
     * Runs the class's main in a child JVM; returns the exit code, then stdout and stderr.
     */
    public static String[] java(Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { Integer.toString(process.waitFor()), out, err };
    }

    /**
     * Counts the lines of text that contain the part.
     */
    public static long count(String text, String part) {
        return text.lines().filter(line -> line.contains(part)).count();
    }
}
