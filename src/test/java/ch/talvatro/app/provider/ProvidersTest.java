/*
 * Robolectric tests of the app's content providers, called through ContentResolver: entries, page
 * archives and the toolkit's status rows, plus reopening DatabaseHelper after it has been closed.
 * setUp registers the providers and tearDown resets shared state, so every test starts from an
 * empty database whose ids begin at 1.
 */
package ch.talvatro.app.provider;

import static ch.talvatro.app.TestSupport.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import ch.talvatro.app.TestSupport;
import ch.talvatro.app.database.DatabaseHelper;
import ch.talvatro.app.models.EntryContract;
import ch.talvatro.app.models.PageArchiveContract;
import ch.zentevia.restapitoolkit.models.StatusContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        TestSupport.createProviders();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void entriesServeAllRowsAndOneRowAndNotify() {
        final List<Uri> changes = new ArrayList<>();
        // The second argument is true, so changes reported for single-row URIs under the entries
        // URI also reach this observer.
        resolver.registerContentObserver(EntryContract.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        Uri first = resolver.insert(EntryContract.CONTENT_URI, values(EntryContract.TITLE, "First"));
        Uri second = resolver.insert(EntryContract.CONTENT_URI, values(EntryContract.TITLE, "Second"));
        // In a fresh database ids are assigned from 1, and insert returns the row URI with that id
        // appended.
        assertEquals(ContentUris.withAppendedId(EntryContract.CONTENT_URI, 2), second);
        // TestSupport.rows yields one string per row with the asked columns joined by |, as the
        // expected values show.
        assertEquals(asList("1|First", "2|Second"), rows(EntryContract.CONTENT_URI, EntryContract._ID, EntryContract.TITLE));
        // A URI that ends in an id limits the query to that single row.
        assertEquals(asList("2|Second"), rows(second, EntryContract._ID, EntryContract.TITLE));

        assertEquals(1, resolver.update(first, values(EntryContract.TITLE, "Renamed"), null, null));
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(asList("1|Renamed"), rows(EntryContract.CONTENT_URI, EntryContract._ID, EntryContract.TITLE));
        // Four changes: two inserts, one update and one delete, each notifying once.
        assertEquals(4, changes.size());
    }

    @Test
    public void pageArchivesServeAllRowsAndOneRow() {
        resolver.insert(PageArchiveContract.CONTENT_URI, values(PageArchiveContract.ARCHIVEHASH, "a"));
        Uri second = resolver.insert(PageArchiveContract.CONTENT_URI, values(PageArchiveContract.ARCHIVEHASH, "b"));

        assertEquals(asList("1|a", "2|b"), rows(PageArchiveContract.CONTENT_URI, PageArchiveContract._ID, PageArchiveContract.ARCHIVEHASH));
        assertEquals(asList("2|b"), rows(second, PageArchiveContract._ID, PageArchiveContract.ARCHIVEHASH));
    }

    @Test
    public void aHelperAskedForAfterTheLastCloseWorks() {
        DatabaseHelper first = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
        // The query opens the database, so close then has a connection to release.
        first.getEntryDao().countOf();
        first.close();

        // A helper asked for after the close must still serve queries, and the empty table gives
        // 0.
        assertEquals(0, DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getEntryDao().countOf());
    }

    @Test
    public void statusRowsAreServedUnderTheAppsAuthority() {
        Uri status = resolver.insert(StatusContract.getContentUri(), values(StatusContract.TAG, "tag-1"));

        // Status rows from the toolkit live under the app's own provider authority, with the row
        // id appended to the status path.
        assertEquals("content://ch.talvatro.app.provider.rest_api_database/status/1", status.toString());
        assertEquals(asList("1|tag-1"), rows(status, StatusContract._ID, StatusContract.TAG));
    }

    /**
     * Builds single-column ContentValues for the inserts above.
     */
    private static ContentValues values(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }
}
