package ch.zentevia.restapitoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import ch.talvatro.app.TestSupport;
import ch.zentevia.restapitoolkit.models.StatusContract;
import ch.zentevia.restapitoolkit.service.UploadService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    private Application app;
    private final MockWebServer server = new MockWebServer();
    private final CountDownLatch gate = new CountDownLatch(1);
    private MockResponse reply = new MockResponse().setResponseCode(201);
    private UploadManager manager;
    private ServiceController<UploadService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.createProviders();
        manager = UploadManager.getInstance();
        // The server answers only once the gate opens, so a test can look at a running upload.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                gate.await();
                return reply;
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        gate.countDown();
        server.shutdown();
        BaseManager.clearHeaders();
        TestSupport.resetStatics();
    }

    @Test
    public void multipartUploadSendsDataThenFilesWithProgressAndCompletes() throws Exception {
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        // MimeTypeMap only knows what the host registers.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        BaseManager.addHeader("X-Token", "secret");
        MultipartUploadRequestDescription description = new MultipartUploadRequestDescription(server.url("/upload").toString());
        description.addFilePart("photo", "photo.png", file.getAbsolutePath());
        description.addDataPart("title", "Town hall");

        Uri status = start(description);
        // The whole body went through the progress helper while the answer is still pending.
        TestSupport.waitUntil(() -> intColumn(status, StatusContract.PROGRESS) == 100);
        assertEquals(StatusContract.STATUS_EXECUTING, manager.getStatus(status));
        gate.countDown();
        TestSupport.waitUntil(() -> !StatusContract.STATUS_EXECUTING.equals(manager.getStatus(status)));

        RecordedRequest request = server.takeRequest();
        assertEquals("/upload", request.getPath());
        assertEquals("secret", request.getHeader("X-Token"));
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        int data = body.indexOf("Content-Disposition: form-data; name=\"title\"\r\nContent-Length: 9\r\n\r\nTown hall");
        int photo = body.indexOf("Content-Disposition: form-data; name=\"photo\"; filename=\"photo.png\"\r\n"
                + "Content-Type: image/png\r\nContent-Length: 4\r\n\r\n\u0001\u0002\u0003\u0004");
        assertTrue(body, data >= 0 && photo > data);
        assertEquals(StatusContract.STATUS_COMPLETED, manager.getStatus(status));
        assertEquals(201, manager.getStatusCode(status));
        assertEquals(Integer.valueOf(1), manager.getSuccessfulRequests(status));
        assertEquals(Integer.valueOf(0), manager.getFailedRequests(status));

        // a file whose extension gives no type goes without a Content-Type
        File notes = new File(file.getParentFile(), "notes");
        notes.deleteOnExit();
        Files.write(notes.toPath(), new byte[]{5});
        MultipartUploadRequestDescription plain = new MultipartUploadRequestDescription(server.url("/upload").toString());
        plain.addFilePart("notes", "notes", notes.getAbsolutePath());
        Uri plainStatus = start(plain);
        TestSupport.waitUntil(() -> !StatusContract.STATUS_EXECUTING.equals(manager.getStatus(plainStatus)));
        assertEquals(StatusContract.STATUS_COMPLETED, manager.getStatus(plainStatus));
        String plainBody = server.takeRequest().getBody().readUtf8();
        assertTrue(plainBody, plainBody.contains("filename=\"notes\"\r\nContent-Length: 1\r\n\r\n\u0005"));
    }

    @Test
    public void formUploadSendsFieldsInOrderAndFailsWithTheHttpCode() throws Exception {
        reply = new MockResponse().setResponseCode(500).setBody("error");
        gate.countDown();
        UploadRequestDescription description = new UploadRequestDescription(server.url("/form").toString());
        description.addDataPart("b", "2");
        description.addDataPart("a", "x y");

        Uri status = start(description);
        TestSupport.waitUntil(() -> !StatusContract.STATUS_EXECUTING.equals(manager.getStatus(status)));

        RecordedRequest request = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        assertEquals("b=2&a=x%20y", request.getBody().readUtf8());
        assertEquals(StatusContract.STATUS_FAILED, manager.getStatus(status));
        assertEquals(500, manager.getStatusCode(status));
        assertEquals(Integer.valueOf(1), manager.getFailedRequests(status));
        assertEquals(100, intColumn(status, StatusContract.PROGRESS));
        assertNull(manager.getMessage(status));

        // the answer was released, so the next upload goes over the same connection
        Uri next = start(new UploadRequestDescription(server.url("/form").toString()));
        TestSupport.waitUntil(() -> !StatusContract.STATUS_EXECUTING.equals(manager.getStatus(next)));
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void unreachableServerFailsWithMinusOneAndTheMessage() throws Exception {
        String url = server.url("/form").toString();
        server.shutdown();

        Uri status = start(new UploadRequestDescription(url));
        TestSupport.waitUntil(() -> !StatusContract.STATUS_EXECUTING.equals(manager.getStatus(status)));

        assertEquals(StatusContract.STATUS_FAILED, manager.getStatus(status));
        assertEquals(-1, manager.getStatusCode(status));
        assertTrue(manager.getMessage(status), manager.getMessage(status).startsWith("Failed to connect"));
    }

    @Test
    public void cancelRequestCancelsOneCallAndCancelAllTheRest() throws Exception {
        Uri first = start(new UploadRequestDescription(server.url("/a").toString()));
        Uri second = start(new UploadRequestDescription(server.url("/b").toString()));
        TestSupport.waitUntil(() -> server.getRequestCount() == 2);

        manager.cancelRequest(UploadService.class, first);
        deliverNextIntent();
        TestSupport.waitUntil(() -> StatusContract.STATUS_FAILED.equals(manager.getStatus(first)));
        assertEquals(-1, manager.getStatusCode(first));
        assertEquals(StatusContract.STATUS_EXECUTING, manager.getStatus(second));

        manager.cancelAllRequests(UploadService.class);
        deliverNextIntent();
        TestSupport.waitUntil(() -> StatusContract.STATUS_FAILED.equals(manager.getStatus(second)));
        assertEquals(-1, manager.getStatusCode(second));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The host's part: the started service gets the intent, in one running instance. */
    private Uri start(UploadRequestDescription description) {
        Uri status = manager.startRequest(UploadService.class, description);
        deliverNextIntent();
        return status;
    }

    private void deliverNextIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(UploadService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private int intColumn(Uri status, String column) {
        try (Cursor cursor = app.getContentResolver().query(status, new String[]{column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
