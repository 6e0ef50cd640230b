/*
 * Scans an asynchronous query result and adjusts the copy training dialog to the unplanned lessons
 * found, in the same way as the cycle handler.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

/**
 * Async handler that adjusts the copy training dialog to the unplanned lessons found.
 */
class CopyTrainingUnplannedHandler extends AsyncQueryHandler {

	final CyclesListFragment.CopyTrainingDialogFragment fragment;
	
	CopyTrainingUnplannedHandler(CyclesListFragment.CopyTrainingDialogFragment fragment,
			ContentResolver cr) {
		super(cr);
		this.fragment = fragment;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
		if (cursor.moveToFirst()) {
			boolean unplannedLesson = false;
			boolean onlyUnplanned = true;
			// A value of 1 in column 0 counts as unplanned and anything else as planned. Rows 1,1
			// call fixCopyUnplanned and fixDataFromFact; rows 0,0 call only fixSkipUnplanned; rows
			// 1,0 call nothing; an empty cursor skips all of it.
			while(!cursor.isAfterLast()) {
				if(cursor.getInt(0) == 1) {
					unplannedLesson = true;
				} else {
					onlyUnplanned = false;
				}
				cursor.moveToNext();
			}
			if(onlyUnplanned) {
				fragment.fixCopyUnplanned();
				fragment.fixDataFromFact();
			}
			if(!unplannedLesson) {
				fragment.fixSkipUnplanned();
			}
		}
		cursor.close();
	}
	
}
