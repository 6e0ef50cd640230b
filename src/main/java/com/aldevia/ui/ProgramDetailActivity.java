package com.aldevia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.aldevia.R;

/**
 * Hosts the {@link ProgramDetailFragment} on one pane. It is opened by ACTION_VIEW on a program,
 * {@code training_programs/{id}}; the launching intent's data and extras become the fragment's
 * arguments.
 */
public class ProgramDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View root = LayoutInflater.from(this).inflate(R.layout.activity_twopane, null);
        setContentView(root);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment manager restores the fragment on recreation. Adding it again would create a
        // duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new ProgramDetailFragment();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, fragment, "single_pane")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the intent passed in "com.aldevia.UP_INTENT" (BaseActivity). Callers that
        // pass none get back to the screen that opened this one.
        if (item.getItemId() == android.R.id.home
                && !getIntent().hasExtra("com.aldevia.UP_INTENT")) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
