/*
 * Shows one stored entry's page in a WebView and chooses where to load it from using the local
 * database and connectivity. onCreate takes the entry id from fragment arguments or from saved
 * state, and onSaveInstanceState writes it back under the same key. onCreateView inflates the
 * binding and sets up the WebView. Subclasses call loadWebViewContent only after that, because it
 * uses mBinding. Links to the base URL's host stay inside the WebView, other links go to an app
 * chooser, and every finished page load sets the activity title.
 */
package ch.talvatro.app.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.talvatro.app.R;
import ch.talvatro.app.databinding.FragmentWebviewBinding;
import ch.talvatro.app.models.Entry;
import ch.talvatro.app.network.UrlGenerator;
import ch.talvatro.app.utilities.Constants;
import ch.talvatro.app.utilities.Helper;

public abstract class WebViewBaseFragment extends BaseFragment {

    private static final String TAG = WebViewBaseFragment.class.getSimpleName();

    protected static final String ENTRY_ID_KEY = "ENTRY_ID_KEY";

    /**
     * Constants.INVALID_ID when the fragment had no arguments, and loadWebViewContent then loads
     * nothing; if arguments exist but lack the key, Bundle.getInt gives 0 instead.
     */
    protected Integer entryId;
    /**
     * Null until onCreateView runs.
     */
    protected FragmentWebviewBinding mBinding;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A first creation reads the arguments; a re-creation reads the value onSaveInstanceState
        // stored.
        if(savedInstanceState == null) {

            Bundle args = getArguments();

            if(args == null) {
                entryId = Constants.INVALID_ID;
            } else {
                entryId = args.getInt(ENTRY_ID_KEY);
            }
        } else {
            entryId = savedInstanceState.getInt(ENTRY_ID_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ENTRY_ID_KEY, entryId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_webview, container, false);

        WebSettings settings = mBinding.fragmentWebviewWebview.getSettings();

        settings.setJavaScriptEnabled(true);
        // File access lets the offline branch of loadWebViewContent load the entry's local
        // index.html URL.
        settings.setAllowFileAccess(true);

        mBinding.fragmentWebviewWebview.setWebChromeClient(new WebChromeClient());
        // The custom client routes link clicks through handleUri and updates the title after each
        // load.
        mBinding.fragmentWebviewWebview.setWebViewClient(new CustomWebViewClient());

        return mBinding.getRoot();
    }

    /**
     * An entry found locally loads its remote URL when online, or its local file when offline; an
     * id with no local row loads the server's page-serve URL instead.
     */
    protected void loadWebViewContent() {

        if(entryId != Constants.INVALID_ID) {
            Entry entry = getDatabaseHelper().getEntryDao().queryForId(entryId);

            if(entry != null) {

                if(!TextUtils.isEmpty(entry.getTitle())) {
                    getActivity().setTitle(entry.getTitle());
                }

                // When online but the entry has an empty URL, nothing is loaded at all; there is
                // no fallback to the local file.
                if(Helper.isOnline(getActivity())) {
                    // User is online - load remote url
                    if(!TextUtils.isEmpty(entry.getUrl())) {
                        mBinding.fragmentWebviewWebview.loadUrl(entry.getUrl());
                    }
                } else {
                    // User is offline - load local entry index.html file
                    mBinding.fragmentWebviewWebview.loadUrl(Helper.getEntryIndexHtmlFileUrl(getActivity(), entry));
                }
            } else {
                // Entry not found locally - load it from the page serve url

                String pageServeUrl = UrlGenerator.getPageServeUrl(entryId);
                mBinding.fragmentWebviewWebview.loadUrl(pageServeUrl);
            }
        }
    }


    private class CustomWebViewClient extends WebViewClient {

        /**
         * This overload serves older API levels, and the request-based one below serves API 24 and
         * up; both defer to handleUri so the behaviour is the same.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        /**
         * Returning false lets the WebView load the link itself, and returning true means the link
         * was handed to another app.
         */
        private boolean handleUri(Uri uri) {

            //URL's that link another domain are handed to an app chosen by the user
            //(e.g. opened in a browser)
            String host = uri.getHost();

            // Hosts must match exactly, so a subdomain of the base host also leaves the app. Links
            // with no host, such as mailto:, go to the chooser.
            if (host != null && host.equals(Uri.parse(UrlGenerator.getBaseUrl()).getHost())) {
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // A chooser with a null title makes the user pick an app every time instead of using a
            // default.
            intent = Intent.createChooser(intent, null);
            startActivity(intent);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Replaces the entry title set in loadWebViewContent with the loaded page's own title,
            // unless the fragment has left its activity meanwhile.
            if (getActivity() != null) {
                getActivity().setTitle(view.getTitle());
            }
        }
    }
}
