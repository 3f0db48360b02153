/*
 * Checks what the launcher list shows after its first sync with PagesServer: four top-level pages
 * in path order. Only Old Town and Events rows include a description, and no Up arrow is
 * displayed. setUp must start the server and create the providers before the activity is built.
 */
package ch.talvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import ch.talvatro.app.activities.ListViewActivity;
import ch.talvatro.stubs.PagesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    private PagesServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPagesServer();
        TestSupport.createProviders();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.resetStatics();
    }

    @Test
    public void launcherListsTopLevelPagesInPathOrder() throws Exception {
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.fragment_list_view_list_view);
        // A count of 4 means the sync is done; before that the adapter holds fewer rows.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);

        assertEquals("Old Town - Squares, arcades and the town hall in the historic centre.", rowText(list, 0));
        assertEquals("Interactive Map", rowText(list, 1));
        assertEquals("About", rowText(list, 2));
        assertEquals("Events - Concerts, markets and festivals through the year.", rowText(list, 3));
        // A row with a description uses the extended layout, and a title-only row uses the simple
        // one.
        assertTrue(row(list, 0).findViewById(R.id.row_entry_extended_imageview) != null);
        assertTrue(row(list, 1).findViewById(R.id.row_entry_simple_imageview) != null);
        // Masking with DISPLAY_HOME_AS_UP gives 0 when the Up arrow is off, as it is at the top
        // level.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position) {
        return TestSupport.rowText(row(list, position));
    }
}
