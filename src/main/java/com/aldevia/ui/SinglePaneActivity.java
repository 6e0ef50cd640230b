package com.aldevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.aldevia.R;

/**
 * Hosts one detail fragment on one pane, for the items opened by ACTION_VIEW on their URI; the
 * launching intent's data and extras become the fragment's arguments.
 */
public abstract class SinglePaneActivity extends BaseActivity {

    /** The fragment this screen shows. */
    protected abstract Fragment onCreatePane();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View root = LayoutInflater.from(this).inflate(R.layout.activity_twopane, null);
        setContentView(root);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment manager restores the fragment on recreation. Adding it again would create a
        // duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = onCreatePane();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, fragment, "single_pane")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the intent passed in "com.aldevia.UP_INTENT" (BaseActivity). Callers that
        // pass none get back to the screen that opened this one, and so does the exercises list
        // opened from the drawer: its Up intent is a VIEW without data, which no screen handles.
        final Intent upIntent = getIntent().getParcelableExtra("com.aldevia.UP_INTENT");
        if (item.getItemId() == android.R.id.home && (upIntent == null
                || (upIntent.getData() == null && upIntent.getComponent() == null))) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
