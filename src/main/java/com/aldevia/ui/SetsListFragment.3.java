package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.io.ProgramsHandler;
import com.aldevia.io.model.TrainingSet;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.CheckUnplannedSetsInExerciseTask;
import com.aldevia.util.CopyExerciseTask;
import com.aldevia.util.Lists;
import com.aldevia.util.UIUtils;
import java.util.ArrayList;
import java.util.Date;

/**
 * List screen for the sets of a training. It shows or hides the start button and the floating add
 * button depending on whether a training is running or an action mode is open.
 */
public class SetsListFragment extends SafeRemoveListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
    private View fabView;
    private View mStartTrainingButton;
    private MenuItem addMenuItem;
    private ActionMode mActionMode;
    private String mTrainingGroupId;

    /**
     * One instance is created per bound row, so each click opens the exercise it was built for.
     */
    private class ShowExerciseDetailClickListener implements View.OnClickListener {
        private String exerciseId;

        public ShowExerciseDetailClickListener(String exerciseId) {
            super();
            this.exerciseId = exerciseId;
        }

        @Override
        public void onClick(View v) {
            mSetListCallback.onExerciseSelected(exerciseId);
        }

    };

    /**
     * Rows are recycled, so every branch sets visibility and background both ways. Leaving one
     * side out would keep stale state from the row that used this view before.
     */
    public void initExerciseItem(final Context context, View view, final SetExercise setExercise,
            boolean selected, String currentSetId) {
        TextView nameView = (TextView) view.findViewById(R.id.repetition_name);
        nameView.setText(setExercise.exerciseName);

        View colorIndicatorButton = view.findViewById(R.id.color_list_button);
        View colorIndicatorStub = view.findViewById(R.id.color_list_button_stub);

        final ImageView rateButton = (ImageView) view.findViewById(R.id.rate_exercise_button);

        View topExerciseLabelContainer = view.findViewById(R.id.exercise_label_panel);

        View executionTechnicContainer = view.findViewById(R.id.exercise_main_info_grope);
        // An empty or null technic hides its whole block instead of showing a blank label.
        if (TextUtils.isEmpty(setExercise.executionTechnic)) {
            executionTechnicContainer.setVisibility(View.GONE);
        } else {
            executionTechnicContainer.setVisibility(View.VISIBLE);
            TextView technicNameView = (TextView) view.findViewById(R.id.execution_technic);
            technicNameView.setText(setExercise.executionTechnic);
        }

        View datailContainer = view.findViewById(R.id.exercise_detail);
        // Without a first image, the pictures, main muscle and rate button are all hidden, so
        // unrated rows cannot be rated from this list.
        if (TextUtils.isEmpty(setExercise.image1)) {
            datailContainer.setVisibility(View.GONE);
            rateButton.setVisibility(View.GONE);
        } else {
            datailContainer.setVisibility(View.VISIBLE);
            rateButton.setVisibility(View.VISIBLE);

            // This is captured when the row is bound. Repeated clicks compute from this value
            // until the row is bound again, for example 1 gives 2 on every click.
            final int rating = setExercise.rating;

            ImageView pic1ImageView = (ImageView) view.findViewById(R.id.exercise_pic_1);
            ImageView pic2ImageView = (ImageView) view.findViewById(R.id.exercise_pic_2);

            UIUtils.startLoadingImage(context, pic1ImageView, setExercise.image1);
            UIUtils.startLoadingImage(context, pic2ImageView, setExercise.image2);

            pic1ImageView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));
            pic2ImageView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));

            TextView muscleTargetedView = (TextView) view.findViewById(R.id.exercise_targeted_main_muscle);
            muscleTargetedView.setText(TrainerContract.Exercises.getMainMuscleResource(setExercise.mainMuscleType));

            // A rating outside 0..2 sets no image, so a recycled row keeps the previous row's
            // icon.
            switch (rating) {
                case 0:
                    rateButton.setImageResource(R.drawable.ic_likenot);
                    break;
                case 1:
                    rateButton.setImageResource(R.drawable.ic_like);
                    break;
                case 2:
                    rateButton.setImageResource(R.drawable.ic_like2);
                    break;
            }

            // Cycles the rating 0 -> 1 -> 2 -> 0
            rateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri exerciseUri = TrainerContract.Exercises.buildExerciseUri(setExercise.exerciseId);

                    // Any rating other than 0 or 1 wraps back to 0, so 2 gives 0.
                    int newRating = 0;
                    if (rating == 0) {
                        newRating = 1;
                    } else if (1 == rating) {
                        newRating = 2;
                    }

                    ContentValues values = new ContentValues();
                    values.put("exercise_rating", newRating);
                    values.put("rating_changed", true);
                    values.put("exercise_last_update_time", new Date().getTime());

                    // The update runs off the main thread and its result is ignored. The row only
                    // changes when the list reloads from the provider.
                    AsyncQueryHandler handler = new AsyncQueryHandler(context.getContentResolver()) {
                    };
                    handler.startUpdate(-1, null, exerciseUri, values, null, null);
                }
            });
        }
        View topContainer = view.findViewById(R.id.repetition_top_container);
        // Only the first row of a group carries the group header. Rows with a key dropset key are
        // titled as a dropset, and all other grouped rows as a superset.
        if (setExercise.firstInGroup) {
            topContainer.setVisibility(View.VISIBLE);
            TextView topBlockTitle = (TextView) view.findViewById(R.id.top_block_title);
            if (TrainerContract.Exercises.isKeyDropsetKey(setExercise.groupId)) {
                topBlockTitle.setText(R.string.key_dropset_title);
            } else {
                topBlockTitle.setText(R.string.superset_title);
            }
        } else {
            topContainer.setVisibility(View.GONE);
        }

        // Grouped rows use the stub indicator and ungrouped rows use the plain one, and exactly
        // one of the two is visible.
        if (!TextUtils.isEmpty(setExercise.groupId)) {
            if (setExercise.firstInGroup) {
                topExerciseLabelContainer.setVisibility(View.VISIBLE);
            } else {
                topExerciseLabelContainer.setVisibility(View.GONE);
            }
            colorIndicatorButton.setVisibility(View.GONE);
            colorIndicatorStub.setVisibility(View.VISIBLE);
            View topClolorIndicator = view.findViewById(R.id.top_color_list_button);
            TextView topTextIndicator = (TextView) view.findViewById(R.id.color_list_button_text_schapped);
            topTextIndicator.setText(setExercise.label);
            if (selected) {
                topClolorIndicator.setVisibility(View.VISIBLE);
            } else {
                topClolorIndicator.setVisibility(View.GONE);
                // When the row is not selected, the background follows this priority: the group of
                // the running training, then marked, then normal.
                if (!TextUtils.isEmpty(setExercise.groupId) && setExercise.groupId.equals(mTrainingGroupId)) {
                    topTextIndicator.setBackgroundResource(R.drawable.btn_square_orange_active);
                } else if (setExercise.marked) {
                    topTextIndicator.setBackgroundResource(R.drawable.btn_square_orange_marked);
                } else {
                    topTextIndicator.setBackgroundResource(R.drawable.btn_square_orange_normal);
                }
            }
        } else {
            topExerciseLabelContainer.setVisibility(View.VISIBLE);
            colorIndicatorButton.setVisibility(View.VISIBLE);
            colorIndicatorStub.setVisibility(View.GONE);
            View clolorIndicator = view.findViewById(R.id.color_indicator);
            TextView textIndicator = (TextView) view.findViewById(R.id.color_list_button_text);
            textIndicator.setText(setExercise.label);
            if (selected) {
                clolorIndicator.setVisibility(View.VISIBLE);
            } else {
                clolorIndicator.setVisibility(View.GONE);
                textIndicator.setBackgroundResource(R.drawable.admin_scoreboards_bt_unselect);
            }
        }

        // Selection also changes the whole row background, not only the indicator.
        View rootFrame = view.findViewById(R.id.repetitions_root_frame);
        if (selected) {
            rootFrame.setBackgroundResource(R.color.bg_exercise_selected);
        } else {
            rootFrame.setBackgroundResource(android.R.color.white);
        }
    }

    /**
     * Unlike showHideFab, this does not check for null: fabView and addMenuItem must both be set
     * before it is called.
     */
    private void hideFab() {
        fabView.setVisibility(View.GONE);
        addMenuItem.setVisible(true);
    }

    /**
     * These are null-checked because this can run before the view or the options menu has been
     * created. A running training or an open action mode hides the add button and start button,
     * and exposes the add menu item instead.
     */
    private void showHideFab() {
        if (UIUtils.isTrainingRunning(getActivity()) || mActionMode != null) {
            if (fabView != null) {
                fabView.setVisibility(View.GONE);
            }
            if (addMenuItem != null) {
                addMenuItem.setVisible(true);
            }
            if (mStartTrainingButton != null) {
                mStartTrainingButton.setVisibility(View.GONE);
            }
        } else {
            if (fabView != null) {
                fabView.setVisibility(View.VISIBLE);
            }
            if (addMenuItem != null) {
                addMenuItem.setVisible(false);
            }
            if (mStartTrainingButton != null) {
                mStartTrainingButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This only adds the update to the batch. The caller must apply the batch, and each operation
     * gets its own timestamp.
     */
    private static void prepareChangingOrder(String repetitionId, long order,
            ArrayList<ContentProviderOperation> batch) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(repetitionId));
        builder.withValue("repetition_order_weight", order);
        builder.withValue("set_last_update_time", new Date().getTime());
        batch.add(builder.build());
    }

    /**
     * Starts nothing when trainingId is empty. It also refuses, with a dialog, while another
     * training is running.
     */
    public static void checkAndStartStraining(final Context context, final String trainingId,
            final String selectedSetId) {
        if (TextUtils.isEmpty(trainingId)) {
            return;
        }
        // Starting the training that is already running again passes this check.
        String currentTrainingOn = TrainingPlayerFragment.getStartedTainingId(context);
        if (!TextUtils.isEmpty(currentTrainingOn) && !trainingId.equals(currentTrainingOn)) {
            AlertDialog.Builder accessDeniedDialog = new AlertDialog.Builder(context);
            accessDeniedDialog.setTitle(context.getString(R.string.training_started_title));
            accessDeniedDialog.setMessage(context.getString(R.string.can_start_one_training));
            accessDeniedDialog.setPositiveButton(context.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            accessDeniedDialog.show();
            return;
        }
        // The completed flag is read asynchronously, and the cursor is closed on every path that
        // has one.
        AsyncQueryHandler handler = new AsyncQueryHandler(context.getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor == null) {
                    return;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                // Any non-zero value counts as completed.
                boolean compleated = cursor.getLong(0) != 0;

                cursor.close();

                // The training is only reopened when it was completed and no particular set was
                // chosen.
                if (!compleated || selectedSetId != null) {
                    return;
                }

                Uri uri = TrainerContract.Trainings.buildTrainingUri(trainingId);

                // A completed training is reopened before it is started again
                ContentValues values = new ContentValues();
                values.put("training_compleated", 0);
                AsyncQueryHandler updateHandler = new AsyncQueryHandler(context.getContentResolver()) {
                };
                updateHandler.startUpdate(-1, null, uri, values, null, null);
            };
        };
        handler.startQuery(-1, null, TrainerContract.Trainings.buildTrainingUri(trainingId),
                new String[] { "training_compleated" }, null, null, null);
    }

    /**
     * Copy dialog for one exercise or one set. Which one depends on COPY_ITEMS, and the target is
     * the given training.
     */
    public static class CopyExerciseDialogFragment extends CopyItemDialogFragment {
        public static String SET_FROM_EXERCISE_TO_PUT_AFTER = "SET_FROM_EXERCISE_TO_PUT_AFTER";
        public static String COPY_ITEMS = "COPY_ITEMS";
        public static int PUT_AFTER_WHOLE_EXERCSE = 0;
        public static int PUT_AFTER_SINGLE_SET = 1;
        public static String PUT_AFTER = "PUT_AFTER";
        private String setFromExerciseToCopy;
        private String trainingToCopyTo;
        private String setFromExerciseToPutAfter;
        private int copyItems;
        private int putAfter;

        /**
         * The copied set id and target training are stored under the provider's column names.
         * onCreateDialog reads them back under the same keys.
         */
        public static CopyExerciseDialogFragment newInstance(int copyItems, String trainingToCopyTo,
                String setFromExerciseToCopy, String setFromExerciseToPutAfter, int putAfter) {
            CopyExerciseDialogFragment f = new CopyExerciseDialogFragment();

            Bundle args = new Bundle();
            args.putInt(COPY_ITEMS, copyItems);
            args.putString("set_repetition_id", setFromExerciseToCopy);
            args.putString("parent_training_id", trainingToCopyTo);
            args.putString(SET_FROM_EXERCISE_TO_PUT_AFTER, setFromExerciseToPutAfter);
            args.putInt(PUT_AFTER, putAfter);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = null;
            // With no arguments, no dialog is built at all.
            if (getArguments() == null) {
                return dialog;
            }

            copyItems = getArguments().getInt(COPY_ITEMS);
            trainingToCopyTo = getArguments().getString("parent_training_id");
            setFromExerciseToCopy = getArguments().getString("set_repetition_id");
            setFromExerciseToPutAfter = getArguments().getString(SET_FROM_EXERCISE_TO_PUT_AFTER);
            putAfter = getArguments().getInt(PUT_AFTER);

            setDialogTitle(R.string.copy_exercise_title);
            setCopyItemToTitle(R.string.copy_to_training_title);
            // 0 asks about the whole exercise and 1 asks about a single set. Any other value skips
            // the unplanned check, so the option keeps its default visibility.
            if (copyItems == 0) {
                new CheckUnplannedSetsInExerciseTask(new CheckUnplannedSetsInExerciseTask.CheckUnplannedSetsInExerciseTaskCallback() {

                    @Override
                    public void onChecked(Boolean hasUnplanned) {
                        if (!isAdded()) {
                            return;
                        }

                        setUnplannedSelectVisabled(hasUnplanned);
                    }
                }).execute(setFromExerciseToCopy);
            } else if (1 == copyItems) {
                // The callback may arrive after the dialog is gone. isAdded is checked before
                // touching the view.
                AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {

                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        if (cursor == null) {
                            return;
                        }
                        boolean hasUnplanned = false;
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            return;
                        }
                        // The set counts as unplanned only when the column equals this exact code.
                        hasUnplanned = cursor.getInt(0) == CreateNewRepetitionActivity.UNPLANNED_HELP_CODE;
                        cursor.close();

                        if (!isAdded()) {
                            return;
                        }

                        setUnplannedSelectVisabled(hasUnplanned);
                    }
                };
                handler.startQuery(-1, null,
                        TrainerContract.TrainingSets.buildSetRepetitonUri(setFromExerciseToCopy),
                        new String[] { "unplanned" }, null, null, null);

            }

            // The parent dialog must be built before its radio buttons and name view can be
            // changed.
            dialog = super.onCreateDialog(savedInstanceState);
            setRadioToNextViewEnabled(!TextUtils.isEmpty(setFromExerciseToPutAfter));
            hideNameView();
            return dialog;
        }

        @Override
        public void onPositiveButtonClicked(String nameText, int copyMode, int getDataFrom, int unplanned) {
            // Only copy mode 0 is remapped by putAfter: whole exercise gives 0 and single set
            // gives 3. Other modes, and unknown putAfter values, pass through unchanged.
            int copyModeForTask = copyMode;
            if (copyMode == 0) {
                if (PUT_AFTER_WHOLE_EXERCSE == putAfter) {
                    copyModeForTask = 0;
                } else if (PUT_AFTER_SINGLE_SET == putAfter) {
                    copyModeForTask = 3;
                }
            }
            new CopyExerciseTask(copyModeForTask, copyItems, getDataFrom, unplanned, null)
                    .execute(setFromExerciseToCopy, trainingToCopyTo, setFromExerciseToPutAfter);
        }
    }

    /**
     * Rebuilds the temporary training as a copy of the exercise, or of the whole group, that
     * contains mRepetitionId in training mTrainingId.
     */
    public static class CopyExerciseToTempTrainingTask extends AsyncTask<String, Integer, Boolean> {
        private interface RepetitionQuery {
            /**
             * The code reads columns by position: 0 id, 1 exercise, 42 update time, 43 group and
             * 45 technic. Reordering this list breaks those reads.
             */
            String[] PROJECTION = { "set_repetition_id", "set_exercise_id", "training_projectile_weight",
                    "repetitions_number", "forced_repetitions_number", "negative_repetitions_number",
                    "max_positive_reps", "max_forced_reps", "max_negative_reps", "rest_before", "execution_time",
                    "working_set", "tempo", "on_time", "parent_training_id", "repetition_function_flag",
                    "repetition_function_text", "repetition_order_weight", "repetition_deleted",
                    "repetition_compleated", "repetition_rest_started_time", "repetition_started_time",
                    "repetition_compleated_time", "planned_training_projectile_weight", "planned_repetitions_number",
                    "planned_forced_repetitions_number", "planned_negative_repetitions_number", "planned_rest_before",
                    "planned_execution_time", "old_training_projectile_weight", "old_repetitions_number",
                    "old_forced_repetitions_number", "old_negative_repetitions_number", "old_max_positive_reps",
                    "old_max_forced_reps", "old_max_negative_reps", "old_rest_before", "old_execution_time",
                    "old_working_set", "old_tempo", "old_on_time", "has_changes", "set_last_update_time", "group_id",
                    "unplanned", "execution_technic" };
        }

        private CopyExerciseTaskTaskCallback callback;
        private Context mContext;
        private String mTrainingId;
        private String mRepetitionId;
        public static String COPY_PREFIX = "copy";

        public interface CopyExerciseTaskTaskCallback {
            public void onExerciseCopied(Boolean result);
        }

        public CopyExerciseToTempTrainingTask(Context context, String trainingId, String repetitionId,
                CopyExerciseTaskTaskCallback callback) {
            mContext = context;
            mTrainingId = trainingId;
            mRepetitionId = repetitionId;
            this.callback = callback;
        }

        /**
         * Returns false when the training has no live sets, when nothing was copied, or on any
         * exception, including a null cursor.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                final ContentResolver cr = mContext.getContentResolver();
                ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
                ContentProviderOperation.Builder builder = null;

                // clear original temp training
                builder = ContentProviderOperation.newDelete(TrainerContract.TrainingSets.CONTENT_URI);
                // This runs in its own batch before the query, so the old temp rows are gone
                // before the copies with the same training code are inserted.
                builder.withSelection("parent_training_id=?", new String[] { "TEMP_TRAINING_CODE" });
                batch.add(builder.build());

                cr.applyBatch("com.aldevia", batch);

                batch = Lists.newArrayList();

                // Deleted sets are skipped, and the order weight defines what counts as
                // consecutive.
                Cursor cursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI, RepetitionQuery.PROJECTION,
                        "parent_training_id=? AND repetition_deleted=?",
                        new String[] { mTrainingId, "0" }, "repetition_order_weight ASC");
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return false;
                }

                // define group to copy from the start.
                String exerciseId = cursor.getString(1);
                // repetitionId tracks the first set of the current run. A run is consecutive rows
                // with the same exercise and technic.
                String repetitionId = cursor.getString(0);
                String groupId = null;
                String executionTechnic = cursor.getString(45);
                // This stops at the selected set. At that point repetitionId is the start of its
                // run and groupId is its group.
                while (!cursor.isAfterLast()) {
                    if (!exerciseId.equals(cursor.getString(1))
                            || !TextUtils.equals(executionTechnic, cursor.getString(45))) {
                        exerciseId = cursor.getString(1);
                        repetitionId = cursor.getString(0);
                        executionTechnic = cursor.getString(45);
                    }
                    if (mRepetitionId.equals(cursor.getString(0))) {
                        groupId = cursor.getString(43);
                        break;
                    }
                    cursor.moveToNext();
                }

                if (TextUtils.isEmpty(groupId)) { // we dont have group on top - simple exercise
                    // move to first set of selected exercise
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast() && !repetitionId.equals(cursor.getString(0))) {
                        cursor.moveToNext();
                    }

                    // The copy stops at the first row that changes exercise or technic, or that
                    // belongs to a group.
                    while (!cursor.isAfterLast() && exerciseId.equals(cursor.getString(1))
                            && TextUtils.isEmpty(cursor.getString(43))
                            && TextUtils.equals(executionTechnic, cursor.getString(45))) {
                        ProgramsHandler.parseRepetition(createSet(cursor), cr, batch);

                        cursor.moveToNext();
                    }
                } else {
                    // move to first set with this group
                    cursor.moveToFirst();
                    // The copy starts at the first row of the group, even when the selected set is
                    // further down.
                    while (!cursor.isAfterLast() && !groupId.equals(cursor.getString(43))) {
                        cursor.moveToNext();
                    }

                    // Only consecutive rows of the group are copied. A later row with the same
                    // group after a gap is not included.
                    while (!cursor.isAfterLast() && groupId.equals(cursor.getString(43))) {
                        ProgramsHandler.parseRepetition(createSet(cursor), cr, batch);
                        cursor.moveToNext();
                    }
                }

                cursor.close();

                // An empty batch means nothing matched, which is reported as a failure.
                if (!batch.isEmpty()) {
                    cr.applyBatch("com.aldevia", batch);
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Errors are only logged, and the caller sees false.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Builds a copy of the current cursor row that belongs to the temp training.
         */
        private TrainingSet createSet(Cursor cursor) {
            TrainingSet set = new TrainingSet();
            set.id = cursor.getString(0);
            set.exerciseId = cursor.getString(1);
            set.projectileWeight = cursor.getString(2);
            set.repetitionsNumber = cursor.getString(3);
            set.forcedNumber = cursor.getString(4);
            set.negativeNumber = cursor.getString(5);
            set.maxPositiveReps = cursor.getString(6);
            set.maxForcedReps = cursor.getString(7);
            set.maxNegativeReps = cursor.getString(8);
            set.restBefore = cursor.getString(9);
            set.executionTime = cursor.getString(10);
            set.workingSet = cursor.getString(11);
            set.tempo = cursor.getString(12);
            set.onTime = cursor.getString(13);
            set.trainingId = cursor.getString(14);
            set.functionFlag = cursor.getString(15);
            set.functionText = cursor.getString(16);
            set.orderWeight = cursor.getString(17);
            set.deleted = cursor.getString(18);
            set.compleated = cursor.getString(19);
            set.restStartedTime = cursor.getString(20);
            set.startedTime = cursor.getString(21);
            set.compleatedTime = cursor.getString(22);
            set.plannedProjectileWeight = cursor.getString(23);
            set.plannedRepetitionsNumber = cursor.getString(24);
            set.plannedForcedRepetitionsNumber = cursor.getString(25);
            set.plannedNegativeRepetitionsNumber = cursor.getString(26);
            set.plannedRestBefore = cursor.getString(27);
            set.plannedExecutionTime = cursor.getString(28);
            set.oldProjectileWeight = cursor.getString(29);
            set.oldRepetitionsNumber = cursor.getString(30);
            set.oldForcedNumber = cursor.getString(31);
            set.oldNegativeNumber = cursor.getString(32);
            set.oldMaxPositiveReps = cursor.getString(33);
            set.oldMaxForcedReps = cursor.getString(34);
            set.oldMaxNegativeReps = cursor.getString(35);
            set.oldRestBefore = cursor.getString(36);
            set.oldExecutionTime = cursor.getString(37);
            set.oldWorkingSet = cursor.getString(38);
            set.oldTempo = cursor.getString(39);
            set.oldOnTime = cursor.getString(40);
            set.hasChanges = cursor.getString(41);
            set.groupId = cursor.getString(43);
            set.unplanned = cursor.getString(44);
            set.executionTechnic = cursor.getString(45);
            // This value is overwritten below with the current time.
            set.lastUpdateTime = cursor.getLong(42);

            long time = new Date().getTime();
            // The prefix keeps each copy's id distinct from its source set, for example id 17
            // becomes copy17.
            set.id = COPY_PREFIX + set.id;
            set.trainingId = "TEMP_TRAINING_CODE";
            set.lastUpdateTime = time;
            return set;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onExerciseCopied(result);
            }
        };
    }
}
