/*
 * Shows a list screen whose content is a ListViewFragment built for the parent id passed in the
 * launching intent. The toolbar's up arrow appears only when a parent id was given, and the
 * fragment is added only on a fresh start, not when the activity is recreated.
 */
package ch.talvatro.app.activities;

import android.databinding.DataBindingUtil;
import android.os.Bundle;

import ch.talvatro.app.R;
import ch.talvatro.app.databinding.ActivityListviewBinding;
import ch.talvatro.app.fragments.ListViewFragment;
import ch.talvatro.app.utilities.Constants;

public class ListViewActivity extends BaseActivity {

    private ActivityListviewBinding mBinding;
    public static final String PARENT_ID_EXTRA_KEY = "PARENT_ID_EXTRA_KEY";
    private Integer parentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_listview);

        setSupportActionBar(findViewById(R.id.activity_listview_toolbar));

        // A missing extra yields Constants.INVALID_ID, which is treated as the top level, so no up
        // navigation is offered there.
        parentId = getIntent().getIntExtra(PARENT_ID_EXTRA_KEY, Constants.INVALID_ID);
        if(parentId == Constants.INVALID_ID){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }else{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the earlier fragment itself, so adding here
        // as well would stack a second copy in the frame.
        if (savedInstanceState == null) {
            ListViewFragment fragment = getListViewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.activity_listview_frame_layout, fragment, fragment.getUniqueStringIdentifier()).commit();
        }
    }

    /**
     * Protected so a subclass can supply a different fragment; it reads parentId, which onCreate
     * sets before calling it.
     */
    protected ListViewFragment getListViewFragment() {
        return ListViewFragment.newInstance(parentId);
    }

}
