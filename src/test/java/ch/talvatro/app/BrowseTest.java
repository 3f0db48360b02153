/*
 * Exercises navigation through the pages tree, each test starting from the launcher list as
 * Android opens it. tap clicks a row by title prefix, open builds whichever activity that click
 * requested, and rows, loaded, stored and fragment read back what the app shows, loaded and
 * stored. Every test depends on setUp having started PagesServer and created the providers before
 * any activity exists. tearDown clears the singletons so the next test's Application starts clean.
 * fetch and find read the served HTML so link and script ids are taken from the page rather than
 * hard-coded.
 */
package ch.talvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;

import ch.talvatro.app.activities.ListViewActivity;
import ch.talvatro.app.activities.MapsActivity;
import ch.talvatro.app.activities.WebViewActivity;
import ch.talvatro.app.fragments.InteractiveMapFragment;
import ch.talvatro.app.fragments.MapsFragment;
import ch.talvatro.app.fragments.WebViewFragment;
import ch.talvatro.app.models.EntryContract;
import ch.talvatro.stubs.PagesServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Browsing from the launcher list: drilling down, opening leaves, web pages and the interactive map, against the pages API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Started fresh for each test; base is its root URL, used to build the page URLs the
     * assertions expect.
     */
    private PagesServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPagesServer();
        base = server.getBaseUrl();
        TestSupport.createProviders();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.resetStatics();
    }

    @Test
    public void drillDownListsTheChildrenUnderTheParentsTitleAndUpClosesIt() throws Exception {
        // launcher() returns only after the top level has synced four rows, so tap can find "Old
        // Town" at once.
        ListViewActivity top = launcher();
        tap(top, "Old Town");
        ListViewActivity child = open(top, ListViewActivity.class);

        // The parent's id travels as the extra; "Old Town" has id 4 on the server.
        assertEquals(4, child.getIntent().getIntExtra(ListViewActivity.PARENT_ID_EXTRA_KEY, -1));
        TestSupport.waitUntil(() -> rows(child).size() == 3);
        assertEquals(Arrays.asList("Cathedral Square",
                "Market Arcades - Gabled houses with covered walkways along the main shopping street.",
                "Town Hall"), rows(child));
        Toolbar bar = child.findViewById(R.id.activity_listview_toolbar);
        assertEquals("Old Town", bar.getTitle().toString());
        // The top level shows no Up arrow; only a child list has a navigation icon.
        assertNull(((Toolbar) top.findViewById(R.id.activity_listview_toolbar)).getNavigationIcon());

        // Up should finish only the child, leaving the launcher list running underneath.
        clickUp(bar);
        assertTrue(child.isFinishing());
        assertFalse(top.isFinishing());
    }

    @Test
    public void aChildTheServerNoLongerListsIsDeletedOnTheNextSyncAndOtherParentsEntriesStay() throws Exception {
        ListViewActivity top = launcher();
        tap(top, "Old Town");
        ActivityController<ListViewActivity> child =
                Robolectric.buildActivity(ListViewActivity.class, shadowOf(top).getNextStartedActivity()).setup();
        TestSupport.waitUntil(() -> rows(child.get()).size() == 3);

        // The server stops listing page 9, one of Old Town's three children.
        server.removePage(9);
        // Resuming the child makes it sync again; the wait below expects the list to drop from 3
        // rows to 2.
        child.pause().resume();
        TestSupport.waitUntil(() -> rows(child.get()).size() == 2);

        // Counted straight from the provider: page 9's row is gone and Old Town keeps 2 children.
        // The four top-level rows, stored with parentId -1, are left untouched by the child's
        // sync.
        assertEquals(0, stored("_id=9"));
        assertEquals(2, stored("parentId=4"));
        assertEquals(4, stored("parentId=-1"));
        assertEquals(4, rows(top).size());
    }

    @Test
    public void leavesOpenTheStreetMapTheInteractiveMapOrTheWebPage() throws Exception {
        ListViewActivity top = launcher();
        tap(top, "Interactive Map");
        // Each tap queues one start intent, and open consumes it right away, so the later taps on
        // the same launcher read their own intents.
        WebViewActivity map = open(top, WebViewActivity.class);
        assertEquals(InteractiveMapFragment.class, fragment(map, R.id.activity_webview_fragment_layout).getClass());
        assertEquals(base + "pages/2/", loaded(map));

        tap(top, "About");
        WebViewActivity about = open(top, WebViewActivity.class);
        assertEquals(WebViewFragment.class, fragment(about, R.id.activity_webview_fragment_layout).getClass());
        assertEquals(base + "pages/1/", loaded(about));

        tap(top, "Old Town");
        ListViewActivity child = open(top, ListViewActivity.class);
        tap(child, "Cathedral Square");
        // A leaf with a street map opens MapsActivity carrying the entry id (7 for Cathedral
        // Square) instead of a URL.
        MapsActivity street = open(child, MapsActivity.class);
        assertEquals(7, street.getIntent().getIntExtra(MapsActivity.ENTRY_ID_KEY, -1));
        assertTrue(fragment(street, R.id.activity_maps_fragment_layout) instanceof MapsFragment);
    }

    @Test
    public void webPageLoadsTheEntryUrlUnderTheEntryTitleThenThePagesTitle() throws Exception {
        ListViewActivity top = launcher();
        tap(top, "About");
        WebViewActivity about = open(top, WebViewActivity.class);
        WebView web = about.findViewById(R.id.fragment_webview_webview);

        assertEquals(base + "pages/1/", shadowOf(web).getLastLoadedUrl());
        // Before loading finishes the title is the entry's title. After onPageFinished it switches
        // to the WebView's page title.
        assertEquals("About", about.getTitle().toString());
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "pages/1/");
        assertEquals(web.getTitle(), about.getTitle().toString());
        // a page that finishes after the user left
        about.getSupportFragmentManager().beginTransaction().remove(fragment(about, R.id.activity_webview_fragment_layout)).commitNow();
        // No assertion follows: the test only requires that this callback throws nothing once its
        // fragment is detached.
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "pages/1/");
    }

    @Test
    public void offlineTheArchivedIndexHtmlIsLoadedAndWithoutAnIdNothing() throws Exception {
        ListViewActivity top = launcher();
        tap(top, "About");
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is cut before the activity is built, because the choice between the archive
        // and the network is made when it opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebViewActivity about = open(top, WebViewActivity.class);

        File index = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page_archive/1/index.html");
        // Offline, entry 1 loads the file URI of filesDir/page_archive/1/index.html.
        assertEquals(Uri.fromFile(index).toString(), loaded(about));
        assertEquals("About", about.getTitle().toString());

        // Without an entry id extra, the activity adds no fragment at all.
        WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertNull(fragment(empty, R.id.activity_webview_fragment_layout));
    }

    @Test
    public void linksOnTheBaseHostStayInTheWebViewLinksToOtherHostsGoToAChooser() throws Exception {
        ListViewActivity top = launcher();
        tap(top, "About");
        WebViewActivity about = open(top, WebViewActivity.class);
        WebView web = about.findViewById(R.id.fragment_webview_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both links are read from the page that was actually served, so the test follows whatever
        // host that HTML uses.
        String html = fetch(shadowOf(web).getLastLoadedUrl());

        String sameHost = find(html, "id=\"same-host-link\" href=\"([^\"]+)\"");
        // Returning false leaves a same-host link to the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, sameHost));
        assertNull(shadowOf(about).getNextStartedActivity());

        String otherHost = find(html, "id=\"other-host-link\" href=\"([^\"]+)\"");
        // A link to another host is handed off as ACTION_VIEW wrapped in a chooser, with the link
        // as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, otherHost));
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(otherHost, view.getDataString());
    }

    @Test
    public void interactiveMapZoomsToastsAndShowEntryOpensThatPageAnEmptyIdNothing() throws Exception {
        ListViewActivity top = launcher();
        tap(top, "Interactive Map");
        WebViewActivity map = open(top, WebViewActivity.class);
        WebView web = map.findViewById(R.id.fragment_webview_webview);

        WebSettings settings = web.getSettings();
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertTrue(settings.getDisplayZoomControls());
        assertTrue(settings.getUseWideViewPort());
        // Opening the interactive map shows this toast as soon as the activity is created.
        assertEquals(map.getString(R.string.fragment_interactiv_toast_message), ShadowToast.getTextOfLatestToast());

        // The page's script calls Android.showEntry("<id>"); this id is a child not stored yet.
        String id = find(fetch(shadowOf(web).getLastLoadedUrl()), "Android\\.showEntry\\(\"(\\d+)\"\\)");
        showEntry(web, id);
        WebViewActivity page = open(map, WebViewActivity.class);
        assertEquals(Integer.parseInt(id), page.getIntent().getIntExtra(WebViewActivity.ENTRY_ID_EXTRA_KEY, -1));
        assertEquals(WebViewFragment.class, fragment(page, R.id.activity_webview_fragment_layout).getClass());
        // An id that is not stored yet loads through the api/1.0/page_serve/<id>/ path, not the
        // pages/<id>/ URL used for listed entries.
        assertEquals(base + "api/1.0/page_serve/" + id + "/", loaded(page));

        showEntry(web, "");
        // An empty id starts no activity.
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    /** The launcher activity as Android starts it, once its first sync listed the top level. */
    private static ListViewActivity launcher() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ListViewActivity.class);
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, launch).setup().get();
        // Four is the number of top-level pages the server lists.
        TestSupport.waitUntil(() -> rows(activity).size() == 4);
        return activity;
    }

    /** Taps the row whose title starts with the given text. */
    private static void tap(Activity activity, String title) throws Exception {
        ListView list = activity.findViewById(R.id.fragment_list_view_list_view);
        // The one-element array lets the lambda record the matching position. After the wait,
        // at[0] holds the first row whose title starts with the text. If no row ever matches,
        // waitUntil fails after thirty seconds.
        int[] at = {-1};
        TestSupport.waitUntil(() -> {
            List<String> rows = rows(activity);
            for (at[0] = 0; at[0] < rows.size(); at[0]++) {
                if (rows.get(at[0]).startsWith(title)) {
                    return true;
                }
            }
            return false;
        });
        // The click passes the adapter's item id for that position, just as a real tap would reach
        // the item click listener.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], list.getAdapter().getItemId(at[0]));
    }

    /** Starts the activity that the given one asked for, as Android would. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // The shadow hands over the recorded start intent. It is null when nothing was started,
        // which the assertions at 317 and 351 rely on.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Rows are built from the adapter rather than read from laid-out children, so every row is
     * counted even if it would be off screen. An empty list comes back while the adapter is null,
     * which lets callers poll before the first sync.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.fragment_list_view_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(TestSupport.rowText(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static void clickUp(Toolbar bar) {
        // The toolbar's navigation button is its ImageButton child, so the first one found is
        // clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no Up button");
    }

    private static Fragment fragment(AppCompatActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.fragment_webview_webview)).getLastLoadedUrl();
    }

    /**
     * selection is raw SQL passed to the provider; the result is the number of matching rows.
     */
    private static int stored(String selection) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(EntryContract.CONTENT_URI, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /** What the WebView would get for that URL from the stand-in. */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String find(String html, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        // The regex is the failure message, so a missing match names the pattern that was not
        // found.
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }

    /** The JavaScript interface call a page script makes (on a WebView thread on a device). */
    private static void showEntry(WebView web, String id) throws Exception {
        // Looks up the object the fragment registered under "Android". Reflection with
        // setAccessible reaches showEntry without needing its class to be visible here.
        Object android = shadowOf(web).getJavascriptInterface("Android");
        java.lang.reflect.Method method = android.getClass().getMethod("showEntry", String.class);
        method.setAccessible(true);
        method.invoke(android, id);
    }
}
