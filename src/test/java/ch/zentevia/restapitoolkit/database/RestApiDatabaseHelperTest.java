/*
 * Checks RestApiDatabaseHelper on a Robolectric database: a new database is created at version 2
 * with the status columns, a version-1 file is upgraded by adding the message column while its
 * rows stay, and a helper asked for after close still works. tearDown resets shared static state
 * between tests.
 */
package ch.zentevia.restapitoolkit.database;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.talvatro.app.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestApiDatabaseHelperTest {

    private static final List<String> COLUMNS = asList("_id", "tag", "status", "statusCode", "progress",
            "requestCount", "successfulRequests", "failedRequests", "message");

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void newDatabaseGetsTheStatusTable() {
        SQLiteDatabase db = RestApiDatabaseHelper.getHelper(context).getWritableDatabase();

        assertEquals(2, db.getVersion());
        assertEquals(COLUMNS, columns(db));
    }

    @Test
    public void versionOneDatabaseIsUpgradedWithTheMessageColumn() {
        // Builds a version-1 file by hand at the name the helper opens, without message and with
        // one row tagged kept, then closes it so the helper finds version 1 and upgrades it.
        File file = context.getDatabasePath("restapi.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `status` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `tag` VARCHAR, `status` VARCHAR,"
                + " `statusCode` INTEGER, `progress` INTEGER, `requestCount` INTEGER, `successfulRequests` INTEGER,"
                + " `failedRequests` INTEGER)");
        ContentValues row = new ContentValues();
        row.put("tag", "kept");
        old.insert("status", null, row);
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = RestApiDatabaseHelper.getHelper(context).getWritableDatabase();

        assertEquals(2, db.getVersion());
        assertEquals(COLUMNS, columns(db));
        // Querying message proves the column exists, and the single kept row shows the table was
        // altered rather than recreated.
        try (Cursor cursor = db.query("status", new String[]{"tag", "message"}, null, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            assertEquals("kept", cursor.getString(0));
        }
    }

    @Test
    public void aHelperAskedForAfterTheLastCloseWorks() {
        RestApiDatabaseHelper first = RestApiDatabaseHelper.getHelper(context);
        first.getStatusDao().countOf();
        first.close();

        // A fresh database holds no status rows, so 0 shows the new helper can query after the
        // first was closed.
        assertEquals(0, RestApiDatabaseHelper.getHelper(context).getStatusDao().countOf());
    }

    private static List<String> columns(SQLiteDatabase db) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(status)", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return columns;
    }
}
