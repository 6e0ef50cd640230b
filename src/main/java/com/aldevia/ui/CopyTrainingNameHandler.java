/*
 * Fills the copy training dialog once an asynchronous name query returns, taking the first column
 * of the first row as the name. With no rows the name is left as it was.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * Async handler that fills in the name in the copy training dialog.
 */
class CopyTrainingNameHandler extends AsyncQueryHandler {

	final CyclesListFragment.CopyTrainingDialogFragment fragment;
	
	CopyTrainingNameHandler(CyclesListFragment.CopyTrainingDialogFragment fragment,
			ContentResolver cr) {
		super(cr);
		this.fragment = fragment;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
		if (cursor.moveToFirst()) {
			fragment.setName(cursor.getString(0));
		}
		cursor.close();
		// The option is enabled only when trainingToPutAfter is non-empty; null or "" disables it.
		fragment.setRadioToNextViewEnabled(TextUtils.isEmpty(fragment.trainingToPutAfter) ?  false : true);
	}
	
}
