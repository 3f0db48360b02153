/*
 * ORMLite-backed content provider over the shared RestApiDatabaseHelper. createHelper takes one
 * counted reference from getHelper the first time it runs, and shutdown gives it back, which keeps
 * the helper's usage count balanced.
 */
package ch.zentevia.restapitoolkit.provider;

import ch.zentevia.restapitoolkit.database.RestApiDatabaseHelper;

import com.tojc.ormlite.android.OrmLiteSimpleContentProvider;

public class RestApiProvider extends OrmLiteSimpleContentProvider<RestApiDatabaseHelper> {

    private RestApiDatabaseHelper mHelper;

    @Override
    protected Class<RestApiDatabaseHelper> getHelperClass() {
        return RestApiDatabaseHelper.class;
    }

    @Override
    public boolean onCreate() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    protected RestApiDatabaseHelper createHelper() {
        if (null == mHelper){
            mHelper = RestApiDatabaseHelper.getHelper(getContext());
        }
        return mHelper;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (null != mHelper){
            // Closes the database only if no other holder remains.
            mHelper.close();
        }
    }

}
