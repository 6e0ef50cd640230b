package com.aldevia.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SetsListFragment extends SafeRemoveListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Per-key state held by the adapter: the set's number as shown, whether it is marked, and
     * whether it starts a group.
     */
    private static class MarkedSets {
        int setScreenNumber;
        boolean marked;
        boolean firstInGroup;

        public MarkedSets(int setScreenNumber, boolean marked, boolean firstInGroup) {
            this.setScreenNumber = setScreenNumber;
            this.marked = marked;
            this.firstInGroup = firstInGroup;
        }
    }

    private static final String TAG = LogUtils.makeLogTag(SetsListFragment.class);
    private ActionMode mActionMode;

    private SetsSectionedListAdapter mAdapter;
    private MyRepetitionsAdapter mRepetitionsAdapter;
    private Uri mSetsUri;
    private Set<String> mSelectedSets = new HashSet<>();

    private class MyRepetitionsAdapter extends CursorAdapter {
        Set<String> openedKeys = new HashSet<>();
        Map<String, MarkedSets> markedSets = new HashMap<>();
        Map<String, String> setLabels = new HashMap<>();

        public MyRepetitionsAdapter(Context context) {
            // The adapter starts with no cursor, and the false flag turns off automatic requery.
            super(context, null, false);
        }

        /**
         * This returns the live set, so removals by callers change what the adapter treats as
         * opened.
         */
        public Set<String> getOpenedKeys() {
            return openedKeys;
        }

        /**
         * This replaces the whole map and does not merge into the old one.
         */
        public void setSetsLabels(Map<String, String> setLabels) {
            this.setLabels = setLabels;
        }

        /**
         * This replaces the whole map and does not merge into the old one.
         */
        public void setMarkedSets(Map<String, MarkedSets> markedSets) {
            this.markedSets = markedSets;
        }
    }

    private class MultipleSetsActionModeCallback implements ActionMode.Callback {

        public MultipleSetsActionModeCallback() {
            super();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(2131755037, menu);
            hideFab();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                case R.id.archive_menu_item:
                    // Selected keys are removed from the opened set before the grouping task
                    // starts.
                    for (String key : mSelectedSets) {
                        mRepetitionsAdapter.getOpenedKeys().remove(key);
                    }
                    new GroupExercisesTask(TrainerContract.Trainings.getTrainingId(mSetsUri),
                            mSelectedSets).execute();
                    result = true;
                    // finish() leads to onDestroyActionMode, which clears mActionMode and
                    // refreshes the list.
                    mActionMode.finish();
                    break;
                default:
                    LogUtils.LOGW(TAG, "Unknown action taken");
                    break;
            }

            return result;
        }

        /**
         * Runs whether the mode ends through finish() or is dismissed by the user.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mAdapter.notifyDataSetChanged();
            showHideFab();

        }
    }

    /**
     * Moves an exercise block one place up, past the block right above it. params[0] is the
     * exercise id and params[1] the repetition id. The task returns true once the matching row is
     * handled.
     */
    private class MoveExerciseUpTask extends AsyncTask<String, Integer, Boolean> {
        private Context mContext;
        private Uri mSelectionUri;
        private String selectionOrderBy;

        public MoveExerciseUpTask(
                Context context, Uri selectionUri, String selectionOrderBy) {
            mContext = context;
            mSelectionUri = selectionUri;
            this.selectionOrderBy = selectionOrderBy;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String exerciseId = params[0];
                String repetitionId = params[1];

                String currentExerciseId;
                String currentGroupId;
                String groupId;
                int cursorPosition;
                long order = 0;
                String currentExecutionTechnic;
                String executionTechnic;

                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

                final ContentResolver resolver = mContext.getContentResolver();
                String[] EXERCISE_PROJECTION =
                        new String[]{"set_repetition_id", "repetition_order_weight",
                                "set_exercise_id", "group_id",
                                "execution_technic"};
                // The walk relies on the cursor being sorted by selectionOrderBy, so that
                // neighbouring rows are neighbouring sets on screen.
                Cursor cursor = resolver.query(mSelectionUri, EXERCISE_PROJECTION, null, null, selectionOrderBy);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A row matches only when both the repetition id and the exercise id agree. If
                    // no row does, nothing is written and false is returned.
                    if (repetitionId.equals(cursor.getString(0)) && exerciseId.equals(cursor.getString(2))) {
                        groupId = cursor.getString(3);
                        executionTechnic = cursor.getString(4);
                        List<String> previousExerciseList = new ArrayList<>();
                        if (!TextUtils.isEmpty(groupId)) {
                            while (!cursor.isBeforeFirst() && groupId.equals(cursor.getString(3))) {
                                cursor.moveToPrevious();
                            }

                            if (cursor.isBeforeFirst()) {
                                cursor.moveToFirst();
                            } else {
                                cursor.moveToNext();
                            }

                            // cursorPosition is the group's first row, so a grouped block moves as
                            // a whole whichever of its rows was matched.
                            cursorPosition = cursor.getPosition();
                            cursor.moveToPrevious();

                            if (!cursor.isBeforeFirst()) {
                                currentExerciseId = cursor.getString(2);
                                currentGroupId = cursor.getString(3);
                                currentExecutionTechnic = cursor.getString(4);
                                // The block above is either a run of one exercise with no group
                                // and the same execution technic, or all rows sharing one group
                                // id. Each loop stops at the first row outside it.
                                if (TextUtils.isEmpty(currentGroupId)) {
                                    while (!cursor.isBeforeFirst() &&
                                            cursor.getString(2).equals(currentExerciseId) &&
                                            TextUtils.isEmpty(cursor.getString(3)) &&
                                            TextUtils.equals(cursor.getString(4), currentExecutionTechnic)) {
                                        previousExerciseList.add(cursor.getString(0));
                                        cursor.moveToPrevious();
                                    }
                                } else {
                                    while (!cursor.isBeforeFirst() && currentGroupId.equals(cursor.getString(3))) {
                                        previousExerciseList.add(cursor.getString(0));
                                        cursor.moveToPrevious();
                                    }
                                }

                                cursor.moveToPosition(cursorPosition);

                                // The moved group keeps its own weights. Its last weight becomes
                                // the base for the rows that now follow it.
                                while (!cursor.isAfterLast() && groupId.equals(cursor.getString(3))) {
                                    order = cursor.getLong(1);
                                    cursor.moveToNext();
                                }
                            }
                        } else {
                            // Without a group, the block is measured from the matched row, not
                            // from the start of its run. Rows of the same run above it are taken
                            // as the block to pass.
                            cursorPosition = cursor.getPosition();
                            cursor.moveToPrevious();

                            if (!cursor.isBeforeFirst()) {
                                currentExerciseId = cursor.getString(2);
                                currentGroupId = cursor.getString(3);
                                currentExecutionTechnic = cursor.getString(4);
                                if (TextUtils.isEmpty(currentGroupId)) {
                                    while (!cursor.isBeforeFirst() &&
                                            cursor.getString(2).equals(currentExerciseId) &&
                                            TextUtils.isEmpty(cursor.getString(3)) &&
                                            TextUtils.equals(cursor.getString(4), currentExecutionTechnic)) {
                                        previousExerciseList.add(cursor.getString(0));
                                        cursor.moveToPrevious();
                                    }
                                } else {
                                    while (!cursor.isBeforeFirst() && currentGroupId.equals(cursor.getString(3))) {
                                        previousExerciseList.add(cursor.getString(0));
                                        cursor.moveToPrevious();
                                    }
                                }

                                cursor.moveToPosition(cursorPosition);

                                while (!cursor.isAfterLast() && cursor.getString(2).equals(exerciseId) &&
                                        (TextUtils.isEmpty(cursor.getString(3)) && TextUtils.equals(cursor.getString(4), executionTechnic))) {
                                    order = cursor.getLong(1);
                                    cursor.moveToNext();
                                }
                            }
                        }

                        // previousExerciseList was filled while walking backwards, so reading it
                        // from the end restores ascending order. The earlier block is renumbered
                        // to follow the moved one. Example: A1=1, A2=2, B1=3, B2=4, C1=5 with B1
                        // matched gives the list [A2, A1] and order 4, so A1=5, A2=6 and C1=7.
                        for (int i = previousExerciseList.size(); i > 0; i--) {
                            ++order;
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                            builder.withValue("repetition_order_weight", order);
                            builder.withValue("set_last_update_time", new Date().getTime());
                            builder.withSelection("set_repetition_id=?", new String[]{previousExerciseList.get(i - 1)});
                            batch.add(builder.build());
                        }

                        // Rows after the moved block keep counting up from where the earlier block
                        // ended, so none of them reuses a new weight.
                        while (!cursor.isAfterLast()) {
                            ++order;
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                            builder.withValue("repetition_order_weight", order);
                            builder.withValue("set_last_update_time", new Date().getTime());
                            builder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
                            batch.add(builder.build());
                            cursor.moveToNext();
                        }

                        if (!batch.isEmpty()) {
                            resolver.applyBatch("com.aldevia", batch);
                        }

                        cursor.close();
                        return true;
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Moves an exercise block one place down, past the block right below it. It takes the same
     * parameters as MoveExerciseUpTask.
     */
    private class MoveExerciseDownTask extends AsyncTask<String, Integer, Boolean> {
        private Context mContext;
        private Uri mSelectionUri;
        private String selectionOrderBy;

        public MoveExerciseDownTask(
                Context context, Uri selectionUri, String selectionOrderBy) {
            mContext = context;
            mSelectionUri = selectionUri;
            this.selectionOrderBy = selectionOrderBy;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String exerciseId = params[0];
                String repetitionId = params[1];

                String currentExerciseId;
                String currentGroupId;
                String groupId;
                long order = 0;
                String currentExecutionTechnic;
                String executionTechnic;

                LogUtils.LOGD(TAG, "Move exercise " + exerciseId + " down");

                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

                final ContentResolver resolver = mContext.getContentResolver();
                String[] EXERCISE_PROJECTION =
                        new String[]{"set_repetition_id", "repetition_order_weight",
                                "set_exercise_id", "group_id",
                                "execution_technic"};
                Cursor cursor = resolver.query(mSelectionUri, EXERCISE_PROJECTION, null, null, selectionOrderBy);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (repetitionId.equals(cursor.getString(0)) && exerciseId.equals(cursor.getString(2))) {
                        groupId = cursor.getString(3);
                        executionTechnic = cursor.getString(4);
                        List<String> previousExerciseList = new ArrayList<>();
                        // Without a group, the block to move is the run from the matched row
                        // onward with the same exercise, no group and the same technic. The first
                        // row outside it starts the block to pass.
                        if (TextUtils.isEmpty(groupId)) {
                            while (!cursor.isAfterLast()) {
                                currentExerciseId = cursor.getString(2);
                                currentGroupId = cursor.getString(3);
                                currentExecutionTechnic = cursor.getString(4);

                                if (currentExerciseId.equals(exerciseId) && TextUtils.isEmpty(currentGroupId) && TextUtils.equals(executionTechnic, currentExecutionTechnic)) {
                                    previousExerciseList.add(cursor.getString(0));
                                    cursor.moveToNext();
                                } else {
                                    if (TextUtils.isEmpty(currentGroupId)) {
                                        while (!cursor.isAfterLast() && currentExerciseId.equals(cursor.getString(2)) &&
                                                TextUtils.isEmpty(cursor.getString(3)) && TextUtils.equals(currentExecutionTechnic, cursor.getString(4))) {
                                            order = cursor.getLong(1);
                                            cursor.moveToNext();
                                        }
                                    } else {
                                        while (!cursor.isAfterLast() && currentGroupId.equals(cursor.getString(3))) {
                                            order = cursor.getLong(1);
                                            cursor.moveToNext();
                                        }
                                    }
                                    // Only one following block is passed. order now holds that
                                    // block's last weight.
                                    break;
                                }
                            }
                        } else {
                            // With a group, the walk restarts at the group's first row, so every
                            // row of the group moves even when a later one was matched.
                            while (!cursor.isBeforeFirst() && groupId.equals(cursor.getString(3))) {
                                cursor.moveToPrevious();
                            }

                            if (cursor.isBeforeFirst()) {
                                cursor.moveToFirst();
                            } else {
                                cursor.moveToNext();
                            }

                            while (!cursor.isAfterLast()) {
                                currentExerciseId = cursor.getString(2);
                                currentGroupId = cursor.getString(3);
                                currentExecutionTechnic = cursor.getString(4);
                                if (!groupId.equals(currentGroupId)) {
                                    if (TextUtils.isEmpty(currentGroupId)) {
                                        while (!cursor.isAfterLast() &&
                                                currentExerciseId.equals(cursor.getString(2)) &&
                                                TextUtils.isEmpty(cursor.getString(3)) &&
                                                TextUtils.equals(currentExecutionTechnic, cursor.getString(4))) {
                                            order = cursor.getLong(1);
                                            cursor.moveToNext();
                                        }
                                    } else {
                                        while (!cursor.isAfterLast() && currentGroupId.equals(cursor.getString(3))) {
                                            order = cursor.getLong(1);
                                            cursor.moveToNext();
                                        }
                                    }
                                    break;
                                } else {
                                    previousExerciseList.add(cursor.getString(0));
                                    cursor.moveToNext();
                                }
                            }
                        }

                        // previousExerciseList holds the moved block in ascending order. Example:
                        // A1=1, A2=2 moving down past B1=3, B2=4, with C1=5 after, gives A1=5,
                        // A2=6 and C1=7, while B keeps 3 and 4.
                        for (String repetition : previousExerciseList) {
                            ++order;
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                            builder.withValue("repetition_order_weight", order);
                            builder.withValue("set_last_update_time", new Date().getTime());
                            builder.withSelection("set_repetition_id=?", new String[]{repetition});
                            batch.add(builder.build());
                        }

                        while (!cursor.isAfterLast()) {
                            ++order;
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                            builder.withValue("repetition_order_weight", order);
                            builder.withValue("set_last_update_time", new Date().getTime());
                            builder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
                            batch.add(builder.build());
                            cursor.moveToNext();
                        }

                        if (!batch.isEmpty()) {
                            resolver.applyBatch("com.aldevia", batch);
                        }

                        cursor.close();
                        return true;
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Moves a single repetition one place up. params[0] is its repetition id.
     */
    public static class MoveRepetitionUpTask
            extends AsyncTask<String, Integer, Boolean> {
        private Context mContext;
        private Uri mSelectionUri;
        private String selectionOrderBy;

        public MoveRepetitionUpTask(Context context, Uri selectionUri, String selectionOrderBy) {
            mContext = context;
            mSelectionUri = selectionUri;
            this.selectionOrderBy = selectionOrderBy;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String repetitionId = params[0];

                String currentGroupId;
                String lastGroupId;
                long order;
                long lastOrder;
                long updateTime;

                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

                final ContentResolver resolver = mContext.getContentResolver();
                String[] EXERCISE_PROJECTION =
                        new String[]{"set_repetition_id", "repetition_order_weight", "group_id"};
                Cursor cursor = resolver.query(mSelectionUri, EXERCISE_PROJECTION, null, null, selectionOrderBy);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (repetitionId.equals(cursor.getString(0))) {
                        lastGroupId = cursor.getString(2);
                        // The first row has nothing above it, so the task returns false without
                        // writing.
                        cursor.moveToPrevious();
                        if (cursor.isBeforeFirst()) {
                            cursor.close();
                            return false;
                        }

                        // Every update of this move shares one timestamp.
                        updateTime = new Date().getTime();
                        if (TextUtils.isEmpty(lastGroupId)) {
                            currentGroupId = cursor.getString(2);
                            lastOrder = cursor.getLong(1);
                            if (TextUtils.isEmpty(currentGroupId)) {
                                lastOrder = cursor.getLong(1);
                            } else {
                                // When the row above belongs to a group, an ungrouped repetition
                                // passes the whole group. It takes the weight of the group's first
                                // row, so it never lands inside a group.
                                while (!cursor.isBeforeFirst() && currentGroupId.equals(cursor.getString(2))) {
                                    lastOrder = cursor.getLong(1);
                                    cursor.moveToPrevious();
                                }

                                // The loop stops on the row before the group, or before the first
                                // row. Stepping forward returns the cursor to the group's first
                                // row.
                                cursor.moveToNext();
                            }

                            // The repetition takes the weight of what it passes, and everything
                            // from there on shifts up by one. Example: X=4, R=5, Y=6 gives R=4,
                            // X=5, Y=6. R itself is skipped in the loop below.
                            order = lastOrder;
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                            builder.withValue("repetition_order_weight", order);
                            builder.withValue("set_last_update_time", updateTime);
                            builder.withSelection("set_repetition_id=?", new String[]{repetitionId});
                            batch.add(builder.build());
                            while (!cursor.isAfterLast()) {
                                if (!repetitionId.equals(cursor.getString(0))) {
                                    ++order;
                                    ContentProviderOperation.Builder ubuilder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                                    ubuilder.withValue("repetition_order_weight", order);
                                    ubuilder.withValue("set_last_update_time", updateTime);
                                    ubuilder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
                                    batch.add(ubuilder.build());
                                }
                                cursor.moveToNext();
                            }
                        } else {
                            // A grouped repetition only moves within its group. When the row above
                            // has another group id or none, nothing is queued and the task still
                            // returns true.
                            currentGroupId = cursor.getString(2);
                            if (lastGroupId.equals(currentGroupId)) {
                                // The repetition takes the weight of the row above. That row and
                                // every row after it then get one more than the row before.
                                order = cursor.getLong(1);
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                                builder.withValue("repetition_order_weight", order);
                                builder.withValue("set_last_update_time", updateTime);
                                builder.withSelection("set_repetition_id=?", new String[]{repetitionId});
                                batch.add(builder.build());

                                while (!cursor.isAfterLast()) {
                                    if (!repetitionId.equals(cursor.getString(0))) {
                                        ++order;
                                        builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                                        builder.withValue("repetition_order_weight", order);
                                        builder.withValue("set_last_update_time", updateTime);
                                        builder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
                                        batch.add(builder.build());
                                    }
                                    cursor.moveToNext();
                                }
                            }
                        }

                        if (!batch.isEmpty()) {
                            resolver.applyBatch("com.aldevia", batch);
                        }

                        cursor.close();
                        return true;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Moves a single repetition one place down. params[0] is its repetition id.
     */
    public static class MoveRepetitionDownTask
            extends AsyncTask<String, Integer, Boolean> {
        private Context mContext;
        private Uri mSelectionUri;
        private String selectionOrderBy;

        public MoveRepetitionDownTask(Context context, Uri selectionUri, String selectionOrderBy) {
            mContext = context;
            mSelectionUri = selectionUri;
            this.selectionOrderBy = selectionOrderBy;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String repetitionId = params[0];

                String itemGroupId;
                String nextGroupId;
                long order;
                long updateTime;

                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

                final ContentResolver resolver = mContext.getContentResolver();
                String[] EXERCISE_PROJECTION =
                        new String[]{"set_repetition_id", "repetition_order_weight", "group_id"};
                Cursor cursor = resolver.query(mSelectionUri, EXERCISE_PROJECTION, null, null, selectionOrderBy);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (repetitionId.equals(cursor.getString(0))) {
                        itemGroupId = cursor.getString(2);
                        order = cursor.getLong(1);

                        // Every update of this move shares one timestamp.
                        updateTime = new Date().getTime();
                        if (TextUtils.isEmpty(itemGroupId)) {
                            // On the last row there is nothing to pass, so nothing is queued and
                            // true is returned.
                            cursor.moveToNext();
                            if (!cursor.isAfterLast()) {
                                nextGroupId = cursor.getString(2);
                                order = cursor.getLong(1);
                                if (TextUtils.isEmpty(nextGroupId)) {
                                    order = cursor.getLong(1);
                                    cursor.moveToNext();
                                } else {
                                    // A following group is passed as a whole, and order ends at
                                    // its last weight.
                                    while (!cursor.isAfterLast() && nextGroupId.equals(cursor.getString(2))) {
                                        order = cursor.getLong(1);
                                        cursor.moveToNext();
                                    }
                                }

                                // Example: R=3, then a group at 4 and 5, then Y=6 gives R=6 and
                                // Y=7. The group keeps 4 and 5.
                                ++order;
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                                builder.withValue("repetition_order_weight", order);
                                builder.withValue("set_last_update_time", updateTime);
                                builder.withSelection("set_repetition_id=?", new String[]{repetitionId});
                                batch.add(builder.build());

                                while (!cursor.isAfterLast()) {
                                    ++order;
                                    ContentProviderOperation.Builder ubuilder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                                    ubuilder.withValue("repetition_order_weight", order);
                                    ubuilder.withValue("set_last_update_time", updateTime);
                                    ubuilder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
                                    batch.add(ubuilder.build());
                                    cursor.moveToNext();
                                }
                            }
                        } else {
                            // A grouped repetition stays inside its group. If the next row has
                            // another group id or none, nothing is written.
                            cursor.moveToNext();
                            if (!cursor.isAfterLast()) {
                                nextGroupId = cursor.getString(2);
                                if (itemGroupId.equals(nextGroupId)) {
                                    // Place the repetition right after the next one in its group
                                    order = cursor.getLong(1) + 1;
                                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                                    builder.withValue("repetition_order_weight", order);
                                    builder.withValue("set_last_update_time", updateTime);
                                    builder.withSelection("set_repetition_id=?", new String[]{repetitionId});
                                    batch.add(builder.build());

                                    // The passed row keeps its weight, and only the rows after it
                                    // are renumbered. Example: R=3, N=4, Z=5 gives R=5 and Z=6.
                                    cursor.moveToNext();
                                    while (!cursor.isAfterLast()) {
                                        ++order;
                                        builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                                        builder.withValue("repetition_order_weight", order);
                                        builder.withValue("set_last_update_time", updateTime);
                                        builder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
                                        batch.add(builder.build());
                                        cursor.moveToNext();
                                    }
                                }
                            }
                        }


                        if (!batch.isEmpty()) {
                            resolver.applyBatch("com.aldevia", batch);
                        }

                        cursor.close();
                        return true;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
