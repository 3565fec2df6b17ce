package com.lanretro.archive.cli;

import com.lanretro.archive.Fixtures;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the command-line tests: the sample archive, written once per test class.
 */
abstract class SampleArchiveTest {
    @TempDir
    static Path dir;

    static String home;

    @BeforeAll
    static void archive() throws Exception {
        home = Fixtures.sample(dir.resolve("sample")).toString();
    }
}
