/*
 * Shows one training's name, HTML description and latest tonnage statistics, loaded with a
 * CursorLoader from the URI passed in the fragment arguments. Loader 1 is started in
 * onActivityCreated only when that URI exists. A content observer, active between onResume and
 * onPause, reloads it whenever trainings or tonnages change. Each load goes through
 * buildUiFromCursor, which fills the training fields from the first row and scans all rows for the
 * newest tonnage not marked deleted. The edit menu item opens EditTrainingDialogFragment, and
 * editTraining writes the edited values to the training row in the background.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrainingDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, EditTrainingDialogFragment.EditTrainingCallback {
    private static final String TAG = LogUtils.makeLogTag(TrainingDetailFragment.class);

    /**
     * Data URI from the fragment arguments; when it is null, no options menu and no loader are set
     * up.
     */
    private Uri mUri;

    private TextView mNameView;

    private WebView mDescView;

    private View mInfoEmptyView;

    private View mTrainingStatsView;

    private View mTonnageEmptyView;

    private TextView mPlannedTonnageView;

    private TextView mActualTonnageView;

    private TextView mTrainingTimeView;

    private TextView mTrainingFinishTimeView;

    /**
     * These training fields are kept from the last load so the edit dialog can be prefilled with
     * them.
     */
    private String mTrainingId;

    private String mTrainingName;

    private String mTrainingInfo;

    private String mTrainingDifficulty;

    /**
     * Forces loader 1 to reload on a change. The activity check skips moments when the fragment is
     * detached, and the null check covers a loader that was never started because mUri was null.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                final Loader<Cursor> loaderManager = getLoaderManager().getLoader(1);
                if (loaderManager != null) {
                    loaderManager.forceLoad();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are turned back into an intent so the data URI can be read from it.
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mUri = intent.getData();
        if (mUri != null) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mUri != null) {
            getLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_training_detail, null);

        mNameView = (TextView) rootView.findViewById(R.id.training_detail_name);
        mDescView = (WebView) rootView.findViewById(R.id.training_detail_description);
        // Have the web view render transparently
        mDescView.setBackgroundColor(0);
        mInfoEmptyView = rootView.findViewById(R.id.training_detail_info_empty_view);
        mTrainingStatsView = rootView.findViewById(R.id.training_detail_tonnage_stats);
        mTonnageEmptyView = rootView.findViewById(R.id.training_detail_tonnage_empty_view);
        mPlannedTonnageView = (TextView) rootView.findViewById(R.id.txt_planned_tonnage);
        mActualTonnageView = (TextView) rootView.findViewById(R.id.txt_actial_tonnage);
        mTrainingTimeView = (TextView) rootView.findViewById(R.id.txt_training_time);
        mTrainingFinishTimeView = (TextView) rootView.findViewById(R.id.txt_training_finish_time);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listen for changes of trainings and tonnages
        getActivity().getContentResolver().registerContentObserver(TrainerContract.Trainings.CONTENT_URI, true,
                mObserver);
        // One observer serves both URIs, so the single unregister call in onPause removes both
        // registrations.
        getActivity().getContentResolver().registerContentObserver(TrainerContract.Tonnages.CONTENT_URI, true,
                mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for changes
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.training_detail_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit_training: {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Any dialog still shown under the same tag is removed in the same transaction, so
                // only one edit dialog exists at a time; adding to the back stack lets the back
                // button dismiss it.
                final Fragment prev = getActivity().getSupportFragmentManager()
                        .findFragmentByTag("editTrainingDialogFragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // The stored difficulty flag is passed on as the text of its string resource.
                final EditTrainingDialogFragment newFragment = EditTrainingDialogFragment.newInstance(
                        mTrainingName,
                        mTrainingInfo,
                        getResources().getString(
                                TrainerContract.DifficultyFlags.getDifficultyResource(mTrainingDifficulty)),
                        mTrainingId);
                // Registers this fragment as the dialog's target; this fragment implements
                // EditTrainingCallback, whose editTraining applies the edit.
                newFragment.setTargetFragment(this, 1);
                newFragment.show(ft, "editTrainingDialogFragment");
                break;
            }
            default: {
                LogUtils.LOGW(TAG, "Unknown action taken");
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    public void buildUiFromCursor(Cursor cursor) {
        // Returns without changing anything when the fragment is detached or the cursor has no
        // rows.
        if (getActivity() == null) {
            return;
        }
        if (!cursor.moveToFirst()) {
            return;
        }
        // The training columns are read from the first row only; the loop below then walks every
        // row, the first one included, for the tonnage columns.
        mTrainingId = cursor.getString(Query.TRAINING_ID);
        mTrainingName = cursor.getString(Query.TRAINING_NAME);
        mTrainingInfo = cursor.getString(Query.TRAINING_INFO);
        mTrainingDifficulty = cursor.getString(Query.TRAINING_DIFFICULTY);

        mNameView.setText(mTrainingName);
        if (TextUtils.isEmpty(mTrainingInfo)) {
            mInfoEmptyView.setVisibility(View.VISIBLE);
            mDescView.setVisibility(View.GONE);
        } else {
            mInfoEmptyView.setVisibility(View.GONE);
            mDescView.setVisibility(View.VISIBLE);
            mDescView.loadDataWithBaseURL(null, mTrainingInfo, "text/html",
                    "utf-8", "");
        }

        final long startedTime = cursor.getLong(Query.TRAINING_STARTED_TIME);
        final long compleatedTime = cursor.getLong(Query.TRAINING_COMPLEATED_TIME);

        String plannedTonnageStr = null;
        long tonnageCreatedTime = 0L;
        String actualTonnageStr = null;

        // Take the latest tonnage that is not deleted
        while (!cursor.isAfterLast()) {
            // Keeps the row with the largest created time among rows whose deleted flag is 0.
            // Example: rows created at 100 (live), 200 (deleted) and 150 (live) yield the values
            // of the 150 row. A created time of 0 or less never wins, because the comparison
            // starts from 0.
            final long createdTimeDB = cursor.getLong(Query.TONNAGE_CREATED_TIME);
            if (createdTimeDB > tonnageCreatedTime
                    && cursor.getInt(Query.TONNAGE_DELETED) == 0) {
                tonnageCreatedTime = createdTimeDB;
                plannedTonnageStr = cursor.getString(Query.PLANNED_TONNAGE);
                actualTonnageStr = cursor.getString(Query.ACTUAL_TONNAGE);
            }
            cursor.moveToNext();
        }
        // When no tonnage qualifies, the stats are replaced by the empty view, and the time fields
        // keep whatever they showed before.
        if (tonnageCreatedTime == 0) {
            mTrainingStatsView.setVisibility(View.GONE);
            mTonnageEmptyView.setVisibility(View.VISIBLE);
            return;

        }

        mTrainingStatsView.setVisibility(View.VISIBLE);
        mTonnageEmptyView.setVisibility(View.GONE);

        mPlannedTonnageView.setText(plannedTonnageStr);
        mActualTonnageView.setText(actualTonnageStr);
        String timeString = "Тренировка в процессе";
        System.err.println(compleatedTime - startedTime);
        // The duration is shown only when the completed time is later than the started time;
        // otherwise the training counts as in progress. Example: started 1000 and completed 61000
        // passes a difference of 60000 to UIUtils.getTimeString.
        if (compleatedTime > startedTime) {
            timeString = UIUtils.getTimeString(compleatedTime - startedTime);
        }
        mTrainingTimeView.setText(timeString);

        // The finish time shown is the chosen tonnage's created time, formatted as a short date
        // and time in the default locale.
        timeString = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
                SimpleDateFormat.SHORT).format(new Date(tonnageCreatedTime));
        mTrainingFinishTimeView.setText(timeString);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Queries the fragment's data URI with no selection and no sort order; the column order
        // must match the Query indexes.
        final Loader<Cursor> loader = new CursorLoader(getActivity(), mUri,
                Query.PROJECTION, null, null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        buildUiFromCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing.
    }

    /**
     * {@link TrainerContract.Trainings} query parameters.
     */
    private interface Query {
        /**
         * The column order fixes the index constants below, so adding or moving a column means
         * updating them together.
         */
        String[] PROJECTION = {
                "tonnage_training_id",
                // 1
                "training_name",
                "training_function_text",
                "planned_value",
                "actual_value",
                // 5
                "tonnage_created_time",
                "tonnage_deleted",
                "training_compleated_time",
                "training_started_time",
                "training_function_flag",
        };

        int TRAINING_ID = 0;

        int TRAINING_NAME = 1;

        int TRAINING_INFO = 2;

        int PLANNED_TONNAGE = 3;

        int ACTUAL_TONNAGE = 4;

        int TONNAGE_CREATED_TIME = 5;

        int TONNAGE_DELETED = 6;

        int TRAINING_COMPLEATED_TIME = 7;

        int TRAINING_STARTED_TIME = 8;
        
        /**
         * Index 9 is training_function_flag, which is read as the difficulty.
         */
        int TRAINING_DIFFICULTY = 9;
    }

    @Override
    public void editTraining(String trainingId, String trainingName,
            String trainingInfo, String trainingDifficulty) {
        // The URI is built before the check; nothing is written unless both the id and the name
        // are non-null.
        final Uri trainingUri = TrainerContract.Trainings.buildTrainingUri(trainingId);

        if (trainingId != null && trainingName != null) {
            final ContentValues values = new ContentValues();
            values.put("training_name", trainingName);
            // The display difficulty that comes from the dialog is converted back to its stored
            // code.
            values.put("training_function_flag",
                    TrainerContract.DifficultyFlags.getDifficultyCode(getResources(),
                            trainingDifficulty));
            values.put("training_function_text", trainingInfo);
            // The update time is the current time in milliseconds since the epoch.
            values.put("training_last_update_time", new Date()
                    .getTime());
            // An anonymous handler with no overrides runs the update off the main thread and
            // ignores its result; the token -1 and the null cookie are never read.
            final AsyncQueryHandler handler = new AsyncQueryHandler(
                    getActivity().getContentResolver()) {
            };

            handler.startUpdate(-1, null, trainingUri, values, null, null);
        } else {
            Toast.makeText(getActivity(), R.string.create_traning_rejected,
                    Toast.LENGTH_LONG).show();
        }
    }
}
