/*
 * Lists the child entries of one parent entry and requests that parent's page data from the API.
 * Two loaders run under ids taken from BaseFragment: one reads the local children of parentId into
 * the list adapter, and the other queries an API URI built in onResume and passes a single status
 * row to handleApiStatus. onCreate sets parentId from the arguments or the saved state, and
 * onCreateView, onResume, the loaders and onSaveInstanceState all unbox it. Tapping a row opens a
 * deeper list, a map or a web page, depending on the row.
 */
package ch.talvatro.app.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ch.zentevia.restapitoolkit.ObjectManager;
import ch.zentevia.restapitoolkit.models.StatusContract;
import ch.talvatro.app.R;
import ch.talvatro.app.activities.ListViewActivity;
import ch.talvatro.app.activities.MapsActivity;
import ch.talvatro.app.activities.WebViewActivity;
import ch.talvatro.app.adapters.EntryListViewAdapter;
import ch.talvatro.app.databinding.FragmentListViewBinding;
import ch.talvatro.app.models.Entry;
import ch.talvatro.app.network.UrlGenerator;
import ch.talvatro.app.utilities.Constants;

import java.util.HashMap;

/**
* Lists the child entries of a parent entry.
*
*This fragment requires a Parent Id!
*/
public class ListViewFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private FragmentListViewBinding mBinding;
    /**
     * Serves as both the argument key and the saved-state key.
     */
    private static String PARENT_ID_KEY = "PARENT_ID_KEY";
    private EntryListViewAdapter entryListViewAdapter;
    private Integer parentId;

    public static ListViewFragment newInstance(Integer parentId) {
        // Null is refused because the id is stored with putInt.
        if (parentId == null) {
            throw new IllegalArgumentException();
        }

        Bundle bundle = new Bundle();
        bundle.putInt(PARENT_ID_KEY, parentId);
        ListViewFragment listViewFragment = new ListViewFragment();
        listViewFragment.setArguments(bundle);
        return listViewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // These arguments come from newInstance, which always puts this key.
                parentId = bundle.getInt(PARENT_ID_KEY);
            }
        } else {
            // On recreation, the saved value is used instead of the arguments.
            parentId = savedInstanceState.getInt(PARENT_ID_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putInt unboxes parentId, so onCreate must have set it.
        outState.putInt(PARENT_ID_KEY, parentId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_list_view, container, false);

        // The adapter starts with no cursor; onLoadFinished swaps one in once the local loader
        // delivers.
        entryListViewAdapter = new EntryListViewAdapter(getActivity(), null);
        mBinding.fragmentListViewListView.setAdapter(entryListViewAdapter);
        mBinding.fragmentListViewListView.setOnItemClickListener(this);
        // initLoader reconnects to an existing loader with the same id, which works across
        // recreation because BaseFragment restores uniqueIntegerIdentifier.
        getLoaderManager().initLoader(uniqueIntegerIdentifier, null, this);

        // Reads the parent entry on the calling thread only to set the activity title. A missing
        // entry or a null title leaves the current title unchanged.
        Entry parentEntry = getDatabaseHelper().getEntryDao().queryForId(parentId);
        if (parentEntry != null && parentEntry.getTitle() != null) {
            getActivity().setTitle(parentEntry.getTitle());
        }

        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        HashMap<String, String> pathParam = new HashMap<>();
        pathParam.put(Constants.URL_PARAMETER_PARENT_ID, parentId.toString());
        // Fills parentId into the page path; for example, parentId 42 puts "42" under the parent
        // id parameter. A null result skips the API request.
        apiLoadingUri = ObjectManager.getInstance().getPath(UrlGenerator.getPagePath(), pathParam, null);
        if (apiLoadingUri != null) {
            // restartLoader, rather than initLoader, sends the request again every time the
            // fragment resumes.
            getLoaderManager().restartLoader(uniqueApiLoadingIdentifier, null, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reads the id, child count and page type from the cursor returned for the clicked
        // position.
        Cursor cursor = (Cursor) entryListViewAdapter.getItem(position);
        Integer entryId = cursor.getInt(cursor.getColumnIndex(android.provider.BaseColumns._ID));
        Integer numberChild = cursor.getInt(cursor.getColumnIndex("numchild"));
        String pageType = cursor.getString(cursor.getColumnIndex("pageType"));
        // Rows with children open another list in which this row becomes the parent. For example,
        // numchild 3 with _ID 7 starts ListViewActivity with parent id 7. Leaf rows open a map for
        // street map pages and a web view for all other types.
        if (numberChild > 0) {
            Intent intent = new Intent(getActivity(), ListViewActivity.class);
            intent.putExtra(ListViewActivity.PARENT_ID_EXTRA_KEY, entryId);
            getActivity().startActivity(intent);
        } else {
            if (pageType.equals(Constants.PAGE_TYPE_STREET_MAP_ENTRY)) {
                Intent intent = new Intent(getActivity(), MapsActivity.class);
                intent.putExtra(MapsActivity.ENTRY_ID_KEY, entryId);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.ENTRY_ID_EXTRA_KEY, entryId);
                getActivity().startActivity(intent);
            }

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Compares by int value, because the identifiers are Integer objects, and each id selects
        // its own query.
        if (id == uniqueIntegerIdentifier.intValue()) {
            String[] selectionArgs = {parentId.toString()};
            // Selects rows whose parentId column equals this fragment's parentId, passed as a
            // bound argument and sorted by the adapter's order.
            return new CursorLoader(getActivity(), EntryListViewAdapter.URI, EntryListViewAdapter.PROJECTION, "parentId=?", selectionArgs, EntryListViewAdapter.SORT_ORDER);
        } else if (id == uniqueApiLoadingIdentifier.intValue()) {
            // No projection or selection is given, so the URI alone describes the API request.
            return new CursorLoader(getActivity(), apiLoadingUri, null, null, null, null);
        } else {
            // Any other id gets no loader.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == uniqueIntegerIdentifier.intValue()) {
            entryListViewAdapter.swapCursor(data);
        } else if (loader.getId() == uniqueApiLoadingIdentifier.intValue()) {
            // Only a result of exactly one row is treated as a status; null, empty or multi-row
            // results are ignored.
            if (data != null && data.getCount() == 1) {
                data.moveToFirst();
                handleApiStatus(data.getString(data.getColumnIndex(StatusContract.STATUS)), data.getInt(data.getColumnIndex(StatusContract.STATUSCODE)));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == uniqueIntegerIdentifier.intValue()) {
            // Clears the adapter's cursor when the list loader resets; the API loader's cursor is
            // not kept anywhere, so nothing else needs clearing.
            entryListViewAdapter.swapCursor(null);
        }
    }

}
