/*
 * Creates the fragment for a single entry and loads its page once the view exists. newInstance
 * stores the id in the arguments under ENTRY_ID_KEY. onCreateView lets WebViewBaseFragment build
 * the view and then calls loadWebViewContent.
 */
package ch.talvatro.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one entry's web page.
 */
public class WebViewFragment extends WebViewBaseFragment {

    /**
     * A null id is rejected because it is stored with putInt.
     */
    public static WebViewFragment newInstance(Integer entryId) {
        if (entryId == null) {
            throw new IllegalArgumentException();
        }
        Bundle bundle = new Bundle();
        bundle.putInt(ENTRY_ID_KEY, entryId);
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The load runs after the base class has returned its view, so that view already exists.
        loadWebViewContent();
        return view;
    }
}
