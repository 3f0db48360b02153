/*
 * Robolectric tests that drive the offline-content screen from the start of a download to its
 * result: the storage permission, the data fetch from the stub pages server or from a
 * MockWebServer, the zip download, extraction under the files directory and the message shown
 * afterwards. Most tests call startDownload and then runZipService, which acts as the host: it
 * runs ZipFileDownloadService with the intent the app queued. They then poll with
 * TestSupport.waitUntil until the text view shows the success, failure or cancelled message. The
 * stub server is started and stopped around each test. The base URL set on ObjectManager is
 * process-wide, so a test that changes it sets it back before relying on the stub server.
 */
package ch.talvatro.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.talvatro.app.R;
import ch.talvatro.app.TestSupport;
import ch.talvatro.app.activities.ListViewActivity;
import ch.talvatro.app.activities.OfflineContentActivity;
import ch.talvatro.app.activities.WebViewActivity;
import ch.talvatro.app.database.DatabaseHelper;
import ch.talvatro.app.network.UrlGenerator;
import ch.talvatro.app.services.ZipFileDownloadService;
import ch.talvatro.app.utilities.Helper;
import ch.talvatro.stubs.PagesServer;
import ch.talvatro.stubs.ShadowFetchingDownloadManager;
import ch.zentevia.restapitoolkit.ObjectManager;
import ch.zentevia.restapitoolkit.models.StatusContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric uses ShadowFetchingDownloadManager in place of the class it shadows, in every test
 * of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFetchingDownloadManager.class)
public class OfflineContentFragmentTest {

    private PagesServer server;
    /**
     * Only the tests that need a scripted or silent server create this one, so it stays null in
     * the others and tearDown checks for that.
     */
    private MockWebServer otherServer;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new stub server is started for each test and stopped in tearDown, so a failing mode
        // set by one test ends with that test.
        server = TestSupport.startPagesServer();
        TestSupport.createProviders();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (otherServer != null) {
            otherServer.shutdown();
        }
        // This runs after both servers are shut down, so no request still in flight meets
        // half-reset shared state.
        TestSupport.resetStatics();
    }

    @Test
    public void downloadFromLauncherExtractsArchive() throws Exception {
        ListViewActivity launcher = Robolectric.buildActivity(ListViewActivity.class).setup().get();
        // The menu item only queues an intent under Robolectric. getNextStartedActivity takes that
        // intent, and the offline screen is built from it, so the launcher's extras reach it.
        shadowOf(launcher).clickMenuItem(R.id.menu_offline_content);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<OfflineContentActivity> controller = Robolectric.buildActivity(OfflineContentActivity.class, intent).setup();
        OfflineContentActivity activity = controller.get();
        assertEquals(string(R.string.fragment_offline_content_start_message), text(activity));

        // With the rationale flag set, the download button opens an explanation dialog first, and
        // its positive button goes on to the real permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.findViewById(R.id.fragment_offline_content_download_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog click posts its work to the main looper, and the permission request exists
        // only after the looper has run it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is recorded before the result is delivered, so any later permission check in
        // the app also sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Just after the grant the screen is in its running state: progress at 0, cancel shown and
        // the download button disabled until the run ends.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.fragment_download_progressbar)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_offline_cancel_button).getVisibility());
        assertFalse(activity.findViewById(R.id.fragment_offline_content_download_button).isEnabled());

        runZipService();
        TestSupport.waitUntil(() -> successText().equals(text(activity)));
        // Each archive is extracted into page_archive/<archive folder>/ under the files directory.
        assertTrue(new File(app.getFilesDir(), "page_archive/4/index.html").isFile());
        assertTrue(new File(app.getFilesDir(), "page_archive/9/list_image").isFile());

        // The first page-archive row carries the time of the successful download, and the steps
        // below compare against it.
        Date lastDownload = DatabaseHelper.getHelper(app).getPageArchiveDao().queryForAll().get(0).getLastDownload();
        assertNotNull(lastDownload);
        // resuming after the success keeps the stored date
        controller.pause().resume();
        // Resuming may start loads and broadcasts in the background, and settle gives them time to
        // end before the stored date is compared.
        settle();
        assertEquals(lastDownload, DatabaseHelper.getHelper(app).getPageArchiveDao().queryForAll().get(0).getLastDownload());
        // A fresh screen appends the last-download line, formatted with Helper.downloadDateFormat,
        // to the start message.
        OfflineContentActivity again = Robolectric.buildActivity(OfflineContentActivity.class).setup().get();
        assertEquals(string(R.string.fragment_offline_content_start_message)
                + String.format(string(R.string.fragment_offline_content_last_download_message), Helper.downloadDateFormat().format(lastDownload)),
                text(again));
    }

    @Test
    public void cancelGivesCancelledTextInBothPhases() throws Exception {
        // zip phase: the host delivers the start and then the cancel to the service
        OfflineContentActivity activity = startDownload();
        // The service start is queued only after the background data fetch, so the test polls for
        // it before taking it.
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        // Cancel is pressed before the service has run, and the message switches to cancelled at
        // once, without waiting for the service.
        activity.findViewById(R.id.fragment_offline_cancel_button).performClick();
        assertEquals(string(R.string.fragment_offline_content_download_cancelled_message), text(activity));
        // The host delivers the queued start with startId 1 and then the cancel intent with
        // startId 2. The service must stop itself after the cancel.
        ServiceController<ZipFileDownloadService> service = Robolectric.buildService(ZipFileDownloadService.class, start).create().startCommand(0, 1);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        settle();
        assertEquals(string(R.string.fragment_offline_content_download_cancelled_message), text(activity));
        // Cancelling before the zip phase leaves no extraction folder at all.
        assertFalse(new File(app.getFilesDir(), "page_archive").exists());

        // data phase: a server that does not answer
        otherServer = new MockWebServer();
        // Each queued response answers one request, and with NO_RESPONSE that request never
        // completes, so the data fetch is still pending when cancel is pressed.
        otherServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        otherServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        ObjectManager.getInstance().setBaseUrl(otherServer.url("/api/1.0/").toString());
        OfflineContentActivity second = startDownload();
        // The fragment keeps the status-row URI of its running fetch, and cancelling must drive
        // that row to failed.
        Uri status = fragment(second).downloadProgressUri;
        second.findViewById(R.id.fragment_offline_cancel_button).performClick();
        TestSupport.waitUntil(() -> StatusContract.STATUS_FAILED.equals(ObjectManager.getInstance().getStatus(status)));
        settle();
        assertEquals(string(R.string.fragment_offline_content_download_cancelled_message), text(second));
    }

    @Test
    public void noArchiveFailingServerAndEscapingZipGiveFailedText() throws Exception {
        otherServer = new MockWebServer();
        // A one-element array lets the dispatcher read rows that the test swaps in later, because
        // the anonymous class may only capture an effectively final variable.
        final String[] archiveRows = {"[]"};
        otherServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The page_archive endpoint answers with the current rows, /escaping.zip answers
                // with the crafted archive, and every other path gets an empty JSON array.
                if (request.getPath().startsWith("/api/1.0/page_archive")) {
                    return new MockResponse().setBody(archiveRows[0]);
                } else if (request.getPath().equals("/escaping.zip")) {
                    return new MockResponse().setBody(new Buffer().write(escapingZip()));
                }
                return new MockResponse().setBody("[]");
            }
        });
        ObjectManager.getInstance().setBaseUrl(otherServer.url("/api/1.0/").toString());
        String failed = string(R.string.fragment_offline_content_download_failed_message);

        // With an empty archive list the screen fails without ever asking for the zip service.
        OfflineContentActivity noArchive = startDownload();
        TestSupport.waitUntil(() -> failed.equals(text(noArchive)));
        assertTrue(shadowOf(app).peekNextStartedService() == null);

        // The single archive row points at the crafted zip on the same mock server.
        archiveRows[0] = "[{\"id\": 1, \"archive_url\": \"" + otherServer.url("/escaping.zip")
                + "\", \"page_last_modified\": \"2024-05-02T16:45:00Z\"}]";
        OfflineContentActivity escaping = startDownload();
        runZipService();
        TestSupport.waitUntil(() -> failed.equals(text(escaping)));
        // Neither the entry that climbs out with ../ nor the plain entry may appear at these
        // paths.
        assertFalse(new File(app.getFilesDir(), "escaped.txt").exists());
        assertFalse(new File(app.getFilesDir(), "page_archive/inside.txt").exists());

        // This points ObjectManager back at the stub server, whose failing mode is switched on
        // next.
        ObjectManager.getInstance().setBaseUrl(UrlGenerator.getApiBaseUrl());
        server.setFailing(true);
        OfflineContentActivity failing = startDownload();
        TestSupport.waitUntil(() -> failed.equals(text(failing)));

        // a retry on the same screen once the server has recovered
        server.setFailing(false);
        // The retry uses the same activity, which shows that a failed run re-enables the button
        // and can reach success.
        failing.findViewById(R.id.fragment_offline_content_download_button).performClick();
        runZipService();
        TestSupport.waitUntil(() -> successText().equals(text(failing)));
        assertTrue(new File(app.getFilesDir(), "page_archive/4/index.html").isFile());
    }

    @Test
    public void deniedPermissionShowsToastAndStartsNothing() throws Exception {
        // No permission is granted here, so the click goes straight to a permission request.
        OfflineContentActivity activity = Robolectric.buildActivity(OfflineContentActivity.class).setup().get();
        activity.findViewById(R.id.fragment_offline_content_download_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denial shows a toast, keeps the start message, and leaves downloadProgressUri null, so
        // no fetch was started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.permission_external_storage_denied_message), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.fragment_offline_content_start_message), text(activity));
        assertTrue(fragment(activity).downloadProgressUri == null);
    }

    @Test
    public void offlineListAndPageUseExtractedFiles() throws Exception {
        OfflineContentActivity activity = startDownload();
        runZipService();
        TestSupport.waitUntil(() -> successText().equals(text(activity)));
        // Stopping the server and clearing the active network forces the list and the page to come
        // from the database and the extracted files.
        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.fragment_list_view_list_view);
        // The rows come from the database that the earlier fetch filled, and no server is running.
        TestSupport.waitUntil(() -> listView.getAdapter().getCount() == 4);
        ImageView image = listView.getAdapter().getView(0, null, listView).findViewById(R.id.row_entry_extended_imageview);
        // The first row's image can load only from a file on disk, because the server is already
        // stopped.
        TestSupport.waitUntil(() -> image.getDrawable() != null);

        Intent page = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.ENTRY_ID_EXTRA_KEY, 4);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.fragment_webview_webview);
        // Entry 4 is shown from the file URI of its extracted index.html.
        assertEquals(Uri.fromFile(new File(app.getFilesDir(), "page_archive/4/index.html")).toString(),
                shadowOf(webView).getLastLoadedUrl());
    }

    private OfflineContentActivity startDownload() {
        // Granting the permission beforehand lets the click start the download with no dialog and
        // no request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OfflineContentActivity activity = Robolectric.buildActivity(OfflineContentActivity.class).setup().get();
        activity.findViewById(R.id.fragment_offline_content_download_button).performClick();
        return activity;
    }

    /** The host's part: the service that FileDownloadManager asked for runs with its intent. */
    private void runZipService() throws Exception {
        // The service start is queued only after the asynchronous data fetch, so the method waits
        // for it before running the service with startId 1.
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(ZipFileDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Lets background loads and the broadcasts that follow them end. */
    private static void settle() throws InterruptedException {
        // Twenty rounds advance the main looper by 2 s in total and sleep about 0.5 s in real
        // time. Background threads need the real time, and the results they post need the looper
        // to run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private static OfflineContentFragment fragment(OfflineContentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OfflineContentFragment) {
                return (OfflineContentFragment) fragment;
            }
        }
        // The test fails with this error when the activity holds no OfflineContentFragment.
        throw new AssertionError("no OfflineContentFragment");
    }

    /**
     * Builds a two-entry zip in memory. The second entry's name starts with ../, so it points
     * outside whatever folder it is extracted into.
     */
    private static byte[] escapingZip() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry("inside.txt"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(2);
            zip.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            // The checked IOException of the zip stream is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    private String successText() {
        // The success message is set in two parts. Read back as a plain string, it is the two
        // parts joined with nothing between them.
        return string(R.string.fragment_offline_content_download_success_bold_message)
                + string(R.string.fragment_offline_content_download_success_light_message);
    }

    private String string(int id) {
        return app.getString(id);
    }

    private static String text(OfflineContentActivity activity) {
        return ((TextView) activity.findViewById(R.id.fragment_offline_content_textview)).getText().toString();
    }
}
