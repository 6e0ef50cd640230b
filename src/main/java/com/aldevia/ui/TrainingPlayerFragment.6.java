package com.aldevia.ui;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.CalculateTrainingTonnageTask;
import com.aldevia.util.FinishTrainingTask;
import com.aldevia.util.Lists;
import com.aldevia.util.UIUtils;
import com.aldevia.util.UpdateStatisticTask;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrainingPlayerFragment extends ListFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private String mProgramId;

	private String mTrainingId;

	private boolean mSkipConfirmations = false;
	private CheckedTextView mEditResultsCheckedTextView;
	private CheckedTextView mCollapsedEditResultsCheckedTextView;
	private String mPlayerState;

	Handler h1 = new Handler();

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Reinitialises the player when any listed player or preference key changes. A
		// REPETITION_STATE change reinitialises only once the repetition has stopped, so a running
		// repetition is not reset mid-way.
		if (("PLAYER_STATE".equals(key) || "PLAYER_TRAINING".equals(key)
				|| "skip_confirmations".equals(key)
				|| "automatic_execution_start".equals(key)
				|| "automatic_execution_finish".equals(key)
				|| "play_countdown_sound".equals(key)
				|| "vibrate_on_coundown".equals(key) || "REPETITION_STATE"
				.equals(key))
				&& (!"PLAYER_REPETITION".equals(key) || !"PLAYER_WORKOUT"
						.equals(mPlayerState))) {
			if ("REPETITION_STATE".equals(key)) {
				String mRepetitionState = sharedPreferences.getString(
						"REPETITION_STATE", "PLAYER_STOPPED");
				if (!mRepetitionState.equals("PLAYER_STOPPED")) {
					return;
				}
			}
			System.out.println("Reinit from sp key: " + key);
			reInitPlayer(sharedPreferences);
		}
	}

	/**
	 * The pending runnables are removed before initPlayer so that reinitialising never leaves two
	 * copies of the same timer posted on h1.
	 */
	private void reInitPlayer(SharedPreferences sharedPreferences) {
		h1.removeCallbacks(run1);
		h1.removeCallbacks(run2);
		h1.removeCallbacks(run3);
		initPlayer(sharedPreferences);
	}

	public void addUserRepetitionData(final String repetitionId,
			final String exerciseId, String equipmentType, float weight,
			int positiveRepsNumber, int forcedRepsNumber,
			int negativeRepsNumber, long rest, long executonTime,
			long finishedTime, final String setInfo, boolean onTime,
			final String executionTechnic) {
		// Without a repetition id there is no row to update, so nothing is written and no
		// statistics or analytics are sent.
		if (TextUtils.isEmpty(repetitionId)) {
			return;
		}
		// Start updating records in the exercise statistics.
		new UpdateStatisticTask(repetitionId, weight, positiveRepsNumber,
				forcedRepsNumber, negativeRepsNumber, finishedTime,
				equipmentType, exerciseId).execute();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The rest timer is counted from the moment the repetition finished, not from when this
		// method runs.
		settings.edit()
				.putLong("PLAYER_REST_STARTED",
						finishedTime).commit();
		Uri reputitionUri = TrainerContract.TrainingSets
				.buildSetRepetitonUri(repetitionId);
		final ContentValues values = new ContentValues();
		values.put("repetition_compleated", true);
		values.put("training_projectile_weight", weight);
		values.put("repetitions_number", positiveRepsNumber);
		values.put("forced_repetitions_number", forcedRepsNumber);
		values.put("negative_repetitions_number", negativeRepsNumber);
		values.put("rest_before", rest);
		values.put("execution_time", executonTime);
		values.put("repetition_function_text", setInfo);
		values.put("repetition_compleated_time", finishedTime);
		values.put("on_time", onTime);
		values.put("execution_technic", executionTechnic);
		values.put("set_last_update_time",
				new Date().getTime());

		AsyncQueryHandler asyncNoteHandler = new AsyncQueryHandler(
				getActivity().getContentResolver()) {
			@Override
			protected void onUpdateComplete(int token, Object cookie,
					int result) {
				super.onUpdateComplete(token, cookie, result);
				"PLAYER_REST".equals(mPlayerState);
			}
		};
		// The row update runs off the main thread through the content resolver; the token -1 and
		// null cookie are not read anywhere.
		asyncNoteHandler.startUpdate(-1, null, reputitionUri, values, null,
				null);
		AnalyticsUtils.sendRestEvent(getActivity(), rest, mProgramId);
	}

	/**
	 * PLAYER_STATE is 0 when collapsed, 1 when minimized and 2 when expanded. Writing it triggers
	 * onSharedPreferenceChanged in any registered listener, which reinitialises the player.
	 */
	public static void collapsePlayer(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("PLAYER_STATE", 0);
		editor.commit();
	}

	public static void expandPlayer(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("PLAYER_STATE", 2);
		editor.commit();
	}

	public static void minimizePlayer(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("PLAYER_STATE", 1);
		editor.commit();
	}

	/**
	 * Returns null when no training has been started.
	 */
	public static String getStartedTainingId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"PLAYER_TRAINING", null);
	}

	/**
	 * The id is copied before the task starts so that the tonnage is calculated for the training
	 * that was finished, even if mTrainingId changes before the callback runs. Tonnage is
	 * calculated only when finishing succeeded.
	 */
	private void stopTraining() {
		final String trainingId = mTrainingId;
		FinishTrainingTask finishTrainingTask = new FinishTrainingTask(
				getActivity(),
				new FinishTrainingTask.FinishTrainingTaskCallback() {

					@Override
					public void onTrainingFinished(boolean result) {
						if (result) {
							new CalculateTrainingTonnageTask(getActivity())
									.execute(trainingId);
						}
					}
				});
		finishTrainingTask.execute(mTrainingId);

	}

	/**
	 * TIMER_TRAINING_MODE is 0 for unplanned training and 1 for planned training.
	 */
	private void switchToTrainingModeUnplanned() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		sp.edit()
				.putInt("TIMER_TRAINING_MODE", 0).commit();
		showTimerMode();
	}

	private void switchToTrainingModePlanned() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		sp.edit()
				.putInt("TIMER_TRAINING_MODE", 1).commit();
		showTimerMode();
	}

	// empty stub for sets adapter
	private static class EmptyStub {
		public EmptyStub() {
		}
	}

	private static class SetExercise {
		private String exerciseId;
		private String exerciseName;
		private String mainMuscleType;
		private String image1;
		private String image2;
		private String executionTechnic;

		public SetExercise(String exerciseId, String exerciseName,
				String mainMuscleType, String image1, String image2,
				String executionTechnic) {
			this.exerciseId = exerciseId;
			this.exerciseName = exerciseName;
			this.mainMuscleType = mainMuscleType;
			this.image1 = image1;
			this.image2 = image2;
			this.executionTechnic = executionTechnic;
		}
	}

	/**
	 * Shows a flat list that mixes SetExercise headers, SetRepetition rows and EmptyStub
	 * placeholders. Rows are display-only and cannot be selected.
	 */
	private class ExercisesAdapter extends BaseAdapter {

		/**
		 * setData replaces this reference; later changes to the list the caller passed in show up
		 * after the next notifyDataSetChanged.
		 */
		private List mAdapterData = new ArrayList();

		private Context mContext;

		public ExercisesAdapter(Context context) {
			this.mContext = context;
		}

		/**
		 * Assign a new {@link List} as the backing dataset for this adapter.
		 * This automatically calls {@link #notifyDataSetChanged()}.
		 */
		public void setData(List data) {
			mAdapterData = data;
			notifyDataSetChanged();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * Type 0 is an exercise, 1 the current repetition, 2 a finished repetition, 3 a pending
		 * repetition and 4 an empty stub. The number of types must match getViewTypeCount, and
		 * newView must inflate the matching layout, or a recycled convertView would carry the
		 * wrong layout.
		 */
		@Override
		public int getItemViewType(int position) {
			int type;
			if (mAdapterData.get(position) instanceof SetExercise) {
				type = 0;
			} else if (mAdapterData.get(position) instanceof SetRepetition) {
				SetRepetition repetition = (SetRepetition) mAdapterData
						.get(position);
				if (repetition.current) {
					type = 1;
				} else {
					if (repetition.finished) {
						type = 2;
					} else {
						type = 3;
					}
				}
			} else {
				//EmptyStub
				type = 4;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		@Override
		public int getCount() {
			return mAdapterData.size();
		}

		/** {@inheritDoc} */
		@Override
		public Object getItem(int position) {
			return mAdapterData.get(position);
		}

		/** {@inheritDoc} */
		@Override
		public long getItemId(int position) {
			// Ids are list positions, so they are not stable across setData calls.
			return position;
		}

		/** {@inheritDoc} */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v;
			// A recycled view is already of the right type because getItemViewType and newView
			// classify items the same way; it only needs rebinding.
			if (convertView == null) {
				v = newView(mContext, mAdapterData.get(position), parent);
			} else {
				v = convertView;
			}
			bindView(v, mContext, mAdapterData.get(position));
			return v;
		}

		/**
		 * Create a new view for the list exercises and sets
		 */
		private View newView(Context context, Object cursor, ViewGroup parent) {
			LayoutInflater li = LayoutInflater.from(context);
			View view;
			if (cursor instanceof SetExercise) {
				view = li.inflate(R.layout.exercise_player_list_item,
						parent, false);
			} else if (cursor instanceof SetRepetition) {
				SetRepetition repetition = (SetRepetition) cursor;
				if (repetition.current) {
					view = li.inflate(
							R.layout.repetition_player_list_item_current,
							parent, false);
				} else {
					if (repetition.finished) {
						view = li.inflate(
								R.layout.repetition_player_list_item_finished,
								parent, false);
					} else {
						view = li.inflate(
								R.layout.repetition_player_list_item, parent,
								false);
					}
				}
			} else {
				//empty stub
				view = li.inflate(
						R.layout.repetition_player_list_empty_item, parent,
						false);
			}
			return view;
		}

		/**
		 * Bind an existing view to the data pointed to by cursor
		 */
		private void bindView(View view, final Context context,
				Object cursorObject) {
			if (cursorObject instanceof SetExercise) {
				final SetExercise setExercise = (SetExercise) cursorObject;
				TextView viewById = (TextView) view
						.findViewById(R.id.exercise_title);
				viewById.setText(setExercise.exerciseName);

				// execution technic
				View executionTechnicContainer = view
						.findViewById(R.id.execution_technic_container);
				TextView executionTechnicView = (TextView) view
						.findViewById(R.id.execution_technic_text);
				if (TextUtils.isEmpty(setExercise.executionTechnic)) {
					executionTechnicContainer.setVisibility(View.GONE);
				} else {
					executionTechnicContainer.setVisibility(View.VISIBLE);
					executionTechnicView
							.setText(setExercise.executionTechnic);
				}

				// details part
				View datailContainer = view
						.findViewById(R.id.exercise_detail_container);
				// The image pair is shown only when image1 is present; image2 is loaded whatever
				// its value.
				if (TextUtils.isEmpty(setExercise.image1)) {
					datailContainer.setVisibility(View.GONE);
				} else {
					datailContainer.setVisibility(View.VISIBLE);
					ImageView pic1ImageView = (ImageView) view
							.findViewById(R.id.pic1);
					ImageView pic2ImageView = (ImageView) view
							.findViewById(R.id.pic2);

					UIUtils.startLoadingImage(context, pic1ImageView,
							setExercise.image1);
					UIUtils.startLoadingImage(context, pic2ImageView,
							setExercise.image2);
				}
				viewById = (TextView) view
						.findViewById(R.id.muscle_targeted_label);
				viewById.setText(TrainerContract.Exercises
						.getMainMuscleResource(setExercise.mainMuscleType));

				// details icon click
				View extraButton = view
						.findViewById(R.id.menu_exercise_details);
				extraButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showExerciseInfoActivity(setExercise.exerciseId);
					}
				});

			} else if (cursorObject instanceof SetRepetition) {
				SetRepetition set = (SetRepetition) cursorObject;
				initSetValues(mContext, view, set);
			}
		}

	}

	/**
	 * Inserts an already-completed set that was not in the plan, either after every existing set
	 * or before a given set, renumbering the sets that follow. Returns the new set id, or null if
	 * either id is empty, nothing was inserted, or the batch failed.
	 */
	public static class InsetUnplannedSetTask extends
			AsyncTask<String, Integer, String> {
		private Context mContext;
		private String mTrainingId;
		private String mSetIdToInsertBefore;
		private String mExerciseId;
		private float mWeight;
		private int mPositiveRepsNumber;
		private int mForcedRepsNumber;
		private int mNegativeRepsNumber;
		private long mRest;
		private boolean mOnTime;
		private long mExecutionTime;
		private boolean mAddUnplannedAsLast;
		private String mSetInfo;
		private String mExecutionTechnic;
		private InsetUnplannedSetTaskCallback mCallback;

		public interface InsetUnplannedSetTaskCallback {
			public void onSetInserted(String setId);
		}

		public InsetUnplannedSetTask(Context context, String trainingId,
				String setIdToInsertBefore, String exerciseId, float weight,
				int positiveRepsNumber, int forcedRepsNumber,
				int negativeRepsNumber, long rest, boolean onTime,
				long executionTime, boolean addUnplannedAsLast,
				String setInfo, String executionTechnic,
				InsetUnplannedSetTaskCallback callback) {
			super();
			mContext = context;
			mTrainingId = trainingId;
			mSetIdToInsertBefore = setIdToInsertBefore;
			mExerciseId = exerciseId;
			mWeight = weight;
			mPositiveRepsNumber = positiveRepsNumber;
			mForcedRepsNumber = forcedRepsNumber;
			mNegativeRepsNumber = negativeRepsNumber;
			mRest = rest;
			mOnTime = onTime;
			mExecutionTime = executionTime;
			mAddUnplannedAsLast = addUnplannedAsLast;
			mSetInfo = setInfo;
			mExecutionTechnic = executionTechnic;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			if (!TextUtils.isEmpty(mTrainingId)
					&& !TextUtils.isEmpty(mExerciseId)) {
				try {
					ContentResolver cr = mContext.getContentResolver();
					Cursor cursor;
					ArrayList<ContentProviderOperation> batch = Lists
							.newArrayList();
					String newUnplannedSetId = null;
					// Appending: the new weight is one more than the largest existing weight, e.g.
					// last weight 7 gives 8, and an empty training gives 1.
					if (mAddUnplannedAsLast) {
						int orderWeight = 0;
						cursor = cr
								.query(TrainerContract.Trainings
										.buildTrainingSetsUri(mTrainingId),
										new String[] {
												"set_repetition_id",
												"repetition_order_weight" },
										null,
										null,
										"repetition_order_weight ASC");
						if (cursor.moveToLast()) {
							orderWeight = cursor.getInt(1);
						}
						orderWeight++;
						// In this mode the cursor is not used to renumber anything; no existing
						// set changes.
						newUnplannedSetId = addUnplannedSetToBatch(cursor,
								batch, orderWeight);
						cursor.close();
					} else {
						cursor = cr
								.query(TrainerContract.Trainings
										.buildTrainingSetsUri(mTrainingId),
										new String[] {
												"set_repetition_id",
												"repetition_order_weight" },
										null,
										null,
										"repetition_order_weight ASC");
						// With no existing sets, nothing is inserted and the batch stays empty, so
						// the task returns null.
						if (cursor.moveToFirst()) {
							long time = new Date().getTime();
							int orderWeight = 0;
							// find the set to insert the unplanned set before
							if (!TextUtils.isEmpty(mSetIdToInsertBefore)) {
								while (!cursor.isAfterLast()) {
									if (mSetIdToInsertBefore.equals(cursor
											.getString(0))) {
										// The new set takes the target's weight and the cursor
										// stays on the target, so the loop below shifts the target
										// and every set after it. For example, weights 3, 4, 5
										// starting at the target become 4, 5, 6, and the new set
										// gets 3.
										orderWeight = cursor.getInt(1);
										// reset all next repetitions order
										break;
									}
									cursor.moveToNext();
								}
								// If the target is not found, or no target is given, the new set
								// gets weight 0 and every existing set is renumbered from the
								// first row as 1, 2, 3 and so on.
								if (cursor.isAfterLast()) {
									cursor.moveToFirst();
								}
							}
							newUnplannedSetId = addUnplannedSetToBatch(cursor,
									batch, orderWeight);

							while (!cursor.isAfterLast()) {
								ContentProviderOperation.Builder builder = ContentProviderOperation
										.newUpdate(TrainerContract.TrainingSets
												.buildSetRepetitonUri(cursor
														.getString(0)));
								orderWeight++;
								builder.withValue(
										"repetition_order_weight",
										orderWeight);
								builder.withValue(
										"set_last_update_time",
										time);
								batch.add(builder.build());
								cursor.moveToNext();
							}
							cursor.close();
						} else {
							cursor.close();
						}
					}
					// Batch should not be empty!
					if (!batch.isEmpty()) {
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						// The rest timer is restarted before the batch is applied, so it restarts
						// even if applyBatch then throws.
						settings.edit()
								.putLong(
										"PLAYER_REST_STARTED",
										new Date().getTime()).commit();
						cr.applyBatch("com.aldevia", batch);
					} else {
						// An empty batch means no set was inserted, so no id is reported.
						newUnplannedSetId = null;
					}
					return newUnplannedSetId;

				} catch (Exception e) {
					// RemoteException or OperationApplicationException
					e.printStackTrace();
				}
			}
			return null;
		}

		private String addUnplannedSetToBatch(Cursor cursor,
				ArrayList<ContentProviderOperation> batch, int orderWeight) {
			ContentProviderOperation.Builder builder;
			long time = new Date().getTime();
			// The id is built from the current time in milliseconds.
			String newUnplannedSetId = "unplanned" + time;
			builder = ContentProviderOperation
					.newInsert(TrainerContract.TrainingSets.CONTENT_URI);
			builder.withValue(
					"set_repetition_id",
					newUnplannedSetId);
			builder.withValue(
					"set_exercise_id",
					mExerciseId);
			builder.withValue("working_set",
					"1");
			builder.withValue(
					"parent_training_id",
					mTrainingId);
			builder.withValue(
					"repetition_order_weight",
					orderWeight);
			builder.withValue(
					"repetition_deleted",
					false);
			// The planned values are set to the entered values, so the inserted set never counts
			// as a deviation from its own plan.
			builder.withValue(
					"planned_training_projectile_weight",
					mWeight);
			builder.withValue(
					"planned_repetitions_number",
					mPositiveRepsNumber);
			builder.withValue(
					"planned_forced_repetitions_number",
					mForcedRepsNumber);
			builder.withValue(
					"planned_negative_repetitions_number",
					mNegativeRepsNumber);
			builder.withValue(
					"max_positive_reps", false);
			builder.withValue(
					"max_forced_reps", false);
			builder.withValue(
					"max_negative_reps", false);
			builder.withValue(
					"planned_rest_before",
					mRest);
			builder.withValue(
					"planned_execution_time",
					mExecutionTime);
			builder.withValue("on_time",
					mOnTime);
			builder.withValue(
					"repetition_compleated",
					true);
			builder.withValue(
					"training_projectile_weight",
					mWeight);
			builder.withValue(
					"repetitions_number",
					mPositiveRepsNumber);
			builder.withValue(
					"forced_repetitions_number",
					mForcedRepsNumber);
			builder.withValue(
					"negative_repetitions_number",
					mNegativeRepsNumber);
			// The planned rest and execution time are stored as given, and the actual ones are
			// multiplied by 1000. For example, a rest of 90 stores planned 90 and actual 90000.
			builder.withValue("rest_before",
					1000 * mRest);
			builder.withValue("execution_time",
					1000 * mExecutionTime);
			// Start and completion share one timestamp, so the inserted set has zero recorded
			// duration.
			builder.withValue(
					"repetition_started_time",
					time);
			builder.withValue(
					"repetition_compleated_time",
					time);
			builder.withValue(
					"has_changes",
					false);
			builder.withValue(
					"unplanned",
					true);
			builder.withValue(
					"repetition_function_text",
					mSetInfo);
			builder.withValue(
					"execution_technic",
					mExecutionTechnic);
			builder.withValue(
					"set_last_update_time",
					time);
			batch.add(builder.build());
			return newUnplannedSetId;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The callback is optional; a null callback just drops the result.
			if (mCallback != null) {
				mCallback.onSetInserted(result);
			}
		}

	}

	/**
	 * Reuses the repetition-finished dialog to enter a set that is written as a new unplanned row
	 * instead of updating an existing repetition.
	 */
	public static class AddUnplannedSetDialogFragment extends
			RepetitionFinishedDialogFragment {
		private String mTrainingId;
		private String mSetIdToInsertBefore;
		private String mExerciseId;
		private boolean mOnTime;
		private boolean mAddUnplannedAsLast;

		public AddUnplannedSetDialogFragment() {
			super();
			// Lets the completion date be edited in the inherited dialog.
			editDate = true;
		}

		/**
		 * Create a new instance of AddUnplannedSetDialogFragment, providing
		 * the set values as arguments.
		 */
		public static AddUnplannedSetDialogFragment newInstance(
				String trainingId, String setIdToInsertBefore, float weight,
				int positiveRepsNumber, int forcedRepsNumber,
				int negativeRepsNumber, long rest, long executionTime,
				boolean onTime, long compleatedTime, String exerciseId,
				boolean hideRest, String units, boolean addUnplannedAsLast,
				String executionTechnic) {

			AddUnplannedSetDialogFragment f = new AddUnplannedSetDialogFragment();

			Bundle args = new Bundle();
			args.putString("parent_training_id",
					trainingId);
			args.putString("set_repetition_id",
					setIdToInsertBefore);
			args.putFloat(
					"training_projectile_weight",
					weight);
			args.putInt("repetitions_number",
					positiveRepsNumber);
			args.putInt(
					"forced_repetitions_number",
					forcedRepsNumber);
			args.putInt(
					"negative_repetitions_number",
					negativeRepsNumber);
			args.putLong("rest_before", rest);
			args.putLong("execution_time",
					executionTime);
			args.putBoolean("on_time", onTime);
			args.putLong("repetition_compleated_time", compleatedTime);
			args.putString(
					"set_exercise_id",
					exerciseId);
			// The hideRest flag is passed under the "group_id" key, which the parent dialog reads.
			args.putBoolean("group_id", hideRest);

			args.putString(
					"program_weight_unit",
					units);

			args.putBoolean(
					"ADD_UNPLANNED_AS_LAST",
					addUnplannedAsLast);
			args.putString("repetition_function_text", null);
			args.putString(
					"execution_technic",
					executionTechnic);

			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The fields are read before super.onCreateDialog builds the dialog, so they are set
			// before any button callback can run.
			if (getArguments() != null) {
				mExerciseId = getArguments().getString(
						"set_exercise_id");
				mTrainingId = getArguments().getString(
						"parent_training_id");
				mSetIdToInsertBefore = getArguments().getString(
						"set_repetition_id");
				mOnTime = getArguments().getBoolean(
						"on_time");
				mAddUnplannedAsLast = getArguments().getBoolean(
						"ADD_UNPLANNED_AS_LAST");
			}
			return super.onCreateDialog(savedInstanceState);
		}

		@Override
		protected void onPositiveButtonClicked(float weight,
				int positiveRepsNumber, int forcedRepsNumber,
				int negativeRepsNumber, long rest, long executionTime,
				long compleatedTime, final String setInfo, boolean onTime, String executionTechnic) {
			// compleatedTime is not passed on, because the task stamps the set with the current
			// time. No callback is given, so the new id is not reported back.
			new InsetUnplannedSetTask(getActivity(), mTrainingId,
					mSetIdToInsertBefore, mExerciseId, weight,
					positiveRepsNumber, forcedRepsNumber, negativeRepsNumber,
					rest, onTime, executionTime, mAddUnplannedAsLast, setInfo,
					executionTechnic, null)
					.execute();
		}

		@Override
		protected void onNegativeButtonClicked() {

		}

	}

	/**
	 * A checked box means confirmations are shown, i.e. skip_confirmations is false. Both
	 * checkboxes are kept in the same state, and the preference write triggers a player
	 * reinitialisation through onSharedPreferenceChanged.
	 */
	class EditResultsCheckedTextViewClickListner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
			if (mSkipConfirmations) {
				settings.edit()
						.putBoolean("skip_confirmations",
								false).commit();
				mSkipConfirmations = !mSkipConfirmations;
				mEditResultsCheckedTextView.setChecked(true);
				mCollapsedEditResultsCheckedTextView.setChecked(true);
			} else {
				settings.edit()
						.putBoolean("skip_confirmations",
								true).commit();
				mSkipConfirmations = !mSkipConfirmations;
				mEditResultsCheckedTextView.setChecked(false);
				mCollapsedEditResultsCheckedTextView.setChecked(false);
			}
		}

	}
}
