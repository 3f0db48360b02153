/*
 * Robolectric tests of FileDownloadManager against a real HttpServer on the loopback address, with
 * Robolectric service controllers acting as the host. The manager queues an intent for each
 * request or cancel. startService runs the first queued intent and deliverNext hands over the
 * following ones with rising startIds. The server answers /missing with 404 and /file at once.
 * /slow and /stuck send 500 of the 1000 bytes and then block on a latch, which lets a test look at
 * progress and at cancels while a download is running. Status rows are read through the manager's
 * getters and through column.
 */
package ch.zentevia.restapitoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import ch.talvatro.app.TestSupport;
import ch.talvatro.stubs.ShadowFetchingDownloadManager;
import ch.zentevia.restapitoolkit.models.StatusContract;
import ch.zentevia.restapitoolkit.service.FileDownloadService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Robolectric uses ShadowFetchingDownloadManager in place of the class it shadows, so the
 * downloads really reach the local HttpServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFetchingDownloadManager.class)
public class FileDownloadManagerTest {

    /** 1000 bytes; /slow and /stuck send the first half and then wait for the test. */
    private static final String BODY = "0123456789".repeat(100);

    /** A service of the app's kind: it reads each downloaded file, or refuses it. */
    public static class RecordingDownloadService extends FileDownloadService {
        /**
         * The list is static because Robolectric builds the service instance. The test reads it
         * from its own thread while the hook adds to it, hence a copy-on-write list.
         */
        static final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * The flag is volatile, so a value set on the test thread is seen by whichever thread runs
         * the hook.
         */
        static volatile boolean refusing;

        @Override
        protected void onFileDownloaded(Uri fileUri, FileDownloadDescription description) throws Exception {
            // A hook that throws turns an otherwise good download into a failure, recorded with
            // status code -100 as the failure test checks.
            if (refusing) {
                throw new IOException("refused");
            }
            received.add(new String(Files.readAllBytes(new File(fileUri.getPath()).toPath()), StandardCharsets.UTF_8));
        }
    }

    /**
     * Counting release down frees every /slow handler, and releaseStuck frees /stuck; tearDown
     * counts both down so no handler thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch releaseStuck = new CountDownLatch(1);
    private ExecutorService executor;
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.createProviders();
        app = RuntimeEnvironment.getApplication();
        executor = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port, and url() reads the real one back from the
        // server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so handlers blocked on a latch do not
        // hold up other requests.
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
                // The full 1000-byte length is declared before only half is sent, so a client sees
                // 500 of 1000 bytes, that is progress 50, while the handler waits.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, 500);
                out.flush();
                // Only /file is sent in one go. /slow waits on release and every other path, here
                // /stuck, waits on releaseStuck.
                if (!path.equals("/file")) {
                    try {
                        (path.equals("/slow") ? release : releaseStuck).await();
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again when shutdownNow interrupts a waiting
                        // handler, and the handler then sends the rest and closes.
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(body, 500, 500);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The latches are released before the server stops, so blocked handlers can finish their
        // exchanges.
        release.countDown();
        releaseStuck.countDown();
        server.stop(0);
        executor.shutdownNow();
        RecordingDownloadService.received.clear();
        RecordingDownloadService.refusing = false;
        TestSupport.resetStatics();
    }

    @Test
    public void downloadFileEndsCompletedWithProgress100() throws Exception {
        // downloadFile only queues an intent and returns the status-row URI, and the download
        // starts once startService runs that intent.
        Uri status = manager().downloadFile(RecordingDownloadService.class, new FileDownloadDescription(url("/file")));
        ServiceController<RecordingDownloadService> service = startService();

        TestSupport.waitUntil(() -> StatusContract.STATUS_COMPLETED.equals(manager().getStatus(status)));
        assertEquals(100, column(status, StatusContract.PROGRESS));
        assertEquals(Arrays.asList(BODY), RecordingDownloadService.received);
        // Once no download is left, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void failedDownloadKeepsReasonAndThrowingHookGivesMinus100() throws Exception {
        RecordingDownloadService.refusing = true;
        Uri missing = manager().downloadFile(RecordingDownloadService.class, new FileDownloadDescription(url("/missing")));
        Uri refused = manager().downloadFile(RecordingDownloadService.class, new FileDownloadDescription(url("/file")));
        // Two requests queued two intents: startService runs the first with startId 1 and
        // deliverNext the second with startId 2.
        deliverNext(startService(), 2);

        TestSupport.waitUntil(() -> StatusContract.STATUS_FAILED.equals(manager().getStatus(missing))
                && StatusContract.STATUS_FAILED.equals(manager().getStatus(refused)));
        // A failed HTTP download keeps the server's code, 404, while the refused download gets
        // -100.
        assertEquals(404, manager().getStatusCode(missing));
        assertEquals(-100, manager().getStatusCode(refused));
    }

    @Test
    public void batchSumsItsDownloadsIntoItsOwnRow() throws Exception {
        // Each batch returns one status row of its own, in which the counts of its downloads are
        // added up.
        Uri allGood = manager().batchDownloadFiles(RecordingDownloadService.class, descriptions("/file", "/file"));
        Uri oneMissing = manager().batchDownloadFiles(RecordingDownloadService.class, descriptions("/file", "/missing"));
        deliverNext(startService(), 2);

        TestSupport.waitUntil(() -> StatusContract.STATUS_COMPLETED.equals(manager().getStatus(allGood))
                && StatusContract.STATUS_FAILED.equals(manager().getStatus(oneMissing)));
        // Two good files give 2 successes, 0 failures and progress 100.
        assertEquals(2, (int) manager().getSuccessfulRequests(allGood));
        assertEquals(0, (int) manager().getFailedRequests(allGood));
        assertEquals(100, column(allGood, StatusContract.PROGRESS));
        assertEquals(1, (int) manager().getSuccessfulRequests(oneMissing));
        assertEquals(1, (int) manager().getFailedRequests(oneMissing));
        // Progress reaches 100 once every download in the batch has ended, even when one of them
        // failed.
        assertEquals(100, column(oneMissing, StatusContract.PROGRESS));
        // The batch row takes the failed download's HTTP code.
        assertEquals(404, manager().getStatusCode(oneMissing));
        // Three files reached the hook: two from the first batch and the one good file from the
        // second.
        assertEquals(3, RecordingDownloadService.received.size());
    }

    @Test
    public void progressWhileRunningAndCancelsRemoveTheDownloadsTheyName() throws Exception {
        Uri single = manager().downloadFile(RecordingDownloadService.class, new FileDownloadDescription(url("/slow")));
        Uri other = manager().downloadFile(RecordingDownloadService.class, new FileDownloadDescription(url("/slow")));
        Uri batch = manager().batchDownloadFiles(RecordingDownloadService.class, descriptions("/slow", "/slow"));
        manager().downloadFile(RecordingDownloadService.class, new FileDownloadDescription(url("/stuck")));
        ServiceController<RecordingDownloadService> service = startService();
        for (int startId = 2; startId <= 4; startId++) {
            deliverNext(service, startId);
        }
        File destinations = app.getExternalCacheDir();

        // Both single /slow downloads report 50, that is 500 of 1000 bytes, while their handlers
        // wait on release.
        TestSupport.waitUntil(() -> column(single, StatusContract.PROGRESS) == 50 && column(other, StatusContract.PROGRESS) == 50);
        assertEquals(5, destinations.list().length);
        // Cancelling names one download. Once its intent is delivered with startId 5, exactly one
        // file is removed.
        manager().cancelRequest(RecordingDownloadService.class, other);
        deliverNext(service, 5);
        assertEquals(4, destinations.list().length);
        // Cancelling a batch removes both of its files, leaving the single /slow and the /stuck
        // files.
        manager().cancelBatchRequest(RecordingDownloadService.class, batch);
        deliverNext(service, 6);
        assertEquals(2, destinations.list().length);

        // After the release only the single /slow download finishes. The cancelled rows stay
        // EXECUTING and only the /stuck file remains.
        release.countDown();
        TestSupport.waitUntil(() -> StatusContract.STATUS_COMPLETED.equals(manager().getStatus(single)));
        assertEquals(Arrays.asList(BODY), RecordingDownloadService.received);
        assertEquals(StatusContract.STATUS_EXECUTING, manager().getStatus(other));
        assertEquals(StatusContract.STATUS_EXECUTING, manager().getStatus(batch));
        assertEquals(1, destinations.list().length);
        // The running /stuck download keeps the service from stopping itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Cancel-all removes the last file, and with nothing left the service stops itself.
        manager().cancelAllRequests(RecordingDownloadService.class);
        deliverNext(service, 7);
        assertEquals(0, destinations.list().length);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The host's part: the service that the manager asked for runs with the first intent. */
    private ServiceController<RecordingDownloadService> startService() {
        // The controller is built with the first queued intent and given startId 1. Later intents
        // go through deliverNext with higher ids.
        return Robolectric.buildService(RecordingDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The host hands the next intent to the running service. */
    private void deliverNext(ServiceController<RecordingDownloadService> service, int startId) {
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, startId);
    }

    private static FileDownloadManager manager() {
        return FileDownloadManager.getInstance();
    }

    private ArrayList<FileDownloadDescription> descriptions(String... paths) {
        ArrayList<FileDownloadDescription> list = new ArrayList<>();
        for (String path : paths) {
            list.add(new FileDownloadDescription(url(path)));
        }
        return list;
    }

    private String url(String path) {
        // The address is the loopback address the server is bound to, with the port it was given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private int column(Uri status, String column) {
        // Reads the asked column as an int from the first row of the cursor for the status URI,
        // which names a single row.
        try (Cursor cursor = app.getContentResolver().query(status, new String[]{column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
