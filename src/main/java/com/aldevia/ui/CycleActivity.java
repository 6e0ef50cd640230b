/*
 * Hosts the cycle list fragment and turns its callbacks into navigation: picking a cycle, a
 * training's extra entry, tonnage info or program info each starts a new activity for a content
 * URI built from the given id. Most of these targets get an up intent pointing back at this
 * activity's own data URI so they can return here. The callbacks update the selection fields and
 * the tonnage flag, and onSaveInstanceState writes them to the saved state.
 */
package com.aldevia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

/**
 * Activity which hosts the {@link com.aldevia.ui.CyclesListFragment}
 * component showing the cycles of a program.
 */
public class CycleActivity extends BaseNavigationDrawerActivity implements
        CyclesListFragment.CyclesListCallback {
/**
 * Holds the last selected cycle id; it is cleared when tonnage or program info is opened.
 */
private String mSelectedCycleId;
    
    private boolean twoPaneLayout = false;
    private boolean mTonnageShowing = false;
    private String mSelectedTrainingId;

	/**
	 * Ignores its argument and returns the inflated cycles list layout, which must contain
	 * root_container for the fragment added in onCreate.
	 */
	@Override
	protected View generateLayout(View someNonNullView) {
		View trueContent = LayoutInflater.from(this).inflate(R.layout.activity_cycles_list, null);
		return trueContent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment =
                    new CyclesListFragment();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, fragment, "single_pane")
                    .commit();
        }
    }
	

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("SELECTED_CYCLE_ID", mSelectedCycleId);
        outState.putString("SELECTED_TRAINING_ID", mSelectedTrainingId);
        outState.putBoolean("TONNAGE_SHOWING", mTonnageShowing);
        super.onSaveInstanceState(outState);
    }
	
    @Override
    public void onCycleSelected(String cycleId) {
        mSelectedCycleId = cycleId;

        // Spawn activity
        Uri cycleUri = TrainerContract.TrainingCycles.buildTrainingCycleUri(cycleId);
        Intent detailIntent = new Intent(Intent.ACTION_VIEW, cycleUri);
        // The up intent reopens this activity's data URI, so navigating up from the cycle returns
        // to this list.
        detailIntent.putExtra("com.aldevia.UP_INTENT",
                new Intent(Intent.ACTION_VIEW, getIntent().getData()));
        startActivity(detailIntent);
    }

	/*
	 * Fragment uses this method to call UI activity operations in single or pane layout.
	 * @see com.aldevia.ui.CyclesListFragment.CyclesListCallback#onTrainingExtraSelected(java.lang.String, java.lang.String)
	 */
	@Override
	public void onTrainingExtraSelected(String trainingId, String trainingName) {
		Uri trainingSetsUri = TrainerContract.Trainings.buildTrainingSetsUri(trainingId);
        Intent trainingSetsList = new Intent(Intent.ACTION_VIEW, trainingSetsUri);
        Intent parentUpIntent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
        // Copies this screen's action bar title into the up intent so that returning restores it,
        // while the training name becomes the new screen's title.
        String parentCaption = getIntent().getStringExtra(
                "com.aldevia.extra.ACTION_BAR_TITLE");
        if (parentCaption != null) {
            parentUpIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", parentCaption);
        }
        trainingSetsList.putExtra("com.aldevia.UP_INTENT", parentUpIntent);
        trainingSetsList.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", trainingName);
        if (twoPaneLayout) {
            startActivity(trainingSetsList);
        } else {
        	startActivity(trainingSetsList);
        }
	}

	/*
	 * Fragment uses this method to call UI activity operations in single or pane layout.
	 * @see com.aldevia.ui.CyclesListFragment.CyclesListCallback#onTonnageInfo(java.lang.String)
	 */
	@Override
	public void onTonnageInfo(String programId) {
		// Opening tonnage clears both selections and marks tonnage as showing before the tonnage
		// list for the program is started.
		mTonnageShowing = true;
		mSelectedCycleId = null;
		mSelectedTrainingId = null;
		Uri tonnageUri = TrainerContract.Tonnages.buildTonnagesByProgramUri(programId);
        Intent tonnageViewList = new Intent(Intent.ACTION_VIEW, tonnageUri);
        tonnageViewList.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", getString(R.string.cycles_list_action_bar_caption));
        startActivity(tonnageViewList);
	}
	
	/*
	 * Fragment uses this method to call UI activity operations in single or pane layout.
	 * @see com.aldevia.ui.CyclesListFragment.CyclesListCallback#onProgramInfo(java.lang.String)
	 */
	@Override
	public void onProgramInfo(String programId) {
		// Clears the tonnage flag and the selections before viewing the program, which, unlike the
		// tonnage list, gets an up intent.
		mTonnageShowing = false;
		mSelectedCycleId = null;
		mSelectedTrainingId = null;
		Uri programUri = TrainerContract.TrainingPrograms.buildTrainingProgramUri(programId);
		Intent programSingleListIntent = new Intent(Intent.ACTION_VIEW, programUri);
		programSingleListIntent.putExtra("com.aldevia.UP_INTENT",
                new Intent(Intent.ACTION_VIEW, getIntent().getData()));
        startActivity(programSingleListIntent);
	}
    

}
