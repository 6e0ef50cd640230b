package com.aldevia.ui;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.phone.EditTrainingExerciseActivity;
import com.aldevia.ui.phone.EditTrainingSupersetActivity;
import com.aldevia.ui.widget.BaseSectionedListAdapter;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * List of the sets of one training, grouped into one section per exercise. It reacts to preference
 * changes and loads its rows through a cursor loader.
 */
public class SetsListFragment extends SafeRemoveListFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private ActionMode mActionMode;
	private SetsSectionedListAdapter mAdapter;

	private Uri mSetsUri;
	
	private static final String TAG = LogUtils.makeLogTag(SetsListFragment.class);
	private Set<String> mSelectedSets = new HashSet<String>();
	/**
	 * Values of the long-clicked row, keyed by column index in SetsQuery.PROJECTION. The action
	 * callback reads it without a null check, so it must be filled before an action mode starts.
	 */
	private SparseArray<String> mLongClickedItemData;
	/**
	 * Stays null until assigned. It is passed on as the weight unit to the new-repetition dialog
	 * and the edit activities.
	 */
	private String mTrainingProgramUnit = null;

	/**
	 * Column order is relied on by index elsewhere (for example 1, 2, 19, 29, 33 and 50 in the
	 * action callback). New columns belong at the end, or every index must be updated.
	 */
	private interface SetsQuery {
		String[] PROJECTION = { "_id", //0
				"set_repetition_id", //1,
				"set_exercise_id", //2,
				"exercise_name_localized", //3,
				"user_exercise_name", //4,
				"training_projectile_weight", //5,
				"repetitions_number", //6,
				"forced_repetitions_number", //7,
				"negative_repetitions_number", //8,
				"rest_before", //9,
				"execution_time", //10,
				"repetition_order_weight", //11,
				"planned_training_projectile_weight", //12,
				"planned_repetitions_number", //13,
				"planned_forced_repetitions_number", //14,
				"planned_negative_repetitions_number", //15,
				"planned_rest_before", //16,
				"planned_execution_time", //17,
				"main_muscle_type", //18,
				"equipment_type", //19,
				"exercise_rating", //20,
				"images_small", //21,
				"images_small_2", //22,
				"tempo", //23,
				"on_time", //24,
				"repetition_compleated", //25,
				"repetition_started_time", //26,
				"repetition_compleated_time", //27,
				"working_set", //28,
				"repetitions_suported", //29,
				"max_positive_reps", //30,
				"max_forced_reps", //31,
				"max_negative_reps", //32,
				"group_id", //33,
				"two_handed", //34,
				"unplanned", //35
				"old_training_projectile_weight", //36,
				"old_repetitions_number", //37,
				"old_forced_repetitions_number", //38,
				"old_negative_repetitions_number", //39,
				"old_max_positive_reps", //40,
				"old_max_forced_reps", //41,
				"old_max_negative_reps", //42,
				"old_rest_before", //43,
				"old_execution_time", //44,
				"old_working_set", //45
				"old_tempo", //46
				"old_on_time", //47
				"has_changes", //48
				"repetition_function_text", //49
				"execution_technic" //50
				};
	}

	/**
	 * Header section of one exercise in the sets list
	 *
	 */
	public static class SetSection implements BaseSectionedListAdapter.Section {

		CharSequence title;
		public String sectionLabel;
		public String exerciseId;
		int sectionedPosition;
		int firstPosition;
		public String sectionId;
		public String muscleTargeted;
		public String equipmentType;
		public String imagesSmall;
		public String imagesSmall2;
		public String firstRepetitionId;

		public int rating;
		public boolean repetitionsSupported;

		public String groupId;

		public boolean firstInGroup;

		public long minOrderWeight;

		public long maxOrderWeight;

		public boolean marked;

		public String executionTechnic;

		/**
		 * sectionedPosition is not set here and stays 0 until the adapter calls
		 * setSectionedPosition.
		 */
		public SetSection(int firstPosition, CharSequence title,
				String sectionId, String exerciseId, String firstRepetitionId,
				String imagesSmall, String imagesSmall2, String muscleTargeted,
				String equipmentType, int rating, boolean repetitionsSupported,
				String groupId, boolean firstInGroup, boolean marked,
				long minOrderWeight, long maxOrderWeight, String sectionLabel, String executionTechnic) {
			super();
			this.firstPosition = firstPosition;
			this.title = title;
			this.sectionId = sectionId;
			this.exerciseId = exerciseId;
			this.firstRepetitionId = firstRepetitionId;
			this.imagesSmall = imagesSmall;
			this.imagesSmall2 = imagesSmall2;
			this.muscleTargeted = muscleTargeted;
			this.equipmentType = equipmentType;
			this.rating = rating;
			this.repetitionsSupported = repetitionsSupported;
			this.groupId = groupId;
			this.firstInGroup = firstInGroup;
			this.marked = marked;
			this.minOrderWeight = minOrderWeight;
			this.maxOrderWeight = maxOrderWeight;
			this.sectionLabel = sectionLabel;
			this.executionTechnic = executionTechnic;
		}

		@Override
		public CharSequence getTitle() {
			return title;
		}

		@Override
		public int getFirstPosition() {
			return firstPosition;
		}

		@Override
		public int getSectionedPosition() {
			return sectionedPosition;
		}

		@Override
		public void setSectionedPosition(int sectionedPosition) {
			this.sectionedPosition = sectionedPosition;

		}
	}

	/**
	 * Caches the views of one set row, so they are looked up only once per row view.
	 */
	public static class SetViewHolder {
		public View changeslabelView;
		public View colorIndicator;
		public View colorIndicatorButton;
		public TextView detailExecutionTimeComparison;
		public View detailExecutionTimeContainerView;
		public TextView detailExecutionTimeView;
		public TextView detailForcedRepsNumberComparison;
		public View detailForcedRepsNumberContainerView;
		public TextView detailForcedRepsNumberText;
		public TextView detailForcedRepsNumberView;
		public TextView detailNegativeRepsNumberComparison;
		public View detailNegativeRepsNumberContainerView;
		public TextView detailNegativeRepsNumberText;
		public TextView detailNegativeRepsNumberView;
		public TextView detailPositiveRepsNumberComparison;
		public View detailPositiveRepsNumberContainerView;
		public TextView detailPositiveRepsNumberView;
		public TextView detailProjectileWeightComparison;
		public View detailProjectileWeightContainerView;
		public TextView detailProjectileWeightTitle;
		public TextView detailProjectileWeightView;
		public TextView detailRestTimeComparison;
		public TextView detailRestTimeView;
		public TextView detailTempoComparison;
		public View detailTempoContainerView;
		public View detailTempoInfoView;
		public TextView detailTempoView;
		public TextView detailTonnageComparison;
		public View detailTonnageContainerView;
		public TextView detailTonnageText;
		public TextView detailTonnageView;
		public View enterGroupResults;
		public ImageButton extraButton;
		public TextView groupedNumberView;
		public View infolabelView;
		public View lessContainerNumbers;
		public View lessContainerText;
		public ImageView moreButton;
		public View moreButtonContainer;
		public View moreContainer;
		public TextView moreContainerTitle;
		public View primaryTouchTargetView;
		public View progresslabelView;
		public TextView projectileWeightLabel;
		public TextView projectileWeightView;
		public TextView repetitionsNumberLabel;
		public TextView repsNumberView;
		public View rootFrame;
		public View setInfoContainer;
		public TextView setInfoView;
		public TextView showHidePlan;
		public TextView textIndicator;
		public View twoHandedInfoView;
	}

	/**
	 * Contextual action bar for a long-clicked exercise or superset. The groupId given here
	 * decides which menu items and help dialog appear.
	 */
	private class SetsActionModeCallback implements ActionMode.Callback {
		private String groupId;

		public SetsActionModeCallback(String groupId) {
			this.groupId = groupId;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final String trainingId = TrainerContract.Trainings.getTrainingId(SetsListFragment.this.mSetsUri);
			// indexes follow SetsQuery.PROJECTION
			String repetitionId = (String) SetsListFragment.this.mLongClickedItemData.get(1);
			String exerciseId = (String) SetsListFragment.this.mLongClickedItemData.get(2);
			String equipmentType = (String) SetsListFragment.this.mLongClickedItemData.get(19);
			// This local shadows the groupId field. In this method, grouping follows the clicked
			// row's column 33, not the value given to the constructor.
			final String groupId = (String) SetsListFragment.this.mLongClickedItemData.get(33);
			String executionTechnic = (String) SetsListFragment.this.mLongClickedItemData.get(50);
			// Boolean.valueOf gives true only for "true", ignoring case. A null or any other value
			// counts as not supported.
			boolean repetitionsSupported = Boolean.valueOf((String) SetsListFragment.this.mLongClickedItemData.get(29));
			boolean handled = false;
			switch (item.getItemId()) {
				case 2131428142:
					if (TextUtils.isEmpty(groupId)) {
						showEditExerciseHelpDialog();
					} else {
						showEditSupersetHelpDialog();
					}
					handled = true;
					break;
				case 2131428150: {
					boolean shouldCopy = false;
					// MAX_VALUE is only a placeholder: it is passed on only when shouldCopy is
					// true, and then it has been set to 0 or 1.
					int copyItems = Integer.MAX_VALUE;
					String idInBuffer = UIUtils.CopyFunctions.getIdFromBuffer();
					// An exercise in the buffer is checked before a set, so it wins if both flags
					// are set. A buffer whose id is empty is cleared instead of pasted.
					if (UIUtils.CopyFunctions.isExerciseInBuffer() && !TextUtils.isEmpty(idInBuffer)) {
						shouldCopy = true;
						copyItems = 0;
					} else if (UIUtils.CopyFunctions.isSetInBuffer() && !TextUtils.isEmpty(idInBuffer)) {
						shouldCopy = true;
						copyItems = 1;
					} else {
						UIUtils.CopyFunctions.clearBuffer();
					}
					if (shouldCopy) {
						String setIdFromExerciseToPutAfter = repetitionId;
						FragmentTransaction ft = SetsListFragment.this.getFragmentManager().beginTransaction();
						// Any dialog already shown under the same tag is removed in the same
						// transaction, so at most one copy dialog is open.
						Fragment prev = SetsListFragment.this.getActivity().getSupportFragmentManager()
								.findFragmentByTag("copyExerciseDialogFragment");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);
						CopyExerciseDialogFragment newFragment = CopyExerciseDialogFragment.newInstance(copyItems,
								trainingId, idInBuffer, setIdFromExerciseToPutAfter,
								CopyExerciseDialogFragment.PUT_AFTER_WHOLE_EXERCSE);
						newFragment.show(ft, "copyExerciseDialogFragment");
					}
					handled = true;
					// This action, like copy, edit, delete and ungroup, ends the action mode.
					// Help, new repetition and the move actions leave it open, so they can be
					// repeated on the same row.
					SetsListFragment.this.mActionMode.finish();
					break;
				}
				case 2131428178:
					UIUtils.CopyFunctions.putIdToBuffer(4, repetitionId);
					Toast.makeText(SetsListFragment.this.getActivity(), 2131493745, Toast.LENGTH_SHORT).show();
					handled = true;
					SetsListFragment.this.mActionMode.finish();
					break;
				case 2131428192:
					// The dialog opens when at least one of the three ids is non-empty.
					if (!TextUtils.isEmpty(exerciseId) || !TextUtils.isEmpty(equipmentType)
							|| !TextUtils.isEmpty(trainingId)) {
						SetsListFragment.this.showNewRepetitionDialog(trainingId, exerciseId, equipmentType,
								repetitionsSupported, SetsListFragment.this.mTrainingProgramUnit, executionTechnic);
					}
					handled = true;
					break;
				case 2131428193:
					// Both move tasks take the exercise id first, then the repetition id, and
					// order rows by repetition_order_weight ascending.
					new MoveExerciseUpTask(SetsListFragment.this.getActivity(), SetsListFragment.this.mSetsUri,
							"repetition_order_weight ASC").execute(new String[] { exerciseId, repetitionId });
					handled = true;
					break;
				case 2131428194:
					new MoveExerciseDownTask(SetsListFragment.this.getActivity(), SetsListFragment.this.mSetsUri,
							"repetition_order_weight ASC").execute(new String[] { exerciseId, repetitionId });
					handled = true;
					break;
				case 2131428195:
					new CopyExerciseToTempTrainingTask(SetsListFragment.this.getActivity(),
							TrainerContract.Trainings.getTrainingId(SetsListFragment.this.mSetsUri),
							(String) SetsListFragment.this.mLongClickedItemData.get(1),
							new CopyExerciseToTempTrainingTask.CopyExerciseTaskTaskCallback() {
								@Override
								public void onExerciseCopied(Boolean success) {
									// Grouped rows open the superset editor, ungrouped rows the
									// single-exercise editor. Row values are read again from
									// mLongClickedItemData when the callback runs.
									Intent intent = new Intent(SetsListFragment.this.getActivity(),
											TextUtils.isEmpty(groupId) ? EditTrainingExerciseActivity.class
													: EditTrainingSupersetActivity.class);
									intent.putExtra("parent_training_id",
											TrainerContract.Trainings.getTrainingId(SetsListFragment.this.mSetsUri));
									intent.putExtra("set_exercise_id",
											(String) SetsListFragment.this.mLongClickedItemData.get(2));
									intent.putExtra("exercise_type",
											(String) SetsListFragment.this.mLongClickedItemData.get(19));
									intent.putExtra("set_repetition_id",
											(String) SetsListFragment.this.mLongClickedItemData.get(1));
									intent.putExtra("program_weight_unit", SetsListFragment.this.mTrainingProgramUnit);
									SetsListFragment.this.startActivity(intent);
								}
							}).execute(new String[0]);
					handled = true;
					SetsListFragment.this.mActionMode.finish();
					break;
				case 2131428196:
					new RemoveExerciseTask(SetsListFragment.this.getActivity(), SetsListFragment.this.mSetsUri)
							.execute(new String[] { exerciseId, repetitionId });
					handled = true;
					SetsListFragment.this.mActionMode.finish();
					break;
				case 2131428197: {
					// ungroup the superset
					ContentValues values = new ContentValues();
					values.putNull("group_id");
					// Milliseconds since the epoch, as from Date.getTime().
					values.put("set_last_update_time", Long.valueOf(new Date().getTime()));
					AsyncQueryHandler handler = new AsyncQueryHandler(SetsListFragment.this.getActivity()
							.getContentResolver()) {};
					// Clears group_id on every set of this training that shares the group, so the
					// whole superset is ungrouped, not just the clicked row. The update runs
					// asynchronously; token -1 and the null cookie mean no completion handling is
					// needed.
					handler.startUpdate(-1, null, TrainerContract.TrainingSets.CONTENT_URI, values,
							"parent_training_id=? AND group_id=?", new String[] { trainingId, groupId });
					handled = true;
					SetsListFragment.this.mActionMode.finish();
					break;
				}
				default:
					LogUtils.LOGW(SetsListFragment.TAG, "Unknown action taken");
					break;
			}
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// A new action mode always starts with no selected sets.
			SetsListFragment.this.mSelectedSets.clear();
			mode.getMenuInflater().inflate(2131755036, menu);
			// Ungroup makes sense only for a superset. Adding a repetition is offered only for a
			// single exercise.
			if (TextUtils.isEmpty(groupId)) {
				menu.findItem(2131428197).setVisible(false);
			} else {
				menu.findItem(2131428192).setVisible(false);
			}
			// Paste is hidden unless the buffer holds an exercise or a set, matching the checks in
			// onActionItemClicked.
			if (!UIUtils.CopyFunctions.isExerciseInBuffer() && !UIUtils.CopyFunctions.isSetInBuffer()) {
				menu.findItem(2131428150).setVisible(false);
			}
			SetsListFragment.this.hideFab();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SetsListFragment.this.getActivity()
					.getApplicationContext());
			// show the help dialog only the first time
			if (TextUtils.isEmpty(groupId) && !settings.getBoolean("SETS_LIST_EXERCISE_EDIT_HELP_SHOWN", false)) {
				// The flag is committed before the dialog is shown, so each help dialog appears
				// once per installation, even if the dialog is dismissed at once.
				settings.edit().putBoolean("SETS_LIST_EXERCISE_EDIT_HELP_SHOWN", true).commit();
				showEditExerciseHelpDialog();
			} else if (!TextUtils.isEmpty(groupId) && !settings.getBoolean("SETS_LIST_SUPERSET_EDIT_HELP_SHOWN", false)) {
				settings.edit().putBoolean("SETS_LIST_SUPERSET_EDIT_HELP_SHOWN", true).commit();
				showEditSupersetHelpDialog();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// mActionMode must be null once the mode ends, because other code calls finish() on it
			// only while a mode is active. The rows are then redrawn to drop the action-mode look.
			SetsListFragment.this.mActionMode = null;
			SetsListFragment.this.mAdapter.notifyDataSetChanged();
			SetsListFragment.this.showHideFab();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is set up fully in onCreateActionMode, so nothing changes on prepare.
			return false;
		}

		private void showEditExerciseHelpDialog() {
			UIUtils.showHelpAlertDialog(SetsListFragment.this.getActivity(), 2131493734, 2131493735);
		}

		private void showEditSupersetHelpDialog() {
			UIUtils.showHelpAlertDialog(SetsListFragment.this.getActivity(), 2131493736, 2131493737);
		}
	}
}
