/*
 * Checks SHA1, CommandExecution and Utils.fx directly. It covers digests of a string and of a file
 * holding the same text, and command output captured from a chosen working directory. It also
 * covers merging heavy output from both streams, and fx returning when its action throws.
 */
package com.bo.mainbrain.updater.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;

class UtilTest {
    private static final String HOLA_SHA1 = "99800b85d3383e3a2fb45eb7d0066a4879a9dad0";

    @TempDir
    Path dir;

    @Test
    void sha1OfTextAndFile() throws Exception {
        assertEquals(HOLA_SHA1, SHA1.get("hola"));
        Path file = Files.writeString(dir.resolve("hola.txt"), "hola");
        assertEquals(HOLA_SHA1, SHA1.getFile(file.toFile()));
        // A missing file is expected to give an empty string rather than an exception.
        assertEquals("", SHA1.getFile(dir.resolve("no-existe").toFile()));
    }

    @Test
    void commandReturnsItsOutputFromTheGivenDirectory() throws Exception {
        Files.writeString(dir.resolve("archivo.txt"), "");
        assertEquals("archivo.txt\n", new CommandExecution(dir.toFile(), "ls", null, true).execute());
    }

    @Test
    void commandKeepsEachLineOfBothStreamsOnce() throws Exception {
        // A background job writes 1 to 50000 to stdout while 50001 to 100000 go to stderr. Getting
        // 100000 distinct lines that sum to 100000 × 100001 / 2 = 5000050000 shows no line was
        // lost, repeated or split.
        Files.writeString(dir.resolve("ambos.sh"), "seq 1 50000 & seq 50001 100000 >&2; wait\n");
        String[] lines = new CommandExecution(dir.toFile(), "sh ambos.sh", null, true).execute().split("\n");
        assertEquals(100000, lines.length);
        assertEquals(100000, Arrays.stream(lines).distinct().count());
        assertEquals(5000050000L, Arrays.stream(lines).mapToLong(Long::parseLong).sum());
    }

    @Test
    void fxReturnsWhenTheActionFails() {
        // Starts the JavaFX runtime first. The preemptive 10 s timeout turns a hang in fx into a
        // failure, and an exception escaping fx would fail the test as well.
        Platform.startup(() -> {
        });
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Utils.fx(() -> {
            throw new IllegalStateException("falla a propósito");
        }));
    }
}
