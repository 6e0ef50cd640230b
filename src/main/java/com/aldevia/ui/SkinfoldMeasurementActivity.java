/*
 * Hosts one skinfold-measurements fragment under a layout of male and female switches that show
 * and set the gender preference. Tapping a switch only writes the preference through UIUtils. The
 * colours change when the preference listener, registered from onResume to onPause, calls
 * initSwitches. The fragment gets the launching intent as arguments and is added only on first
 * creation.
 */
package com.aldevia.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.util.UIUtils;

/**
 * An activity that contains a single fragment:
 * {@link SkinfoldMeasurementsFragment}, with male/female switches in the action bar.
 */
public class SkinfoldMeasurementActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both switch views come from the inflated layout and must be assigned before initSwitches
     * runs.
     */
    private TextView mMaleSwitchView;
    private TextView mFemaleSwitchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        
        View c = LayoutInflater.from(this).inflate(R.layout.actionbar_skinfold_measurement, null);
        mMaleSwitchView = (TextView) c.findViewById(R.id.male_switch);
        mFemaleSwitchView = (TextView) c.findViewById(R.id.female_switch);
        mMaleSwitchView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Writes only when the value differs, so a tap on the already selected switch
				// causes no preference change.
				if (UIUtils.isGenderFemale(SkinfoldMeasurementActivity.this)) {
					UIUtils.setGenderMale(SkinfoldMeasurementActivity.this);
				}
			}
		});
        mFemaleSwitchView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!UIUtils.isGenderFemale(SkinfoldMeasurementActivity.this)) {
					UIUtils.setGenderFemale(SkinfoldMeasurementActivity.this);
				}
			}
		});
        
        initSwitches();
        
        // The inflated layout becomes the whole content view, so it must contain R.id.frame for
        // the fragment transaction below to find its container.
        setContentView(c);

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a second one.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Fragment fragment = new SkinfoldMeasurementsFragment();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, fragment, "single_pane")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean visited = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                visited = true;
                break;
        }        
        // Home is consumed without any action; every other item goes to the base class.
        return visited ? visited : super.onOptionsItemSelected(item);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		initSwitches();
	}
	
	
	@Override
    public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Paired with the unregister in onPause, so the switch colours track changes only while
		// the activity is in the foreground. A change made while paused is not shown on resume,
		// because onResume does not call initSwitches.
		settings.registerOnSharedPreferenceChangeListener(this);
    }
 
	  @Override
	  public void onPause() {
		  super.onPause();
		  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		  settings.unregisterOnSharedPreferenceChangeListener(this);
	  }

	private void initSwitches() {
		if (UIUtils.isGenderFemale(this)) {
			mMaleSwitchView.setTextColor(getResources().getColor(R.color.switcher_textcolor_disabled));
			mFemaleSwitchView.setTextColor(getResources().getColor(R.color.switcher_textcolor_enabled));				
		} else {
			mMaleSwitchView.setTextColor(getResources().getColor(R.color.switcher_textcolor_enabled));
			mFemaleSwitchView.setTextColor(getResources().getColor(R.color.switcher_textcolor_disabled));
		}
	}

}
