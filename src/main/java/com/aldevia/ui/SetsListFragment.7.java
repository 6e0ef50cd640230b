package com.aldevia.ui;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import com.aldevia.provider.TrainerContract;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SetsListFragment extends SafeRemoveListFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

	private SetsSectionedListAdapter mAdapter;
	private ActionMode mActionMode;
	private SparseArray<String> mLongClickedItemData;
	private Set<String> mSelectedSets = new HashSet<String>();

	private class MyRepetitionsAdapter extends CursorAdapter {

		private class SetEditModeOptionsClickListener implements View.OnClickListener,
				View.OnLongClickListener {

			private SetRepetition mSetRepetition;

			public SetEditModeOptionsClickListener(SetRepetition setRepetition) {
				mSetRepetition = setRepetition;
			}

			@Override
			public boolean onLongClick(View v) {
				doAction(v);
				return true;
			}

			@Override
			public void onClick(View v) {
				doAction(v);
			}

			private void doAction(View v) {
				// A null action mode means no selection UI is showing, so any ids left from an
				// earlier mode are dropped before this tap is counted.
				if (mActionMode == null) {
					mSelectedSets.clear();
				}
				// Taken before the toggle, so the branches below compare the old selection with
				// the new one. Going from two sets down to one keeps the multiple-sets mode and
				// only updates its title.
				boolean multipleModeIsRunning = mSelectedSets.size() > 1;
				if (mSelectedSets.contains(mSetRepetition.repetitionId)) {
					mSelectedSets.remove(mSetRepetition.repetitionId);
				} else {
					mSelectedSets.add(mSetRepetition.repetitionId);
				}
				// The single-set mode starts only when the first set is picked, not when a larger
				// selection shrinks back to one.
				if (mSelectedSets.size() == 1 && !multipleModeIsRunning) {
					// Keys are the column positions the action mode callbacks read back
					mLongClickedItemData = new SparseArray<String>();
					mLongClickedItemData.put(1, mSetRepetition.repetitionId);
					mLongClickedItemData.put(12, Float.toString(mSetRepetition.plannedWeight));
					mLongClickedItemData.put(13,
						Integer.toString(mSetRepetition.plannedPositiveRepsNumber));
					mLongClickedItemData.put(14,
						Integer.toString(mSetRepetition.plannedForcedRepsNumber));
					mLongClickedItemData.put(15,
						Integer.toString(mSetRepetition.plannedNegativeRepsNumber));
					mLongClickedItemData.put(30, Boolean.toString(mSetRepetition.maxPositiveReps));
					mLongClickedItemData.put(31, Boolean.toString(mSetRepetition.maxForcedReps));
					mLongClickedItemData.put(32, Boolean.toString(mSetRepetition.maxNegativeReps));
					mLongClickedItemData.put(16, Long.toString(mSetRepetition.plannedRest));
					mLongClickedItemData.put(17,
						Long.toString(mSetRepetition.plannedExecutionTime));
					mLongClickedItemData.put(24, Boolean.toString(mSetRepetition.onTime));
					mLongClickedItemData.put(19, mSetRepetition.equipmentType);
					mLongClickedItemData.put(5, Float.toString(mSetRepetition.weight));
					mLongClickedItemData.put(6,
						Integer.toString(mSetRepetition.positiveRepsNumber));
					mLongClickedItemData.put(7, Integer.toString(mSetRepetition.forcedRepsNumber));
					mLongClickedItemData.put(8,
						Integer.toString(mSetRepetition.negativeRepsNumber));
					mLongClickedItemData.put(9, Long.toString(mSetRepetition.rest));
					mLongClickedItemData.put(10, Long.toString(mSetRepetition.executionTime));
					mLongClickedItemData.put(27, Long.toString(mSetRepetition.compleatedTime));
					mLongClickedItemData.put(2, mSetRepetition.exerciseId);
					mLongClickedItemData.put(23, mSetRepetition.tempo);
					mLongClickedItemData.put(29,
						Boolean.toString(mSetRepetition.repetitionsSupported));
					// Key 51 is always "false" from this path.
					mLongClickedItemData.put(51, Boolean.toString(false));
					mLongClickedItemData.put(49, mSetRepetition.setInfo);
					mLongClickedItemData.put(50, mSetRepetition.executionTechnic);
					mActionMode = ((ActionBarActivity) getActivity())
							.startSupportActionMode(new RepetitionsActionModeCallback(
								mSetRepetition.unplanned, mSetRepetition.hasChanges,
								mSetRepetition.groupId, mSetRepetition.repetitionId));
					mActionMode.setTitle(getString(2131493398));
					openedKeys.add(mSetRepetition.repetitionId);
				} else if (mSelectedSets.size() == 0) {
					mActionMode.finish();
				} else if (!multipleModeIsRunning) {
					// Several sets are selected, so no single row's data is kept for the
					// callbacks.
					mLongClickedItemData = null;
					mActionMode = ((ActionBarActivity) getActivity())
							.startSupportActionMode(new MultipleSetsActionModeCallback());
					// The plural form is chosen by the selection size, and the same count fills
					// the format argument.
					mActionMode.setTitle(String.format(
						getResources()
								.getQuantityString(2131689472,
									mSelectedSets.size()), Integer.toString(mSelectedSets.size())));
				} else {
					mActionMode.setTitle(String.format(
						getResources()
								.getQuantityString(2131689472,
									mSelectedSets.size()), Integer.toString(mSelectedSets.size())));
				}
				// Redraws the rows so each one reflects whether it is now selected.
				mAdapter.notifyDataSetChanged();
			}
		}

		Set<String> openedKeys = new HashSet<String>();
	}

	public static class NewRepetitionDialogFragment extends RepetitionDialogFragment {

		private String mExerciseId;
		private String mTrainingId;

		public NewRepetitionDialogFragment() {
			dialogTitle = 2131493174;
		}

		public static NewRepetitionDialogFragment newInstance(String trainingId, String exerciseId,
				String equipmentType, boolean repetitionsSupported, String units,
				String executionTechnic) {
			NewRepetitionDialogFragment f = new NewRepetitionDialogFragment();
			Bundle args = new Bundle();
			args.putString("training_id", trainingId);
			args.putString("set_exercise_id", exerciseId);
			args.putString("equipment_type", equipmentType);
			args.putBoolean("repetitions_suported", repetitionsSupported);
			args.putString("program_weight_unit", units);
			args.putString("execution_technic", executionTechnic);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The ids are read before the base dialog is built; without arguments they stay null
			// and a positive click adds nothing.
			if (getArguments() != null) {
				mTrainingId = getArguments().getString("training_id");
				mExerciseId = getArguments().getString("set_exercise_id");
			}
			return super.onCreateDialog(savedInstanceState);
		}

		@Override
		protected void onPositiveButtonClicked(float weight, int positiveRepsNumber,
				int forcedRepsNumber, int negativeRepsNumber, boolean positiveRepsOnMax,
				boolean forcedRepsOnMax, boolean negativeRepsOnMax, long rest, long execution,
				boolean byTime, String tempo, String setInfo, String executionTechnic) {
			// The click is ignored unless the target is this list and both ids are non-empty.
			if (getTargetFragment() instanceof SetsListFragment && !TextUtils.isEmpty(mTrainingId)
					&& !TextUtils.isEmpty(mExerciseId)) {
				((SetsListFragment) getTargetFragment()).addNewRepetition(mExerciseId,
					mTrainingId, weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber,
					positiveRepsOnMax, forcedRepsOnMax, negativeRepsOnMax, rest, execution, byTime,
					tempo, setInfo, executionTechnic);
			}
		}
	}

	private class RemoveExerciseTask extends AsyncTask<String, Integer, List<String>> {

		private Context mContext;
		private Uri mSelectionUri;

		public RemoveExerciseTask(Context context, Uri selectionUri) {
			mContext = context;
			mSelectionUri = selectionUri;
		}

		@SuppressWarnings({"unused"})
		@Override
		protected List<String> doInBackground(String... params) {
			try {
				// Expects the exercise id first and the repetition id second.
				String exerciseId = params[0];
				String repetitionId = params[1];
				ArrayList<ContentProviderOperation> batch =
						new ArrayList<ContentProviderOperation>();
				ContentResolver cr = mContext.getContentResolver();
				// Sorted by order weight so that repetitions of one exercise or group sit next to
				// each other in the cursor.
				Cursor cursor =
						cr.query(mSelectionUri, new String[] {
							"set_repetition_id",
							"set_exercise_id",
							"group_id",
							"execution_technic"},
							null, null, "repetition_order_weight ASC");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (repetitionId.equals(cursor.getString(0))
							&& exerciseId.equals(cursor.getString(1))) {
						String groupId = cursor.getString(2);
						String executionTechnic = cursor.getString(3);
						List<String> exerciseRepetitions = new ArrayList<String>();
						// Without a group, collection starts at the matched row and moves forward
						// only. It stops at the first row that is grouped, belongs to another
						// exercise, or uses another execution technic.
						if (TextUtils.isEmpty(groupId)) {
							while (!cursor.isAfterLast()) {
								String currentExerciseId = cursor.getString(1);
								String currentExecutionTechnic = cursor.getString(3);
								if (TextUtils.isEmpty(cursor.getString(2))
										&& currentExerciseId.equals(exerciseId)
										&& TextUtils.equals(currentExecutionTechnic,
											executionTechnic)) {
									exerciseRepetitions.add(cursor.getString(0));
									cursor.moveToNext();
								} else {
									break;
								}
							}
						} else {
							// Rewind to the first repetition of the group
							while (!cursor.isBeforeFirst() && groupId.equals(cursor.getString(2))) {
								cursor.moveToPrevious();
							}
							// Either the rewind ran past the first row or it stopped on a row
							// outside the group; both cases land on the group's first row.
							if (cursor.isBeforeFirst()) {
								cursor.moveToFirst();
							} else {
								cursor.moveToNext();
							}
							// Every consecutive row of the group is taken, whatever its exercise.
							while (!cursor.isAfterLast()) {
								String currentExerciseId = cursor.getString(1);
								if (groupId.equals(cursor.getString(2))) {
									exerciseRepetitions.add(cursor.getString(0));
									cursor.moveToNext();
								} else {
									break;
								}
							}
						}
						// Rows are flagged as deleted and stamped with the current
						// epoch-millisecond time, not removed from the table.
						for (String repId : exerciseRepetitions) {
							ContentProviderOperation.Builder builder =
									ContentProviderOperation
											.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
							builder.withValue("repetition_deleted", true);
							builder.withValue("set_last_update_time",
								new Date().getTime());
							builder.withSelection("set_repetition_id=?", new String[] {repId});
							batch.add(builder.build());
						}
						// All updates go to the provider as one batch, and only when there is
						// something to flag.
						if (!batch.isEmpty()) {
							cr.applyBatch("com.aldevia", batch);
						}
						cursor.close();
						return exerciseRepetitions;
					}
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached when the cursor is empty, no row matches both ids, or any step throws.
			return null;
		}

		@Override
		protected void onPostExecute(final List<String> result) {
			super.onPostExecute(result);
			showUndeleteOverlay(2131493282, new SefeRemoveListCallback() {

				@Override
				public void onRestoreButtonPressed() {
					// A restore is started only while the fragment is still attached to an
					// activity.
					if (getActivity() != null) {
						new RestoreRepetitionListTask(getActivity(), result).execute();
					}
				}
			});
		}

	}

}
