/*
 * Gives each fragment instance identifiers that survive recreation and offers shared access to the
 * host activity's database helper. On first creation, onCreate makes fresh random identifiers. On
 * recreation, it restores them from the saved state, and onSaveInstanceState writes them back
 * under fixed keys, adding the API loading URI only when one is set. ListViewFragment, for
 * example, uses the two integer identifiers as loader ids and passes loaded status rows to
 * handleApiStatus.
 */
package ch.talvatro.app.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ch.talvatro.app.activities.BaseActivity;
import ch.talvatro.app.database.DatabaseHelper;

import java.util.UUID;

public class BaseFragment extends Fragment {

    private static final String BASEFRAGMENT_UNIQUE_STRING_IDENTIFIER_KEY = "BASEFRAGMENT_UNIQUE_STRING_IDENTIFIER_KEY";
    private static final String BASEFRAGMENT_UNIQUE_INTEGER_IDENTIFIER_KEY = "BASEFRAGMENT_UNIQUE_INTEGER_IDENTIFIER_KEY";
    private static final String BASEFRAGMENT_UNIQUE_API_LOADING_IDENTIFIER_KEY = "BASEFRAGMENT_UNIQUE_API_LOADING_IDENTIFIER_KEY";
    private static final String BASEFRAGMENT_UNIQUE_API_LOADING_URI_KEY = "BASEFRAGMENT_UNIQUE_API_LOADING_URI_KEY";

    protected String uniqueStringIdentifier;
    protected Integer uniqueIntegerIdentifier;
    protected Integer uniqueApiLoadingIdentifier;
    protected Uri apiLoadingUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Each identifier comes from its own random UUID, and the integers are that UUID's
            // hashCode, so a new instance gets unrelated values.
            uniqueStringIdentifier  = UUID.randomUUID().toString();
            uniqueIntegerIdentifier  = UUID.randomUUID().hashCode();
            uniqueApiLoadingIdentifier = UUID.randomUUID().hashCode();
        } else {
            // The random fallbacks apply only when a key is absent from the saved bundle, and they
            // keep every identifier non-null.
            uniqueStringIdentifier = savedInstanceState.getString(BASEFRAGMENT_UNIQUE_STRING_IDENTIFIER_KEY, UUID.randomUUID().toString());
            uniqueIntegerIdentifier = savedInstanceState.getInt(BASEFRAGMENT_UNIQUE_INTEGER_IDENTIFIER_KEY, UUID.randomUUID().hashCode());
            uniqueApiLoadingIdentifier = savedInstanceState.getInt(BASEFRAGMENT_UNIQUE_API_LOADING_IDENTIFIER_KEY, UUID.randomUUID().hashCode());
            // The URI is optional. It is saved only when set, so a missing key leaves
            // apiLoadingUri null.
            String apiLoadingUriString = savedInstanceState.getString(BASEFRAGMENT_UNIQUE_API_LOADING_URI_KEY);
            if (apiLoadingUriString != null) {
                apiLoadingUri = Uri.parse(apiLoadingUriString);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BASEFRAGMENT_UNIQUE_STRING_IDENTIFIER_KEY, uniqueStringIdentifier);
        // putInt unboxes the Integer; onCreate has always set it before state is saved.
        outState.putInt(BASEFRAGMENT_UNIQUE_INTEGER_IDENTIFIER_KEY, uniqueIntegerIdentifier);
        outState.putInt(BASEFRAGMENT_UNIQUE_API_LOADING_IDENTIFIER_KEY, uniqueApiLoadingIdentifier);
        if (apiLoadingUri != null) {
            outState.putString(BASEFRAGMENT_UNIQUE_API_LOADING_URI_KEY, apiLoadingUri.toString());
        }
    }

    public String getUniqueStringIdentifier() {
        return uniqueStringIdentifier;
    }

    protected BaseActivity getBaseActivity() {
        // The cast expects the host to be a BaseActivity. While the fragment is detached,
        // getActivity gives null and so does this method.
        return (BaseActivity) getActivity();
    }

    protected DatabaseHelper getDatabaseHelper(){
        // Goes through getBaseActivity, so it needs an attached host.
        return getBaseActivity().getDatabaseHelper();
    }

    /**
     * Hook that receives a status string and code from loaded results; subclasses override it to
     * react, and here it has no effect.
     */
    protected void handleApiStatus(String status, Integer statusCode) {
        // do nothing here
    }
}
