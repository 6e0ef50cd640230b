/*
 * Reacts to an asynchronous query for the copy-exercise dialog by setting its unplanned-set
 * options from the first column of the first row. A value of 1 selects copying from fact data;
 * anything else, including no rows, selects skipping.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

class CopyExericiseDialogUnplannedQueryHandler extends AsyncQueryHandler {
		final SetsListFragment.CopyExerciseDialogFragment f;
		
		public CopyExericiseDialogUnplannedQueryHandler(SetsListFragment.CopyExerciseDialogFragment f, ContentResolver cr) {
			super(cr);
			
			this.f = f;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {			
			super.onQueryComplete(token, cookie, cursor);

			if (cursor == null) {
				return;
			}
			// A detached dialog must not be touched, but the cursor still needs closing.
			if (!f.isAdded()) {
				cursor.close();
				return;
			}

			if(cursor.moveToFirst() && cursor.getInt(0) == 1){
				f.fixCopyUnplanned();
				f.fixDataFromFact();
			} else {
				f.fixSkipUnplanned();
			}
			
			cursor.close();
		}
		
	}
