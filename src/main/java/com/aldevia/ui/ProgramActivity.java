/*
 * Shows the training program list inside the navigation drawer shell and turns the list's
 * selections into view intents. generateLayout inflates the screen, wires the button that hides
 * the info block, and decides whether the block starts visible. On a fresh start with no stored
 * preference, onCreate queries the stored programs in the background and opens the first-run
 * screen when there are none. Choosing a program opens its trainings, and choosing a template
 * opens that template and records its id, which onSaveInstanceState writes into the saved state.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

public class ProgramActivity extends BaseNavigationDrawerActivity 
							  implements 
							  ProgramsListFragment.ProgramsListCallback 
{
	/**
	 * Top info block, hidden both by the button click and by the visibility choice made in
	 * generateLayout.
	 */
	private View mInfoBlockView;
	private FrameLayout mRightPane;
	private String mSelectedProgramId;
	private ImageButton mShowOutsideContentButton;
	private boolean twoPaneLayout = false;
	
	@Override
	protected View generateLayout(View wrappingComplexView) {
		View rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_program, null);
		
		mInfoBlockView = rootView.findViewById(R.id.top_program_container);
		
		if (mRightPane != null) {
			twoPaneLayout = true;
		}
		// shows the program creation guide and hides the info block
		mShowOutsideContentButton = 
				(ImageButton) rootView.findViewById(R.id.button_show_outside_content);		
		
		// A click both opens the creation guide and removes the info block, so the block stays
		// gone until the layout is generated again.
		mShowOutsideContentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgramCreationGuide();
				mInfoBlockView.setVisibility(View.GONE);
			}
		});
		
		boolean hidePanel = PreferenceManager.getDefaultSharedPreferences(this).
				getBoolean("HIDE_PROGRAM_CREATION_GUIDE", false);
		
		// the info panel is always hidden, regardless of the preference
		hidePanel = true;
		
		if (hidePanel || twoPaneLayout) {
			mInfoBlockView.setVisibility(View.GONE);
		} else {
			mInfoBlockView.setVisibility(View.VISIBLE);
		}
		
		return rootView;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A first start (no unit chosen yet and no program) begins on the first-run screen.
		if (savedInstanceState == null && !PreferenceManager.getDefaultSharedPreferences(this)
				.contains("program_mass_preference")) {
			// AsyncQueryHandler runs the query off the main thread and calls onQueryComplete back
			// on the thread that created it; token 0 and the null cookie are not read. Only
			// program_id is projected because only the row count matters.
			new AsyncQueryHandler(getContentResolver()) {
				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					// Zero rows means no program exists yet; the cursor is closed on both paths.
					if (cursor.getCount() == 0) {
						startActivity(new Intent(ProgramActivity.this, InitialActivity.class));
					}
					cursor.close();
				}
			}.startQuery(0, null, TrainerContract.TrainingPrograms.CONTENT_URI,
					new String[]{"program_id"}, null, null, null);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The id is stored even when no template has been chosen yet, in which case it is null.
		outState.putString("SELECTED_PROGRAM_ID", 
				mSelectedProgramId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onProgramExtraSelected(String trainingProgramId, 
			String programName) {
		
		// The program id is built into a trainings URI, so whichever activity handles ACTION_VIEW
		// for that URI opens, receiving the program name under the action bar title extra key.
		Uri trainingsUri = TrainerContract.TrainingPrograms.
				buildTrainingsUri(trainingProgramId);
		
    	Intent intent = new Intent(Intent.ACTION_VIEW, trainingsUri);
    	
    	intent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", programName);
    	
    	startActivity(intent);
	}
	
	@Override
	public void onProgramTemplateSelected(String trainingProgramTemplateId) {
		
		// Kept here so that onSaveInstanceState can write the last chosen template into the saved
		// state.
		this.mSelectedProgramId = trainingProgramTemplateId;
		
		Uri programUri = TrainerContract.TrainingProgramsTemplates
				.buildTrainingProgramUri(trainingProgramTemplateId);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, programUri);
		
        startActivity(intent);
	}
	
}
