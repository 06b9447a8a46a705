/*
 * Checks UploadWorker under Robolectric against a local HttpServer that records each request body
 * by path and answers 500 to the file names in refused and 200 to the rest. Each test writes part
 * files into a fresh temporary directory and runs the worker through a test WorkManager with a
 * synchronous executor. It then checks the work state, what the server got, which files remain and
 * the notification. The onPart hook runs on a server thread while the worker waits for its answer,
 * so a test can add a file, cancel the work or read the notification mid-upload. PartFileUploader
 * is also driven on its own.
 */
package com.cynotia.backgrounduploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cynotia.backgrounduploader.uploaders.UploadWorker;
import com.cynotia.backgrounduploader.uploaders.internal.NotificationHelper;
import com.cynotia.backgrounduploader.uploaders.internal.PartFileUploader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {
    Context context;
    WorkManager workManager;
    HttpServer server;
    File dir;
    /** What the server received: request path to body. */
    Map<String, String> received = new ConcurrentHashMap<>();
    /** Files the server answers 500 to; the others get 200. */
    List<String> refused = new ArrayList<>();
    /** Runs on the server thread with the request path when a part arrives, before the answer. */
    Consumer<String> onPart = path -> { };
    /**
     * Set before enqueueing, both by run and by the cancel test, so the onPart hook there can read
     * its id.
     */
    OneTimeWorkRequest request;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(context);
        dir = Files.createTempDirectory("parts").toFile();

        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers run on pool threads, so a hook that blocks, as waitFor and the cancel do, runs
        // off the server's dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ISO-8859-1 maps each byte to one char, so the multipart body survives as text for
            // the contains checks.
            received.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            onPart.accept(path);
            // The path keeps its leading slash, so substring(1) gives the bare file name that
            // refused holds; -1 means no response body.
            exchange.sendResponseHeaders(refused.contains(path.substring(1)) ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    String url() {
        // Requests arrive at a slash plus the file name, so the worker appends each name to this
        // URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Each file holds "bytes of NAME", which uploadsEveryPartAndSucceeds looks for in the request
     * body. IOException is rethrown unchecked because onPart, a Consumer that can't throw checked
     * exceptions, also calls this.
     */
    void parts(String... names) {
        for (String name : names) {
            try {
                Files.writeString(new File(dir, name).toPath(), "bytes of " + name);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    Data input() {
        return UploadExample.input(dir.getPath(), url());
    }

    /**
     * With the synchronous executor the work has run by the time the enqueue result is ready, so
     * the returned state is the outcome of that one run.
     */
    WorkInfo run(Data input) throws Exception {
        request = new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(input).build();
        workManager.enqueue(request).getResult().get();
        return workManager.getWorkInfoById(request.getId()).get();
    }

    List<String> left() {
        // File.list gives no order, so callers compare only empty or one-name lists, or use
        // contains.
        return Arrays.asList(dir.list());
    }

    StatusBarNotification[] notifications() {
        return context.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /** The text of the upload notification on screen, or null. */
    String shownText() {
        for (StatusBarNotification shown : notifications()) {
            Notification notification = shown.getNotification();
            // Matches the id, channel, icon and title set by UploadExample.input, so only this
            // worker's notification counts.
            if (shown.getId() == NotificationHelper.NOTIFICATION_ID
                    && "uploads".equals(notification.getChannelId())
                    && notification.getSmallIcon().getResId() == android.R.drawable.stat_sys_upload
                    && "Uploading".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification.extras.getString(Notification.EXTRA_TEXT);
            }
        }
        return null;
    }

    /**
     * Polls every 10 ms up to 1000 times, about ten seconds, then returns the condition's last
     * value; an interrupt gives false.
     */
    static boolean waitFor(BooleanSupplier condition) {
        try {
            for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            return false;
        }
        return condition.getAsBoolean();
    }

    @Test
    public void uploadsEveryPartAndSucceeds() throws Exception {
        parts("a.part0", "a.part1", "b.part0");
        // Writing c.part0 while a.part0 is being answered, then expecting four requests, checks
        // that a file created mid-run is sent in the same run.
        onPart = path -> {
            if (path.equals("/a.part0")) {
                parts("c.part0");
            }
        };

        assertEquals(WorkInfo.State.SUCCEEDED, run(input()).getState());
        assertEquals(4, received.size());
        // Each body must carry the binaryFile field with the file name, and the file bytes between
        // a blank line and a closing CRLF.
        for (String name : new String[] {"a.part0", "a.part1", "b.part0"}) {
            String body = received.get("/" + name);
            assertTrue(body.contains("name=\"binaryFile\"; filename=\"" + name + "\""));
            assertTrue(body.contains("\r\n\r\nbytes of " + name + "\r\n"));
        }
        // Every uploaded file is deleted.
        assertEquals(List.of(), left());
    }

    @Test
    public void failedPartLeavesItsFileAndRetries() throws Exception {
        parts("a.part0", "b.part0");
        refused.add("a.part0");

        // A refused part doesn't stop the others: both are sent and only the refused file stays.
        // ENQUEUED shows the work was put back to be tried again rather than finishing.
        assertEquals(WorkInfo.State.ENQUEUED, run(input()).getState());
        assertEquals(2, received.size());
        assertEquals(List.of("a.part0"), left());
    }

    @Test
    public void missingInputFailsWithoutUploading() throws Exception {
        parts("a.part0");

        // A null url makes the work fail before any request is made, and the file is kept.
        assertEquals(WorkInfo.State.FAILED, run(new Data.Builder().putAll(input()).putString("url", null).build()).getState());
        assertTrue(received.isEmpty());
        assertEquals(List.of("a.part0"), left());
    }

    @Test
    public void notificationCountsPendingFilesByName() throws Exception {
        // The expected texts count by name, not by part file: a.part0, a.part1 and b.part0 give "2
        // files left", and the lone c.part0 takes the singular text.
        Map<String, String> expected = Map.of("/a.part0", "2 files left", "/c.part0", "1 file left");
        Map<String, Boolean> shown = new ConcurrentHashMap<>();
        onPart = path -> {
            if (expected.containsKey(path)) {
                // Holds the answer to a part until the notification shows the expected text, and
                // records whether it did so in time.
                shown.put(path, waitFor(() -> expected.get(path).equals(shownText())));
            }
        };

        parts("a.part0", "a.part1", "b.part0");
        run(input());
        parts("c.part0");
        run(input());

        assertEquals(Map.of("/a.part0", true, "/c.part0", true), shown);
        // No notification remains once the runs end.
        assertEquals(0, notifications().length);
    }

    @Test
    public void foregroundInfoShowsTheTitle() throws Exception {
        UploadWorker worker = TestWorkerBuilder.from(context, UploadWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(input())
                .build();

        // Both the async and the blocking foreground info must carry the helper's fixed id and the
        // input's title.
        for (ForegroundInfo info : List.of(worker.getForegroundInfoAsync().get(), worker.getForegroundInfo())) {
            assertEquals(NotificationHelper.NOTIFICATION_ID, info.getNotificationId());
            assertEquals("Uploading", info.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void cancellingStopsBeforeTheNextPart() throws Exception {
        parts("a.part0", "a.part1", "b.part0");
        onPart = path -> {
            try {
                if (path.equals("/a.part0")) {
                    // Cancels from the server thread while a.part0 is being answered, and waits
                    // for the cancel to be accepted before the answer goes back.
                    workManager.cancelWorkById(request.getId()).getResult().get();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };

        // The synchronous executors would queue the cancel behind the running work: keep WorkManager's own.
        WorkManagerTestInitHelper.closeWorkDatabase();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        workManager = WorkManager.getInstance(context);
        request = new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(input()).build();
        workManager.enqueue(request);
        // Robolectric runs main-looper tasks only when idled, so this loop keeps driving them
        // until the work reaches a finished state.
        while (!workManager.getWorkInfoById(request.getId()).get().getState().isFinished()) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(request.getId()).get().getState());
        // b.part0 never reached the server and its file is kept, so the cancel took effect before
        // the next part; the notification is cleared as well.
        assertFalse(received.containsKey("/b.part0"));
        assertTrue(left().contains("b.part0"));
        assertEquals(0, notifications().length);
    }

    @Test
    public void partFileUploaderOnItsOwn() throws Exception {
        parts("a.part0", "b.part0");
        refused.add("a.part0");
        PartFileUploader uploader = new PartFileUploader(true, dir.getPath(), url());

        // With a.part0 refused, start returns false, only that file stays, and one upload counts
        // as still pending.
        assertFalse(uploader.start());
        assertEquals(List.of("a.part0"), left());
        assertEquals(1, uploader.getPendingUploadCount());

        int closedPort;
        // Binding port 0 and then closing the socket gives a port that is very likely unused, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A failed connection also makes start return false and deletes nothing.
        assertFalse(new PartFileUploader(true, dir.getPath(), "http://127.0.0.1:" + closedPort + "/").start());
        assertEquals(List.of("a.part0"), left());

        PartFileUploader missing = new PartFileUploader(true, new File(dir, "missing").getPath(), url());
        // A directory that doesn't exist counts as nothing to send: start returns true with no
        // uploads pending.
        assertTrue(missing.start());
        assertEquals(0, missing.getPendingUploadCount());
    }
}
