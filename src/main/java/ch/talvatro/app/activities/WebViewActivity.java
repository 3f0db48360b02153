/*
 * Shows a web page for the entry id in the launching intent. It reads that entry from the local
 * database and chooses, by its page type, between a plain WebViewFragment and an
 * InteractiveMapFragment. Both are WebViewBaseFragment, so a single transaction places either one.
 */
package ch.talvatro.app.activities;

import android.databinding.DataBindingUtil;
import android.os.Bundle;

import ch.talvatro.app.R;
import ch.talvatro.app.databinding.ActivityWebviewBinding;
import ch.talvatro.app.fragments.InteractiveMapFragment;
import ch.talvatro.app.fragments.WebViewBaseFragment;
import ch.talvatro.app.fragments.WebViewFragment;
import ch.talvatro.app.models.Entry;
import ch.talvatro.app.utilities.Constants;

public class WebViewActivity extends BaseActivity {

    private ActivityWebviewBinding mBinding;

    public static final String ENTRY_ID_EXTRA_KEY = "ENTRY_ID_EXTRA_KEY";
    private Integer entryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_webview);

        setSupportActionBar(findViewById(R.id.activity_webview_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        entryId = getIntent().getIntExtra(ENTRY_ID_EXTRA_KEY, Constants.INVALID_ID);
        // With no id nothing is placed and the container stays empty; on recreation the restored
        // fragment is kept as it is.
        if (savedInstanceState == null && entryId != Constants.INVALID_ID) {
            Entry entry = getDatabaseHelper().getEntryDao().queryForId(entryId);
            WebViewBaseFragment fragment;
            // An entry missing from the database falls back to the plain web view. Only a stored
            // entry whose pageType equals the interactive-map constant gets the map fragment.
            if (entry == null || !entry.getPageType().equals(Constants.PAGE_TYPE_INTERACTIVE_MAP_ENTRY)) {
                fragment = WebViewFragment.newInstance(entryId);
            } else {
                fragment = InteractiveMapFragment.newInstance(entryId);
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.activity_webview_fragment_layout, fragment, fragment.getUniqueStringIdentifier()).commit();
        }
    }
}
