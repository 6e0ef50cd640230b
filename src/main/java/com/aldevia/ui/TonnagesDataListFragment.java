/*
 * Shows tonnage rows for the argument URI, newest first, in a CursorAdapter wrapped by
 * SimpleSectionedListAdapter, which adds one header per month. Each load computes the month
 * sections. It then walks from oldest to newest and fills mRecords with the rows that raised the
 * best actual tonnage so far; bindView reads mRecords to show a gain badge. A long click starts an
 * action mode whose delete action flags the row as deleted. A plain click opens the training's
 * sets, with an up intent that leads to the program's trainings. A content observer reloads loader
 * 3 while the fragment is resumed.
 */
package com.aldevia.ui;

import static com.aldevia.util.LogUtils.LOGW;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.widget.SimpleSectionedListAdapter;
import com.aldevia.ui.widget.SimpleSectionedListAdapter.Section;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TonnagesDataListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogUtils.makeLogTag(TonnagesDataListFragment.class);	
	private Uri mUri;
	/**
	 * Row highlighted by the current long click; the highlight is removed when the action mode
	 * ends.
	 */
	private View mLongClickedView;
	/**
	 * Non-null only while the action mode is active. It blocks a second long click and tells
	 * bindView to re-highlight the selected row.
	 */
	private ActionMode mActionMode;
	/**
	 * Index 0 holds the _id of the long-clicked row as a string.
	 */
	private SparseArray<String> mLongClickedItemData;
	private TonnagesDataListAdapter mTonnagesDataListAdapter;
	private SimpleSectionedListAdapter mAdapter;
	/**
	 * Keyed by row _id. Only rows that set a new best actual tonnage have an entry, holding the
	 * gain and the time since the previous best.
	 */
	private SparseArray<RecordData> mRecords = new SparseArray<RecordData>();

	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() == null) {
				return;
			}
			Loader<Cursor> loader = getLoaderManager().getLoader(3);
			if (loader != null) {
				loader.forceLoad();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent =	 BaseActivity.fragmentArgumentsToIntent(getArguments());
		mUri = intent.getData();

		// With a null URI no adapter is created or set.
		if (mUri != null) {
			mTonnagesDataListAdapter = new TonnagesDataListAdapter(getActivity());
			mAdapter = new SimpleSectionedListAdapter(getActivity(), R.layout.simple_list_item_section_header, mTonnagesDataListAdapter);
			setListAdapter(mAdapter);
			System.err.println("ListTonnage OnCreate");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_basic, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// Id 3 must match the id the observer looks up with getLoader(3).
		getLoaderManager().initLoader(3, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// One observer serves both URIs. The single unregister call in onPause removes both
		// registrations.
		getActivity().getContentResolver().registerContentObserver(TrainerContract.Trainings.CONTENT_URI, true, mObserver);
		getActivity().getContentResolver().registerContentObserver(TrainerContract.Tonnages.CONTENT_URI, true, mObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		System.err.println("Cursor created");
		// Column indexes used below follow Query.PROJECTION, and rows arrive newest first.
		return new CursorLoader(getActivity(), mUri, Query.PROJECTION, null, null, "tonnage_created_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		System.out.println("Load finished " + getActivity());
		if (getActivity() == null) {
			return;
		}

		// A section starts at each cursor position whose month label differs from the row before
		// it. For rows in March, March and February, sections start at positions 0 and 2.
		List<Section> sections = new ArrayList<Section>();
		cursor.moveToFirst();
		String category = null;
		String c = null;
		System.out.println("Closed "+ cursor.isClosed());
		while (!cursor.isAfterLast()) {
			// The LLLL pattern gives the standalone month name where the API level supports it;
			// older versions use MMMM.
			if (UIUtils.hasJellyBeanMR1())
				c = DateFormat.format("LLLL yyyy", cursor.getLong(5)).toString();
			else
				c = DateFormat.format("MMMM yyyy", cursor.getLong(5)).toString();
			if (c != null && !c.equals(category) && !c.equals("")) {
				sections.add(new Section(cursor.getPosition(), c));
			}
			category = c;

			cursor.moveToNext();
		}

		// The record walk runs backwards from the oldest row, because the query sorts newest
		// first.
		cursor.moveToLast();
		
		// From oldest to newest, remember each entry that beat the previous best tonnage
		mRecords.clear();
		// Holds the best tonnage so far and its time. The oldest row seeds it, so that row can
		// never count as a record.
		RecordData r = null;
		
		while (!cursor.isBeforeFirst()){
			if(r == null)
				r = new RecordData(cursor.getFloat(4), cursor.getLong(5));
			float t = cursor.getFloat(4);
			// Only a strictly higher value counts. For actual values 100, 120, 110, 150 from
			// oldest to newest, the second row stores +20 and the fourth stores +30, timed from
			// the 120 row and not from the 110 row.
			if(t > r.record){
				mRecords.put(cursor.getInt(0), new RecordData(t - r.record, cursor.getLong(5) - r.time));
				r = new RecordData(t, cursor.getLong(5));
			}
			cursor.moveToPrevious();
		}		
		

		// changeCursor closes the previous cursor. The adapter moves the cursor itself, so the
		// position left by the walk above does not matter.
		mTonnagesDataListAdapter.changeCursor(cursor);


		Section[] dummy = new Section[sections.size()];
		// Sections are replaced after the cursor, so the header positions match the newly bound
		// rows.
		mAdapter.setSections(sections.toArray(dummy));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Runs the contextual action bar for one long-clicked row. Its only action flags that row as
	 * deleted and then closes the mode.
	 */
	private class TonnagesActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			switch (item.getItemId()) {
			case R.id.action_tonnage_trainings_delete: {
				String tonnageId = mLongClickedItemData.get(0);
				if (tonnageId != null) {
					ContentValues values = new ContentValues();
					// The row is kept and only flagged as deleted, with a new last-update time.
					// The update runs through AsyncQueryHandler off the main thread, with no
					// completion callback.
					values.put("tonnage_deleted", true);
					values.put("tonnage_last_update_time", (new Date()).getTime());
					AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
					};
					handler.startUpdate(-1, null, TrainerContract.Tonnages.CONTENT_URI, values, "_id=?", new String[] { tonnageId });
				}
				result = true;
				// Finishing the mode calls onDestroyActionMode, which clears mActionMode and the
				// highlight.
				mActionMode.finish();
				break;
			}
			default: {
				LOGW(TAG, "Unknown action taken");
				break;
			}
			}
			return result;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.tonnages_context, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing this lets the next long click start a new action mode.
			mActionMode = null;
			if (mLongClickedView != null) {
				UIUtils.setActivatedCompat(mLongClickedView, false);
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	}

	/**
	 * Starts without a cursor and with auto-requery turned off. Cursors arrive only through
	 * changeCursor in onLoadFinished.
	 */
	private class TonnagesDataListAdapter extends CursorAdapter {

		private Context mContext;

		public TonnagesDataListAdapter(Context context) {
			super(context, null, false);
			mContext = context;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			return LayoutInflater.from(mContext).inflate(R.layout.list_item_tonnage_data, viewGroup, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView lastResultTimeView = (TextView) view.findViewById(R.id.list_item_tonnage_last_result_time);
			TextView trainingNameView = (TextView) view.findViewById(R.id.list_item_tonnage_training_name);
			TextView tonnageResultView = (TextView) view.findViewById(R.id.list_item_tonnage_result_tonnage);
			TextView tonnagePlannedView = (TextView) view.findViewById(R.id.list_item_tonnage_result_planned_tonnage);
			LinearLayout resultsAddContainer = (LinearLayout) view.findViewById(R.id.resultsAddContainer);
			TextView resultsAddTextView = (TextView) view.findViewById(R.id.resultsAddTextView);
			TextView resultsAddDaysTextView = (TextView) view.findViewById(R.id.resultsAddDaysTextView);

			lastResultTimeView.setText(SimpleDateFormat.getDateInstance().format(new Date(cursor.getLong(5))));
			// Shows program, cycle and training names joined by " > ".
			trainingNameView.setText(cursor.getString(6) + " > " + cursor.getString(8) + " > " + cursor.getString(1));
			tonnageResultView.setText(cursor.getString(4));
			tonnagePlannedView.setText(cursor.getString(3));

			final String statId = cursor.getString(0);
			final String trainingId = cursor.getString(2);
			final String trainingName = cursor.getString(1);
			final String programId = cursor.getString(7);
			final String programName = cursor.getString(6);
			
			RecordData r = mRecords.get(cursor.getInt(0));
			
			if(r != null){
				resultsAddContainer.setVisibility(View.VISIBLE);
				resultsAddTextView.setText("+" + r.record);
				// The time in milliseconds is cut to whole days by integer division. For example,
				// 259200000 ms shows 3, and anything under a day shows 0.
				resultsAddDaysTextView.setText(Long.toString(r.time/1000/60/60/24) + " " + getString(R.string.days_ago));
			}
			else
				resultsAddContainer.setVisibility(View.GONE);

			// Recycled views are rebound, so this puts the highlight back whenever the selected
			// row is drawn again while the mode is active. Passing "" as the default keeps equals
			// from running on null.
			if (mLongClickedItemData != null && mActionMode != null && mLongClickedItemData.get(0, "").equals(statId)) {
				UIUtils.setActivatedCompat(view, true);
				mLongClickedView = view;
			}

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (mActionMode == null) {
						mLongClickedView = view;
						mLongClickedItemData = new SparseArray<String>();
						mLongClickedItemData.put(0, statId);
						
						// The cast requires the host activity to be an ActionBarActivity.
						ActionBarActivity activity = (ActionBarActivity) getActivity();
						
						mActionMode = activity.startSupportActionMode(new TonnagesActionModeCallback());
						UIUtils.setActivatedCompat(view, true);
					}
					return true;
				}
			});

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Builds the program's trainings-list intent first, so the sets intent can
					// carry it as its up target.
					Uri cycleListUri = TrainerContract.TrainingPrograms.buildTrainingsUri(programId);
					Intent cycleListIntent = new Intent(Intent.ACTION_VIEW, cycleListUri);
					cycleListIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", programName);

					Uri setUri = TrainerContract.Trainings.buildTrainingSetsUri(trainingId);
					Intent setIntent = new Intent(Intent.ACTION_VIEW, setUri);
					setIntent.putExtra("com.aldevia.UP_INTENT", cycleListIntent);
					setIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", trainingName);

					mContext.startActivity(setIntent);
				}
			});
		}

	}

	/**
	 * The order here fixes the cursor column indexes: 0 _id, 1 training_name, 2
	 * tonnage_training_id, 3 planned_value, 4 actual_value, 5 tonnage_created_time, 6
	 * program_name, 7 tonnage_program_id, 8 cycle_name.
	 */
	private interface Query {
		String[] PROJECTION = { 
			"_id", 
			"training_name",
			"tonnage_training_id",
			"planned_value",
			"actual_value",
			"tonnage_created_time",
			"program_name", 
			"tonnage_program_id",
			"cycle_name"
		};
	}
	
	/**
	 * Used two ways. As the running best it holds a tonnage and a timestamp. As an entry stored in
	 * mRecords it holds the gain and the milliseconds since the previous best.
	 */
	private class RecordData {
	    float record;
	    long time;

	    public RecordData(float record, long time) {
	        this.record = record;
	        this.time = time;
	    }
	}

}
