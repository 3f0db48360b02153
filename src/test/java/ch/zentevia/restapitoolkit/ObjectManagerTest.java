/*
 * Runs ObjectManager against a local MockWebServer whose dispatcher answers by path: a path
 * containing slow waits for the release latch (at most ten seconds) and then gets the default
 * answer, broken gets HTTP 500, garbled gets an HTML body, and anything else gets a JSON array
 * holding one entry. setUp has an order: the server starts before its URL becomes the base URL,
 * the three test paths are then registered with a mapping into the entry table, and an API-key
 * header is added. Each test starts calls, receives a status row Uri, polls until that row leaves
 * the executing state and then compares the row's columns and the stored entries. tearDown opens
 * the latch, stops the server and clears the static headers and state so no test sees another's.
 */
package ch.zentevia.restapitoolkit;

import static ch.talvatro.app.TestSupport.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import ch.talvatro.app.TestSupport;
import ch.talvatro.app.models.EntryContract;
import ch.talvatro.app.network.UrlGenerator;
import ch.zentevia.restapitoolkit.models.StatusContract;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectManagerTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Until this opens, each slow request keeps a dispatcher thread waiting; opening it in
     * tearDown lets any slow call still waiting end at once instead of after its ten-second limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ObjectManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.createProviders();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                if (path.contains("slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                if (path.contains("broken")) {
                    return new MockResponse().setResponseCode(500).setBody("error");
                }
                if (path.contains("garbled")) {
                    return new MockResponse().setBody("<html>");
                }
                // The default answer is entry 7 with parent -1 and title Seven, which the first
                // test finds stored as 7|-1|Seven; released slow requests also end here.
                return new MockResponse().setBody("[{\"id\":7,\"parent_id\":-1,\"title\":\"Seven\"}]");
            }
        });
        server.start();
        manager = ObjectManager.getInstance();
        // The base ends in /api/, so a relative path is appended to it, giving
        // /api/pages?parent_id=-1 in the second test.
        manager.setBaseUrl(server.url("/api/").toString());
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", EntryContract._ID);
        // Maps the JSON key id to the entry table's _ID column for the three test paths; a path
        // with no registration is refused with IllegalArgumentException, as the last test shows.
        MappingDescription description = new MappingDescription(EntryContract.CONTENT_URI, fields);
        for (String path : asList("slow", "broken", "garbled")) {
            manager.registerMappingDescriptionForPath(path, description);
        }
        // The header is static on BaseManager, so it outlives the test unless tearDown clears it;
        // both request tests check that it arrives.
        BaseManager.addHeader("X-Api-Key", "secret");
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        server.shutdown();
        BaseManager.clearHeaders();
        TestSupport.resetStatics();
    }

    @Test
    public void getPathSendsHeadersToCustomBaseMapsAndCompletes() throws Exception {
        // The third argument replaces the base URL for this call, so the request goes to /custom/
        // instead of /api/.
        Uri status = manager.getPath(UrlGenerator.getPagePath(), params("parent_id", "-1"), server.url("/custom/").toString());
        awaitEnd(status);

        RecordedRequest request = server.takeRequest();
        assertEquals("/custom/pages?parent_id=-1", request.getPath());
        assertEquals("secret", request.getHeader("X-Api-Key"));
        // Columns in order status|requestCount|successful|failed|progress|statusCode: one request,
        // one success, progress 100 and the server's 200.
        assertEquals(asList("completed|1|1|0|100|200"), row(status));
        assertEquals(asList("7|-1|Seven"), rows(EntryContract.CONTENT_URI, EntryContract._ID, EntryContract.PARENTID, EntryContract.TITLE));
    }

    @Test
    public void getPathsSendsHeadersToBaseAndFailsWhenOneRequestFails() throws Exception {
        HashMap<String, HashMap<String, String>> paths = new HashMap<>();
        paths.put(UrlGenerator.getPagePath(), params("parent_id", "-1"));
        paths.put("broken", null);
        Uri status = manager.getPaths(paths, null);
        awaitEnd(status);

        // The paths come from a HashMap, whose iteration order is not fixed, so either request may
        // arrive first.
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            assertTrue(request.getPath(), asList("/api/pages?parent_id=-1", "/api/broken").contains(request.getPath()));
            assertEquals("secret", request.getHeader("X-Api-Key"));
        }
        assertEquals(StatusContract.STATUS_FAILED, manager.getStatus(status));
        // One success and one failure out of two still reach progress 100, and the single failure
        // marks the whole row failed.
        assertEquals(asList("2|1|1|100"), rows(status, StatusContract.REQUESTCOUNT, StatusContract.SUCCESSFULREQUESTS,
                StatusContract.FAILEDREQUESTS, StatusContract.PROGRESS));
    }

    @Test
    public void unparsableResponseAndNoConnectionFail() throws Exception {
        Uri garbled = manager.getPath("garbled", null, null);
        awaitEnd(garbled);
        // The server answered 200, but the HTML body cannot be read as the mapped JSON, so the row
        // fails while keeping code 200.
        assertEquals(asList("failed|1|0|1|100|200"), row(garbled));
        // an error answer is released, so the next request goes over the same connection
        Uri broken = manager.getPath("broken", null, null);
        awaitEnd(broken);
        assertEquals(asList("failed|1|0|1|100|500"), row(broken));
        awaitEnd(manager.getPath("garbled", null, null));
        server.takeRequest();
        server.takeRequest();
        // Sequence numbers count requests on one connection from 0, so 2 shows the garbled, broken
        // and garbled calls shared one connection, even after the 500 answer.
        assertEquals(2, server.takeRequest().getSequenceNumber());

        // Starting and then stopping a server yields a port nothing listens on, so the call fails
        // to connect with no HTTP code (-1) and a message naming that port.
        MockWebServer closed = new MockWebServer();
        closed.start();
        String closedUrl = closed.url("/").toString();
        closed.shutdown();
        Uri refused = manager.getPath("broken", null, closedUrl);
        awaitEnd(refused);
        assertEquals(asList("failed|1|0|1|100|-1"), row(refused));
        assertTrue(manager.getMessage(refused), manager.getMessage(refused).contains(String.valueOf(closed.getPort())));
    }

    @Test
    public void cancelStopsTheCallsOfItsRowOnly() throws Exception {
        HashMap<String, HashMap<String, String>> paths = new HashMap<>();
        paths.put(UrlGenerator.getPagePath(), null);
        paths.put("slow", null);
        final Uri status = manager.getPaths(paths, null);
        Uri other = manager.getPath("slow", null, null);
        // Waits until the page call has succeeded and all three requests have arrived, so both
        // slow calls are held on the latch.
        TestSupport.waitUntil(() -> manager.getSuccessfulRequests(status) == 1 && server.getRequestCount() == 3);
        // One of two calls done gives progress 50, and the code is the 200 of the finished call.
        assertEquals(asList("executing|2|1|0|50|200"), row(status));

        manager.cancel(status);
        awaitEnd(status);
        release.countDown();
        awaitEnd(other);

        // The cancelled slow call counts as a failure with no HTTP code, so the row ends failed
        // with code -1, while other, released afterwards, still completes.
        assertEquals(asList("failed|2|1|1|100|-1"), row(status));
        assertNotNull(manager.getMessage(status));
        assertEquals(StatusContract.STATUS_COMPLETED, manager.getStatus(other));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unregisteredPathIsRefused() {
        manager.getPath("unknown", null, null);
    }

    private void awaitEnd(Uri status) throws Exception {
        TestSupport.waitUntil(() -> !StatusContract.STATUS_EXECUTING.equals(manager.getStatus(status)));
    }

    private static List<String> row(Uri status) {
        return rows(status, StatusContract.STATUS, StatusContract.REQUESTCOUNT, StatusContract.SUCCESSFULREQUESTS,
                StatusContract.FAILEDREQUESTS, StatusContract.PROGRESS, StatusContract.STATUSCODE);
    }

    /**
     * A mutable HashMap copy, since the manager's methods take HashMap rather than Map.
     */
    private static HashMap<String, String> params(String key, String value) {
        return new HashMap<>(Collections.singletonMap(key, value));
    }
}
