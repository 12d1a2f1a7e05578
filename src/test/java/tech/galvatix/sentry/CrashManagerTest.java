/*
 * Tests CrashManager under Robolectric against a local HttpServer that unzips each event posted to
 * /api/1/store/ and queues its JSON, so a test can wait on nextEvent for what the client sent from
 * its own thread. setUp saves the JVM's default uncaught handler and installs the recording
 * handler previous in its place, so tests can check that a crash is handed on to it and that it is
 * put back as the default. tearDown restores the saved handler and stops the server. Saved crash
 * events are checked as files in the app cache directory.
 */
package tech.galvatix.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class CrashManagerTest {

    /**
     * This equals the package of this test class, so the lambda in crashThread puts a frame from
     * the pack into every crash's stack.
     */
    private static final String PACK = "tech.galvatix.sentry";

    /**
     * The server's thread fills this queue and nextEvent drains it, so a test can block with a
     * timeout until an event arrives.
     */
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    private final List<Throwable> handedOn = new ArrayList<>();
    /**
     * Records every throwable passed to it, which shows what the crash handler hands on.
     */
    private final Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn.add(e);
    private Thread.UncaughtExceptionHandler original;
    private HttpServer server;
    private Context context;
    private String dsn;

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can put it back; otherwise later tests in the same JVM would inherit
        // previous or a crash handler.
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        context = RuntimeEnvironment.getApplication();
        // Stands for the Sentry server: takes each gzipped event the client posts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/1/store/", exchange -> {
            // Every body is unzipped here, so the test relies on the client gzipping each event.
            String json = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
            received.add(JsonParser.parseString(json).getAsJsonObject());
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        dsn = "http://key@127.0.0.1:" + server.getAddress().getPort() + "/1";
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop(0);
    }

    private JsonObject nextEvent() throws InterruptedException {
        // A null after 20 seconds fails the assertion, since sending happens off the test thread.
        JsonObject event = received.poll(20, TimeUnit.SECONDS);
        assertNotNull("no event reached the server", event);
        return event;
    }

    private File cacheDir() {
        // Saved crash events go in this folder, one file per event, named by its event id.
        return new File(context.getCacheDir(), "UmaSentry");
    }

    private void crashThread() throws InterruptedException {
        // The exception escapes run, so the default uncaught handler runs on this thread before it
        // ends, and join returns only after that handler has finished.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
    }

    @Test
    public void setupInstallsHandlerAndSendsErrorMessage() throws Exception {
        CrashManager manager = new CrashManager();
        manager.createSentryClient(context, dsn, PACK);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);

        String id = manager.sendErrorMessage("hello");
        JsonObject event = nextEvent();
        assertEquals(id, event.get("event_id").getAsString());
        assertEquals("error", event.get("level").getAsString());
    }

    /**
     * Sending before createSentryClient has no client to use, and the test expects a
     * NullPointerException.
     */
    @Test(expected = NullPointerException.class)
    public void sendErrorMessageBeforeSetupThrows() {
        new CrashManager().sendErrorMessage("hello");
    }

    @Test
    public void crashFromPackIsSentSavedAndHandedOn() throws Exception {
        new CrashManager().createSentryClient(context, dsn, PACK);
        crashThread();

        JsonObject event = nextEvent();
        // An uncaught crash goes out as "fatal", is saved under its event id, is passed once to
        // previous, and previous is made the default again.
        assertEquals("fatal", event.get("level").getAsString());
        assertTrue(event.toString().contains("boom"));
        String[] saved = cacheDir().list();
        assertEquals(1, saved.length);
        assertEquals(event.get("event_id").getAsString(), saved[0]);
        assertEquals("boom", handedOn.get(0).getMessage());
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void crashWithoutFrameFromPackIsDropped() throws Exception {
        // No frame of the crash lies in this package, so nothing is sent or saved, yet the crash
        // is still handed on; the short poll only confirms that nothing arrives.
        new CrashManager().createSentryClient(context, dsn, "com.example.other");
        crashThread();

        assertEquals(0, cacheDir().list().length);
        assertEquals(1, handedOn.size());
        assertNull(received.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void settingUpTwiceInstallsOneHandler() throws Exception {
        new CrashManager().createSentryClient(context, dsn, PACK);
        // If this second setup wrapped the first handler, the crash would leave that first handler
        // as the default and the final assertSame would fail.
        new CrashManager().createSentryClient(context, dsn, PACK);
        crashThread();

        assertEquals(1, handedOn.size());
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void cachedEventsAreResentAndDeleted() throws Exception {
        new CrashManager().createSentryClient(context, dsn, PACK);
        crashThread();
        String id = nextEvent().get("event_id").getAsString();
        assertEquals(1, cacheDir().list().length);

        // A new setup finds the saved file, posts it again with the same event id, then deletes
        // it.
        new CrashManager().createSentryClient(context, dsn, PACK);
        JsonObject resent = nextEvent();
        assertEquals(id, resent.get("event_id").getAsString());
        assertTrue(resent.toString().contains("boom"));
        assertEquals(0, cacheDir().list().length);
    }

    @Test
    public void unreadableCachedEventIsDroppedAndSetupGoesOn() throws Exception {
        cacheDir().mkdirs();
        // Writes JSON cut off midway; setup must delete the file and still install the handler
        // rather than throw.
        Files.write(new File(cacheDir(), "truncated").toPath(), "{\"event_id\":\"ab".getBytes());
        new CrashManager().createSentryClient(context, dsn, PACK);

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);
        assertEquals(0, cacheDir().list().length);
    }

    @Test
    public void convertStreamToStringNormalisesLineEndings() throws Exception {
        // "a\r\nb" reads as the lines "a" and "b", each then ended with "\n", so the last line
        // gains one it never had.
        assertEquals("a\nb\n", CrashManager.convertStreamToString(new ByteArrayInputStream("a\r\nb".getBytes())));
    }
}
