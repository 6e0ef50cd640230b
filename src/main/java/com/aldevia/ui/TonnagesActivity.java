/*
 * Hosts the tonnage screen inside the navigation-drawer base activity. On creation it wraps the
 * data URI in a VIEW intent and passes it as arguments to the fragment the current orientation
 * calls for. A stored preference flag opens a help dialog on the first resume only, and the help
 * menu item reopens it at any time.
 */
package com.aldevia.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.UIUtils;

/**
 * Shows tonnages as a chart in landscape and as a list otherwise, both fed the intent's URI (a
 * program's tonnages) or, without one, the Tonnages content URI.
 */
public class TonnagesActivity extends BaseNavigationDrawerActivity {

	/**
	 * Always true, since nothing in this class assigns it, so the orientation branch in onCreate
	 * always runs.
	 */
	private boolean singlePane = true;

	@Override
	protected View generateLayout(View rootView) {
		// The layout is inflated without a parent, and rootView is not used.
		ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_plain, null);
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Falls back to the Tonnages content URI when the launching intent carries no data.
		Intent intent = new Intent(Intent.ACTION_VIEW, getIntent().getData() != null ? getIntent().getData() : TrainerContract.Tonnages.CONTENT_URI);
		if(singlePane){
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// After a configuration change the fragment manager may already hold a fragment
				// under this tag. Reusing it keeps its state and the arguments it already has.
				Fragment f = getSupportFragmentManager().findFragmentByTag("tonnageChartData");
				if (f == null) { // If the fragment is not found, create a new one.
					f = new TonnageChartFragment();
					f.setArguments(intentToFragmentArguments(intent));
				}
				// Adding the tag here is what lets the lookup above find this fragment next time.
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "tonnageChartData").commit();
			}
			else {
				Fragment f = getSupportFragmentManager().findFragmentByTag("tonnageListData");
				if (f == null) { // If the fragment is not found, create a new one.
					f = new TonnagesDataListFragment();
					f.setArguments(intentToFragmentArguments(intent));
				}
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "tonnageListData").commit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The flag is written synchronously before the dialog is shown, so the automatic dialog
		// appears only once, even if the user leaves the screen straight away.
		if (!settings.getBoolean("TONNAGES_HELP_SHOWN", false)) {
			settings.edit().putBoolean("TONNAGES_HELP_SHOWN", true).commit();
			showHelpDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tonnages, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressWarnings("deprecation")
	private void showHelpDialog(){
		UIUtils.showHelpAlertDialog(this, R.string.tonnages_help_title, R.string.tonnages_help_content);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Lets the user reopen the same help that appears automatically on first use.
		case R.id.menu_help:
			showHelpDialog();
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
}
