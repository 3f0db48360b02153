/*
 * Stand-in for Android's download manager (android.app.DownloadManager), for tests and runs:
 * Robolectric's own shadow only records requests. This one really fetches each request's URL, with
 * its request headers, into the request's destination file on a background thread; it answers a
 * query by id with the columns of a download row (status, reason, local_uri, total_size,
 * bytes_so_far), removes downloads and their files, and when a fetch ends (an HTTP error fails with
 * the HTTP code as reason) sends ACTION_DOWNLOAD_COMPLETE to the application on the main looper.
 * Use it with @Config(shadows = ShadowFetchingDownloadManager.class).
 */
package ch.talvatro.stubs;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class ShadowFetchingDownloadManager {

    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();

    private static final class Download {
        final File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long totalSize = -1;
        volatile long bytesSoFar;

        Download(File file) {
            this.file = file;
        }
    }

    @Resetter
    public static void reset() {
        downloads.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        final long id = nextId.getAndIncrement();
        final Download download = new Download(new File(shadowRequest.getDestination().getPath()));
        downloads.put(id, download);
        final Application application = RuntimeEnvironment.getApplication();
        final Uri uri = shadowRequest.getUri();
        final List<Pair<String, String>> headers = shadowRequest.getRequestHeaders();
        Thread thread = new Thread(() -> fetch(application, id, download, uri, headers), "download-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    private static void fetch(Application application, long id, Download download, Uri uri,
            List<Pair<String, String>> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            for (Pair<String, String> header : headers) {
                connection.addRequestProperty(header.first, header.second);
            }
            download.status = DownloadManager.STATUS_RUNNING;
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                download.reason = code;
                download.status = DownloadManager.STATUS_FAILED;
            } else {
                download.totalSize = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(download.file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (downloads.get(id) == download && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        download.bytesSoFar += n;
                    }
                }
                download.status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (IOException e) {
            download.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            download.status = DownloadManager.STATUS_FAILED;
        }
        if (downloads.get(id) != download) {
            // removed meanwhile: no broadcast, and no file left behind
            download.file.delete();
            return;
        }
        final Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        new Handler(Looper.getMainLooper()).post(() -> application.sendBroadcast(intent));
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only these six columns come back; Android's DownloadManager also returns others such as
        // title, description, media type and last-modified time.
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        ShadowDownloadManager.ShadowQuery shadowQuery = Shadow.extract(query);
        // Only the query's ids are read, so a status filter set on it has no effect here, unlike
        // Android's DownloadManager, which also filters by status.
        for (long id : shadowQuery.getIds()) {
            Download download = downloads.get(id);
            if (download != null) {
                cursor.addRow(new Object[]{id, download.status, download.reason,
                        Uri.fromFile(download.file).toString(), download.totalSize, download.bytesSoFar});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download = downloads.remove(id);
            if (download != null) {
                removed++;
                // the fetch stops at its next chunk and sends nothing
                download.file.delete();
            }
        }
        return removed;
    }
}
