/*
 * Content provider that exposes the entries and page_archives tables through ORMLite, with a
 * DatabaseHelper created on first use.
 */
package ch.talvatro.app.provider;

import ch.talvatro.app.database.DatabaseHelper;
import ch.talvatro.app.models.Entry;
import ch.talvatro.app.models.EntryContract;
import ch.talvatro.app.models.PageArchive;
import ch.talvatro.app.models.PageArchiveContract;

import com.tojc.ormlite.android.OrmLiteSimpleContentProvider;
import com.tojc.ormlite.android.framework.MatcherController;
import com.tojc.ormlite.android.framework.MimeTypeVnd;

public class DatabaseProvider extends OrmLiteSimpleContentProvider<DatabaseHelper> {

    private DatabaseHelper mHelper;

    @Override
    protected Class<DatabaseHelper> getHelperClass() {
        return DatabaseHelper.class;
    }

    /**
     * For each table, the empty path is the whole-table URI and "#" matches a numeric row id. For
     * example, .../entries/7 maps to EntryContract.CONTENT_URI_PATTERN_ONE.
     */
    @Override
    public boolean onCreate() {
        MatcherController matcherController = new MatcherController();

        matcherController.add(Entry.class, MimeTypeVnd.SubType.DIRECTORY, "", EntryContract.CONTENT_URI_PATTERN_MANY);
        matcherController.add(Entry.class, MimeTypeVnd.SubType.ITEM, "#", EntryContract.CONTENT_URI_PATTERN_ONE);

        matcherController.add(PageArchive.class, MimeTypeVnd.SubType.DIRECTORY, "", PageArchiveContract.CONTENT_URI_PATTERN_MANY);
        matcherController.add(PageArchive.class, MimeTypeVnd.SubType.ITEM, "#", PageArchiveContract.CONTENT_URI_PATTERN_ONE);

        setMatcherController(matcherController);

        return true;
    }

    @Override
    public DatabaseHelper getHelper() {

        // The helper is fetched lazily and then reused for every later call.
        if(mHelper == null) {
            mHelper = DatabaseHelper.getHelper(getContext());
        }

        return mHelper;
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Closes the helper only if getHelper ever created it.
        if(mHelper != null) {
            mHelper.close();
        }
    }
}
