/*
 * Hosts exercise statistics either as a list of exercises that opens a separate
 * StatsDataListActivity, or, when the layout has a data container, as a list with a chart or data
 * fragment beside it. The selected exercise names live in mSelectedExercises, which is restored
 * from saved state or seeded from an incoming exercise id in onCreate. generateLayout uses that
 * set and the pane mode to place fragments or forward at once to StatsDataListActivity, and
 * onSelectedExercisesChanged repeats the same choice whenever the checked list changes. A help
 * dialog appears automatically on the first resume and on demand from the menu.
 */
package com.aldevia.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.aldevia.R;
import com.aldevia.ui.phone.StatsDataListActivity;
import com.aldevia.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StatsActivity extends BaseNavigationDrawerActivity implements ExerciseCheckedListFragment.ExerciseCheckedListCallback {
	private Set<String> mSelectedExercises = new HashSet<String>();
	/**
	 * True when the inflated stub has no stats_data_container, so which layout resource is chosen
	 * decides single or two-pane mode.
	 */
	private boolean singlePane = true;
	/**
	 * Set when the activity was opened with an exercise id extra; in single-pane mode the list
	 * screen is then skipped.
	 */
	private boolean mExternalyInitiated;
	
	@Override
	protected View generateLayout(View inflatedNavigationDrawerLayout) {
		ViewGroup stubView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.stats_stub_layout, null);
		View statsContainer = stubView.findViewById(R.id.stats_data_container);
		singlePane = (statsContainer == null);
		FragmentManager fm = getSupportFragmentManager();
		if (singlePane) {
			// want to switch directly to another Activity
			if (mExternalyInitiated) {
				// Forwards straight to the data screen with an up intent pointing back here, then
				// finishes so this list is not left on the stack.
				Intent intent = new Intent(this,StatsDataListActivity.class);
				intent.putStringArrayListExtra("SELECTED_EXERCISES", new ArrayList<String>(mSelectedExercises));
				final Intent upIntent = new Intent(this, StatsActivity.class);
				intent.putExtra("com.aldevia.UP_INTENT", upIntent);
				startActivity(intent);
				finish();
			} else {
				fm.beginTransaction().replace(R.id.stats_exercise_list_container, ExerciseCheckedListFragment.newInstance(new ArrayList<String>(mSelectedExercises)), "exercises").commit();				
			}
		} else {
			// In two-pane mode, landscape puts a chart with a grey background beside the list, and
			// portrait puts a data list there.
			int orientation = getResources().getConfiguration().orientation;
			if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
				fm.beginTransaction()
						.replace(R.id.stats_exercise_list_container, ExerciseCheckedListFragment.newInstance(new ArrayList<String>(mSelectedExercises)), "exercises")
						.replace(R.id.stats_data_container, StatsChartFragment.newInstance(new ArrayList<String>(mSelectedExercises),"GREY_BACKGROUND"), "chart")
						.commit();
			} else {
				fm.beginTransaction()
						.replace(R.id.stats_exercise_list_container, ExerciseCheckedListFragment.newInstance(new ArrayList<String>(mSelectedExercises)), "exercises")
						.replace(R.id.stats_data_container, StatsDataListFragment.newInstance(new ArrayList<String>(mSelectedExercises)), "statsData")
						.commit();
			}
		}
		return stubView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A saved selection wins over the intent: the intent exercise is added only when nothing
		// was restored.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("SELECTED_EXERCISES")) {
				mSelectedExercises = new HashSet<String>(savedInstanceState.getStringArrayList("SELECTED_EXERCISES"));
			}
		}
	

		if (getIntent().getStringExtra("com.aldevia.extra.EXTRA_EXERCISE_ID") != null) {
			mExternalyInitiated = true;
			if (mSelectedExercises.isEmpty()) {
				mSelectedExercises.add(getIntent().getStringExtra("com.aldevia.extra.EXTRA_EXERCISE_ID"));
			}
		}
		// Both fields are filled before super.onCreate, since generateLayout reads them to decide
		// which fragments or activity to start.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// An empty selection is not saved, so after recreation onCreate falls back to the intent's
		// exercise if there is one.
		if (!mSelectedExercises.isEmpty()) {
			outState.putStringArrayList("SELECTED_EXERCISES", new ArrayList<String>(mSelectedExercises));
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSelectedExercisesChanged(Set<String> selectedExercises) {
		// want to switch directly to Activity
		mSelectedExercises = selectedExercises;
		if (singlePane) {
			// In single-pane mode an empty selection does nothing; unlike the forward in
			// generateLayout, this start passes no up intent and keeps this activity alive.
			if (mSelectedExercises.size() > 0) {
					Intent intent = new Intent(this,StatsDataListActivity.class);
					intent.putStringArrayListExtra("SELECTED_EXERCISES", new ArrayList<String>(mSelectedExercises));
					startActivity(intent);
			}
		} else {
			int orientation = getResources().getConfiguration().orientation;
			if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.stats_data_container, StatsChartFragment.newInstance(new ArrayList<String>(mSelectedExercises),"GREY_BACKGROUND"), "chart")
						.commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.stats_data_container, StatsDataListFragment.newInstance(new ArrayList<String>(mSelectedExercises)), "statsData")
						.commit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (!settings.getBoolean("STATS_HELP_SHOWN", false)) {
			// The flag is written before the dialog is shown, so the help appears once even if the
			// activity is resumed again right away.
			settings.edit().putBoolean("STATS_HELP_SHOWN", true).commit();
			showHelpDialog();
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.stats, menu);		  
		return super.onCreateOptionsMenu(menu);
	}

	private void showHelpDialog() {
		UIUtils.showHelpAlertDialog(this, R.string.stats_help_title, R.string.stats_help_txt);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch(item.getItemId()) {
			case R.id.menu_stats_help:
				showHelpDialog();
				break;
			default:
				// Items other than help are left to the base class, whose answer is returned.
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}
}
