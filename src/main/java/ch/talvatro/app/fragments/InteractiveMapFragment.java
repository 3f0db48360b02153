/*
 * Shows an entry's content in the base class's web view with zooming turned on and a JavaScript
 * bridge added. Through that bridge, script in the page can open another entry. newInstance stores
 * the entry id in the arguments. onCreateView lets the base class build the view, configures the
 * WebView, registers the bridge under the name "Android", and only then loads the content. A long
 * toast appears each time the view is created.
 */
package ch.talvatro.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import ch.talvatro.app.R;
import ch.talvatro.app.activities.WebViewActivity;

public class InteractiveMapFragment extends WebViewBaseFragment {

    public static InteractiveMapFragment newInstance(Integer entryId) {
        // Null is refused because the id is stored with putInt, which takes a primitive int.
        if (entryId == null) {
            throw new IllegalArgumentException();
        }
        Bundle bundle = new Bundle();
        bundle.putInt(ENTRY_ID_KEY, entryId);
        InteractiveMapFragment interactiveMapFragment = new InteractiveMapFragment();
        interactiveMapFragment.setArguments(bundle);
        return interactiveMapFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mBinding.fragmentWebviewWebview.getSettings().setSupportZoom(true);
        mBinding.fragmentWebviewWebview.getSettings().setBuiltInZoomControls(true);
        mBinding.fragmentWebviewWebview.getSettings().setDisplayZoomControls(true);
        mBinding.fragmentWebviewWebview.getSettings().setUseWideViewPort(true);
        // Added before loadWebViewContent, so the loaded page can already reach the bridge as
        // window.Android.
        mBinding.fragmentWebviewWebview.addJavascriptInterface(new SvgInterface(), "Android");
        // The initial scale is given in percent, so 100 shows the page at full size at first.
        mBinding.fragmentWebviewWebview.setInitialScale(100);
        loadWebViewContent();
        Toast.makeText(getActivity(),R.string.fragment_interactiv_toast_message, Toast.LENGTH_LONG).show();
        return view;
    }

    private class SvgInterface {

        /**
         * Called from page script on a WebView background thread rather than the UI thread. A null
         * or empty id is ignored, and an id that is not numeric makes parseInt throw
         * NumberFormatException.
         */
        @JavascriptInterface
        public void showEntry(String entryId) {
            if (!TextUtils.isEmpty(entryId)) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.ENTRY_ID_EXTRA_KEY, Integer.parseInt(entryId));
                startActivity(intent);
            }
        }

    }

}
