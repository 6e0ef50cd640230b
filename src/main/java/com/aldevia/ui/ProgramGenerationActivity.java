/*
 * Adds the program generation fragment to content_frame on a fresh start, handing it the launching
 * intent's data and extras as arguments.
 */
package com.aldevia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.aldevia.R;

/**
 * Hosts a {@link ProgramGenerationFragment}.
 */
public class ProgramGenerationActivity extends BaseNavigationDrawerActivity 
{

	@Override
	protected View generateLayout(View rootView) {
		return LayoutInflater.from(this).inflate(
				R.layout.activity_program_generation, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After recreation the fragment manager restores the earlier fragment, so adding one only
		// when there is no saved state avoids a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = new ProgramGenerationFragment();
			// Fragments such as ProgramDetailFragment turn these arguments back into an intent
			// with fragmentArgumentsToIntent to read their URI.
			fragment.setArguments(intentToFragmentArguments(getIntent()));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, fragment, "single_pane")
					.commit();
		}
	}
	
}
