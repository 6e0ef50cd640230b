/*
 * Shows the body stats list in a single pane under the navigation drawer, handing this activity's
 * intent extras to the list fragment as arguments.
 */
package com.aldevia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.aldevia.R;

public class BodyStatsActivity extends BaseNavigationDrawerActivity {

    @Override
    protected View generateLayout(View root) {
        View v = LayoutInflater.from(this).inflate(R.layout.single_pane, null);
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the fragment only on a fresh start; after recreation, the fragment manager restores
        // the one already added.
        if (savedInstanceState == null) {
            Fragment fragment = new BodyStatsListFragment();
            // Pass intent.extras to the fragment as arguments
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().add(R.id.single_pane_root, fragment, "single_pane").commit();
        }
    }

}
