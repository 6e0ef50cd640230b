/*
 * Hosts the exercise list inside the navigation-drawer activity and turns a chosen exercise into a
 * view intent for its provider URI. On first creation it adds the list fragment and passes it the
 * launching intent's arguments. The list reports selections through onExerciseSelected, and the
 * back key closes the exercise filter before leaving the screen.
 */
package com.aldevia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

public class ExerciseActivity extends BaseNavigationDrawerActivity implements ExercisesListFragment.ExerciseListCallback {

	private boolean twoPaneLayout = false;
		
	/**
	 * Ignores the passed view and returns a freshly inflated exercises layout.
	 */
	@Override
	protected View generateLayout(View view) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View result = inflater.inflate(R.layout.activity_exercises, null);
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // With saved state, the fragment manager restores the list fragment itself, so adding it
        // again would create a second copy.
        if (savedInstanceState == null) {

            // In single-pane mode, add the list fragment to the fragment manager
            ExercisesListFragment listFragment = new ExercisesListFragment();
            listFragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_list, listFragment, "single_pane")
                    .commit();
        }
	}

	@Override
	public void onExerciseSelected(String exerciseId) {
		Uri exerciseUri = TrainerContract.Exercises.buildExerciseUri(exerciseId);
		Intent intent = new Intent(Intent.ACTION_VIEW, exerciseUri);
		// The extra carries a view intent for this screen's own data URI under
		// com.aldevia.UP_INTENT.
		Intent upIntent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
		intent.putExtra("com.aldevia.UP_INTENT", upIntent);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// The first back press only hides an open filter; a later press leaves normally.
		if (ExerciseFiltersFragment.isExerciseFilterShown(this)) {
			ExerciseFiltersFragment.hideExerciseFilter(this);
		} else {
			super.onBackPressed();
		}
	}

}
