/*
 * Hosts an OfflineContentFragment under a toolbar with up navigation enabled. The fragment is
 * created only when there is no saved state, so a restored fragment is not duplicated.
 */
package ch.talvatro.app.activities;

import android.databinding.DataBindingUtil;
import android.os.Bundle;

import ch.talvatro.app.R;
import ch.talvatro.app.databinding.ActivityOfflineContentBinding;
import ch.talvatro.app.fragments.OfflineContentFragment;

public class OfflineContentActivity extends BaseActivity {

    private ActivityOfflineContentBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_offline_content);

        setSupportActionBar(findViewById(R.id.activity_settings_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // The fragment's unique string identifier is used as its tag, so the fragment manager
            // can find it again later.
            OfflineContentFragment offlineContentFragment = new OfflineContentFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_settings_frame_layout, offlineContentFragment, offlineContentFragment.getUniqueStringIdentifier()).commit();
        }
    }

}
