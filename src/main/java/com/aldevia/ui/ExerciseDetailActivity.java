package com.aldevia.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts the {@link ExerciseDetailFragment} on one pane. It is opened by ACTION_VIEW on an exercise,
 * {@code exercises/{id}}; the launching intent's data and extras become the fragment's arguments.
 */
public class ExerciseDetailActivity extends SinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ExerciseDetailFragment();
    }
}
