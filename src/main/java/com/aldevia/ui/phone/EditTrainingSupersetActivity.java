package com.aldevia.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.aldevia.R;
import com.aldevia.ui.BaseActivity;
import com.aldevia.ui.EditTrainingSupersetFragment;

/**
 * Hosts the {@link EditTrainingSupersetFragment} on one pane. The launching intent's extras
 * (parent_training_id, set_exercise_id, set_repetition_id, program_weight_unit, EXERCISE_PLACE)
 * become the fragment's arguments; the fragment finishes this activity after saving.
 */
public class EditTrainingSupersetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_training);

        // The fragment manager restores the fragment on recreation.
        if (savedInstanceState == null) {
            Fragment fragment = new EditTrainingSupersetFragment();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, fragment, "single_pane")
                    .commit();
        }
    }
}
