package ch.zentevia.restapitoolkit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ch.zentevia.restapitoolkit.models.Status;
import ch.zentevia.restapitoolkit.models.StatusContract;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single shared helper that is reference-counted. Each getHelper call must be matched by one close
 * call, and only the last close really closes the database.
 */
public class RestApiDatabaseHelper extends OrmLiteSqliteOpenHelper {

    // Database constants
    private static final String DATABASE_NAME = "restapi.sqlite";
    private static final int DATABASE_VERSION = 2;

    // Constants to manage the number of times the database helper is opened and closed
    private final static AtomicInteger usageCounter = new AtomicInteger(0);
    private static RestApiDatabaseHelper sHelper = null;

    /**
     * Synchronized so concurrent first calls create only one instance. Every call counts as one
     * usage, including the call that creates the instance.
     */
    public static synchronized RestApiDatabaseHelper getHelper(Context context) {

        if (sHelper == null) {
            sHelper = new RestApiDatabaseHelper(context);
        }

        usageCounter.incrementAndGet();

        return sHelper;
    }

    private RuntimeExceptionDao<Status, Integer> statusDao = null;

    public RestApiDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Close method decrements usage counter
    @Override
    public void close() {
        // The last close also clears sHelper, so a later getHelper opens a new instance. The lock
        // is getHelper's, so no getHelper hands out the instance while it closes.
        synchronized (RestApiDatabaseHelper.class) {
            int usages = usageCounter.decrementAndGet();
            if (usages == 0) {
                super.close();
                statusDao = null;
                sHelper = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Status.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only the version 1 to 2 step is handled: it adds the MESSAGE column as TEXT to the
        // existing status table.
        if (1 == oldVersion && 2 == newVersion) {
            final String query = String.format(Locale.US, "ALTER TABLE `%s` ADD COLUMN %s TEXT;", StatusContract.TABLE_NAME, StatusContract.MESSAGE);
            getStatusDao().executeRaw(query);
        }
    }

    // Lazily created Dao, only instantiated when first needed.
    public RuntimeExceptionDao<Status, Integer> getStatusDao() {
        if (statusDao == null) {
            statusDao = getRuntimeExceptionDao(Status.class);
        }

        return statusDao;
    }
}
