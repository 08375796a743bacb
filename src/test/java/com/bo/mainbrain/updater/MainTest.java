/*
 * Runs Main end to end in a separate JVM against an in-process HTTP server, with user.home pointed
 * at a per-test temporary directory. A launcher jar, built once by a bash script, is listed in
 * list.sha1 with its SHA-1, name and length, and is also served as the body of every other path.
 * Each test starts one or more updater processes through start. It then checks exit codes, the
 * bytes at .mainbrain-erp/MainBrainERP.jar, the launched.txt marker and the recorded request
 * paths. The server, the latch and the processes are created per test and torn down in stop.
 */
package com.bo.mainbrain.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pruebas de extremo a extremo: el updater corre en otro proceso, como lo inicia el usuario, contra un servidor local.
 */
class MainTest {
    /**
     * Shared by all tests and served unchanged, so its hash and length in list match the served
     * body unless a test replaces list.
     */
    private static byte[] launcher;
    /**
     * Written by server pool threads and read by the test thread in awaitRequests, hence a
     * thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Process> processes = new ArrayList<>();
    /**
     * Held requests wait here; stop counts it down so no handler thread stays blocked after the
     * test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set by the test thread and read by handler threads, so volatile makes the change visible to
     * them.
     */
    private volatile boolean holdList;
    private String list;
    private HttpServer server;

    @TempDir
    Path home;

    @BeforeAll
    static void buildLauncher(@TempDir Path dir) throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/build-launcher.sh", dir.toString()).inheritIO().start().waitFor());
        launcher = Files.readAllBytes(dir.resolve("MainBrainERP.jar"));
    }

    @BeforeEach
    void serve() throws Exception {
        // One line in the form hash, tab, name, tab, size. A test may overwrite list after this
        // and before calling start, because the handler reads the field on each request.
        list = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(launcher)) + "\tMainBrainERP.jar\t" + launcher.length + "\n";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread per exchange keeps a request blocked on the latch from stopping later
        // requests being accepted and recorded.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before any hold, so awaitRequests counts a request whose response is still
            // held.
            requests.add(path);
            if (holdList) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = path.equals("/list.sha1") ? list.getBytes(StandardCharsets.UTF_8) : launcher;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        // Released first so held handlers can respond and return before the server is stopped with
        // no delay.
        release.countDown();
        processes.forEach(Process::destroyForcibly);
        server.stop(0);
    }

    private Process start(String url) throws IOException {
        // Uses the same java binary and class path as the test, and appends the child's stdout and
        // stderr to updater.log in the temporary home.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-Dupdates.url=" + url,
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("updater.log").toFile())).start();
        processes.add(process);
        return process;
    }

    private Process start() throws IOException {
        return start("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static int exitCode(Process process) throws InterruptedException {
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "el updater no terminó a tiempo");
        return process.exitValue();
    }

    private File local() {
        return home.resolve(".mainbrain-erp/MainBrainERP.jar").toFile();
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, and returns false rather than failing if the
     * marker never appears.
     */
    private boolean launched() throws InterruptedException {
        File marker = home.resolve(".mainbrain-erp/launched.txt").toFile();
        for (int i = 0; i < 300 && !marker.exists(); i++) {
            Thread.sleep(100);
        }
        return marker.exists();
    }

    private void awaitRequests(int count) throws InterruptedException {
        // Waits up to about 60 s, then asserts the exact count, so extra requests also fail the
        // test.
        for (int i = 0; i < 600 && requests.size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, requests.size());
    }

    @Test
    void downloadsVerifiesAndLaunches() throws Exception {
        assertEquals(0, exitCode(start()));
        assertArrayEquals(launcher, Files.readAllBytes(local().toPath()));
        assertTrue(launched());
    }

    @Test
    void matchingLauncherIsLaunchedWithoutDownload() throws Exception {
        local().getParentFile().mkdirs();
        Files.write(local().toPath(), launcher);
        assertEquals(0, exitCode(start()));
        assertTrue(launched());
        // A matching local copy must lead to the list request alone, with no jar download.
        assertEquals(List.of("/list.sha1"), requests);
    }

    @Test
    void launchesWhenTheServerCannotBeReached() throws Exception {
        local().getParentFile().mkdirs();
        Files.write(local().toPath(), launcher);
        // Nothing in this test listens on port 1. The updater is expected to fall back to the
        // local copy, launch it and still exit with 0.
        assertEquals(0, exitCode(start("http://127.0.0.1:1/")));
        assertTrue(launched());
    }

    @Test
    void mismatchedDownloadIsDeletedAndExitsWithOne() throws Exception {
        // Keeps the true size but replaces the hash with a fixed string, so only the hash
        // comparison can reject the download.
        list = "0000000000000000000000000000000000000000\tMainBrainERP.jar\t" + launcher.length + "\n";
        assertEquals(1, exitCode(start()));
        assertFalse(local().exists());
        assertFalse(home.resolve(".mainbrain-erp/launched.txt").toFile().exists());
    }

    @Test
    void secondStartStopsTheFirst() throws Exception {
        // The first updater's list request stays held, and it is expected to exit with 0 once the
        // second starts. The second is also held and is expected to exit with 0 after stop is sent
        // to local port 7555.
        holdList = true;
        Process first = start();
        awaitRequests(1);
        Process second = start();
        assertEquals(0, exitCode(first));
        awaitRequests(2);
        try (Socket socket = new Socket(InetAddress.getLocalHost(), 7555)) {
            socket.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, exitCode(second));
    }
}
