/*
 * Reacts to the end of a finish-set-and-start-next task for the demon service: when no next set
 * was started, the demon is rebuilt from the default shared preferences.
 */
package com.aldevia.ui;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.aldevia.util.FinishSetAndStartNextTask;

/**
 * Listener of finishing the set for the demon
 */
class DemonFinishSetCallback implements FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback {
    final TrainingPlayerFragment.WorkoutDemonService service;

    DemonFinishSetCallback(TrainingPlayerFragment.WorkoutDemonService service) {
        this.service = service;
    }

    @Override
    public void onOperationFinished(String startedSetId) {
        // TextUtils.isEmpty is true for both a null id and an empty id, so either one counts as no
        // set started.
        if (TextUtils.isEmpty(startedSetId)) {
            service.initDemon(PreferenceManager
                    .getDefaultSharedPreferences(service
                            .getApplicationContext()));
        }
    }
}
