/*
 * Shows the survey screen inside the navigation drawer layout, with the questions list fragment
 * placed in its root container.
 */
package com.aldevia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.aldevia.R;

public class SurveyActivity extends BaseNavigationDrawerActivity {

	@Override
	protected View generateLayout(View nothing) {
		View rawView = LayoutInflater.from(this).inflate(R.layout.activity_survey_layout, null);
		return rawView;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the fragment manager restores the existing fragment, so the fragment
        // is added only on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new QuestionsListFragment();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
            	.add(R.id.root_container, fragment, "single_pane")
            	.commit();
        }
    }
}
