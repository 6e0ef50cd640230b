/*
 * Lists the stats rows of the selected exercises, newest first and grouped in month sections. Rows
 * where a result beat the previous best are marked, and a row can be soft-deleted through a
 * contextual action mode. onCreate wraps StatsDataListAdapter in a SimpleSectionedListAdapter,
 * onActivityCreated starts loader 0, and onLoadFinished computes section starts and per-row
 * improvements before handing the cursor to the inner adapter. bindView reads mRecords and the
 * long-click state, a long click stores the row id and starts StatsActionModeCallback, and that
 * callback's delete action marks the row deleted. mObserver, registered only while resumed, forces
 * a reload when exercise or stats data change.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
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
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists stats entries, sectioned by month with SimpleSectionedListAdapter.
 */
public class StatsDataListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LogUtils.makeLogTag(StatsDataListFragment.class);
    /**
     * Exercise ids for the IN clause; onCreateLoader also appends to this list the value bound to
     * stats_deleted.
     */
    private List<String> mSelectedExercises = new ArrayList<String>();
    /**
     * Improvements keyed by the integer stats row _id, so only the row where a new best happened
     * shows the gain.
     */
    private SparseArray<RecordData> mRecords = new SparseArray<RecordData>();
    private StatsDataListAdapter mStatsDataListAdapter;
    private SimpleSectionedListAdapter mAdapter;

    /**
     * Non-null only while the contextual action mode is shown; together with mLongClickedItemData
     * it decides which row is drawn activated.
     */
    private ActionMode mActionMode;
    private View mLongClickedView;
    /**
     * Holds the long-clicked row id under key 0.
     */
    private SparseArray<String> mLongClickedItemData;

    public static StatsDataListFragment newInstance(ArrayList<String> selectedExercises) {

        final Bundle args = new Bundle();
        args.putStringArrayList("SELECTED_EXERCISES", selectedExercises);

        final StatsDataListFragment statDataListFragment = new StatsDataListFragment();

        statDataListFragment.setArguments(args);

        return statDataListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        // Without the key, the empty default list is kept.
        if (bundle != null && bundle.containsKey("SELECTED_EXERCISES")) {
            mSelectedExercises = bundle.getStringArrayList("SELECTED_EXERCISES");
        }


        mStatsDataListAdapter = new StatsDataListAdapter(getActivity());

        // The sectioned adapter places list_item_section header rows among the inner adapter's
        // rows at the positions set in onLoadFinished.
        mAdapter = new SimpleSectionedListAdapter(getActivity(),
                R.layout.list_item_section, mStatsDataListAdapter);

        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the loader for the stats of the selected exercises.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observe the relevant content URIs and refresh the list when they change.
        getActivity().getContentResolver().registerContentObserver(TrainerContract.Exercises.CONTENT_URI,
                true, mObserver);
        getActivity().getContentResolver().registerContentObserver(TrainerContract.Stats.CONTENT_URI,
                true, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    private interface Query {
        String[] PROJECTION = {
                "_id",
                "for_exercise_id",
                "best_results",
                "stats_date",
                "exercise_name_localized",
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // One slot more than the ids, for the stats_deleted argument appended below; three ids
        // give for_exercise_id in (?,?,?) AND stats_deleted=?.
        final String[] args = new String[mSelectedExercises.size() + 1];
        String exercisesStr = "";
        if (mSelectedExercises.size() > 0) {
            exercisesStr = "?";
            for (int i = 1; i < mSelectedExercises.size(); i++) {
                exercisesStr += ",?";
            }
        }

        // Last argument: only entries not marked as deleted.
        mSelectedExercises.add("0");

        // toArray fills args in list order, so the appended value lands on the last placeholder.
        return new CursorLoader(getActivity(), TrainerContract.Stats.CONTENT_URI, Query.PROJECTION,
                "for_exercise_id in (" + exercisesStr + ") AND stats_deleted=?", mSelectedExercises.toArray(args),
                "stats_date DESC, for_exercise_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) {
            return;
        }

        final List<SimpleSectionedListAdapter.Section> sections =
                new ArrayList<SimpleSectionedListAdapter.Section>();

        // Rows are newest first, so each month forms one contiguous run. A section starts at the
        // cursor position of the first row whose month label differs from the label of the row
        // before it.
        cursor.moveToFirst();

        String previousCategory = null;

        while (!cursor.isAfterLast()) {

            String category;

            // LLLL gives the standalone month name, used where the platform supports it; older
            // versions fall back to MMMM.
            if (UIUtils.hasJellyBeanMR1()) {
                category = DateFormat.format("LLLL yyyy", cursor.getLong(3)).toString();
            } else {
                category = DateFormat.format("MMMM yyyy", cursor.getLong(3)).toString();
            }

            if (category != null &&
                    !category.equals(previousCategory) &&
                    !category.equals("")) {
                SimpleSectionedListAdapter.Section section =
                        new SimpleSectionedListAdapter.Section(cursor.getPosition(), category);
                sections.add(section);
            }

            previousCategory = category;

            cursor.moveToNext();
        }

        // The second pass walks backwards, oldest first, keeping the best result per exercise, and
        // a row that beats it gets the gain and the elapsed milliseconds. For results 10, 8, 12 in
        // date order, only the row with 12 is marked, with +2.0.
        cursor.moveToLast();

        // Compute record improvements in a separate map. Records are mapped to the stats row id.
        mRecords.clear();
        Map<String, RecordData> tempRecords = new HashMap<String, RecordData>();

        while (!cursor.isBeforeFirst()) {

            String curEx = cursor.getString(1);

            if (tempRecords.containsKey(curEx)) {
                RecordData currentRecord = tempRecords.get(curEx);

                float curRes = cursor.getFloat(2);

                if (curRes > currentRecord.record) {

                    RecordData newRecord =
                            new RecordData(curRes - currentRecord.record,
                                    cursor.getLong(3) - currentRecord.time);
                    mRecords.put(cursor.getInt(0), newRecord);

                    tempRecords.remove(curEx);
                    tempRecords.put(curEx, new RecordData(curRes, cursor.getLong(3)));

                }
            } else {
                tempRecords.put(cursor.getString(1), new RecordData(cursor.getFloat(2), cursor.getLong(3)));
            }

            cursor.moveToPrevious();
        }

        // The cursor is handed over only after both passes; the adapter moves it to each position
        // as rows are bound, so its current position here does not matter.
        mStatsDataListAdapter.changeCursor(cursor);

        SimpleSectionedListAdapter.Section[] dummy = new SimpleSectionedListAdapter.Section[sections.size()];
        mAdapter.setSections(sections.toArray(dummy));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // We don't hold a reference to the old data.
    }

    private class RecordData {
        float record;
        long time;

        public RecordData(float record, long time) {
            this.record = record;
            this.time = time;
        }
    }

    private class StatsDataListAdapter extends CursorAdapter {

        private Context mContext;

        public StatsDataListAdapter(Context context) {
            super(context, null, false);
            mContext = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated against the parent without attaching, since the list adds the row itself.
            return LayoutInflater.from(mContext).inflate(R.layout.list_item_stats, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView dateTextView = (TextView) view.findViewById(R.id.stats_list_item_tv_date);
            final TextView exerciseTextView = (TextView) view.findViewById(R.id.stats_list_item_tv_exercise);
            final TextView resultsTextView = (TextView) view.findViewById(R.id.stats_list_item_tv_results);

            final LinearLayout resultsAddContainer = (LinearLayout) view.findViewById(R.id.stats_list_item_ll_results_add);
            final TextView resultsAddTextView = (TextView) view.findViewById(R.id.stats_list_item_tv_add_results);
            final TextView resultsAddDaysTextView = (TextView) view.findViewById(R.id.stats_list_item_tv_add_days);

            dateTextView.setText(SimpleDateFormat.getDateInstance().format(new Date(cursor.getLong(3))));

            exerciseTextView.setText(cursor.getString(4));

            resultsTextView.setText(cursor.getString(2));

            final String statId = cursor.getString(0);

            // Looked up by the integer _id, matching the keys stored in onLoadFinished.
            RecordData data = mRecords.get(cursor.getInt(0));

            if (data != null) {
                resultsAddContainer.setVisibility(View.VISIBLE);
                resultsAddTextView.setText("+" + data.record);

                // Whole days come from integer division: 172800000 ms gives 2, and any gap under a
                // day gives 0.
                resultsAddDaysTextView.setText(
                        Long.toString(data.time / 1000 / 60 / 60 / 24) +
                                " " + getString(R.string.latest_removed_days_suffix));
            } else {
                resultsAddContainer.setVisibility(View.GONE);
            }

            // Views are recycled, so the activated state is set on every bind. Only the row whose
            // id matches the long-clicked id while the mode is open is activated, and that view
            // becomes mLongClickedView so it can be cleared later. The empty default keeps equals
            // from running on null.
            if ((mLongClickedItemData != null) &&
                    (mActionMode != null) &&
                    mLongClickedItemData.get(0, "").equals(statId)
                    ) {
                UIUtils.setActivatedCompat(view, true);
                mLongClickedView = view;
            } else {
                UIUtils.setActivatedCompat(view, false);
            }

            // A new listener is set on each bind so that it captures this row's statId.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    System.err.println("!!!!!");
                    // A long click while the mode is open is consumed but ignored, so the selected
                    // row stays the same.
                    if (mActionMode == null) {
                        mLongClickedView = v;
                        mLongClickedItemData = new SparseArray<String>();
                        mLongClickedItemData.put(0, statId);

                        mActionMode = ((ActionBarActivity) getActivity())
                                .startSupportActionMode(new StatsActionModeCallback());
                        UIUtils.setActivatedCompat(v, true);
                    }
                    return true;
                }
            });
        }
    }

    private class StatsActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            // Deletion is soft: stats_deleted is set and the update time stamped, and the list
            // query leaves out rows marked this way.
            switch (item.getItemId()) {
                case R.id.stats_action_menu_action_delete:
                    String id = mLongClickedItemData.get(0);
                    if (id != null) {
                        ContentValues values = new ContentValues();
                        values.put("stats_deleted", true);
                        values.put("stats_last_update_time", new Date().getTime());

                        // AsyncQueryHandler runs the update off the main thread; no completion
                        // callback is used, and the list refreshes through mObserver when the
                        // Stats URI reports a change.
                        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                        };
                        handler.startUpdate(-1, null, TrainerContract.Stats.CONTENT_URI, values, "_id=?",
                                new String[]{id});
                    }
                    handled = true;
                    // Finishing the mode runs onDestroyActionMode, which clears the mode and the
                    // row's activated state.
                    mActionMode.finish();
                    break;
                default:
                    // Any other item is left unhandled and false is returned.
                    LogUtils.LOGW(TAG, "Unknown action taken");
            }
            return handled;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.stats_action_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode lets the next long click start a new mode; mLongClickedItemData
            // is kept but is ignored while the mode is null.
            mActionMode = null;
            if (mLongClickedView != null) {
                UIUtils.setActivatedCompat(mLongClickedView, false);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu unchanged.
            return false;
        }
    }

    /**
     * This listener is used to reload the list whenever exercises or stats data change.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // A change can arrive after detachment, hence the activity check; the loader is null
            // until initLoader has run, and forceLoad reruns the query into onLoadFinished.
            if (getActivity() != null) {
                // Reload to get fresh data.
                final Loader<Cursor> loader = getLoaderManager().getLoader(0);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };
}
