package com.aldevia.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts the {@link ProgramTemplateDetailFragment} on one pane. It is opened by ACTION_VIEW on a
 * program template, {@code training_programs_templates/{id}}; the launching intent's data and
 * extras become the fragment's arguments. Purchases the fragment starts go through BaseActivity's
 * billing helper (request code 10001).
 */
public class ProgramTemplateDetailActivity extends SinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ProgramTemplateDetailFragment();
    }
}
