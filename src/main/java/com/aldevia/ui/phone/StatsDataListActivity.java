package com.aldevia.ui.phone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.aldevia.R;
import com.aldevia.ui.BaseActivity;
import com.aldevia.ui.StatsChartFragment;
import com.aldevia.ui.StatsDataListFragment;

/**
 * Shows the stats of the exercises in the "SELECTED_EXERCISES" extra on one pane: as a chart in
 * landscape and as the list of results otherwise (as StatsActivity does on two panes).
 */
public class StatsDataListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_data_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The tag lookup reuses a fragment the manager already holds after a configuration
        // change. Both fragments read the selected exercises from their arguments.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("chart");
            if (f == null) {
                f = new StatsChartFragment();
                f.setArguments(intentToFragmentArguments(getIntent()));
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, f, "chart").commit();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentByTag("statsData");
            if (f == null) {
                f = new StatsDataListFragment();
                f.setArguments(intentToFragmentArguments(getIntent()));
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, f, "statsData").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an up intent, Up returns to the exercise selection that started this screen.
        if (item.getItemId() == android.R.id.home && !getIntent().hasExtra("com.aldevia.UP_INTENT")) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
