/*
 * Exercises HttpHelper against an in-process HTTP server on a free port. list.sha1 returns a short
 * fixed text, /no-existe returns status 404 with a body, and every other path returns 100,000
 * seeded random bytes.
 */
package com.bo.mainbrain.updater.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpHelperTest {
    private final byte[] data = new byte[100_000];
    private HttpServer server;
    private String url;

    @TempDir
    Path dir;

    @BeforeEach
    void serve() throws IOException {
        // Seed 1 gives the same bytes on each run, so a failure can be reproduced.
        new Random(1).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/list.sha1") ? "abc\tMainBrainERP.jar\t3\n".getBytes(StandardCharsets.UTF_8) : data;
            // The 404 still carries a body, so the test shows that the status code alone makes
            // getHTMLfromURL throw.
            exchange.sendResponseHeaders(path.equals("/no-existe") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void getReturnsTheBodyAndFailsOnNotFound() throws IOException {
        assertEquals("abc\tMainBrainERP.jar\t3\n", HttpHelper.getHTMLfromURL(url + "list.sha1"));
        assertThrows(IOException.class, () -> HttpHelper.getHTMLfromURL(url + "no-existe"));
    }

    @Test
    void downloadWritesTheBytesAndReportsTheRunningTotal() throws IOException {
        // The target is pre-filled with 200,000 zero bytes, twice the download, so the equality
        // below holds only if overwriting truncates the old content.
        Path file = Files.write(dir.resolve("MainBrainERP.jar"), new byte[2 * data.length]);
        AtomicLong last = new AtomicLong();
        HttpHelper.downloadURL(url + "MainBrainERP.jar", file.toString(), data.length, true, true, new HttpHelperMonitor() {
            @Override
            public void onDataReaded(long readed) {
                last.set(readed);
            }
        });
        assertArrayEquals(data, Files.readAllBytes(file));
        // The last callback equals the full length, showing that the monitor gets the running
        // total and not the size of each chunk.
        assertEquals(data.length, last.get());
        // Expecting one byte more than the 100,000 served makes the size check throw. The null
        // monitor is never touched because notify is false and downloadURL calls the monitor only
        // when notify is true.
        assertThrows(IOException.class, () -> HttpHelper.downloadURL(url + "MainBrainERP.jar", file.toString(), data.length + 1, true, false, null));
    }
}
