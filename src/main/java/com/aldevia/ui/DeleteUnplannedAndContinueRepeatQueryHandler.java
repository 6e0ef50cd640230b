/*
 * An AsyncQueryHandler that keeps a repetition-finished dialog fragment; onQueryComplete is not
 * overridden, so completed queries get the base handler's empty callback.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

class DeleteUnplannedAndContinueRepeatQueryHandler extends AsyncQueryHandler {
		final SetsListFragment.EditRepetitionFinishedDialogFragment f;
		
		public DeleteUnplannedAndContinueRepeatQueryHandler(SetsListFragment.EditRepetitionFinishedDialogFragment f, ContentResolver cr) {
			super(cr);
			
			this.f = f;
		}
	}
