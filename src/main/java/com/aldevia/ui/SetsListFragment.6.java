package com.aldevia.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lists the sets of a training and lets them be expanded, selected, edited or used to start a
 * training. Data arrives through a loader.
 */
public class SetsListFragment extends SafeRemoveListFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LogUtils.makeLogTag(SetsListFragment.class);
    private ActionMode mActionMode;
    /**
     * Column values of the long-clicked set, keyed by column index. Keys 52, 53 and 54 hold the
     * weight range bounds and the group flag.
     */
    private SparseArray<String> mLongClickedItemData;
    private String mSelectedId;
    private View mSelectedView;
    private SetListCallback mSetListCallback;
    private Uri mSetsUri;
    private boolean mShowSelectedItems;
    private String mTrainingRepetitionId;
    /**
     * Ids of sets checked while an action mode is active.
     */
    private Set<String> mSelectedSets = new HashSet<String>();
    /**
     * Unit passed to the edit dialog and the row renderer. It may be null.
     */
    private String mTrainingProgramUnit = null;

    // Number shown for a set inside its group and whether the set is marked
    private static class MarkedSets {
        int setScreenNumber;
        boolean marked;
        /**
         * Passed on to SetRepetition for the first set of a group.
         */
        boolean firstInGroup;

        public MarkedSets(int setScreenNumber, boolean marked, boolean firstInGroup) {
            this.setScreenNumber = setScreenNumber;
            this.marked = marked;
            this.firstInGroup = firstInGroup;
        }
    }

    private class MyRepetitionsAdapter extends CursorAdapter {
        /**
         * Holds the repetition ids whose detail section is expanded. Because it is keyed by id and
         * not by position, the state survives view recycling and cursor reloads.
         */
        Set<String> openedKeys = new HashSet<String>();
        /**
         * Keyed by repetition id. A set without an entry is treated as ungrouped: it shows the
         * extra button and no group number.
         */
        Map<String, MarkedSets> markedSets = new HashMap<String, MarkedSets>();
        Map<String, String> setLabels = new HashMap<String, String>();

        public MyRepetitionsAdapter(Context context) {
            // The adapter starts without a cursor. Flags 0 mean the adapter registers no content
            // observer of its own, so new data only arrives when a cursor is supplied to it.
            super(context, null, 0);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // The list treats no row as enabled. All clicks come from the listeners that bindView
            // installs on the child views.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Passing the parent with attachToRoot false keeps the layout params from the XML
            // while leaving it to the list to add the view.
            View view = getActivity().getLayoutInflater().inflate(R.layout.sets_list_item_container, parent, false);
            // Views are looked up once per inflated row and cached in the tag, so rebinding needs
            // no findViewById calls.
            SetViewHolder viewHolder = new SetViewHolder();
            viewHolder.primaryTouchTargetView = view.findViewById(R.id.primary_touch_target);
            viewHolder.moreButton = (ImageView) view.findViewById(R.id.more_new_button);
            viewHolder.extraButton = (ImageButton) view.findViewById(R.id.extra_button);
            viewHolder.groupedNumberView = (TextView) view.findViewById(R.id.grouped_number);
            viewHolder.enterGroupResults = view.findViewById(R.id.grouped_number_click_link_view);
            viewHolder.colorIndicatorButton = view.findViewById(R.id.color_indicator_container);
            viewHolder.projectileWeightView = (TextView) view.findViewById(R.id.projectile_weight);
            viewHolder.repsNumberView = (TextView) view.findViewById(R.id.repetitions_number);
            viewHolder.detailProjectileWeightContainerView = view.findViewById(R.id.repetition_projectile_weight_detail_container);
            viewHolder.detailProjectileWeightView = (TextView) view.findViewById(R.id.repetition_projectile_weight_detail);
            viewHolder.detailPositiveRepsNumberContainerView = view.findViewById(R.id.repetition_positive_reps_number_detail_container);
            viewHolder.detailPositiveRepsNumberView = (TextView) view.findViewById(R.id.repetition_positive_reps_number_detail);
            viewHolder.detailForcedRepsNumberContainerView = view.findViewById(R.id.repetition_forced_reps_number_detail_container);
            viewHolder.detailForcedRepsNumberView = (TextView) view.findViewById(R.id.repetition_forced_reps_number_detail);
            viewHolder.detailNegativeRepsNumberContainerView = view.findViewById(R.id.repetition_negative_reps_number_detail_container);
            viewHolder.detailNegativeRepsNumberView = (TextView) view.findViewById(R.id.repetition_negative_reps_number_detail);
            viewHolder.detailRestTimeView = (TextView) view.findViewById(R.id.repetition_rest_time_detail);
            viewHolder.detailExecutionTimeContainerView = view.findViewById(R.id.repetition_execution_time_detail_container);
            viewHolder.detailExecutionTimeView = (TextView) view.findViewById(R.id.repetition_execution_time_detail);
            viewHolder.detailTonnageContainerView = view.findViewById(R.id.repetition_tonnage_detail_container);
            viewHolder.detailTonnageView = (TextView) view.findViewById(R.id.repetition_tonnage_detail);
            viewHolder.detailTempoContainerView = view.findViewById(R.id.repetition_tempo_detail_container);
            viewHolder.detailTempoView = (TextView) view.findViewById(R.id.repetition_tempo_detail);
            viewHolder.detailTempoInfoView = view.findViewById(R.id.repetition_tempo_info);
            viewHolder.setInfoView = (TextView) view.findViewById(R.id.set_info);
            viewHolder.moreContainer = view.findViewById(R.id.content_more);
            viewHolder.moreButtonContainer = view.findViewById(R.id.more_button_container);
            viewHolder.twoHandedInfoView = view.findViewById(R.id.two_handed_view);
            viewHolder.progresslabelView = view.findViewById(R.id.repetition_progress_label);
            viewHolder.changeslabelView = view.findViewById(R.id.repetition_edits_label);
            viewHolder.infolabelView = view.findViewById(R.id.repetition_oldinfo_label);
            // This uses the same id as primaryTouchTargetView, so both fields refer to one view.
            viewHolder.rootFrame = view.findViewById(R.id.primary_touch_target);
            viewHolder.textIndicator = (TextView) view.findViewById(R.id.color_checked_indicator);
            viewHolder.colorIndicator = view.findViewById(R.id.color_indicator);
            viewHolder.moreContainerTitle = (TextView) view.findViewById(R.id.repetition_more_title);
            viewHolder.lessContainerNumbers = view.findViewById(R.id.content_less_numbers);
            viewHolder.lessContainerText = view.findViewById(R.id.content_less_text);
            viewHolder.projectileWeightLabel = (TextView) view.findViewById(R.id.projectile_weight_label);
            viewHolder.repetitionsNumberLabel = (TextView) view.findViewById(R.id.repetitions_number_label);
            viewHolder.detailProjectileWeightTitle = (TextView) view.findViewById(R.id.repetition_projectile_weight_detail_title);
            viewHolder.detailProjectileWeightComparison = (TextView) view.findViewById(R.id.repetition_projectile_weight_detail_previous);
            viewHolder.detailPositiveRepsNumberComparison = (TextView) view.findViewById(R.id.repetition_positive_reps_number_detail_previous);
            viewHolder.detailTempoComparison = (TextView) view.findViewById(R.id.repetition_tempo_detail_previous);
            viewHolder.detailRestTimeComparison = (TextView) view.findViewById(R.id.repetition_rest_time_detail_previous);
            viewHolder.detailExecutionTimeComparison = (TextView) view.findViewById(R.id.repetition_execution_time_detail_previous);
            viewHolder.detailForcedRepsNumberText = (TextView) view.findViewById(R.id.repetition_forced_reps_number_detail_txt);
            viewHolder.detailForcedRepsNumberComparison = (TextView) view.findViewById(R.id.repetition_forced_reps_number_detail_previous);
            viewHolder.detailNegativeRepsNumberText = (TextView) view.findViewById(R.id.repetition_negative_reps_number_detail_txt);
            viewHolder.detailNegativeRepsNumberComparison = (TextView) view.findViewById(R.id.repetition_negative_reps_number_detail_previous);
            viewHolder.detailTonnageText = (TextView) view.findViewById(R.id.repetition_tonnage_detail_txt);
            viewHolder.detailTonnageComparison = (TextView) view.findViewById(R.id.repetition_tonnage_detail_previous);
            viewHolder.setInfoContainer = view.findViewById(R.id.set_info_container);
            viewHolder.showHidePlan = (TextView) view.findViewById(R.id.showHidePlan);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final SetViewHolder viewHolder = (SetViewHolder) view.getTag();

            // Columns are read by position, so these indexes must follow the loader's projection
            // order exactly. Reordering the projection silently shifts every value read here.
            final String repetitionId = cursor.getString(1);
            final String exerciseId = cursor.getString(2);
            final float weight = cursor.getFloat(5);
            final int positiveRepsNumber = cursor.getInt(6);
            final int forcedRepsNumber = cursor.getInt(7);
            final int negativeRepsNumber = cursor.getInt(8);
            final long rest = cursor.getLong(9);
            final long executionTime = cursor.getLong(10);
            final float plannedWeight = cursor.getFloat(12);
            final int plannedPositiveRepsNumber = cursor.getInt(13);
            final int plannedForcedRepsNumber = cursor.getInt(14);
            final int plannedNegativeRepsNumber = cursor.getInt(15);
            final long plannedRest = cursor.getLong(16);
            final long plannedExecutionTime = cursor.getLong(17);

            final String equipmentType = cursor.getString(19);

            final long weightOrderingIndex = cursor.getLong(11);

            final boolean supportsReps = cursor.getInt(29) == 1;
            final String tempo = cursor.getString(23);
            final boolean onTime = cursor.getInt(24) == 1;
            cursor.getLong(26);
            final long updated = cursor.getLong(27);
            final boolean done = cursor.getInt(25) == 1;
            cursor.getInt(28);
            final boolean maxPositiveReps = cursor.getInt(30) == 1;
            final boolean maxForcedReps = cursor.getInt(31) == 1;
            final boolean maxNegativeReps = cursor.getInt(32) == 1;
            final String groupId = cursor.getString(33);
            final boolean twoHanded = cursor.getInt(34) == 1;

            final boolean unplanned = cursor.getInt(35) == 1;

            final String setInfo = cursor.getString(49);
            final String executionTechnic = cursor.getString(50);

            final float oldWeight = cursor.getFloat(36);
            final int oldPositiveRepsNumber = cursor.getInt(37);
            final int oldForcedRepsNumber = cursor.getInt(38);
            final int oldNegativeRepsNumber = cursor.getInt(39);
            final boolean oldMaxPositiveReps = cursor.getInt(40) == 1;
            final boolean oldMaxForcedReps = cursor.getInt(41) == 1;
            final boolean oldMaxNegativeReps = cursor.getInt(42) == 1;
            final long oldRest = cursor.getLong(43);
            final long oldExecutionTime = cursor.getLong(44);
            final String oldTempo = cursor.getString(46);
            final boolean oldOnTime = cursor.getInt(47) == 1;
            final boolean hasChanges = cursor.getInt(48) == 1;

            final boolean detailOpened = openedKeys.contains(repetitionId);
            if (detailOpened) {
                // Listeners are replaced on every bind because the view may be showing a different
                // row. notifyDataSetChanged rebinds all rows, so the button and the details follow
                // the new state.
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openedKeys.remove(repetitionId);
                        notifyDataSetChanged();
                    }

                });
            } else {
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openedKeys.add(repetitionId);
                        notifyDataSetChanged();
                    }
                });
            }

            // Rows are recycled, so a long-click listener left over from another row must be
            // cleared before the branches below decide whether to set one.
            viewHolder.primaryTouchTargetView.setOnLongClickListener(null); // default is no listener - it is added below if needed

            boolean firstInGroup = false;
            MarkedSets ms = markedSets.get(repetitionId);
            if (ms != null) {
                firstInGroup = ms.firstInGroup;
                // Inside action mode, the first set of the long-clicked group swaps its number for
                // a link that opens the results dialog, but only when entry 54 of the long-click
                // data is "true". The "" defaults keep a missing entry from causing a null
                // dereference.
                if (mLongClickedItemData != null && mActionMode != null && mLongClickedItemData.get(33, "").equals(groupId)
                        && mLongClickedItemData.get(54, "").equals("true")) {
                    viewHolder.groupedNumberView.setVisibility(View.GONE);
                    viewHolder.extraButton.setVisibility(View.GONE);
                    viewHolder.enterGroupResults.setVisibility(View.VISIBLE);
                    final boolean finalDone = done;
                    final boolean finalOnTime = onTime;
                    viewHolder.enterGroupResults.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            // Any dialog already shown under the same tag is removed in the same
                            // transaction, so at most one edit dialog exists. Adding to the back
                            // stack lets Back dismiss it.
                            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editRepetitionResultsDialogFragment");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);

                            // A finished set is edited from its actual results; an unfinished one
                            // starts from its planned values.
                            if (finalDone) {
                                EditRepetitionFinishedDialogFragment newFragment = EditRepetitionFinishedDialogFragment.newInstance(repetitionId, weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber, rest, executionTime, finalOnTime, equipmentType, updated, exerciseId, false, mTrainingProgramUnit, setInfo, executionTechnic);
                                // Request code 1 routes the dialog's result back to this fragment.
                                newFragment.setTargetFragment(SetsListFragment.this, 1);
                                newFragment.show(ft, "editRepetitionResultsDialogFragment");
                            } else {
                                // Planned rest and execution time are multiplied by 1000 so they
                                // match the unit of the actual times passed in the done branch.
                                // For example, a planned rest of 90 is passed as 90000.
                                EditRepetitionFinishedDialogFragment newFragment = EditRepetitionFinishedDialogFragment.newInstance(repetitionId, plannedWeight, plannedPositiveRepsNumber, plannedForcedRepsNumber, plannedNegativeRepsNumber, plannedRest * 1000, plannedExecutionTime * 1000, finalOnTime, equipmentType, updated, exerciseId, false, mTrainingProgramUnit, setInfo, executionTechnic);
                                newFragment.setTargetFragment(SetsListFragment.this, 1);
                                newFragment.show(ft, "editRepetitionResultsDialogFragment");
                            }
                        }
                    });
                } else {
                    viewHolder.groupedNumberView.setVisibility(View.VISIBLE);
                    viewHolder.extraButton.setVisibility(View.GONE);
                    viewHolder.enterGroupResults.setVisibility(View.GONE);
                    viewHolder.groupedNumberView.setText(Integer.toString(ms.setScreenNumber));
                    if (ms.marked) {
                        viewHolder.groupedNumberView.setTextColor(context.getResources().getColor(R.color.cyan_1));
                    } else {
                        viewHolder.groupedNumberView.setTextColor(context.getResources().getColor(R.color.slate_7));
                    }
                }
            } else {
                viewHolder.groupedNumberView.setVisibility(View.GONE);
                viewHolder.extraButton.setVisibility(View.VISIBLE);
                viewHolder.enterGroupResults.setVisibility(View.GONE);
            }

            SetRepetition setRepetition = new SetRepetition(done,
                    repetitionId, exerciseId, plannedWeight, plannedPositiveRepsNumber, plannedForcedRepsNumber, plannedNegativeRepsNumber, weight,
                    positiveRepsNumber, forcedRepsNumber, negativeRepsNumber, maxPositiveReps, maxForcedReps, maxNegativeReps, plannedRest, rest, plannedExecutionTime, executionTime, onTime, equipmentType,
                    updated, tempo, supportsReps, groupId, firstInGroup, twoHanded, oldWeight, oldPositiveRepsNumber, oldForcedRepsNumber,
                    oldNegativeRepsNumber, oldMaxPositiveReps, oldMaxForcedReps, oldMaxNegativeReps, oldRest, oldExecutionTime, oldTempo, oldOnTime, hasChanges, unplanned, setInfo, executionTechnic);

            String groupIdLong = null;
            if (mLongClickedItemData != null) {
                groupIdLong = mLongClickedItemData.get(33);
            }
            String exerciseIdLong = null;
            if (mLongClickedItemData != null) {
                exerciseIdLong = mLongClickedItemData.get(2);
            }
            long minWeight = -1;
            if (mLongClickedItemData != null) {
                // Without bounds in the long-click data, the range stays -1..-1. The weight
                // condition then only matches a row whose ordering index is -1. With bounds 3 and
                // 5, indexes 3, 4 and 5 match.
                minWeight = Long.valueOf(mLongClickedItemData.get(52, "-1"));
            }
            long maxWeight = -1;
            if (mLongClickedItemData != null) {
                maxWeight = Long.valueOf(mLongClickedItemData.get(53, "-1"));
            }
            boolean longclicked = markedSets.containsKey(repetitionId);
            setRepetition.marked = ms != null ? ms.marked : false;
            // While an action mode is open, rows related to the long-clicked set are drawn as
            // checked and lose their edit listeners, so no second selection can start from them. A
            // row is related if it is in the same group, or if it has the same exercise with a
            // weight ordering index inside the inclusive range. Entry 0 must be non-empty for any
            // of this to apply.
            if (mLongClickedItemData != null && mActionMode != null && !mLongClickedItemData.get(0, "").equals("") &&
                    ((groupId != null && groupId.equals(groupIdLong)) || (exerciseId.equals(exerciseIdLong) &&
                            weightOrderingIndex >= minWeight && weightOrderingIndex <= maxWeight))) {
                initRepetitionItem(getActivity(), viewHolder, setRepetition, mTrainingProgramUnit, detailOpened, repetitionId.equals(mTrainingRepetitionId), true, false, setLabels.get(repetitionId), true);
                viewHolder.colorIndicatorButton.setOnClickListener(null);
                viewHolder.primaryTouchTargetView.setOnLongClickListener(null);
            } else {
                // Checked marks only appear while an action mode is active. Otherwise stale ids in
                // mSelectedSets have no visible effect.
                boolean checked = mActionMode != null ? mSelectedSets.contains(repetitionId) : false;
                initRepetitionItem(getActivity(), viewHolder, setRepetition, mTrainingProgramUnit, detailOpened, repetitionId.equals(mTrainingRepetitionId), checked, checked, setLabels.get(repetitionId), true);
                viewHolder.colorIndicatorButton.setOnClickListener(new SetEditModeOptionsClickListener(setRepetition));
                viewHolder.primaryTouchTargetView.setOnLongClickListener(new SetEditModeOptionsClickListener(setRepetition));
            }

            // The layout may lack the extra button, so it is only wired when present.
            if (viewHolder.extraButton != null) {
                final boolean finalUnplanned = unplanned;
                final boolean finalDone1 = done;
                final boolean finalOnTime1 = onTime;
                viewHolder.extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(getActivity(), view);
                        MenuInflater inflater = popup.getMenuInflater();
                        // Unplanned sets get their own menu resource.
                        if (finalUnplanned) {
                            inflater.inflate(R.menu.set_extra_button_actions_unplanned, popup.getMenu());
                        } else {
                            inflater.inflate(R.menu.set_extra_button_actions, popup.getMenu());
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                boolean res = false;
                                switch (item.getItemId()) {
                                    case R.id.action_edit:

                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editRepetitionResultsDialogFragment");
                                        if (prev != null) {
                                            ft.remove(prev);
                                        }
                                        ft.addToBackStack(null);

                                        if (finalDone1) {
                                            EditRepetitionFinishedDialogFragment newFragment = EditRepetitionFinishedDialogFragment.newInstance(repetitionId, weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber, rest, executionTime, finalOnTime1, equipmentType, updated, exerciseId, false, mTrainingProgramUnit, setInfo, executionTechnic);
                                            newFragment.setTargetFragment(SetsListFragment.this, 1);
                                            newFragment.show(ft, "editRepetitionResultsDialogFragment");
                                        } else {
                                            EditRepetitionFinishedDialogFragment newFragment = EditRepetitionFinishedDialogFragment.newInstance(repetitionId, plannedWeight, plannedPositiveRepsNumber, plannedForcedRepsNumber, plannedNegativeRepsNumber, plannedRest * 1000, plannedExecutionTime * 1000, finalOnTime1, equipmentType, updated, exerciseId, false, mTrainingProgramUnit, setInfo, executionTechnic);
                                            newFragment.setTargetFragment(SetsListFragment.this, 1);
                                            newFragment.show(ft, "editRepetitionResultsDialogFragment");
                                        }


                                        res = true;
                                        break;
                                    case R.id.action_train:
                                        // Check if we can start a training and start it
                                        String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
                                        checkAndStartStraining(getActivity(), trainingId, repetitionId);
                                        res = true;
                                        break;
                                    default:
                                        // An unhandled item returns false, which leaves the event
                                        // to the popup's default handling.
                                        LogUtils.LOGW(TAG, "Unknown action taken");
                                        break;
                                }
                                return res;
                            }
                        });
                        popup.show();
                    }
                });
            }
            viewHolder.primaryTouchTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {


                    // Selection is tracked only in this mode, with at most one view activated at a
                    // time. Selecting a new row deactivates the previous one first.
                    if (mShowSelectedItems) {
                        // mSelectedView compares the view object itself, not the row. mSelectedId
                        // keeps the repetition id so the selection can be told apart from the
                        // recycled view.
                        if (viewHolder.primaryTouchTargetView == mSelectedView) {
                            // Same view clicked again, deselect it
                            UIUtils.setActivatedCompat(viewHolder.primaryTouchTargetView, false);
                            mSelectedView = null;
                            mSelectedId = null;
                            // When mShowSelectedItems is true, mSetListCallback must be set,
                            // because it is called without a null check.
                            mSetListCallback.onExerciseUnSelected();
                        } else {
                            if (mSelectedView != null) {
                                UIUtils.setActivatedCompat(mSelectedView, false);
                            }
                            mSelectedView = viewHolder.primaryTouchTargetView;
                            mSelectedId = repetitionId;
                            UIUtils.setActivatedCompat(viewHolder.primaryTouchTargetView, true);
                            mSetListCallback.onExerciseSelected(exerciseId);
                        }
                    }
                }
            });

        }

    }
}
