package ch.talvatro.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ch.talvatro.app.models.Entry;
import ch.talvatro.app.models.PageArchive;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single shared helper for the entries and page_archives tables, reference-counted like
 * RestApiDatabaseHelper: each getHelper call must be matched by one close call.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // Database constants
    private static final String DATABASE_NAME = "database.sqlite";
    private static final int DATABASE_VERSION = 1;

    // Constants to manage the number of times the database helper is opened and closed
    private final static AtomicInteger usageCounter = new AtomicInteger(0);
    private static DatabaseHelper sHelper = null;

    public static synchronized DatabaseHelper getHelper(Context context) {

        if (sHelper == null) {
            sHelper = new DatabaseHelper(context);
        }

        usageCounter.incrementAndGet();

        return sHelper;
    }

    private RuntimeExceptionDao<Entry, Integer> entryDao = null;
    private RuntimeExceptionDao<PageArchive, Integer> pageArchiveDao = null;

    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Close method decrements usage counter
    @Override
    public void close() {
        // The last close also clears sHelper, so a later getHelper opens a new instance. The lock
        // is getHelper's, so no getHelper hands out the instance while it closes.
        synchronized (DatabaseHelper.class) {
            int usages = usageCounter.decrementAndGet();
            if (usages == 0) {
                super.close();
                entryDao = null;
                pageArchiveDao = null;
                sHelper = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Entry.class);
            TableUtils.createTable(connectionSource, PageArchive.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Version 1 is the first version, so there is nothing to upgrade yet.
    }

    // Lazily created Daos, only instantiated when first needed.
    public RuntimeExceptionDao<Entry, Integer> getEntryDao() {
        if (entryDao == null) {
            entryDao = getRuntimeExceptionDao(Entry.class);
        }

        return entryDao;
    }

    public RuntimeExceptionDao<PageArchive, Integer> getPageArchiveDao() {
        if (pageArchiveDao == null) {
            pageArchiveDao = getRuntimeExceptionDao(PageArchive.class);
        }

        return pageArchiveDao;
    }
}
