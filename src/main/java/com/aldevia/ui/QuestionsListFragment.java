/*
 * Runs a survey that leads the user to a training program template, then collects the data needed
 * to create a program from it. Survey mode starts a loader over every question/answer row and
 * queries the survey's initial question. `initQuestionsAdapter` and `selectAnswer` then build the
 * shown list by walking from that question through answers whose targets are in `mAnsweredCodes`.
 * A tapped answer rewrites that set and rebuilds the list. When the walk reaches a result row, or
 * when the fragment is opened with a template id, `createUserProgressForm` chains two queries to
 * fill the progress form shown under the result item. Answered codes, typed progress and the
 * program name go into the saved instance state, and `onProgramGenerated` opens the created
 * program and finishes the activity.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.GenerateProgramTask;
import com.aldevia.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class QuestionsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        GenerateProgramTask.GenerateProgramCallback {

    /**
     * These question types double as adapter view types: `getItemViewType` maps NAME to 0,
     * QUESTION to 1 and anything else to 2, and `getViewTypeCount` returns 3, so a new type needs
     * both changed.
     */
    private static final int QUESTION_TYPE_NAME = 0;
    private static final int QUESTION_TYPE_QUESTION = 1;
    private static final int QUESTION_TYPE_RESULT = 2;
    /**
     * Answer types pick the indicator colour in `bindView`: NORMAL is grey, SELECTED is dark green
     * for the chosen answer, and HIGHLIGHTED is light green for its siblings once a choice exists.
     */
    private static final int ANSWER_TYPE_NORMAL = 0;
    private static final int ANSWER_TYPE_SELECTED = 1;
    private static final int ANSWER_TYPE_HIGHLIGHTED = 2;

    private QuestionsAdapter mQuestionsAdapter;

    /**
     * Cursor from the loader holding all question/answer rows; `selectAnswer` rewinds and scans it
     * on each call, so it must be set before `initQuestionsAdapter` runs.
     */
    private Cursor mAllQuestionAnswers;

    /**
     * Items shown by the adapter, which holds this same reference after `setQuestions`; each
     * `initQuestionsAdapter` call replaces it with a fresh list.
     */
    private List<Question> mQuestions;
    /**
     * Filled from the first row of the surveys query in `onLoadFinished`.
     */
    private String mInitialQuestionId;
    private String mSurveyName;
    private String mSurveyText;

    /**
     * Null means the survey must be walked first; it comes from the intent extra and is also set
     * when the survey-ended button passes validation.
     */
    private String mProgramTemplateId;

    /**
     * `next_question_id` values of chosen answers. `selectAnswer` follows an answer when its
     * target is in this set, and the click handler keeps at most one target per question by
     * removing the siblings' targets.
     */
    private Set<String> mAnsweredCodes = new HashSet<String>();

    /**
     * Exercise id to typed progress text; it outlives rebuilds of `mUserProgressForm` and is used
     * to prefill them and to save instance state.
     */
    private Map<String, String> mUserProgress = new HashMap<String, String>();

    /**
     * One entry per progress input under the result item; it is replaced whenever the exercises
     * query of `createUserProgressForm` completes.
     */
    private List<ExerciseProgress> mUserProgressForm = new ArrayList<ExerciseProgress>();

    /**
     * Read from the program template and shown as the text of the result item.
     */
    private String programCreationMessage;

    private String mProgramName;
    /**
     * True when the survey was walked, false when a template id was given; `onProgramGenerated`
     * uses it to pick the analytics event.
     */
    private boolean mFullSurveyStarted = true;

    /**
     * When true, the result item uses the link layout with a details button instead of the program
     * creation form.
     */
    private boolean mSkipProgramCreation = false;

    /**
     * Reads the launch extras, restores what `onSaveInstanceState` wrote, and installs an empty
     * adapter; restore is guarded by the same Froyo check as saving, since
     * `getCharSequenceArrayList` needs API 8.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mProgramTemplateId = intent.getStringExtra("com.aldevia.extra.PROGRAM_TEMPLATE_ID");
        mSkipProgramCreation = intent.getBooleanExtra("com.aldevia.extra.SKIP_PROGRAM_CREATION", false);

        if (UIUtils.hasFroyo()) {
            if (savedInstanceState != null) {
                // A Bundle has no set type, so the codes are stored as a CharSequence list and
                // copied back into a new set.
                if (savedInstanceState.containsKey("ANSWERED_CODES")) {
                    ArrayList<CharSequence> savedAnsweredCodes = savedInstanceState
                            .getCharSequenceArrayList("ANSWERED_CODES");
                    mAnsweredCodes = new HashSet<String>();
                    for (CharSequence charSequence : savedAnsweredCodes) {
                        String answeredCode = charSequence.toString();
                        mAnsweredCodes.add(answeredCode);
                    }
                }
                // This list holds only exercise ids; each id's progress text is a separate
                // top-level string under the id itself, so an id is restored only if that key
                // exists.
                if (savedInstanceState.containsKey("USER_PROGRESS")) {
                    ArrayList<CharSequence> savedAnsweredCodes = savedInstanceState
                            .getCharSequenceArrayList("USER_PROGRESS");
                    mUserProgress = new HashMap<String, String>();
                    for (CharSequence charSequence : savedAnsweredCodes) {
                        String answeredCode = charSequence.toString();
                        if (savedInstanceState.containsKey(answeredCode)) {
                            String progress = savedInstanceState.getString(answeredCode);
                            mUserProgress.put(answeredCode, progress);
                        }
                    }
                }
                if (savedInstanceState.containsKey("PROGRAM_NAME")) {
                    mProgramName = savedInstanceState.getString("PROGRAM_NAME");
                }
            }
        }

        // Created before any data exists; `getCount` returns 0 until `setQuestions` supplies a
        // list.
        mQuestionsAdapter = new QuestionsAdapter(getActivity());
        setListAdapter(mQuestionsAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Chooses the start mode: the survey mode loads all questions through loader 0, and the
        // template mode builds a single result item at once.
        super.onActivityCreated(savedInstanceState);
        // If there is no ProgramTemplateId we should ask questions first, and then let user to choose training program
        if (mProgramTemplateId == null) {
            mFullSurveyStarted = true;
            getLoaderManager().initLoader(0, null, this);
        } else {
            // If not we already know the program to be performed
            mFullSurveyStarted = false;
            // The single result item has the template id as `bodyText` and no `questionId` or
            // answers; `bindView` reads `bodyText` as the template id for the details link and the
            // button tag.
            mQuestions = new ArrayList<Question>();
            Question question = new Question(QUESTION_TYPE_RESULT,
                    null,
                    mProgramTemplateId,
                    null);
            mQuestions.add(question);
            mQuestionsAdapter.setQuestions(mQuestions);
            createUserProgressForm(mProgramTemplateId);
        }

        // Lets EditTexts inside rows take focus so progress values and the program name can be
        // typed into list items.
        getListView().setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemsCanFocus(true);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mirrors the restore in `onCreate`; empty collections and a null name are not written, so
        // restore's `containsKey` checks keep the defaults. Example: progress {"12":"40"} writes
        // `USER_PROGRESS`=["12"] plus key "12"→"40".
        if (UIUtils.hasFroyo()) {
            if (!mAnsweredCodes.isEmpty()) {
                ArrayList<CharSequence> rememberAnsweredCodes = new ArrayList<CharSequence>();
                for (String answeredCode : mAnsweredCodes) {
                    rememberAnsweredCodes.add(answeredCode);
                }
                outState.putCharSequenceArrayList("ANSWERED_CODES", rememberAnsweredCodes);
            }
            if (!mUserProgress.isEmpty()) {
                ArrayList<CharSequence> rememberAnsweredCodes = new ArrayList<CharSequence>();
                Iterator<Entry<String, String>> it = mUserProgress.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<java.lang.String, java.lang.String> pairs = (Map.Entry<java.lang.String, java.lang.String>) it
                            .next();
                    rememberAnsweredCodes.add(pairs.getKey());
                    outState.putString(pairs.getKey(), pairs.getValue());
                }
                outState.putCharSequenceArrayList("USER_PROGRESS", rememberAnsweredCodes);
            }
            if (mProgramName != null) {
                outState.putString("PROGRAM_NAME", mProgramName);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Column order matters, because `selectAnswer` reads by index: 0 question id, 1
     * `question_text` (taken as the result program id), 2 localized question text, 3 type, 4
     * localized answer text, 5 next question id.
     */
    private interface Query {

        String[] PROJECTION = {
                "question_id",
                "question_text",
                "question_text_localized",
                "question_type",
                "answer_text_localized",
                "next_question_id",
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Sorted by question id, although `selectAnswer` scans the whole cursor for each question
        // anyway.
        CursorLoader loader = new CursorLoader(getActivity(), TrainerContract.Answers.buildAnswerAllDataUri(), Query.PROJECTION, null,
                null, "question_id");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Keeps the cursor, then queries the surveys table asynchronously; only when that row
        // arrives does `initQuestionsAdapter` start the walk. The `getActivity` check avoids
        // touching the content resolver while detached.
        if (getActivity() != null) {
            mAllQuestionAnswers = cursor;
            AsyncQueryHandler queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    super.onQueryComplete(token, cookie, cursor);
                    // Only the first survey row is used; if it is missing or its initial question
                    // is null, nothing is built and the list stays empty. The callback closes the
                    // cursor because AsyncQueryHandler hands it over.
                    if (cursor.moveToFirst()) {
                        if (cursor.getString(0) != null) {
                            mInitialQuestionId = cursor.getString(0);
                            mSurveyName = cursor.getString(1);
                            mSurveyText = cursor.getString(2);
                            initQuestionsAdapter();
                        }
                    }
                    cursor.close();
                }
            };
            // Each handler runs a single query, so the token -1 and null cookie are never
            // inspected.
            queryHandler.startQuery(
                    -1,
                    null,
                    TrainerContract.Surveys.CONTENT_URI,
                    new String[] { "initial_question", "survey_name_localized", "survey_text_localized" },
                    null, null, null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Rebuilds the whole list from scratch: the fixed name item first, then `selectAnswer` appends
     * the answered chain. It runs at load and after every answer tap, so all answer states are
     * recomputed from `mAnsweredCodes`.
     */
    private void initQuestionsAdapter() {
        // Add automatically survey's name question, which is always the same
        mQuestions = new ArrayList<QuestionsListFragment.Question>();
        Question question = new Question(QUESTION_TYPE_NAME,
                mSurveyName,
                mSurveyText,
                null);
        mQuestions.add(question);
        selectAnswer(mInitialQuestionId);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void selectAnswer(String questionId) {
        if (!TextUtils.isEmpty(questionId)) {
            mAllQuestionAnswers.moveToFirst();
            // Collect the answers of this question from the whole table
            String questionText = null;
            String questionType = null;
            String resultProgramId = null;
            List<Answer> answers = new ArrayList<QuestionsListFragment.Answer>();
            String nextQuestionAnswered = null;
            // Text, type and program id are overwritten on each matching row, so the last matching
            // row's values are kept.
            while (!mAllQuestionAnswers.isAfterLast()) {
                if (questionId.equals(mAllQuestionAnswers.getString(0))) {
                    // A matching row with a null next id adds no answer but still supplies the
                    // question's columns.
                    if (mAllQuestionAnswers.getString(5) != null) {
                        Answer answer = new Answer(mAllQuestionAnswers.getString(4), mAllQuestionAnswers.getString(5));
                        answers.add(answer);
                        // If several answers lead to codes in the set, the last one in cursor
                        // order is followed.
                        if (mAnsweredCodes.contains(answer.nextQuestionId)) {
                            nextQuestionAnswered = answer.nextQuestionId;
                        }
                    }
                    questionText = mAllQuestionAnswers.getString(2);
                    questionType = mAllQuestionAnswers.getString(3);
                    resultProgramId = mAllQuestionAnswers.getString(1);
                }
                mAllQuestionAnswers.moveToNext();
            }

            // Highlight answers chain
            if (nextQuestionAnswered != null) {
                for (Answer answer : answers) {
                    if (nextQuestionAnswered.equals(answer.nextQuestionId)) {
                        answer.type = ANSWER_TYPE_SELECTED;
                    } else {
                        answer.type = ANSWER_TYPE_HIGHLIGHTED;
                    }
                }
            }
            // Any type other than "question", including null when no row matched, ends up as a
            // result item; for "result" the body becomes the template id from column 1 instead of
            // the text.
            int questionTypeId = QUESTION_TYPE_RESULT;
            String questionBodyText = questionText;
            if ("question".equals(questionType)) {
                questionTypeId = QUESTION_TYPE_QUESTION;
            }
            if ("result".equals(questionType)) {
                questionTypeId = QUESTION_TYPE_RESULT;
                questionBodyText = resultProgramId;
            }
            Question question = new Question(questionTypeId,
                    null,
                    questionBodyText,
                    questionId,
                    answers);
            mQuestions.add(question);
            // The recursion goes one level deeper per answered question in the chain before the
            // list is published.
            if (nextQuestionAnswered != null) {
                selectAnswer(nextQuestionAnswered);
            } else {
                mQuestionsAdapter.setQuestions(mQuestions);
                // A new open question is scrolled to as the last item: animated on Froyo and
                // later, with `setSelectionFromTop` on older versions.
                if (QUESTION_TYPE_QUESTION == questionTypeId) {
                    mQuestionsAdapter.notifyDataSetChanged();
                    if (UIUtils.hasFroyo()) {
                        getListView().smoothScrollToPosition(mQuestions.size() - 1,
                                getResources().getDimensionPixelSize(R.dimen.list_padding_free_top));
                    } else {
                        getListView().setSelectionFromTop(mQuestions.size() - 1,
                                getResources().getDimensionPixelSize(R.dimen.list_padding_free_top));
                    }
                } else {
                    // A result item is not scrolled to here; `createUserProgressForm` scrolls once
                    // the exercises are loaded.
                    createUserProgressForm(resultProgramId);
                }
            }
        }
    }

    /**
     * One list row. `captionText` is used only by the name item; `bodyText` holds the survey text,
     * the question text or the template id. Items built with the four-argument constructor have
     * null answers, so only the five-argument form suits question items.
     */
    private class Question {
        int type;
        String captionText;
        String bodyText;
        String questionId;
        List<Answer> answers;

        public Question(int type,
                String captionText,
                String bodyText,
                String questionId,
                List<Answer> answers) {
            super();
            this.type = type;
            this.captionText = captionText;
            this.bodyText = bodyText;
            this.questionId = questionId;
            this.answers = answers;
        }

        public Question(int type,
                String captionText,
                String bodyText,
                String questionId) {
            super();
            this.type = type;
            this.captionText = captionText;
            this.bodyText = bodyText;
            this.questionId = questionId;
        }
    }

    /**
     * `nextQuestionId` is both the answer's target and its key in `mAnsweredCodes`; `type` is
     * recomputed by `selectAnswer` on each rebuild.
     */
    private class Answer {
        String bodyText;
        String nextQuestionId;
        int type = ANSWER_TYPE_NORMAL;

        public Answer(String bodyText, String nextQuestionId) {
            this(bodyText, nextQuestionId, ANSWER_TYPE_NORMAL);
        }

        public Answer(String bodyText, String nextQuestionId, int type) {
            this.bodyText = bodyText;
            this.type = type;
            this.nextQuestionId = nextQuestionId;
        }
    }

    /**
     * Renders `mQuestions` with one layout per view type. Rows are recycled by view type, and
     * `bindView` rebuilds their dynamic children on every bind.
     */
    private class QuestionsAdapter extends BaseAdapter {

        private Context mContext;
        private List<Question> mAdapterQuestions = new ArrayList<Question>();

        public QuestionsAdapter(Context context) {
            super();
            mContext = context;
        }

        /**
         * Keeps the reference rather than a copy, so items added to the list later appear after
         * any `notifyDataSetChanged`.
         */
        public void setQuestions(List<Question> mQuestions) {
            mAdapterQuestions = mQuestions;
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

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Question question = mAdapterQuestions.get(position);
            int viewType = 0;
            if (question.type == QUESTION_TYPE_NAME) {
                viewType = 0;
            } else if (QUESTION_TYPE_QUESTION == question.type) {
                viewType = 1;
            } else {
                viewType = 2;
            }
            return viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // A recycled view still shows the previous item, so `bindView` always runs to
            // overwrite it.
            if (convertView == null) {
                v = newView(mContext, mAdapterQuestions.get(position), parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, mAdapterQuestions.get(position));

            return v;
        }

        private View newView(Context context, Question question, ViewGroup parent) {
            // Name items use the section layout and question items the answers layout; result
            // items use the link layout when creation is skipped, otherwise the creation form
            // layout.
            LayoutInflater li = LayoutInflater.from(context);
            return question.type == QUESTION_TYPE_NAME ?
                    li.inflate(R.layout.list_item_section_question, parent, false) :
                    (QUESTION_TYPE_QUESTION == question.type ? li.inflate(R.layout.list_item_answers_question, parent, false)
                            : mSkipProgramCreation ? li.inflate(R.layout.list_item_result_link_question,
                                    parent, false)
                                    : li.inflate(R.layout.list_item_result_question, parent, false));
        }

        private void bindView(View view, final Context context, final Question question) {
            // Fills the view by item type and attaches the listeners that feed user input back
            // into the fragment's fields.
            LayoutInflater li = LayoutInflater.from(context);
            switch (question.type) {
                case QUESTION_TYPE_NAME:
                    // The section layout's second caption is not used by the name item.
                    view.findViewById(R.id.caption2).setVisibility(View.GONE);
                    TextView caption = ((TextView) view.findViewById(R.id.caption));
                    TextView text = ((TextView) view.findViewById(R.id.text));
                    caption.setText(question.captionText);
                    text.setText(question.bodyText);

                    break;
                case QUESTION_TYPE_QUESTION:
                    // Question with its list of answers
                    TextView questionTextView = ((TextView) view.findViewById(R.id.question_text));
                    LinearLayout answersContainer = (LinearLayout) view.findViewById(R.id.answers_container);
                    questionTextView.setText(question.bodyText);
                    // A recycled row may still hold another question's answers, so they are
                    // cleared before new ones are added.
                    answersContainer.removeAllViews();
                    for (Answer answer : question.answers) {
                        View answerView = li.inflate(R.layout.answer, answersContainer, false);
                        TextView answerTextView = ((TextView) answerView.findViewById(R.id.answer_text));
                        View answerImageView = answerView.findViewById(R.id.answer_text_image);
                        answerTextView.setText(answer.bodyText);
                        // The tags carry both ids into the click listener, which looks up the
                        // question in `mQuestions` instead of capturing the item.
                        answerTextView.setTag(R.id.tag_question_id, question.questionId);
                        answerTextView.setTag(R.id.tag_answer_id, answer.nextQuestionId);
                        answerTextView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Within the tapped question, adds the chosen answer's target to
                                // `mAnsweredCodes` and removes the siblings' targets, then
                                // rebuilds so the chain continues from the new choice. Codes from
                                // deeper questions of an abandoned branch stay in the set and
                                // matter only if the walk reaches them again.
                                String questionId = (String) view.getTag(R.id.tag_question_id);
                                String answerId = (String) view
                                        .getTag(R.id.tag_answer_id);
                                for (Question question : mQuestions) {
                                    if (questionId.equals(question.questionId)) {
                                        if (question.answers != null) {
                                            for (Answer innerAnswer : question.answers) {
                                                if (answerId.equals(innerAnswer.nextQuestionId)) {
                                                    mAnsweredCodes.add(innerAnswer.nextQuestionId);
                                                } else {
                                                    mAnsweredCodes.remove(innerAnswer.nextQuestionId);
                                                }
                                            }
                                            // `initQuestionsAdapter` assigns a new list to
                                            // `mQuestions` while this loop still iterates the old
                                            // one; `break` ends the search after the first match.
                                            initQuestionsAdapter();
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        switch (answer.type) {
                            case ANSWER_TYPE_NORMAL:
                                answerImageView.setBackgroundResource(android.R.color.darker_gray);
                                break;
                            case ANSWER_TYPE_SELECTED:
                                answerImageView.setBackgroundResource(R.color.answer_dark_green);
                                break;
                            case ANSWER_TYPE_HIGHLIGHTED:
                                answerImageView.setBackgroundResource(R.color.answer_light_green);
                                break;
                            default:
                                break;
                        }
                        answersContainer.addView(answerView);
                    }
                    break;
                case QUESTION_TYPE_RESULT:
                    // This is final message of survey section
                    ((ViewGroup) view).setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

                    // In link mode the row only offers a button that opens the template, whose id
                    // is this item's `bodyText`.
                    if (mSkipProgramCreation) {
                        View showDetailsButton = view.findViewById(R.id.show_details);
                        showDetailsButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Uri progamiUri = TrainerContract.TrainingProgramsTemplates.buildTrainingProgramUri(question.bodyText);
                                Intent detailIntent = new Intent(Intent.ACTION_VIEW, progamiUri);
                                startActivity(detailIntent);
                            }
                        });
                    } else {
                        questionTextView = ((TextView) view.findViewById(R.id.question_text));
                        final Button surveyEndedButton = (Button) view.findViewById(R.id.survey_ended_button);
                        final EditText programNameEditText = (EditText) view.findViewById(R.id.create_program_name);
                        answersContainer = (LinearLayout) view.findViewById(R.id.answers_container);
                        answersContainer.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
                        answersContainer.removeAllViews();
                        // The message may still be null before the template query returns;
                        // `createUserProgressForm` calls `notifyDataSetChanged` afterwards, which
                        // binds the row again.
                        questionTextView.setText(programCreationMessage);
                        programNameEditText.setText(mProgramName);
                        int counter = 1;
                        li = LayoutInflater.from(context);

                        // For each user progress form item create new view with exercise name and progress input
                        for (final ExerciseProgress exercise : mUserProgressForm) {
                            View progressView = li.inflate(R.layout.question_progress_item, answersContainer, false);
                            TextView exerciseNameTextView = ((TextView) progressView.findViewById(R.id.exercise_name));
                            EditText editText = ((EditText) progressView.findViewById(R.id.user_progress));
                            ImageView infoImageView = ((ImageView) progressView
                                    .findViewById(R.id.create_program_info_image_view));
                            // Each progress field gets its own id, starting at 1, instead of
                            // sharing the layout's id within the row.
                            editText.setId(counter++);
                            final String exerciseId = exercise.exerciseId;
                            exerciseNameTextView.setText(exercise.exerciseName);
                            // Prefilled before the watcher is attached, so setting the stored
                            // value does not trigger it.
                            editText.setText(exercise.exerciseProgress);
                            editText.setTag(R.id.tag_exercise_id, exercise.exerciseId);
                            // Writes to both the form entry and `mUserProgress`: the form entry
                            // feeds `checkAllUserProgressReady`, and the map survives form
                            // rebuilds and state saving.
                            editText.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    for (ExerciseProgress innerExercise : mUserProgressForm) {
                                        if (innerExercise.exerciseId.equals(exerciseId)) {
                                            innerExercise.exerciseProgress = s.toString();
                                            break;
                                        }
                                    }
                                    mUserProgress.put(exerciseId, s.toString());
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                                @Override
                                public void afterTextChanged(Editable s) {}
                            });
                            // The info icon opens the exercise identified by the id captured for
                            // this row.
                            infoImageView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Uri exerciseUri = TrainerContract.Exercises.buildExerciseUri(exerciseId);
                                    Intent detailIntent = new Intent(Intent.ACTION_VIEW, exerciseUri);
                                    startActivity(detailIntent);
                                }
                            });
                            answersContainer.addView(progressView);
                        }
                        // Keeps `mProgramName` current for the button's validation and for
                        // `onSaveInstanceState`.
                        programNameEditText.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                mProgramName = programNameEditText.getText().toString();
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void afterTextChanged(Editable s) {}
                        });
                        // The template id rides on the button as a tag and is read back in its
                        // click handler.
                        surveyEndedButton.setTag(R.id.tag_program_template_id, question.bodyText);
                        surveyEndedButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.requestFocus();
                                // Requires non-empty progress for every exercise (an empty form
                                // passes), then a non-empty name. On success it disables the
                                // button and records the template id in `mProgramTemplateId`.
                                if (checkAllUserProgressReady()) {
                                    if (TextUtils.isEmpty(mProgramName)) {
                                        Toast.makeText(mContext, R.string.create_program_error_name, Toast.LENGTH_LONG).show();
                                    } else {
                                        view.setEnabled(false);
                                        String programTemplateId = (String) view.getTag(R.id.tag_program_template_id);
                                        mProgramTemplateId = programTemplateId;
                                    }
                                } else {
                                    Toast.makeText(mContext, R.string.create_program_error_progress,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chains two async queries: the first reads the template's creation message, and only if a
     * template row exists does it query the template's exercises. The second rebuilds
     * `mUserProgressForm` with progress prefilled from `mUserProgress`, re-binds the rows, and
     * scrolls in survey mode.
     */
    private void createUserProgressForm(final String programTemplateId) {
        // Fill the progress form with the exercises of the program template
        final AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @TargetApi(Build.VERSION_CODES.FROYO)
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                // Exercise columns come from the provider's default projection and are read by
                // position: 0 id, 1 name, 2 type, 3 and 4 the metric and imperial step scales.
                mUserProgressForm = new ArrayList<ExerciseProgress>();
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ExerciseProgress exercise = new ExerciseProgress(cursor.getString(0), cursor
                                .getString(1),
                                cursor.getString(2), mUserProgress.get(cursor.getString(0)), cursor.getString(3),
                                cursor.getString(4));
                        mUserProgressForm.add(exercise);

                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // Triggers a new bind so the result row shows the loaded message and the progress
                // inputs.
                mQuestionsAdapter.notifyDataSetChanged();

                // In template mode the list has a single row, so scrolling happens only while no
                // template id has been set.
                if (mProgramTemplateId == null) {
                    if (UIUtils.hasFroyo()) {
                        getListView().smoothScrollToPosition(mQuestions.size() - 1,
                                getResources().getDimensionPixelSize(R.dimen.list_padding_free_top));
                    } else {
                        getListView().setSelectionFromTop(mQuestions.size() - 1,
                                getResources().getDimensionPixelSize(R.dimen.list_padding_free_top));
                    }
                }
            }
        };
        final AsyncQueryHandler programHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // When the template has no row, the exercises query never starts and the previous
                // form stays.
                if (cursor.moveToFirst()) {
                    programCreationMessage = cursor.getString(0);
                    // Then query the exercises of the program template
                    handler.startQuery(-1, null,
                            TrainerContract.TrainingProgramsTemplates.buildExercisesUri(programTemplateId),
                            null, null, null, null);
                }
                cursor.close();
            }
        };

        // Query the program creation message first
        programHandler.startQuery(-1, null,
                TrainerContract.TrainingProgramsTemplates.buildTrainingProgramUri(programTemplateId),
                new String[] { "program_creation_message_localized" }, null, null, null);
    }

    /**
     * One progress input. `exerciseProgress` changes as the user types; the type and step-scale
     * fields are carried along but not read in this class.
     */
    public static class ExerciseProgress {
        public String exerciseId;
        public String exerciseName;
        public String exerciseType;
        public String exerciseProgress;
        public String stepScaleMetric;
        public String stepScaleImperial;

        public ExerciseProgress(String exerciseId, String exerciseName, String exerciseType,
                String exerciseProgress, String stepScaleMetric, String stepScaleImperial) {
            super();
            this.exerciseId = exerciseId;
            this.exerciseName = exerciseName;
            this.exerciseType = exerciseType;
            this.exerciseProgress = exerciseProgress;
            this.stepScaleMetric = stepScaleMetric;
            this.stepScaleImperial = stepScaleImperial;
        }

    }

    /**
     * Returns true for an empty form, since there is nothing to check.
     */
    private boolean checkAllUserProgressReady() {
        for (ExerciseProgress exercise : mUserProgressForm) {
            if (TextUtils.isEmpty(exercise.exerciseProgress)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onProgramGenerated(String trainingProgramId) {
        if (trainingProgramId != null) {
            Uri trainingsUri = TrainerContract.TrainingPrograms.buildTrainingsUri(trainingProgramId);
            Intent intent = new Intent(Intent.ACTION_VIEW, trainingsUri);
            intent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", mProgramName);

            // In two-pane layouts the trainings list is opened directly. Otherwise the program
            // detail opens with an up intent pointing at that trainings list.
            if (getResources().getBoolean(R.bool.has_two_panes)) {
                startActivity(intent);
            } else {
                Uri progamiUri = TrainerContract.TrainingPrograms
                        .buildTrainingProgramUri(trainingProgramId);
                Intent detailIntent = new Intent(Intent.ACTION_VIEW, progamiUri);
                detailIntent.putExtra("com.aldevia.UP_INTENT",
                        new Intent(Intent.ACTION_VIEW, intent.getData()));
                startActivity(detailIntent);
            }

            // `mProgramTemplateId` here is either the launch extra or the one recorded by the
            // survey-ended button.
            if (mFullSurveyStarted) {
                AnalyticsUtils.sendTrainingProgramGeneratedFromSurveyEvent(getActivity(), mProgramTemplateId);
            } else {
                AnalyticsUtils.sendTrainingProgramGeneratedFromListEvent(getActivity(), mProgramTemplateId);
            }

            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), R.string.create_training_program_error_message, Toast.LENGTH_LONG).show();
        }
    }
}
