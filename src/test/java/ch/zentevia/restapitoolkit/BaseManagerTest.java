/*
 * Robolectric tests of BaseManager. The first test checks that the status getters read the single
 * status row a URI names, through the app's provider. The second checks the static map of request
 * headers. Headers are static, so tearDown clears them before resetting the rest of the shared
 * state.
 */
package ch.zentevia.restapitoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import ch.talvatro.app.TestSupport;
import ch.zentevia.restapitoolkit.models.StatusContract;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseManagerTest {

    @After
    public void tearDown() throws Exception {
        // Headers are static on BaseManager, so they are cleared to keep one test's headers out of
        // the next.
        BaseManager.clearHeaders();
        TestSupport.resetStatics();
    }

    @Test
    public void statusGettersReadExactlyOneRow() {
        TestSupport.createProviders();
        ContentValues values = new ContentValues();
        values.put(StatusContract.TAG, "tag-1");
        values.put(StatusContract.STATUS, StatusContract.STATUS_FAILED);
        values.put(StatusContract.STATUSCODE, 404);
        values.put(StatusContract.REQUESTCOUNT, 3);
        values.put(StatusContract.SUCCESSFULREQUESTS, 2);
        values.put(StatusContract.FAILEDREQUESTS, 1);
        values.put(StatusContract.MESSAGE, "Not Found");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two identical rows are inserted, so the getters must read the row whose id is in the URI
        // and not just whichever row comes first.
        Uri one = resolver.insert(StatusContract.getContentUri(), values);
        resolver.insert(StatusContract.getContentUri(), values);
        // The getters are exercised through the BaseManager type on the ObjectManager singleton.
        BaseManager manager = ObjectManager.getInstance();

        assertEquals(StatusContract.STATUS_FAILED, manager.getStatus(one));
        assertEquals(404, manager.getStatusCode(one));
        assertEquals("tag-1", manager.getTag(one));
        // The count getters return Integer, which the null checks further down rely on.
        assertEquals(Integer.valueOf(3), manager.getRequestCount(one));
        assertEquals(Integer.valueOf(2), manager.getSuccessfulRequests(one));
        assertEquals(Integer.valueOf(1), manager.getFailedRequests(one));
        assertEquals("Not Found", manager.getMessage(one));

        // The bare status URI names no row, so the object getters return null and getStatusCode,
        // an int, returns 0.
        Uri two = StatusContract.getContentUri();
        assertNull(manager.getStatus(two));
        assertEquals(0, manager.getStatusCode(two));
        assertNull(manager.getRequestCount(two));
    }

    @Test
    public void headersAreAddedAndClearedOneByOneOrAll() {
        BaseManager.addHeader("A", "1");
        BaseManager.addHeader("B", "2");
        // clearHeader returns true only when the key was present, so a second call for the same
        // key returns false.
        assertTrue(BaseManager.clearHeader("A"));
        assertFalse(BaseManager.clearHeader("A"));
        assertEquals(Collections.singletonMap("B", "2"), BaseManager.getHeaders());
        BaseManager.clearHeaders();
        assertTrue(BaseManager.getHeaders().isEmpty());
    }
}
