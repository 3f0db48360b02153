package ch.talvatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.TextView;

import ch.talvatro.app.database.DatabaseHelper;
import ch.talvatro.app.models.EntryContract;
import ch.talvatro.app.network.UrlGenerator;
import ch.talvatro.app.provider.DatabaseProvider;
import ch.talvatro.app.provider.RestApiProvider;
import ch.talvatro.stubs.PagesServer;
import ch.zentevia.restapitoolkit.FileDownloadManager;
import ch.zentevia.restapitoolkit.ObjectManager;
import ch.zentevia.restapitoolkit.UploadManager;
import ch.zentevia.restapitoolkit.database.RestApiDatabaseHelper;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the host does around the app in tests and runs: the pages API stand-in on the port that
 * the build reserved, the manifest's providers created before use, the main looper turned while
 * background work ends, and the statics that outlive one test's Application reset after it.
 */
public final class TestSupport {

    private TestSupport() {}

    public static PagesServer startPagesServer() throws Exception {
        PagesServer server = new PagesServer();
        server.start(URI.create(UrlGenerator.getBaseUrl()).getPort());
        return server;
    }

    /** Android creates the manifest's providers before the Application; Robolectric does not. */
    public static void createProviders() {
        Robolectric.setupContentProvider(DatabaseProvider.class, EntryContract.AUTHORITY);
        Robolectric.setupContentProvider(RestApiProvider.class, "ch.talvatro.app.provider.rest_api_database");
    }

    /**
     * Lets time pass on the main looper until the condition holds, for at most thirty seconds; the
     * delayed messages of background loopers wait for that clock too.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /** The rows at uri in _id order, each as the values of the columns joined with "|". */
    public static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, columns, null, null, BaseColumns._ID)) {
            while (cursor.moveToNext()) {
                String[] values = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = cursor.getString(i);
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    /** The title text of a list row, in either of the two row layouts. */
    public static String rowText(View row) {
        TextView title = row.findViewById(R.id.row_entry_simple_title_textview);
        if (title == null) {
            title = row.findViewById(R.id.row_entry_extended_title_textview);
        }
        return title.getText().toString();
    }

    /** Singletons keep the context of the Application they were made with. */
    public static void resetStatics() throws Exception {
        set(ObjectManager.class, "sInstance", null);
        set(FileDownloadManager.class, "sInstance", null);
        set(UploadManager.class, "sInstance", null);
        set(RestApiDatabaseHelper.class, "sHelper", null);
        ((AtomicInteger) get(RestApiDatabaseHelper.class, "usageCounter")).set(0);
        set(DatabaseHelper.class, "sHelper", null);
        ((AtomicInteger) get(DatabaseHelper.class, "usageCounter")).set(0);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
