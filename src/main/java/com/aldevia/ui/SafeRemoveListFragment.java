/*
 * A base list fragment that lays an undo banner over its list, runs a soft delete with a
 * five-second undo window, and offers two background tasks that reorder rows. A deletion first
 * sets a deleted flag and a timestamp on the row through a content provider. When that update
 * finishes, the banner appears and a timer is posted on the fragment's Handler. If the timer
 * fires, the deletion is finalized and the listener notified; if the banner button is pressed
 * first, the flag is cleared again. The URI and column names used for undo sit in fragment fields
 * written by each deletion, so restore depends on prepareToDelete having run first.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;

public abstract class SafeRemoveListFragment extends ListFragment {
	private static final String TAG = LogUtils.makeLogTag(SafeRemoveListFragment.class);

	/**
	 * Spacer row view built in onCreateView with list layout params, full width and a height of
	 * 100 dp converted to pixels.
	 */
	public View mStubView;
	/**
	 * Width of the root frame in pixels, recorded after the first layout pass; it stays 0 until
	 * then.
	 */
	public int mRootWidth = 0;
	private View mUndeleteOverlay;
	private TextView mUndeleteMessage;
	private ImageButton mUndeleteButton;
	/**
	 * Main-thread handler on which every banner timer is posted and cancelled.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Target URI and column names for restore; every prepareToDelete call overwrites them, and
	 * restore reads them later.
	 */
	private Uri mUndeleteUri;
	private String mDeletedIdFieldName;
	private String mDeletedFlagFieldName;
	private String mDeletedLastUpdateFlagFieldName;

	/**
	 * Current pending banner timer, shared by showUndeleteOverlay and DeletionHelper; each of them
	 * cancels or runs the previous one before replacing it. It is null until the first banner is
	 * shown.
	 */
	private Runnable run;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The frame stacks the list content and the undo banner, and the banner is inflated after
		// the content so it draws on top.
		final FrameLayout root = new FrameLayout(getActivity());
		View child = generateLayout(inflater);
		// A subclass may return null to fall back to the standard ListFragment view.
		if (child != null)
			root.addView(child);
		else
			root.addView(super.onCreateView(inflater, container, savedInstanceState));
		inflater.inflate(R.layout.undelete_overlay, root, true);

		mUndeleteOverlay = root.findViewById(R.id.undelete_overlay);
		mUndeleteMessage = (TextView) mUndeleteOverlay.findViewById(R.id.undelete_textview);
		mUndeleteButton = (ImageButton) mUndeleteOverlay.findViewById(R.id.undelete_button);

		mUndeleteOverlay.setVisibility(View.GONE);

		root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Width is only known after layout, so it is read in the first global layout callback, and
		// the listener then removes itself so it runs once.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mRootWidth = root.getWidth();
				UIUtils.removeOnGlobalLayoutListener(root, this);
			}
		});
		mStubView = new View(getActivity());
		// Converts 100 dp to pixels with rounding: at density 2.0 this gives (int)(200 + 0.5) =
		// 200, and at 1.5 it gives 150.
		int px = (int) (100 * getActivity().getResources().getDisplayMetrics().density + 0.5f);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, px);
		mStubView.setLayoutParams(params);
		return root;
	}

	/**
	 * Returns the subclass content view, or null to use the default list view.
	 */
	protected abstract View generateLayout(LayoutInflater inflater);

	public interface SefeRemoveListCallback {
		void onRestoreButtonPressed();
	}

	/**
	 * Shows a banner for an undo the caller manages: it stays for 5000 ms unless the button is
	 * pressed, which runs the callback, hides the banner and cancels the timer. Calling it again
	 * restarts the timer and replaces the button listener.
	 */
	public void showUndeleteOverlay(int messageRes, final SefeRemoveListCallback callback) {
		mUndeleteMessage.setText(messageRes);
		mUndeleteOverlay.setVisibility(View.VISIBLE);

		mHandler.removeCallbacks(run);
		run = new Runnable() {
			@Override
			public void run() {
				mUndeleteOverlay.setVisibility(View.GONE);
			}
		};
		mHandler.postDelayed(run, 5000);

		mUndeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restore deleted program
				callback.onRestoreButtonPressed();
				// Hide confirmation
				mUndeleteOverlay.setVisibility(View.GONE);
				mHandler.removeCallbacks(run);
			}
		});
	}

	/**
	 * Finalizing does no more than send an analytics event, and only when the id is non-null, a
	 * context exists and the action is non-empty; the row keeps the flag set in prepareToDelete.
	 */
	private final void delete(final String id, final Context context, final String editAction, final String trainingId) {
		if (id == null)
			return;
		if (context != null && !TextUtils.isEmpty(editAction))
			AnalyticsUtils.sendTrainingProgramEditEvent(context, editAction, trainingId);

	}

	/**
	 * Clears the deleted flag and refreshes the last-update column for the row whose id column
	 * equals id, using the URI and column names stored by the latest prepareToDelete. The update
	 * runs asynchronously and nothing observes its completion.
	 */
	private final void restore(final String id) {
		if (id == null)
			return;
	
			LogUtils.LOGD(TAG, "restoring uri = "+mUndeleteUri+" id = "+id);
			final AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
			};
			ContentValues values = new ContentValues();
			values.put(mDeletedFlagFieldName, false);
			values.put(mDeletedLastUpdateFlagFieldName, new Date().getTime());
			handler.startUpdate(-1, null, mUndeleteUri, values, mDeletedIdFieldName+"=?", new String[] { id });

	}

	public interface DeletedCallback {
		public void onDeleted(String id);
	}

	/**
	 * Ties one deletion flow to a listener; the pending flag lives here, while the banner and
	 * timer are shared with the fragment.
	 */
	public class DeletionHelper {

		private DeletedCallback mCallback;
		/**
		 * True from a completed soft-delete update until the timer fires or the undo button is
		 * pressed; once it is cleared, the timer does nothing.
		 */
		private boolean mDeleteFlag;

		public DeletionHelper(DeletedCallback callback) {
			mCallback = callback;
		}

		/**
		 * Forwards the finalized id to the listener, if one was given.
		 */
		public void onDeleteCompleate(String id) {
			if (mCallback != null)
				mCallback.onDeleted(id);
		}

		/**
		 * Soft-deletes the row with the given id by setting the flag column to true and stamping
		 * the last-update column. The message is set and the undo parameters are stored even when
		 * id is null, but then no update runs and no banner appears.
		 */
		public void prepareToDelete(final String id, int messageResId, Uri uriUndelete, String deletedIdFieldName, String deletedFlagFieldName, String deletedLastUpdateFlagFieldName, final String analyticsAction, final String analyticsProgramId) {
			mUndeleteMessage.setText(messageResId);

			mUndeleteUri = uriUndelete;
			mDeletedIdFieldName = deletedIdFieldName;
			mDeletedFlagFieldName = deletedFlagFieldName;
			mDeletedLastUpdateFlagFieldName = deletedLastUpdateFlagFieldName;
			if (id == null)
				return;
			final AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
				private final String deleteId = id;

				@Override
				protected void onUpdateComplete(int token, Object cookie, int result) {
					super.onUpdateComplete(token, cookie, result);
					// A deletion still waiting for its timer is finalized now, before its timer is replaced.
					if (run != null)
						run.run();
					mDeleteFlag = true;
					mUndeleteOverlay.setVisibility(View.VISIBLE);
					final Context context = getActivity();
					// Only the newest timer survives. An earlier pending deletion was finalized
					// above before its timer was cancelled.
					mHandler.removeCallbacks(run);
					// Example: delete A, then B within five seconds; B's completion first runs A's
					// timer, which finalizes A, then posts a fresh 5000 ms timer for B alone.
					run = new Runnable() {
						@Override
						public void run() {
							if (mDeleteFlag) {
								mDeleteFlag = false;
								delete(deleteId, context, analyticsAction, analyticsProgramId);
								mUndeleteOverlay.setVisibility(View.GONE);
								onDeleteCompleate(deleteId);
							}
						}
					};
					mHandler.postDelayed(run, 5000);
					mUndeleteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Restore deleted program
							mDeleteFlag = false;
							restore(deleteId);
							// Hide confirmation
							mUndeleteOverlay.setVisibility(View.GONE);
							mHandler.removeCallbacks(run);
						}
					});
				}
			};
			ContentValues values = new ContentValues();
			// Writing true to the flag column marks the row deleted; restore writes false to the
			// same column.
			values.put(mDeletedFlagFieldName, true);
			values.put(mDeletedLastUpdateFlagFieldName, new Date().getTime());
			
			handler.startUpdate(-1, null, mUndeleteUri, values, mDeletedIdFieldName + "=?", new String[] { id });
		}
	}
	
	/**
	 * Moves one item a place up in the selectionOrderBy order, renumbers the rows after it and
	 * applies all changes as one batch. The single parameter is the moved item's id, and the
	 * result is true only when a batch was applied.
	 */
	public static class MoveUpTask extends AsyncTask<String, Integer, Boolean>{
		private Context mContext;
		private Uri mSelectionUri;
		private Uri mUpdateUri;
		private String projectionOrder;
		private String projectionItemId;
		private String selectionOrderBy;
		private String projectionLastUpdate;
		
		public MoveUpTask(Context context,Uri selectionUri,Uri updateUri, String projectionItemId, String projectionOrder,String projectionLastUpdate, String selectionOrderBy){
			mContext = context;
			mSelectionUri = selectionUri;
			mUpdateUri = updateUri;
			this.projectionItemId = projectionItemId;
			this.projectionOrder = projectionOrder;
			this.projectionLastUpdate = projectionLastUpdate;
			this.selectionOrderBy = selectionOrderBy; 
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try{
			String movedItemId = params[0];
			ArrayList<ContentProviderOperation> opslist = Lists.newArrayList();
			ContentProviderOperation.Builder builder = null;
			ContentResolver resolver = mContext.getContentResolver();
			// Reads the id and order columns in sorted order; the loop searches for the moved id
			// and the task returns false if it is absent.
			Cursor currentCursor = resolver.query(mSelectionUri,  new String[]{projectionItemId, projectionOrder}, null, null, selectionOrderBy);
			currentCursor.moveToFirst();
			long date = new Date().getTime();
			while(!currentCursor.isAfterLast()){
				if(movedItemId.equals(currentCursor.getString(0))){
					currentCursor.moveToPrevious();
					// means that current exercise is in the beginning of sorted list
					if(currentCursor.isBeforeFirst()){ 
						currentCursor.close();
						return false;
					}
				
					// Example with A=0, B=1, C=2, D=3 and C moved: the cursor sits on B, so C
					// takes 1 and B takes 2, then D takes 3. Rows after the moved one also get the
					// new last-update time; the swapped pair does not.
					long order = currentCursor.getLong(1);
					builder = ContentProviderOperation.newUpdate(mUpdateUri);
					builder.withValue(projectionOrder, order);
					builder.withSelection(projectionItemId+"=?", new String[]{movedItemId});
					opslist.add(builder.build());

					order++;
					builder = ContentProviderOperation.newUpdate(mUpdateUri);
					builder.withValue(projectionOrder, order );
					builder.withSelection(projectionItemId+"=?", new String[]{currentCursor.getString(0)});
					opslist.add(builder.build());
					
					// The first step lands back on the moved item, and the second lands on the row
					// after it.
					currentCursor.moveToNext();
					currentCursor.moveToNext();
					while(!currentCursor.isAfterLast()){
						order++;
						builder = ContentProviderOperation.newUpdate(mUpdateUri);
						builder.withValue(projectionOrder, order);
						builder.withValue(projectionLastUpdate, date);
						builder.withSelection(projectionItemId+"=?", new String[]{currentCursor.getString(0)});
						opslist.add(builder.build());
						currentCursor.moveToNext();
					}
					// All updates go in one batch to the com.aldevia authority.
					resolver.applyBatch("com.aldevia", opslist);
					
					currentCursor.close();
					return true;
				}
				currentCursor.moveToNext();
			}
			currentCursor.close();
			}catch(Exception e){e.printStackTrace();}
			return false;
		}
		
	}
	
	/**
	 * Moves one item a place down by giving it the next row's order plus one, then numbering every
	 * later row consecutively above that.
	 */
	public static class MoveDownTask extends AsyncTask<String, Integer, Boolean>{
		private Context mContext;
		private Uri mSelectionUri;
		private Uri mUpdateUri;
		private String projectionOrder;
		private String projectionItemId;
		private String selectionOrderBy;
		private String projectionLastUpdate;
		
		public MoveDownTask(Context context,Uri selectionUri,Uri updateUri, String projectionItemId, String projectionOrder,String projectionLastUpdate, String selectionOrderBy){
			mContext = context;
			mSelectionUri = selectionUri;
			mUpdateUri = updateUri;
			this.projectionItemId = projectionItemId;
			this.projectionOrder = projectionOrder;
			this.projectionLastUpdate = projectionLastUpdate;
			this.selectionOrderBy = selectionOrderBy; 
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try{
			String movedItemId = params[0];
			ArrayList<ContentProviderOperation> opslist = Lists.newArrayList();
			ContentResolver resolver = mContext.getContentResolver();
			Cursor currentCursor = resolver.query(mSelectionUri,  new String[]{projectionItemId, projectionOrder}, null, null, selectionOrderBy);
			currentCursor.moveToFirst();
			ContentProviderOperation.Builder builder = null;
			long date = new Date().getTime();
			while(!currentCursor.isAfterLast()){
				if(movedItemId.equals(currentCursor.getString(0))){
					currentCursor.moveToNext();
					// means that current exercise is at the end of sorted list
					if(currentCursor.isAfterLast()){ 
						currentCursor.close();
						return false;
					}
				
					// Example with A=0, B=1, C=2, D=3 and B moved: the cursor sits on C, so B
					// takes 3 and D takes 4, while A and C keep 0 and 2, which gives the order A,
					// C, B, D.
					long order = currentCursor.getLong(1);
					order++;
					builder = ContentProviderOperation.newUpdate(mUpdateUri);
					builder.withValue(projectionOrder, order);
					builder.withSelection(projectionItemId+"=?", new String[]{movedItemId});
					opslist.add(builder.build());

					currentCursor.moveToNext();
					while(!currentCursor.isAfterLast()){
						order++;
						builder = ContentProviderOperation.newUpdate(mUpdateUri);
						builder.withValue(projectionOrder, order );
						builder.withValue(projectionLastUpdate, date);
						builder.withSelection(projectionItemId+"=?", new String[]{currentCursor.getString(0)});
						opslist.add(builder.build());
						currentCursor.moveToNext();
					}
					resolver.applyBatch("com.aldevia", opslist);
					
					currentCursor.close();
					return true;
				}
				currentCursor.moveToNext();
			}
			currentCursor.close();
			}catch(Exception e){e.printStackTrace();}
			return false;
		}
		
	}
}
