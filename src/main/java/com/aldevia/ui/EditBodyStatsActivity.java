/*
 * Hosts the body stats edit fragment in the shared navigation drawer layout and asks for
 * confirmation before back leaves the screen.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;

import com.aldevia.R;

public class EditBodyStatsActivity extends BaseNavigationDrawerActivity {

	@Override
	protected View generateLayout(View someNonNullView) {
		View trueContent = LayoutInflater.from(this).inflate(R.layout.activity_edit_body_stats, null);
		return trueContent;
	}
	
	/**
	 * Returns true without calling super or inflating anything, so this screen adds no menu items.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores it, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            Fragment fragment =
                    new BodyStatsEditFragment();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, fragment, "single_pane")
                    .commit();
        }
    }

	/**
	 * super.onBackPressed is never called, so the activity closes only when Yes finishes it; No
	 * just dismisses the dialog.
	 */
	@Override
	public void onBackPressed() {
		// Ask for confirmation before leaving the edit screen.
		AlertDialog.Builder checkEditSavedDialog = new AlertDialog.Builder(this);
		checkEditSavedDialog.setTitle(R.string.cycles_list_edit_cancel_dialog_title);
		checkEditSavedDialog.setMessage(R.string.cycles_list_edit_cancel_dialog_msg);
		checkEditSavedDialog.setPositiveButton(R.string.dialog_yes,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
				EditBodyStatsActivity.this.finish();
			}
		});
		checkEditSavedDialog.setNegativeButton(R.string.dialog_no,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});
		checkEditSavedDialog.show();
	}

	
}
