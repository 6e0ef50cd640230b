/*
 * A single-pane screen that hosts the sets list for the training named by the intent's data URI
 * and routes list callbacks to other screens. Selecting an exercise starts a view intent that
 * carries an up intent back to this URI, and the Home button starts whatever up intent this
 * activity received.
 */
package com.aldevia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

public class SetActivity extends BaseActivity implements SetsListFragment.SetListCallback {
	private boolean twoPaneLayout = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LayoutInflater li = LayoutInflater.from(this);
		final View root = li.inflate(R.layout.activity_twopane, null);
		setContentView(root);
		// Runs only on first creation; after recreation the fragment manager restores the list
		// fragment itself, so adding it again would create a second copy.
		if (savedInstanceState == null) {
			Fragment newFragment = new SetsListFragment();
			newFragment.setArguments(intentToFragmentArguments(getIntent()));
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.root_container, newFragment, "single_pane");
			transaction.commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is consumed even without an up intent, in which case nothing happens.
			if (getIntent().hasExtra("com.aldevia.UP_INTENT")) {
				final Intent intent = getIntent().getParcelableExtra("com.aldevia.UP_INTENT");
				startActivity(intent);
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public String getTrainingId() {
		Uri uri =  getIntent().getData();
		// Null when the activity was started without a data URI.
		return uri==null?null:TrainerContract.Trainings.getTrainingId(uri);
	}

	@Override
	public void onExerciseSelected(String exerciseId) {
		final Uri exerciseUri = TrainerContract.Exercises.buildExerciseUri(exerciseId);
		final Intent intent = new Intent(Intent.ACTION_VIEW, exerciseUri);
		// The up intent points back at this activity's data URI, so a screen that reads the extra
		// on Home, as this one does, returns here.
		Intent upIntent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
		intent.putExtra("com.aldevia.UP_INTENT", upIntent);
		startActivity(intent);
	}

	@Override
	public void onExerciseUnSelected() {
		final Intent intent = getIntent();
		// Builds the tonnages URI for the current training and turns a view intent for it into
		// arguments for a new detail fragment.
		final String id = TrainerContract.Trainings.getTrainingId(intent.getData());
		final Uri detailUri = TrainerContract.Trainings.buildTrainingTonnages(id);
		final Intent dintent = new Intent(Intent.ACTION_VIEW, detailUri);
		Fragment newFragment = new TrainingDetailFragment();
		newFragment.setArguments(intentToFragmentArguments(dintent));;
	}

}
