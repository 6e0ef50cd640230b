package com.aldevia.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts the {@link TrainingDetailFragment} on one pane. It is opened by ACTION_VIEW on a finished
 * training's tonnage, {@code trainings/{id}/trainings_tonnages}; the launching intent's data and
 * extras become the fragment's arguments.
 */
public class TrainingDetailActivity extends SinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new TrainingDetailFragment();
    }
}
