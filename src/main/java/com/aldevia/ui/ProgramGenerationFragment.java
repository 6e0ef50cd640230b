/*
 * Turns a program template into a personal training program by walking the user through a list of
 * questions. A content query over the template's exercises, sorted by order_weight, builds one
 * flat list of caption rows and exercise rows for the inner adapter to render. A caption row
 * starts each run of one exercise type, and each exercise row shows only the input fields that its
 * type needs. Text watchers write typed values into the row's ExerciseProgress and keep its
 * answered flag and color current. Once every exercise row is answered and a name is entered, the
 * end button passes all progress records to GenerateProgramTask, and its callback either opens the
 * new program or re-enables the button.
 */
package com.aldevia.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingProgramsExercises;
import com.aldevia.provider.TrainerContract.TrainingProgramsTemplateExercises;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.GenerateProgramTask;
import com.aldevia.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Question state lives here and is shared by the lifecycle callbacks, the async query handlers and
 * the picker result. mQuestions stays null until the template query completes, so code that reads
 * it checks for null first.
 */
public class ProgramGenerationFragment extends ListFragment implements GenerateProgramTask.GenerateProgramCallback {

	/**
	 * Template whose exercises are loaded. When it is empty no query runs and the list stays
	 * empty. The copy-results query also uses it.
	 */
	private String mProgramTemplateId;

	/**
	 * Flat display-order list of caption and exercise rows. The adapter holds this same instance,
	 * not a copy.
	 */
	private List<QuestionListItem> mQuestions;

	private QuestionsAdapter mQuestionsAdapter;

	/**
	 * Set when the template query starts, and read at bind time to choose which image set to load.
	 */
	private boolean mGenderFemale = false;

	/**
	 * Re-read on every resume. It selects the lb or kg label in the weight questions.
	 */
	private boolean mImperialMeasurements = false;

	/**
	 * Kept from the end-button click so that onProgramGenerated can pass it on as the action bar
	 * title.
	 */
	private String mProgramName;

	/**
	 * Exercise row whose change button was pressed last. The picker result is applied to it,
	 * because the result intent carries no reference to the row.
	 */
	private QuestionListItem mCurrentQuestionListItem;

	/**
	 * Disabled while generation runs, and enabled again when no program was produced.
	 */
	private Button mEndButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The template id arrives in the fragment arguments and is read through the intent form
		// that BaseActivity builds from them.
		final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mProgramTemplateId = intent.getStringExtra("com.aldevia.extra.PROGRAM_TEMPLATE_ID");
		// Created before any view exists, so the template query's completion always finds an
		// adapter to fill.
		mQuestionsAdapter = new QuestionsAdapter(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The intro row reuses the caption layout and shows a dash in place of a step number.
		View descriptionView = getActivity().getLayoutInflater().inflate(R.layout.training_question_list_item, null);

		TextView questionText = (TextView) descriptionView.findViewById(R.id.training_question_body);
		TextView stepText = (TextView) descriptionView.findViewById(R.id.training_question_caption);
		TextView mainTitle = (TextView) descriptionView.findViewById(R.id.title);
		stepText.setText("-");
		mainTitle.setText(R.string.program_generation_info_title);
		questionText.setText(R.string.program_generation_descr);

		// Header and footer are both added before setListAdapter, which ListView on older platform
		// versions requires.
		getListView().addHeaderView(descriptionView);

		View footer = getActivity().getLayoutInflater().inflate(R.layout.program_end_question_list_item, null);
		final EditText programName = (EditText) footer.findViewById(R.id.user_profile_name_editbox);
		Button endButton = (Button) footer.findViewById(R.id.program_end_button);
		mEndButton = endButton;

		// Checks run in order: list loaded, every exercise row answered, name non-empty. Only
		// after all pass is the button disabled and the task started, so a second tap cannot start
		// another run.
		endButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mQuestions == null) {
					return;
				}
				for (QuestionListItem item : mQuestions) {
					// Caption rows have questionItem false and are skipped.
					if (item.questionItem && !item.answeredItem) {
						Toast.makeText(getActivity(), R.string.program_generation_not_all_answered_toast, Toast.LENGTH_LONG).show();
						return;
					}
				}
				// The name is read at click time from the footer field.
				mProgramName = programName.getText().toString();

				if (!TextUtils.isEmpty(mProgramName)) {
					v.setEnabled(false);
					Toast.makeText(getActivity(), R.string.program_generation_process_toast_info, Toast.LENGTH_LONG).show();
					// Keyed by initialExerciseId, the template's id, so a swapped exercise still
					// maps to its template slot. Rows that share one initial id overwrite each
					// other, and the last one wins.
					Map<String, ExerciseProgress> userProgressMap = new HashMap<String, ExerciseProgress>();
					for (QuestionListItem item : mQuestions) {
						if (item.questionItem) {
							userProgressMap.put(item.userProgress.initialExerciseId, item.userProgress);
						}
					}

					GenerateProgramTask task = new GenerateProgramTask(getActivity(), ProgramGenerationFragment.this, userProgressMap);
					// Arguments are passed as the template id, then the program name. The result
					// comes back through onProgramGenerated.
					task.execute(mProgramTemplateId, mProgramName);
				} else {
					Toast.makeText(getActivity(), R.string.program_generation_empty_program_name_toast, Toast.LENGTH_LONG).show();
				}
			}
		});
		getListView().addFooterView(footer);
		getListView().setOnScrollListener(new FixScrollingBugScrollListener());

		setListAdapter(mQuestionsAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These three settings let the EditTexts inside rows take focus, even though the adapter
		// marks every row as disabled.
		getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setItemsCanFocus(true);

		if (!TextUtils.isEmpty(mProgramTemplateId)) {
			// Runs the template query off the UI thread and builds the whole question list in the
			// completion callback.
			AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					super.onQueryComplete(token, cookie, cursor);
					// Each completion replaces the list rather than appending to it.
					mQuestions = new ArrayList<QuestionListItem>();
					// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is
					// skipped and the list stays empty.
					cursor.moveToFirst();

					String previousType = null;
					int captionNum = 1;
					while (!cursor.isAfterLast()) {

						String type = cursor.getString(Query.PROGRAM_EXERCISE_TYPE);

						// A caption row is inserted whenever the type differs from the previous
						// row's. For types A, A, B, A the captions are 1 before the first A, 2
						// before B and 3 before the last A. Null or empty types get no caption but
						// still become previousType.
						if (type != null && !type.equals(previousType) && !type.equals("")) {
							String bodyText = getQuestionBodyText(type, cursor.getString(Query.PROGRAM_EXERCISE_REPS_NUMBER),
									cursor.getString(Query.PROGRAM_EXERCISE_EXECUTION_TIME), getActivity());

							mQuestions.add(new QuestionListItem(bodyText, Integer.toString(captionNum)));
							captionNum++;
						}
						previousType = type;

						// Column 13 is order_weight, the one projection column with no named
						// constant in Query. It is stored in exerciseOrder.
						QuestionListItem exerciseItem = new QuestionListItem(new ExerciseProgress(cursor.getString(Query.EXERCISE_ID),
								cursor.getString(Query.EXERCISE_NAME_LOCALIZED), type, cursor.getString(Query.PROGRAM_EXERCISE_REPS_NUMBER),
								cursor.getString(Query.PROGRAM_EXERCISE_EXECUTION_TIME), cursor.getString(Query.BASE_EXERCISE_ID),
								cursor.getString(Query.BASE_EXERCISE_RATIO), cursor.getString(Query.STEP_SCALE_METRIC),
								cursor.getString(Query.STEP_SCALE_IMPERIAL), cursor.getString(Query.MAIN_MUSCLE_TYPE),
								cursor.getString(Query.EQUIPMENT_TYPE), cursor.getString(Query.IMAGES_SMALL), cursor
										.getString(Query.IMAGES_SMALL_2), cursor.getString(13)));

						mQuestions.add(exerciseItem);
						// The cursor can advance here because the lookup below uses only the
						// exerciseItem already built.
						cursor.moveToNext();

						// Querying previous values
						Cursor c = getActivity().getContentResolver().query(
								TrainingProgramsExercises.CONTENT_URI,
								new String[] { "users_training_projectile_weight",
										"users_repetitions_number",
										"users_execution_time" },
								"program_id IS NULL AND exercise_id=? AND program_exercise_type=?",
								new String[] { exerciseItem.userProgress.exerciseId, exerciseItem.userProgress.exerciseType }, null);

						// Only the first row with a null program_id for this exercise and type is
						// used. With no match the user fields stay null and the row starts
						// unanswered.
						if (c.moveToFirst()) {
							exerciseItem.userProgress.userExerciseWight = c.getString(0);
							exerciseItem.userProgress.userExerciseRepsNumber = c.getString(1);
							exerciseItem.userProgress.userExecutionTime = c.getString(2);
						}
						c.close();
					}
					cursor.close();
					// setQuestions hands the adapter this same list and redraws it.
					if (mQuestionsAdapter != null) {
						mQuestionsAdapter.setQuestions(mQuestions);
					}
				}
			};
			// Join of the template's exercises with their exercise data; the sort order supplies
			// the display order that captions depend on.
			Uri programGenerationInfoUri = TrainingProgramsTemplateExercises.buildJoinedExercisesUri(mProgramTemplateId);
			asyncQueryHandler.startQuery(-1, null, programGenerationInfoUri, Query.PROJECTION, null, null,
					"order_weight ASC");

			// Gender is read only when a template id exists, alongside the query.
			if (UIUtils.isGenderFemale(getActivity())) {
				mGenderFemale = true;
			} else {
				mGenderFemale = false;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Reuses the exercise filter dialog's menu. Only the help and copy-results items are
		// handled here; any other item goes to the superclass.
		inflater.inflate(R.menu.filter_dialog_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void showHelpDialog() {
		// The same help dialog is also shown automatically on the first resume.
		UIUtils.showHelpAlertDialog(getActivity(), R.string.exercises_filter_dialog_title, R.string.program_generation_descr2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_select_help:
			showHelpDialog();
			return true;
		case R.id.menu_select_copy_results:
			// Lists the programs already generated from this template so that the user can copy
			// their answers.
			AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					super.onQueryComplete(token, cookie, cursor);

					if (cursor.moveToFirst()) {
						final List<UserGeneratedPrograms> programs = new ArrayList<ProgramGenerationFragment.UserGeneratedPrograms>();
						while (!cursor.isAfterLast()) {
							// Columns are read by position: 0 is the program id, 1 the name, and 2
							// the creation time in milliseconds. The time is formatted in the
							// default locale's date style.
							programs.add(new UserGeneratedPrograms(cursor.getString(0), cursor.getString(1), SimpleDateFormat.getDateInstance().format(
									new Date(cursor.getLong(2)))));
							cursor.moveToNext();
						}

						ArrayAdapter<UserGeneratedPrograms> adapter = new ArrayAdapter<UserGeneratedPrograms>(getActivity(),
								android.R.layout.simple_list_item_2, programs) {

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								// Rows are recycled when possible, and both text lines are rebound
								// from programs on every call.
								if (convertView == null) {
									convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
								}

								TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
								tv.setText(programs.get(position).programName);

								tv = (TextView) convertView.findViewById(android.R.id.text2);
								tv.setText(programs.get(position).createdDate);

								return convertView;
							}
						};

						new AlertDialog.Builder(getActivity()).setTitle(R.string.program_generation_copy_results).setCancelable(true)
								.setAdapter(adapter, new DialogInterface.OnClickListener() {
									// The clicked index maps directly into programs, which has the
									// same order as the adapter.
									public void onClick(DialogInterface dialog, int item) {
										setUserDataFromPreviousProgram(programs.get(item).programId);
									}
								}).create().show();
					} else {
						// Reached when no program has been generated from this template yet.
						Toast.makeText(getActivity(), R.string.program_generation_no_user_generated_programs, Toast.LENGTH_LONG).show();
					}
					cursor.close();
				}
			};

			Uri uri = TrainingProgramsExercises.buildProgramsForTemplateUri(mProgramTemplateId);
			// With a null projection, selection and sort order, the provider's defaults for this
			// URI apply.
			asyncQueryHandler.startQuery(-1, null, uri, null, null, null, null);

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read and redrawn on each resume, so a unit change made elsewhere shows up on return.
		mImperialMeasurements = AccountUtils.isLbMassSet(getActivity());
		mQuestionsAdapter.notifyDataSetChanged();

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The flag is stored before the dialog shows, so help opens automatically only once. After
		// that it is reachable only from the menu.
		if (!settings.getBoolean("PROGRAM_GENERATION_HELP_SHOWN", false)) {
			settings.edit().putBoolean("PROGRAM_GENERATION_HELP_SHOWN", true).commit();
			showHelpDialog();
		}
	}
	
	/**
	 * Fills each exercise row from the chosen program's stored values, matched by exercise id and
	 * type. One async query runs per exercise row, and a row with no match keeps its current
	 * values. answeredItem is not set here; the text watchers recompute it when a row is next
	 * bound and its fields are filled.
	 */
	private void setUserDataFromPreviousProgram(final String programId) {
		if (mQuestions != null && !mQuestions.isEmpty()) {
			// The loop variable is final, so each handler updates its own row.
			for (final QuestionListItem item : mQuestions) {
				if (item.questionItem) {
					AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
						@Override
						protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
							super.onQueryComplete(token, cookie, cursor);
							if (cursor.moveToFirst()) {
								item.userProgress.userExerciseWight = cursor.getString(0);
								item.userProgress.userExerciseRepsNumber = cursor.getString(1);
								item.userProgress.userExecutionTime = cursor.getString(2);
								System.out.println("weight " + item.userProgress.userExerciseWight);
							}
							cursor.close();
							// Each completion redraws the list on its own, so rows update as their
							// queries finish, in whatever order that is.
							if (mQuestionsAdapter != null) {
								mQuestionsAdapter.notifyDataSetChanged();
							}
						}
					};

					asyncQueryHandler.startQuery(
							-1,
							null,
							TrainingProgramsExercises.CONTENT_URI,
							new String[] { "users_training_projectile_weight",
									"users_repetitions_number", "users_execution_time" },
							"program_id =? AND exercise_id=? AND program_exercise_type=?", new String[] { programId, item.userProgress.exerciseId,
									item.userProgress.exerciseType }, null);
				}
			}
		}
	}

	/**
	 * Maps a program exercise type tag to the caption text shown above a run of that type. Any
	 * other tag, null included, gives an empty string.
	 */
	public static String getQuestionBodyText(String exerciseType, String reps, String executionTime, Context context) {
		String bodyText = "";
		if ("#ProgramExerciseType_with_variable_weight".equals(exerciseType)) {
			bodyText = context.getString(R.string.program_generation_question_body_min_max_weight);
		} else if ("#ProgramExerciseType_with_own_weight".equals(exerciseType)) {
			bodyText = context.getString(R.string.program_generation_question_body_max_number);
		} else if ("#ProgramExerciseType_with_fixed_weight".equals(exerciseType)) {
			bodyText = context.getString(R.string.program_generation_question_body_weight_reps);
		} else if ("#ProgramExerciseType_by_time_with_variable_weight".equals(exerciseType)) {
			bodyText = context.getString(R.string.program_generation_question_body_min_max_weight_time);
		} else if ("#ProgramExerciseType_by_time_with_own_weight".equals(exerciseType)) {
			bodyText = context.getString(R.string.program_generation_question_body_max_time);
		} else if ("#ProgramExerciseType_by_time_with_fixed_weight".equals(exerciseType)) {
			bodyText = context.getString(R.string.program_generation_question_body_weight_time);
		}

		return bodyText;
	}

	/**
	 * Renders caption rows and exercise rows, rebinding recycled views from the shared question
	 * list. It remembers the watcher attached to each EditText so that a recycled field stops
	 * feeding values into the row it showed before.
	 */
	private class QuestionsAdapter extends BaseAdapter {
		private Context mContext;

		private List<QuestionListItem> mAdapterQuestions;

		/**
		 * Keyed by EditText instance; each value is the watcher currently attached to that field.
		 */
		private Map<EditText, TextWatcher> watchers;

		public QuestionsAdapter(Context context) {
			mAdapterQuestions = new ArrayList<ProgramGenerationFragment.QuestionListItem>();
			watchers = new HashMap<EditText, TextWatcher>();
			mContext = context;
		}

		/**
		 * Keeps the given list itself, so later edits to its items appear on the next redraw.
		 */
		public void setQuestions(List<QuestionListItem> questions) {
			mAdapterQuestions = questions;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mAdapterQuestions.size();
		}

		@Override
		public Object getItem(int position) {
			return mAdapterQuestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Two view types match getItemViewType (1 for exercise rows, 0 for caption rows), so a
		 * recycled view always has the right layout for its row.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			QuestionListItem question = mAdapterQuestions.get(position);

			return question.questionItem ? 1 : 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * No row is clickable as a list item. All interaction goes through the buttons and fields
		 * inside exercise rows.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			if (convertView == null) {
				v = newView(mContext, mAdapterQuestions.get(position), parent);
			} else {
				v = convertView;
			}
			bindView(v, mContext, mAdapterQuestions.get(position));

			return v;
		}

		/**
		 * The layout is chosen by row kind, in line with getItemViewType.
		 */
		private View newView(Context context, QuestionListItem question, ViewGroup parent) {
			final LayoutInflater li = LayoutInflater.from(context);

			return question.questionItem ? li.inflate(R.layout.program_question_list_item, parent, false) : li.inflate(
					R.layout.training_question_list_item, parent, false);
		}

		/**
		 * Fills an exercise row according to its exercise type, or a caption row with its step
		 * number and body text.
		 */
		private void bindView(View view, Context context, final QuestionListItem questionListItem) {
			if (questionListItem.questionItem) {
				final ExerciseProgress userProgress = questionListItem.userProgress;

				if (userProgress != null) {
					// The chosen field is a comma-separated list. For "a,b,c" picture 1 gets a and
					// picture 2 gets b; with a single entry picture 2 gets null, and an empty
					// field passes null for both.
					String picsUrls = null;
					if (mGenderFemale) {
						picsUrls = userProgress.imagesSmall2;
					} else {
						picsUrls = userProgress.imagesSmall;
					}
					String pic1Url = null;
					String pic2Url = null;

					if (!TextUtils.isEmpty(picsUrls)) {
						String[] list = picsUrls.split(",");

						pic1Url = list[0];
						if (list.length > 1) {
							pic2Url = list[1];
						}
					}

					final TextView titleView = (TextView) view.findViewById(R.id.title);
					final ImageView exerciseDetailButton = (ImageView) view.findViewById(R.id.exercise_detail_button);
					final ImageView changeExerciseButton = (ImageView) view.findViewById(R.id.change_exercise_button);
					final ImageView exerciseAutocompleteButton = (ImageView) view.findViewById(R.id.autocomplete_exercise_button);

					ImageView pic1ImageView = (ImageView) view.findViewById(R.id.exercise_1_picture);
					ImageView pic2ImageView = (ImageView) view.findViewById(R.id.exercise_2_picture);

					UIUtils.startLoadingImage(context, pic1ImageView, pic1Url);
					UIUtils.startLoadingImage(context, pic2ImageView, pic2Url);

					pic1ImageView.setOnClickListener(new ShowExerciseDetailClickListener(userProgress.exerciseId));
					pic2ImageView.setOnClickListener(new ShowExerciseDetailClickListener(userProgress.exerciseId));

					final TextView muscleTargetedView = (TextView) view.findViewById(R.id.exercise_main_muscle);
					final View colorIndicatorView = view.findViewById(R.id.item_color_indicator);
					// The color follows the stored flag at bind time, and the watchers update it
					// live while the user types.
					if (questionListItem.answeredItem) {
						colorIndicatorView.setBackgroundResource(R.drawable.selector_answered);
					} else {
						colorIndicatorView.setBackgroundResource(android.R.color.darker_gray);
					}
					muscleTargetedView.setText(Exercises.getMainMuscleResource(userProgress.mainMuscleType));
					titleView.setText(userProgress.exerciseName);

					final View maxWeightContainer = view.findViewById(R.id.question_max_weight_container);
					final View preferedWeightContainer = view.findViewById(R.id.question_prefered_weight_container);
					final View maxRepetitionsContainer = view.findViewById(R.id.question_max_reps_number_container);
					final View maxExecutionTimeContainer = view.findViewById(R.id.question_max_execution_time_container);

					final TextView questionMaxWeight = (TextView) view.findViewById(R.id.question_max_weight);
					final TextView questionPreferedWeight = (TextView) view.findViewById(R.id.question_prefered_weight);
					final TextView questionMaxRepetitions = (TextView) view.findViewById(R.id.question_max_reps_number);
					final TextView questionMaxExecutionTime = (TextView) view.findViewById(R.id.question_max_execution_time);

					final EditText answerMaxWeight = (EditText) view.findViewById(R.id.answer_max_weight);
					final EditText answerPreferedWeight = (EditText) view.findViewById(R.id.answer_prefered_weight);
					final EditText answerMaxRepetitions = (EditText) view.findViewById(R.id.answer_max_reps_number);
					final EditText answerMaxExecutionTime = (EditText) view.findViewById(R.id.answer_max_execution_time);

					// A recycled view may still hold focus from the row it showed before.
					answerMaxWeight.clearFocus();
					answerPreferedWeight.clearFocus();
					answerMaxRepetitions.clearFocus();
					answerMaxExecutionTime.clearFocus();

					questionMaxRepetitions.setText(R.string.program_generation_question_max_reps_number);
					questionMaxExecutionTime.setText(R.string.program_generation_question_max_execution_time);

					// Each branch shows only the fields its type asks for and attaches the
					// matching watchers. For variable weight, the question text embeds the
					// template's reps number and the unit label.
					if ("#ProgramExerciseType_with_variable_weight".equals(userProgress.exerciseType)) {

						if (mImperialMeasurements) {
							questionMaxWeight.setText(String.format(getString(R.string.program_generation_question_max_weight),
									userProgress.exerciseRepsNumber, getString(R.string.label_weight_lb)));
						} else {
							questionMaxWeight.setText(String.format(getString(R.string.program_generation_question_max_weight),
									userProgress.exerciseRepsNumber, getString(R.string.label_weight_kg)));
						}
						maxWeightContainer.setVisibility(View.VISIBLE);
						preferedWeightContainer.setVisibility(View.GONE);
						maxRepetitionsContainer.setVisibility(View.GONE);
						maxExecutionTimeContainer.setVisibility(View.GONE);
						
						// Autocomplete is offered only when both a base exercise and a ratio are
						// present.
						if (!TextUtils.isEmpty(userProgress.baseExerciseId) && !TextUtils.isEmpty(userProgress.baseExerciseRatio)) {
							exerciseAutocompleteButton.setVisibility(View.VISIBLE);
						} else {
							exerciseAutocompleteButton.setVisibility(View.GONE);
						}

						WeightOnlyTextWatcher watcher = new WeightOnlyTextWatcher(questionListItem, colorIndicatorView);
						// The watcher is attached before setText, so any change the setText makes
						// is recorded for this row, which also refreshes answeredItem and the
						// color. In the other order, the old watcher would write this row's value
						// into the row the view showed before.
						applyWatcher(answerMaxWeight, watcher);

						answerMaxWeight.setText(userProgress.userExerciseWight);

					} else if ("#ProgramExerciseType_with_own_weight".equals(userProgress.exerciseType)) {
						maxWeightContainer.setVisibility(View.GONE);
						preferedWeightContainer.setVisibility(View.GONE);
						maxRepetitionsContainer.setVisibility(View.VISIBLE);
						maxExecutionTimeContainer.setVisibility(View.GONE);

						RepsOnlyTextWatcher watcher = new RepsOnlyTextWatcher(questionListItem, colorIndicatorView);
						applyWatcher(answerMaxRepetitions, watcher);

						answerMaxRepetitions.setText(userProgress.userExerciseRepsNumber);

					} else if ("#ProgramExerciseType_with_fixed_weight".equals(userProgress.exerciseType)) {

						maxWeightContainer.setVisibility(View.GONE);

						if (mImperialMeasurements) {
							questionPreferedWeight.setText(String.format(getString(R.string.program_generation_question_prefered_weight),
									getString(R.string.label_weight_lb)));
						} else {
							questionPreferedWeight.setText(String.format(getString(R.string.program_generation_question_prefered_weight),
									getString(R.string.label_weight_kg)));
						}

						preferedWeightContainer.setVisibility(View.VISIBLE);
						maxRepetitionsContainer.setVisibility(View.VISIBLE);
						maxExecutionTimeContainer.setVisibility(View.GONE);

						// Weight and reps share one answered state, and both must be non-empty.
						// Each field gets its own watcher instance.
						WeightAadRepsTextWatcher watcher1 = new WeightAadRepsTextWatcher(questionListItem, colorIndicatorView,
								WeightAadRepsTextWatcher.INSIDE_WEIGHT);
						applyWatcher(answerPreferedWeight, watcher1);
						WeightAadRepsTextWatcher watcher2 = new WeightAadRepsTextWatcher(questionListItem, colorIndicatorView,
								WeightAadRepsTextWatcher.INSIDE_REPS);
						applyWatcher(answerMaxRepetitions, watcher2);

						answerPreferedWeight.setText(userProgress.userExerciseWight);
						answerMaxRepetitions.setText(userProgress.userExerciseRepsNumber);

					} else if ("#ProgramExerciseType_by_time_with_variable_weight".equals(userProgress.exerciseType)) {

						// Same as the variable-weight case, but the question embeds the template's
						// execution time in place of the reps number.
						if (mImperialMeasurements) {
							questionMaxWeight.setText(String.format(getString(R.string.program_generation_question_max_weight_by_time),
									userProgress.exerciseExecutionTime, getString(R.string.label_weight_lb)));
						} else {
							questionMaxWeight.setText(String.format(getString(R.string.program_generation_question_max_weight_by_time),
									userProgress.exerciseExecutionTime, getString(R.string.label_weight_kg)));
						}
						maxWeightContainer.setVisibility(View.VISIBLE);
						preferedWeightContainer.setVisibility(View.GONE);
						maxRepetitionsContainer.setVisibility(View.GONE);
						maxExecutionTimeContainer.setVisibility(View.GONE);
						
						exerciseAutocompleteButton.setVisibility(View.GONE);
						
						WeightOnlyTextWatcher watcher = new WeightOnlyTextWatcher(questionListItem, colorIndicatorView);
						applyWatcher(answerMaxWeight, watcher);

						answerMaxWeight.setText(userProgress.userExerciseWight);

					} else if ("#ProgramExerciseType_by_time_with_own_weight".equals(userProgress.exerciseType)) {

						maxWeightContainer.setVisibility(View.GONE);
						preferedWeightContainer.setVisibility(View.GONE);
						maxRepetitionsContainer.setVisibility(View.GONE);
						maxExecutionTimeContainer.setVisibility(View.VISIBLE);

						ExecutionTimeOnlyTextWatcher watcher = new ExecutionTimeOnlyTextWatcher(questionListItem, colorIndicatorView);
						applyWatcher(answerMaxExecutionTime, watcher);

						answerMaxExecutionTime.setText(userProgress.userExecutionTime);

					} else if ("#ProgramExerciseType_by_time_with_fixed_weight".equals(userProgress.exerciseType)) {
						maxWeightContainer.setVisibility(View.GONE);

						if (mImperialMeasurements) {
							questionPreferedWeight.setText(String.format(getString(R.string.program_generation_question_prefered_weight),
									getString(R.string.label_weight_lb)));
						} else {
							questionPreferedWeight.setText(String.format(getString(R.string.program_generation_question_prefered_weight),
									getString(R.string.label_weight_kg)));
						}

						preferedWeightContainer.setVisibility(View.VISIBLE);
						maxRepetitionsContainer.setVisibility(View.GONE);
						maxExecutionTimeContainer.setVisibility(View.VISIBLE);

						// Same as the fixed-weight case, with execution time in place of reps.
						WeightAadExecutionTimeTextWatcher watcher1 = new WeightAadExecutionTimeTextWatcher(questionListItem, colorIndicatorView,
								WeightAadExecutionTimeTextWatcher.INSIDE_WEIGHT);
						applyWatcher(answerPreferedWeight, watcher1);
						WeightAadExecutionTimeTextWatcher watcher2 = new WeightAadExecutionTimeTextWatcher(questionListItem, colorIndicatorView,
								WeightAadExecutionTimeTextWatcher.INSIDE_TIME);
						applyWatcher(answerMaxExecutionTime, watcher2);

						answerPreferedWeight.setText(userProgress.userExerciseWight);
						answerMaxExecutionTime.setText(userProgress.userExecutionTime);
					} else {
						maxWeightContainer.setVisibility(View.GONE);
						preferedWeightContainer.setVisibility(View.GONE);
						maxRepetitionsContainer.setVisibility(View.GONE);
						maxExecutionTimeContainer.setVisibility(View.GONE);
					}

					exerciseDetailButton.setOnClickListener(new ShowExerciseDetailClickListener(userProgress.exerciseId));

					// Presets the exercise filters to this row's main muscle and to bodyweight or
					// weighted equipment, matching the current exercise's class, then opens the
					// exercise picker. Nothing happens if the muscle or equipment type is empty.
					changeExerciseButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(userProgress.mainMuscleType) && !TextUtils.isEmpty(userProgress.equipmentType)) {
								ExerciseFiltersFragment.applyDeSelectAllFilter(getActivity());
								Set<String> filter = new HashSet<String>();
								Collections.addAll(filter, new String[] { userProgress.mainMuscleType });

								ExerciseFiltersFragment.applyMainMuscleFilter(filter, getActivity());

								if (Exercises.getBodyweightExercises().contains(userProgress.equipmentType)) {
									ExerciseFiltersFragment.applyEquipmentTypeFilter(Exercises.getBodyweightExercises(), getActivity());
								} else {
									ExerciseFiltersFragment.applyEquipmentTypeFilter(Exercises.getExercisesWithWeight(), getActivity());
								}

								// Stored before the picker starts, because onActivityResult
								// applies the pick to this field.
								mCurrentQuestionListItem = questionListItem;
								Intent intent = new Intent(Intent.ACTION_PICK, Exercises.CONTENT_URI);
								ProgramGenerationFragment.this.startActivityForResult(intent, EXERCISE_CODE);
							}
						}
					});
					
					// Derives this exercise's weight from the answered weight of its base
					// exercise.
					exerciseAutocompleteButton.setOnClickListener(new OnClickListener() {
						@Override
						@SuppressLint("StringFormatMatches")
						public void onClick(View v) {
							if (!TextUtils.isEmpty(userProgress.baseExerciseId) && !TextUtils.isEmpty(userProgress.baseExerciseRatio)) {
								String weightD = null;
								// Scans every row for the base exercise. With several matches the
								// last one's weight is used, and a toast appears for each match
								// that is still unanswered.
								for (QuestionListItem item : mAdapterQuestions) {
									if (item.userProgress != null && userProgress.baseExerciseId.equals(item.userProgress.exerciseId)) {
										weightD = item.userProgress.userExerciseWight;
										if (TextUtils.isEmpty(weightD)) {
											Toast.makeText(getActivity(), String.format(getString(R.string.program_generation_exercise_not_answered, item.userProgress.exerciseName)),
													Toast.LENGTH_LONG).show();
										}
									}
								}
								
								if (!TextUtils.isEmpty(weightD)) {									
									Boolean imperialMeasurements = AccountUtils.isLbMassSet(mContext);
									// Commas become dots so that entries such as 42,5 parse.
									float weight = Float.valueOf(weightD.replace(",", "."));
									float ratio = Float.valueOf(userProgress.baseExerciseRatio.replace(",", "."));
									String scaleD;
									if (imperialMeasurements) {
										scaleD = userProgress.stepScaleImperial;
									} else {
										scaleD = userProgress.stepScaleMetric;
									}
									
									if (!TextUtils.isEmpty(scaleD)) {
										float scale = Float.valueOf(scaleD.replace(",", "."));										
										// Scales by the ratio, then rounds down to a multiple of
										// the step. For weight 60, ratio 0.7 and step 2.5: about
										// 42, and 42 % 2.5 = 2, so the result is 40. With no step
										// for the current unit, nothing changes.
										weight = ratio * weight - ratio * weight % scale;
										userProgress.userExerciseWight = Float.toString(weight);
										// The row is marked answered directly, and the redraw then
										// fills the field from userExerciseWight.
										questionListItem.answeredItem = true;
										mQuestionsAdapter.notifyDataSetChanged();
									}
								}
							}
						}
					});
				}
			} else {
				// Caption rows show their step number, a fixed title and the type's question text.
				final TextView questionTextView = (TextView) view.findViewById(R.id.training_question_body);
				final TextView stepNumberTextView = (TextView) view.findViewById(R.id.training_question_caption);
				final TextView titleTextView = (TextView) view.findViewById(R.id.title);

				stepNumberTextView.setText(questionListItem.caption);
				titleTextView.setText(R.string.program_generation_question_title);

				questionTextView.setText(questionListItem.bodyText);
			}
		}

		/**
		 * Removes the watcher this EditText had from its previous binding before attaching the new
		 * one. Without this step, a recycled field would keep writing into every row it had shown.
		 */
		private void applyWatcher(EditText editText, TextWatcher watcher) {
			if (watchers.containsKey(editText)) {
				editText.removeTextChangedListener(watchers.get(editText));
				watchers.remove(editText);
			}
			editText.addTextChangedListener(watcher);
			watchers.put(editText, watcher);
		}

		/**
		 * Opens the exercise detail screen for the exercise id captured when the row was bound.
		 */
		private class ShowExerciseDetailClickListener implements OnClickListener {
			private String exerciseId;

			public ShowExerciseDetailClickListener(String exerciseId) {
				this.exerciseId = exerciseId;
			}

			@Override
			public void onClick(View v) {
				Uri uri = Exercises.buildExerciseUri(exerciseId);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		}

	}

	/**
	 * One row of the copy-results dialog; createdDate is already formatted for display.
	 */
	public static class UserGeneratedPrograms {
		public String programId;

		public String programName;

		public String createdDate;

		public UserGeneratedPrograms(String pId, String pName, String cDate) {
			programId = pId;
			programName = pName;
			createdDate = cDate;
		}
	}

	/**
	 * Mutable per-exercise record that GenerateProgramTask receives. It holds template values from
	 * the query, the user's typed answers, and exercise data that a swap replaces.
	 */
	public static class ExerciseProgress {

		/**
		 * The template's exercise id. Only the constructor sets it, and it is the key when the
		 * records are handed to the task.
		 */
		public String initialExerciseId;

		/**
		 * Starts equal to initialExerciseId and changes when the user swaps the exercise.
		 */
		public String exerciseId;

		public String exerciseName;

		public String exerciseType;

		public String exerciseRepsNumber;

		public String exerciseExecutionTime;

		/**
		 * This and the next two fields hold the typed text as entered, or null when the field is
		 * empty.
		 */
		public String userExerciseWight;

		public String userExerciseRepsNumber;

		public String userExecutionTime;

		/**
		 * Comes from the template; a swap clears it, which hides the autocomplete button.
		 */
		public String baseExerciseId;

		public String baseExerciseRatio;

		/**
		 * Step sizes stored as text, used to round derived weights in metric and imperial units.
		 */
		public String stepScaleMetric;

		public String stepScaleImperial;

		public String mainMuscleType;

		public String equipmentType;

		public String imagesSmall;

		public String imagesSmall2;
		
		public String exerciseOrder;

		public ExerciseProgress(String id, String name, String type, String reps, String execTime, String baseExId, String baseExRatio,
				String stepMetric, String stepImp, String mainMuscle, String equipment, String imagesSmall, String imagesSmall2, String order) {
			this.initialExerciseId = id;
			this.exerciseId = id;
			this.exerciseName = name;
			this.exerciseType = type;
			this.exerciseRepsNumber = reps;
			this.exerciseExecutionTime = execTime;
			this.baseExerciseId = baseExId;
			this.baseExerciseRatio = baseExRatio;
			this.stepScaleMetric = stepMetric;
			this.stepScaleImperial = stepImp;
			this.mainMuscleType = mainMuscle;
			this.equipmentType = equipment;
			this.imagesSmall = imagesSmall;
			this.imagesSmall2 = imagesSmall2;
			this.exerciseOrder = order;
		}

	}

	/**
	 * Either a caption row, with bodyText and caption set, or an exercise row, with userProgress
	 * set; the constructor used decides which.
	 */
	private class QuestionListItem {

		boolean questionItem = false;

		/**
		 * Meaningful only for exercise rows, and required by the end button before generation
		 * starts.
		 */
		boolean answeredItem = false;

		String bodyText;

		String caption;

		ExerciseProgress userProgress;

		public QuestionListItem(ExerciseProgress userProgress) {
			questionItem = true;
			answeredItem = false;
			this.userProgress = userProgress;
		}

		public QuestionListItem(String bodyText, String caption) {
			questionItem = false;
			answeredItem = false;
			this.bodyText = bodyText;
			this.caption = caption;
		}
	}

	/**
	 * Only the touch-scroll state acts; fling and idle states are ignored.
	 */
	protected class FixScrollingBugScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// hide the keyboard and drop focus once the user starts scrolling
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				View currentFocus = getActivity().getCurrentFocus();
				if (currentFocus != null) {
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					currentFocus.clearFocus();
				}
			}
		}
	}

	/**
	 * Base class for the answer watchers. On each change it stores the text in the userProgress
	 * field chosen by itemInside (empty text is stored as null), then lets the subclass recompute
	 * answeredItem and the row color.
	 */
	private abstract class NumberTextWatcher implements TextWatcher {

		protected QuestionListItem questionListItem;

		/**
		 * The values are 0 for weight, 1 for reps and 2 for execution time. The combined watchers'
		 * constants reuse these values, so the switch below routes them too:
		 * WeightAadRepsTextWatcher.INSIDE_REPS is 1 and lands in the reps case.
		 */
		private int itemInside;

		/**
		 * colorIndicatorView is not stored here; each subclass keeps its own reference.
		 */
		protected NumberTextWatcher(QuestionListItem questionListItem, View colorIndicatorView, int itemInside) {
			this.questionListItem = questionListItem;
			this.itemInside = itemInside;
		}

		protected abstract void applyModifications();

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (questionListItem.userProgress != null) {
				switch (itemInside) {
				case ExecutionTimeOnlyTextWatcher.INSIDE_EXECUTION_TIME:
					if (TextUtils.isEmpty(s)) {
						questionListItem.userProgress.userExecutionTime = null;
					} else {
						questionListItem.userProgress.userExecutionTime = s.toString();
					}
					break;
				case RepsOnlyTextWatcher.INSIDE_REPS_NUMBER:
					if (TextUtils.isEmpty(s)) {
						questionListItem.userProgress.userExerciseRepsNumber = null;
					} else {
						questionListItem.userProgress.userExerciseRepsNumber = s.toString();
					}
					break;
				case WeightOnlyTextWatcher.INSIDE_WEIGHT:
					if (TextUtils.isEmpty(s)) {
						questionListItem.userProgress.userExerciseWight = null;
					} else {
						questionListItem.userProgress.userExerciseWight = s.toString();
					}
					break;
				default:
					break;
				}

				// Runs after the field is stored, so the subclass check sees the new value.
				applyModifications();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Answered only when both weight and execution time are non-empty. One instance is attached to
	 * each of the two fields.
	 */
	public class WeightAadExecutionTimeTextWatcher extends NumberTextWatcher {

		private View colorIndicatorView;

		public static final int INSIDE_WEIGHT = 0;
		public static final int INSIDE_TIME = 2;

		protected WeightAadExecutionTimeTextWatcher(QuestionListItem questionListItem, View colorIndicatorView, int itemInside) {
			super(questionListItem, colorIndicatorView, itemInside);
			this.colorIndicatorView = colorIndicatorView;
		}

		@Override
		protected void applyModifications() {
			if (questionListItem.userProgress != null) {
				if (TextUtils.isEmpty(questionListItem.userProgress.userExerciseWight)
						|| TextUtils.isEmpty(questionListItem.userProgress.userExecutionTime)) {
					questionListItem.answeredItem = false;
					colorIndicatorView.setBackgroundResource(android.R.color.darker_gray);
				} else {
					questionListItem.answeredItem = true;
					colorIndicatorView.setBackgroundResource(R.drawable.selector_answered);
				}
			}
		}
	}

	/**
	 * Answered only when both weight and reps are non-empty. One instance is attached to each of
	 * the two fields.
	 */
	public class WeightAadRepsTextWatcher extends NumberTextWatcher {

		private View colorIndicatorView;

		public static final int INSIDE_WEIGHT = 0;
		public static final int INSIDE_REPS = 1;

		protected WeightAadRepsTextWatcher(QuestionListItem questionListItem, View colorIndicatorView, int itemInside) {
			super(questionListItem, colorIndicatorView, itemInside);
			this.colorIndicatorView = colorIndicatorView;
		}

		@Override
		protected void applyModifications() {
			if (questionListItem.userProgress != null) {
				if (TextUtils.isEmpty(questionListItem.userProgress.userExerciseWight)
						|| TextUtils.isEmpty(questionListItem.userProgress.userExerciseRepsNumber)) {
					questionListItem.answeredItem = false;
					colorIndicatorView.setBackgroundResource(android.R.color.darker_gray);
				} else {
					questionListItem.answeredItem = true;
					colorIndicatorView.setBackgroundResource(R.drawable.selector_answered);
				}
			}
		}
	}

	/**
	 * Answered when the reps field is non-empty.
	 */
	public class RepsOnlyTextWatcher extends NumberTextWatcher {

		private View colorIndicatorView;

		public static final int INSIDE_REPS_NUMBER = 1;

		protected RepsOnlyTextWatcher(QuestionListItem questionListItem, View colorIndicatorView) {
			super(questionListItem, colorIndicatorView, INSIDE_REPS_NUMBER);
			this.colorIndicatorView = colorIndicatorView;
		}

		@Override
		protected void applyModifications() {
			if (questionListItem.userProgress != null) {
				if (TextUtils.isEmpty(questionListItem.userProgress.userExerciseRepsNumber)) {
					questionListItem.answeredItem = false;
					colorIndicatorView.setBackgroundResource(android.R.color.darker_gray);
				} else {
					questionListItem.answeredItem = true;
					colorIndicatorView.setBackgroundResource(R.drawable.selector_answered);
				}
			}
		}
	}

	/**
	 * Answered when the execution time field is non-empty.
	 */
	public class ExecutionTimeOnlyTextWatcher extends NumberTextWatcher {

		private View colorIndicatorView;

		public static final int INSIDE_EXECUTION_TIME = 2;

		protected ExecutionTimeOnlyTextWatcher(QuestionListItem questionListItem, View colorIndicatorView) {
			super(questionListItem, colorIndicatorView, INSIDE_EXECUTION_TIME);
			this.colorIndicatorView = colorIndicatorView;
		}

		@Override
		protected void applyModifications() {
			if (questionListItem.userProgress != null) {
				if (TextUtils.isEmpty(questionListItem.userProgress.userExecutionTime)) {
					questionListItem.answeredItem = false;
					colorIndicatorView.setBackgroundResource(android.R.color.darker_gray);
				} else {
					questionListItem.answeredItem = true;
					colorIndicatorView.setBackgroundResource(R.drawable.selector_answered);
				}
			}
		}
	}

	/**
	 * Answered when the weight field is non-empty. Both variable-weight types use it.
	 */
	public class WeightOnlyTextWatcher extends NumberTextWatcher {

		private View colorIndicatorView;

		public static final int INSIDE_WEIGHT = 0;

		protected WeightOnlyTextWatcher(QuestionListItem questionListItem, View colorIndicatorView) {
			super(questionListItem, colorIndicatorView, INSIDE_WEIGHT);
			this.colorIndicatorView = colorIndicatorView;
		}

		@Override
		protected void applyModifications() {
			if (questionListItem.userProgress != null) {
				if (TextUtils.isEmpty(questionListItem.userProgress.userExerciseWight)) {
					questionListItem.answeredItem = false;
					colorIndicatorView.setBackgroundResource(android.R.color.darker_gray);
				} else {
					questionListItem.answeredItem = true;
					colorIndicatorView.setBackgroundResource(R.drawable.selector_answered);
				}
			}
		}
	}

	@Override
	public void onProgramGenerated(String programId) {
		// A null id means generation produced no program. The user gets a toast, stays on this
		// screen and can generate again.
		if (programId != null) {
			// On success the new program's trainings screen opens, the generation event is
			// reported, and the hosting activity finishes.
			final Uri trainingsUri = TrainingPrograms.buildTrainingsUri(programId);
			final Intent trainingIntent = new Intent(Intent.ACTION_VIEW, trainingsUri);
			trainingIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", mProgramName);

			// Two-pane layouts get the intent that carries the program name as action bar title.
			// Single-pane layouts get a plain view intent for the same URI.
			if (getResources().getBoolean(R.bool.has_two_panes)) {
				startActivity(trainingIntent);
			} else {
				final Uri programUri = TrainingPrograms.buildTrainingsUri(programId);
				startActivity(new Intent(Intent.ACTION_VIEW, programUri));
			}
			AnalyticsUtils.sendTrainingProgramGeneratedFromListEvent(getActivity(), mProgramTemplateId);
			getActivity().finish();
		} else {
			Toast.makeText(getActivity(), R.string.program_generation_program_did_not_generate, Toast.LENGTH_LONG).show();
			// The end button was disabled when generation started, so it is enabled here to allow
			// another try.
			mEndButton.setEnabled(true);
		}
	}

	/**
	 * The index constants must match PROJECTION order. They read the exercise picked as a
	 * replacement.
	 */
	private interface ExerciseQuery {
		String[] PROJECTION = { "exercise_name_localized", "step_scale_metric", "step_scale_imperial",
				"main_muscle_type", "equipment_type", "images_small", "images_small_2" };

		int EXERCISE_NAME_LOCALIZED = 0;
		int STEP_SCALE_METRIC = 1;
		int STEP_SCALE_IMPERIAL = 2;
		int MAIN_MUSCLE_TYPE = 3;
		int EQUIPMENT_TYPE = 4;
		int IMAGES_SMALL = 5;
		int IMAGES_SMALL_2 = 6;
	}

	/**
	 * The index constants must match PROJECTION order. They read the joined template rows.
	 */
	private interface Query {
		String[] PROJECTION = { "exercise_id", "exercise_name_localized",
				"program_exercise_type", "program_exercise_reps_number",
				"program_exercise_execution_time", "base_exercise_id", "base_exercise_ratio",
				"step_scale_metric", "step_scale_imperial", "main_muscle_type", "equipment_type",
				"images_small", "images_small_2", "order_weight" };

		int EXERCISE_ID = 0;
		int EXERCISE_NAME_LOCALIZED = 1;
		int PROGRAM_EXERCISE_TYPE = 2;
		int PROGRAM_EXERCISE_REPS_NUMBER = 3;
		int PROGRAM_EXERCISE_EXECUTION_TIME = 4;
		int BASE_EXERCISE_ID = 5;
		int BASE_EXERCISE_RATIO = 6;
		int STEP_SCALE_METRIC = 7;
		int STEP_SCALE_IMPERIAL = 8;
		int MAIN_MUSCLE_TYPE = 9;
		int EQUIPMENT_TYPE = 10;
		int IMAGES_SMALL = 11;
		int IMAGES_SMALL_2 = 12;
	}

	/**
	 * Request code for the exercise picker started from the change button.
	 */
	private static final int EXERCISE_CODE = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Applies an exercise picked for mCurrentQuestionListItem, after checking it against the
		// row's main muscle and equipment class.
		if (requestCode == EXERCISE_CODE && resultCode == getActivity().RESULT_OK) {
			final Uri uri = data.getData();
			final String exerciseID = Exercises.getExerciseId(uri);

			if (!TextUtils.isEmpty(exerciseID) && mCurrentQuestionListItem != null && mCurrentQuestionListItem.userProgress != null
					&& !TextUtils.isEmpty(mCurrentQuestionListItem.userProgress.mainMuscleType)
					&& !TextUtils.isEmpty(mCurrentQuestionListItem.userProgress.equipmentType)) {
				AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
					@Override
					protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
						final ExerciseProgress userProgress = mCurrentQuestionListItem.userProgress;
						if (cursor.moveToFirst() && userProgress != null) {

							boolean equipmentTypeOk = false;

							// Bodyweight rows accept only bodyweight equipment; every other row
							// accepts any equipment outside the bodyweight set.
							if (Exercises.getBodyweightExercises().contains(userProgress.equipmentType)) {
								if (Exercises.getBodyweightExercises().contains(cursor.getString(ExerciseQuery.EQUIPMENT_TYPE))) {
									equipmentTypeOk = true;
								}
							} else {
								if (!Exercises.getBodyweightExercises().contains(cursor.getString(ExerciseQuery.EQUIPMENT_TYPE))) {
									equipmentTypeOk = true;
								}
							}

							// A match replaces the exercise data and clears the answers and the
							// base exercise link. mainMuscleType and exerciseType stay, and
							// initialExerciseId keeps the template slot.
							if (userProgress.mainMuscleType.equals(cursor.getString(ExerciseQuery.MAIN_MUSCLE_TYPE)) && equipmentTypeOk) {
								userProgress.exerciseId = exerciseID;
								userProgress.exerciseName = cursor.getString(ExerciseQuery.EXERCISE_NAME_LOCALIZED);
								userProgress.userExerciseWight = null;
								userProgress.userExerciseRepsNumber = null;
								userProgress.userExecutionTime = null;
								userProgress.baseExerciseId = null;
								userProgress.baseExerciseRatio = null;
								userProgress.stepScaleMetric = cursor.getString(ExerciseQuery.STEP_SCALE_METRIC);
								userProgress.stepScaleImperial = cursor.getString(ExerciseQuery.STEP_SCALE_IMPERIAL);
								userProgress.equipmentType = cursor.getString(ExerciseQuery.EQUIPMENT_TYPE);
								userProgress.imagesSmall = cursor.getString(ExerciseQuery.IMAGES_SMALL);
								userProgress.imagesSmall2 = cursor.getString(ExerciseQuery.IMAGES_SMALL_2);

								// With answers cleared, the row stays unanswered until new values
								// are typed.
								mCurrentQuestionListItem.answeredItem = false;
								mQuestionsAdapter.notifyDataSetChanged();
							} else {
								Toast.makeText(getActivity(), R.string.program_generation_wrong_exercise, Toast.LENGTH_LONG).show();
							}
						}
						cursor.close();
					}
				};

				// Loads the picked exercise's fields by its id.
				asyncQueryHandler.startQuery(-1, null, Exercises.buildExerciseUri(exerciseID), ExerciseQuery.PROJECTION, null, null, null);
			}
		}
	}
}
