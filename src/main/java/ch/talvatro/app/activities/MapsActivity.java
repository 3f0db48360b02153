/*
 * Shows a map screen holding a MapsFragment for the entry id passed under ENTRY_ID_KEY, with up
 * navigation always enabled. The fragment is placed only on first creation, because a restored
 * activity gets its fragment back from the fragment manager.
 */
package ch.talvatro.app.activities;

import android.databinding.DataBindingUtil;
import android.os.Bundle;

import ch.talvatro.app.R;
import ch.talvatro.app.databinding.ActivityMapsBinding;
import ch.talvatro.app.fragments.MapsFragment;
import ch.talvatro.app.utilities.Constants;

public class MapsActivity extends BaseActivity {

    private ActivityMapsBinding mBinding;

    public static String ENTRY_ID_KEY = "ENTRY_ID_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_maps);

        setSupportActionBar(findViewById(R.id.activity_maps_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // A missing extra is passed on to the fragment as Constants.INVALID_ID.
            int entryId = getIntent().getIntExtra(ENTRY_ID_KEY, Constants.INVALID_ID);
            MapsFragment fragment = MapsFragment.newInstance(entryId);
            // Replace keeps at most one fragment in the container, and the tag lets it be looked
            // up later.
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_maps_fragment_layout, fragment, fragment.getUniqueStringIdentifier()).commit();
        }
    }

}
