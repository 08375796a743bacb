package com.bo.mainbrain.updater.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
    private static final String HOLA_SHA1 = "99800b85d3383e3a2fb45eb7d0066a4879a9dad0";

    @TempDir
    Path dir;

    @Test
    void sha1OfTextAndFile() throws Exception {
        assertEquals(HOLA_SHA1, SHA1.get("hola"));
        Path file = Files.writeString(dir.resolve("hola.txt"), "hola");
        assertEquals(HOLA_SHA1, SHA1.getFile(file.toFile()));
        assertEquals("", SHA1.getFile(dir.resolve("no-existe").toFile()));
    }

    @Test
    void commandReturnsItsOutputFromTheGivenDirectory() throws Exception {
        Files.writeString(dir.resolve("archivo.txt"), "");
        assertEquals("archivo.txt\n", new CommandExecution(dir.toFile(), "ls", null, true).execute());
    }
}
