/*
 * Edits a superset stored as training-set rows under the parent id "TEMP_TRAINING_CODE", shown as
 * a list of exercise headers and set rows above a footer of actions. recreateUI queries those rows
 * in order-weight order and builds the adapter data from them. A content observer, registered from
 * onResume to onPause, reruns recreateUI when the provider reports a change. Picking an exercise
 * only adds a pending header until sets exist. Adding a set, running the pyramid, wave or
 * fixed-sets masters, and the delete buttons write rows through background tasks or
 * AsyncQueryHandler calls. The action-bar done view hands the ids to ExerciseEmbedTask and
 * finishes the activity once it calls back.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List screen whose rows are the adapter data built by recreateUI and whose footer, added in
 * onViewCreated, holds the add-set, add-exercise and master controls. Most fields are either
 * footer views looked up once in the init methods, or values that recreateUI refreshes on every
 * query and the footer handlers then read.
 */
public class EditTrainingSupersetFragment extends ListFragment {
    private static final String TAG = LogUtils.makeLogTag(EditTrainingExerciseFragment.class);
    /**
     * Created in onCreate, so it exists before onViewCreated sets it as the list adapter;
     * recreateUI and the nested query callbacks replace its data.
     */
    private ExercisesAdapter mAdapter;
    /**
     * Read from the arguments in onActivityCreated; used only as the training id handed to
     * ExerciseEmbedTask from the done view.
     */
    private String mTrainingId;
    /**
     * Exercise id from the arguments; it seeds mBottomExerciseId, is the exercise shown when the
     * temporary training has no rows, and is passed to every SetGenerationTask.execute call.
     */
    private String mExerciseId;
    /**
     * Exercise that a new set from the add-set button is created for. It starts as mExerciseId and
     * recreateUI moves it to the exercise of the last row, or to the picked exercise once its
     * header has been appended.
     */
    private String mBottomExerciseId;
    /**
     * Passed unchanged to ExerciseEmbedTask together with mPutExerciseToStart.
     */
    private String mRepetitionId;
    /**
     * True only when the "EXERCISE_PLACE" argument equals "PUT_EXERCISE_TO_START"; forwarded to
     * ExerciseEmbedTask.
     */
    private boolean mPutExerciseToStart = false;
    /**
     * Footer block with the pyramid, wave and fixed-sets masters; recreateUI shows it only when
     * the conditions traced at the end of the query callback hold.
     */
    private View mastersContainerView;
    /**
     * Main muscle of the most recently built exercise header; initExerciseTypeRelatedViews and the
     * antagonist picker look up antagonist muscles from it.
     */
    private String mMainMuscleType;
    private String mEquipmentType;
    /**
     * Weight unit from the arguments; passed to the set dialogs, to row binding and to
     * SetGenerationTask, which picks the metric or imperial step scale from it.
     */
    private String mTrainingProgramUnit;
    /**
     * Built once in onCreate and shown by each of the three master create buttons when
     * AccountUtils denies exercise creation access.
     */
    private AlertDialog.Builder mAccessDeniedDialog;
    /**
     * Footer block with the add-exercise buttons; hidden while a picked exercise is pending or
     * while the training has no rows, shown otherwise.
     */
    private View addExerciseContainerView;
    /**
     * Exercise chosen in the picker that has no rows yet. recreateUI appends a header for it while
     * it differs from the last row's exercise, and clears it to null once it no longer does.
     */
    private String mPickedUpExerciseId;
    private View addExerciseForAntagonistsButtonView;
    private TextView addPyramidButtonView;
    private View addPyramidContainerView;
    private TextView addWaveButtonView;
    private View addWaveContainerView;
    private TextView add3SetsButtonView;
    private View add3SetsContainerView;
    private Spinner pyramidSetQuantityView;
    private CheckBox pyramidMaxOnFinalSetView;
    private CheckBox pyramidMaxOnAllSetsView;
    private Spinner waveSetQuantityView;
    private CheckBox waveMaxOnFinalSetView;
    private CheckBox waveMaxOnAllSetsView;
    private CheckBox sets3MaxOnFinalSetView;
    private CheckBox sets3MaxOnAllSetsView;
    /**
     * Refreshed from each exercise header; passed to the new-set dialog so it matches the exercise
     * that new sets go to.
     */
    private boolean mRepetitionsSupported = true;
    /**
     * The Handler is created on the thread that constructs the fragment, so onChange, and with it
     * the view work in recreateUI, runs on that thread's looper.
     */
    private final ContentObserver mObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            // onChange can arrive after the fragment has been detached; without an activity
            // recreateUI would have no content resolver to query.
            if (getActivity() != null) {
                recreateUI();
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The help item in this menu is the one case onOptionsItemSelected handles itself.
        inflater.inflate(R.menu.training_program_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shown from the help menu item and once automatically from onResume, controlled by a
     * preference flag.
     */
    private void showHelpDialog() {
        UIUtils.showHelpAlertDialog(getActivity(), R.string.title_training_superset_help, R.string.message_training_superset_help);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        // Any item other than menu_help goes to the superclass, whose result is returned
        // unchanged.
        switch (item.getItemId()) {
            case R.id.menu_help:
                showHelpDialog();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Only objects that need no view are created here; the footer and list wiring wait for
        // onViewCreated.
        super.onCreate(savedInstanceState);
        // Uses the activity as context, so the adapter inflates and binds with the activity's
        // theme.
        mAdapter = new ExercisesAdapter(getActivity());
        // One builder is reused by all three master create buttons, and each show() builds a new
        // dialog from it.
        mAccessDeniedDialog = new AlertDialog.Builder(getActivity());
        mAccessDeniedDialog.setTitle(getString(R.string.title_access_denied_dialog));
        mAccessDeniedDialog.setMessage(getString(R.string.message_access_denied_dialog));

        mAccessDeniedDialog.setPositiveButton(getString(R.string.label_buy_access_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Opens the subscription screen with the current intent and the
                // "SHOW_FROM_EXERCISE_CREATION" source, then closes the dialog.
                UIUtils.startSubsOpenActivity(getActivity(), (getActivity()).getIntent(), "SHOW_FROM_EXERCISE_CREATION");
                dialog.cancel();
            }
        });
        mAccessDeniedDialog.setNegativeButton(getString(R.string.label_cancel_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        // Without this the fragment's onCreateOptionsMenu and the help item would never be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both the argument fields and the custom action bar depend on arguments; without them the
        // ids stay null and no done view is installed.
        if (getArguments() != null) {
            mTrainingId = getArguments().getString(
                    "parent_training_id");
            mExerciseId = getArguments().getString(
                    "set_exercise_id");
            // New sets go to the argument exercise until recreateUI finds rows and moves this to
            // the last row's exercise.
            mBottomExerciseId = mExerciseId;
            mTrainingProgramUnit = getArguments().getString(
                    "program_weight_unit");
            mRepetitionId = getArguments().getString(
                    "set_repetition_id");
            // Any other value or a missing "EXERCISE_PLACE" argument leaves the flag false.
            mPutExerciseToStart = "PUT_EXERCISE_TO_START".equals(getArguments().getString(
                    "EXERCISE_PLACE"));
            // The cast requires the host to be an ActionBarActivity. The standard title, home and
            // up elements are hidden so that only the custom done view shows.
            final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the action bar becomes its parent through
            // setCustomView.
            final View v = inflator.inflate(R.layout.actionbar_done_container,
                    null);
            actionBar.setCustomView(v);
            // Tapping the done view starts ExerciseEmbedTask with the training id, repetition id
            // and placement flag; the callback ignores its success value.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new EditTrainingExerciseFragment.ExerciseEmbedTask(getActivity(), mTrainingId, mRepetitionId,
                            new EditTrainingExerciseFragment.ExerciseEmbedTask.ExerciseEmbedTaskCallback() {
                        @Override
                        public void onExerciseEmbeded(Boolean success) {
                            // The activity is finished whether or not the embedding succeeded.
                            getActivity().finish();
                        }
                    }, mPutExerciseToStart).execute();
                }
            });
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inflated with a null parent and later attached to the list through addFooterView.
        final View footer = getActivity().getLayoutInflater().inflate(
                R.layout.training_exercise_footer, null);
        mastersContainerView = footer
                .findViewById(R.id.superset_creation_masters_container);
        addExerciseContainerView = footer
                .findViewById(R.id.superset_exercise_container);
        final View addSetButtonView = footer
                .findViewById(R.id.superset_add_set_added_button);
        final View addExerciseButtonView = footer
                .findViewById(R.id.superset_add_exercise_button);
        addExerciseForAntagonistsButtonView = footer
                .findViewById(R.id.superset_add_antagonists_exercise_button);

        // These calls assign the master view fields, so they must run before closeAllMasters and
        // restorePreffs, which dereference those fields.
        initPyramidView(footer);
        initWaveView(footer);
        init3SetsView(footer);

        // Starts with every master collapsed and every master button in green.
        closeAllMasters();
        footer.setEnabled(false);
        // Restores the saved spinner positions for the pyramid and wave masters.
        restorePreffs();

        addSetButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Any earlier copy of the dialog is removed in the same transaction, so at most
                // one "newRepetitionDialogFragment" is shown.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager()
                        .findFragmentByTag("newRepetitionDialogFragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Passed as false, so the new-set dialog keeps its rest-time input.
                boolean hideRestTime = false;
                    // The set is created for the temporary training and for mBottomExerciseId,
                    // using the equipment type and repetitions flag of the latest exercise header.
                    NewRepetitionDialogFragment newFragment = NewRepetitionDialogFragment
                            .newInstance("TEMP_TRAINING_CODE", mBottomExerciseId,
                                    mEquipmentType, mRepetitionsSupported, hideRestTime, mTrainingProgramUnit);
                    // Targets this fragment with request code 1; this class has no handler for
                    // that code, and the dialog writes the row itself through
                    // AddNewSetToSupersetTask.
                    newFragment.setTargetFragment(EditTrainingSupersetFragment.this,
                            1);
                    newFragment.show(ft, "newRepetitionDialogFragment");
            }
        });

        addExerciseButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the exercise picker with request code 0; onActivityResult reads the chosen
                // exercise from the result.
                final Uri exerciseUri = TrainerContract.Exercises.CONTENT_URI;
                final Intent intent = new Intent(Intent.ACTION_PICK,
                        exerciseUri);
                startActivityForResult(intent, 0);
            }
        });
        addExerciseForAntagonistsButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clears the picker's stored filters before the antagonist filter is applied, so
                // earlier selections don't narrow the list.
                ExerciseFiltersFragment.applyDeSelectAllFilter(getActivity());
                final String[] antagonists = TrainerContract.Exercises
                        .getAntagonistsMuscles(mMainMuscleType);
                // With no antagonists for mMainMuscleType the filters stay cleared and the picker
                // shows every exercise; the button itself is hidden in that case by
                // initExerciseTypeRelatedViews.
                if (antagonists.length > 0) {
                    final Set<String> filter = new HashSet<>();
                    Collections.addAll(filter, antagonists);
                    ExerciseFiltersFragment.applyMainMuscleFilter(filter, getActivity());
                }
                final Uri exerciseUri = TrainerContract.Exercises.CONTENT_URI;
                final Intent intent = new Intent(Intent.ACTION_PICK,
                        exerciseUri);
                // Same request code 0 as the plain add-exercise button, so both paths share one
                // result handler.
                startActivityForResult(intent, 0);
            }
        });
        // The footer is added before setListAdapter, which older ListView versions require for
        // footer views.
        getListView().addFooterView(footer);
        getListView().setFooterDividersEnabled(false);
        setListAdapter(mAdapter);
        // First load of the rows; later loads come from the content observer and from picker
        // results.
        recreateUI();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Only picker results (request code 0) that return RESULT_OK are used; a cancelled pick
        // leaves the pending exercise as it was.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri exerciseUri = data.getData();
                // The picked exercise only becomes a pending header; no row is written until a set
                // is added for it.
                mPickedUpExerciseId = TrainerContract.Exercises.getExerciseId(exerciseUri);
                // Taken from the result extra so the new-set dialog gets the picked exercise's
                // equipment type before recreateUI's exercise query replaces it.
                mEquipmentType = data.getStringExtra("equipment_type");
                // The reload sees mPickedUpExerciseId set and appends a header for it after the
                // existing rows.
                recreateUI();
            }
        }
    }

    /**
     * Collapses all three masters and resets their buttons to green; each master's open handler
     * calls this first, so only one master is open at a time.
     */
    private void closeAllMasters() {
        addPyramidContainerView.setVisibility(View.GONE);
        addPyramidButtonView.setTextColor(getResources().getColor(R.color.button_green));
        addWaveContainerView.setVisibility(View.GONE);
        addWaveButtonView.setTextColor(getResources().getColor(R.color.button_green));
        add3SetsContainerView.setVisibility(View.GONE);
        add3SetsButtonView.setTextColor(getResources().getColor(R.color.button_green));
    }

    /**
     * The stored values are spinner positions, not set counts; the default of 0 selects the first
     * item.
     */
    private void restorePreffs() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Reads the pyramid position that storePreffsForPyramid saved.
        final int pyramidSetQuantity = settings.getInt("EDIT_TRAINING_EXERCISE_PYRAMID_SET_QUANTITY", 0);
        pyramidSetQuantityView.setSelection(pyramidSetQuantity);
        final int waveSetQuantity = settings.getInt("EDIT_TRAINING_EXERCISE_WAVE_SET_QUANTITY", 0);
        waveSetQuantityView.setSelection(waveSetQuantity);
    }

    /**
     * Saves the selected position of the pyramid spinner so restorePreffs can preselect it next
     * time; commit writes it synchronously.
     */
    private void storePreffsForPyramid() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        settings.edit()
                .putInt("EDIT_TRAINING_EXERCISE_PYRAMID_SET_QUANTITY",
                        pyramidSetQuantityView.getSelectedItemPosition()).commit();
    }

    /**
     * Wave counterpart of storePreffsForPyramid, using its own key.
     */
    private void storePreffsForWave() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        settings.edit()
                .putInt("EDIT_TRAINING_EXERCISE_WAVE_SET_QUANTITY",
                        waveSetQuantityView.getSelectedItemPosition()).commit();
    }

    /**
     * Has no body; init3SetsView reads no quantity spinner, so there is no position to store.
     */
    private void storePreffsFor3Sets() {
    }

    /**
     * Shows the antagonist button only when mMainMuscleType maps to at least one antagonist
     * muscle.
     */
    private void initExerciseTypeRelatedViews() {
        final String[] antagonists = TrainerContract.Exercises
                .getAntagonistsMuscles(mMainMuscleType);
        if (antagonists.length > 0) {
            addExerciseForAntagonistsButtonView.setVisibility(View.VISIBLE);
        } else {
            addExerciseForAntagonistsButtonView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the pyramid master: the open button, a collapsible options panel toggled by more and
     * less buttons, and the create button that generates sets.
     */
    private void initPyramidView(final View rootView) {
        addPyramidButtonView = (TextView) rootView
                .findViewById(R.id.pyramid_add_button);
        addPyramidContainerView = rootView
                .findViewById(R.id.pyramid_container);

        final View addPyramidMoreButtonView = rootView
                .findViewById(R.id.pyramid_more_button);
        final View addPyramidMoreContainerView = rootView
                .findViewById(R.id.pyramid_options_container);

        final View addPyramidMoreButtonContainer = rootView
                .findViewById(R.id.pyramid_more_button_container);
        final View addPyramidLessButtonContainer = rootView
                .findViewById(R.id.pyramid_less_button_container);

        final View addPyramidLessButton = rootView
                .findViewById(R.id.pyramid_less_button);
        final View createPyramidButtonView = rootView
                .findViewById(R.id.pyramid_ok_button);

        pyramidSetQuantityView = (Spinner) rootView
                .findViewById(R.id.pyramid_set_quantity);
        pyramidMaxOnFinalSetView = (CheckBox) rootView
                .findViewById(R.id.pyramid_max_on_final_set);
        pyramidMaxOnAllSetsView = (CheckBox) rootView
                .findViewById(R.id.pyramid_max_on_all_sets);

        // Starts with the options panel collapsed: the more button is shown and the less button is
        // hidden.
        addPyramidMoreContainerView.setVisibility(View.GONE);
        addPyramidMoreButtonContainer.setVisibility(View.VISIBLE);
        addPyramidLessButtonContainer.setVisibility(View.GONE);

        // Opening one master first closes the others, then shows this master's container and greys
        // its button.
        addPyramidButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeAllMasters();
                addPyramidContainerView.setVisibility(View.VISIBLE);
                addPyramidButtonView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        });

        // More and less swap the options panel and the two button containers, so exactly one of
        // more and less is visible.
        addPyramidMoreButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                addPyramidMoreContainerView.setVisibility(View.VISIBLE);
                addPyramidMoreButtonContainer.setVisibility(View.GONE);
                addPyramidLessButtonContainer.setVisibility(View.VISIBLE);
            }
        });
        addPyramidLessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                addPyramidMoreContainerView.setVisibility(View.GONE);
                addPyramidMoreButtonContainer.setVisibility(View.VISIBLE);
                addPyramidLessButtonContainer.setVisibility(View.GONE);
            }
        });

        // Creates pyramid sets only when AccountUtils grants exercise creation access; otherwise
        // the access-denied dialog is shown.
        createPyramidButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                    if (AccountUtils.checkExerciseCreationAccessGranted(getActivity())) {
                        try {
                            // The spinner's text must parse as an integer. A non-numeric item or a
                            // missing selection throws here and reaches the catch below.
                            final int setQuantity = Integer
                                    .parseInt(pyramidSetQuantityView.getSelectedItem().toString());
                            final boolean maxOnFinalSet = pyramidMaxOnFinalSetView.isChecked();
                            final boolean maxOnAllSets = pyramidMaxOnAllSetsView.isChecked();
                            final boolean isImperial = AccountUtils.isLbMassSet(getActivity());
                            // Both branches give 5, so SetGenerationTask adds one rep for every 5
                            // percent below 100 whatever the mass unit.
                            final int weightDropOnOneRepetition = isImperial ? 5 : 5;
                            // Only counts 3 to 6 have tables. Any other count starts no task but
                            // still stores the spinner position.
                            switch (setQuantity) {
                                case 3:
                                    new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.pyramidWeightPercentageFor3sets,
                                            EditTrainingExerciseFragment.pyramidRestPercentageFor3sets, weightDropOnOneRepetition,
                                            maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                                    break;
                                case 4:
                                    new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.pyramidWeightPercentageFor4sets,
                                            EditTrainingExerciseFragment.pyramidRestPercentageFor4sets, weightDropOnOneRepetition,
                                            maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                                    break;
                                case 5:
                                    new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.pyramidWeightPercentageFor5sets,
                                            EditTrainingExerciseFragment.pyramidRestPercentageFor5sets, weightDropOnOneRepetition,
                                            maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                                    break;
                                case 6:
                                    new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.pyramidWeightPercentageFor6sets,
                                            EditTrainingExerciseFragment.pyramidRestPercentageFor6sets, weightDropOnOneRepetition,
                                            maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                                    break;
                            }
                            // Stored after the task has been started, so the chosen position is
                            // kept even if generation later fails.
                            storePreffsForPyramid();
                        } catch (Exception generatorException) {
                            if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                                Toast.makeText(getActivity(), R.string.message_set_generator_body_weight_error, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.message_set_generator_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        mAccessDeniedDialog.show();
                    }
            }
        });
    }

    /**
     * Same layout and handlers as initPyramidView, bound to the wave views and tables.
     */
    private void initWaveView(final View rootView) {
        addWaveButtonView = (TextView) rootView
                .findViewById(R.id.wave_add_button);
        addWaveContainerView = rootView
                .findViewById(R.id.wave_container);

        final View addWaveMoreButtonView = rootView
                .findViewById(R.id.wave_more_button);
        final View addWaveMoreContainerView = rootView
                .findViewById(R.id.wave_options_container);

        final View addWaveMoreButtonContainer = rootView
                .findViewById(R.id.wave_more_button_container);
        final View addWaveLessButtonContainer = rootView
                .findViewById(R.id.wave_less_button_container);

        final View addWaveLessButton = rootView
                .findViewById(R.id.wave_less_button);
        final View createWaveButtonView = rootView
                .findViewById(R.id.wave_ok_button);

        waveSetQuantityView = (Spinner) rootView
                .findViewById(R.id.wave_set_quantity);
        waveMaxOnFinalSetView = (CheckBox) rootView
                .findViewById(R.id.wave_max_on_final_set);
        waveMaxOnAllSetsView = (CheckBox) rootView
                .findViewById(R.id.wave_max_on_all_sets);

        addWaveMoreContainerView.setVisibility(View.GONE);
        addWaveMoreButtonContainer.setVisibility(View.VISIBLE);
        addWaveLessButtonContainer.setVisibility(View.GONE);

        addWaveButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeAllMasters();
                addWaveContainerView.setVisibility(View.VISIBLE);
                addWaveButtonView.setTextColor(getResources().getColor(
                        android.R.color.darker_gray));
            }
        });

        addWaveMoreButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                addWaveMoreContainerView.setVisibility(View.VISIBLE);
                addWaveMoreButtonContainer.setVisibility(View.GONE);
                addWaveLessButtonContainer.setVisibility(View.VISIBLE);
            }
        });
        addWaveLessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                addWaveMoreContainerView.setVisibility(View.GONE);
                addWaveMoreButtonContainer.setVisibility(View.VISIBLE);
                addWaveLessButtonContainer.setVisibility(View.GONE);
            }
        });

        createWaveButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same access check as the pyramid master; the denied path shows the shared
                // dialog.
                if (AccountUtils.checkExerciseCreationAccessGranted(getActivity())) {
                    try {
                        final int setQuantity = Integer
                                .parseInt(waveSetQuantityView.getSelectedItem().toString());
                        final boolean maxOnFinalSet = waveMaxOnFinalSetView.isChecked();
                        final boolean maxOnAllSets = waveMaxOnAllSetsView.isChecked();
                        final boolean isImperial = AccountUtils.isLbMassSet(getActivity());
                        final int weightDropOnOneRepetition = isImperial ? 5 : 5;
                        // Wave tables exist for 4 to 7 sets; other counts start no task.
                        switch (setQuantity) {
                            case 4:
                                new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.waveWeightPercentageFor4sets,
                                        EditTrainingExerciseFragment.waveRestPercentageFor4sets, weightDropOnOneRepetition,
                                        maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                                break;
                            case 5:
                                new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.waveWeightPercentageFor5sets,
                                        EditTrainingExerciseFragment.waveRestPercentageFor5sets, weightDropOnOneRepetition,
                                        maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                                break;
                            case 6:
                                new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.waveWeightPercentageFor6sets,
                                        EditTrainingExerciseFragment.waveRestPercentageFor6sets, weightDropOnOneRepetition,
                                        maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                                break;
                            case 7:
                                new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.waveWeightPercentageFor7sets,
                                        EditTrainingExerciseFragment.waveRestPercentageFor7sets, weightDropOnOneRepetition,
                                        maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                                break;
                        }
                        // Stores the wave spinner position even for counts that started no task.
                        storePreffsForWave();
                    } catch (Exception generatorException) {
                        if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                            Toast.makeText(getActivity(), R.string.message_set_generator_body_weight_error, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.message_set_generator_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    mAccessDeniedDialog.show();
                }
            }
        });
    }

    /**
     * Same layout and handlers as the other masters, but with no quantity spinner: the fixed-reps
     * tables decide the number of rounds.
     */
    private void init3SetsView(final View rootView) {
        add3SetsButtonView = (TextView) rootView
                .findViewById(R.id.f3sets_add_button);
        add3SetsContainerView = rootView
                .findViewById(R.id.f3sets_container);

        final View add3SetsMoreButtonView = rootView
                .findViewById(R.id.f3sets_more_button);
        final View add3SetsMoreContainerView = rootView
                .findViewById(R.id.f3sets_options_container);

        final View add3SetsMoreButtonContainer = rootView
                .findViewById(R.id.f3sets_more_button_container);
        final View add3SetsLessButtonContainer = rootView
                .findViewById(R.id.f3sets_less_button_container);

        final View add3SetsLessButton = rootView
                .findViewById(R.id.f3sets_less_button);
        final View create3SetsButtonView = rootView
                .findViewById(R.id.f3sets_ok_button);

        sets3MaxOnFinalSetView = (CheckBox) rootView
                .findViewById(R.id.f3sets_max_on_final_set);
        sets3MaxOnAllSetsView = (CheckBox) rootView
                .findViewById(R.id.f3sets_max_on_all_sets);

        add3SetsMoreContainerView.setVisibility(View.GONE);
        add3SetsMoreButtonContainer.setVisibility(View.VISIBLE);
        add3SetsLessButtonContainer.setVisibility(View.GONE);

        add3SetsButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeAllMasters();
                add3SetsContainerView.setVisibility(View.VISIBLE);
                add3SetsButtonView.setTextColor(getResources().getColor(
                        android.R.color.darker_gray));
            }
        });

        add3SetsMoreButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                add3SetsMoreContainerView.setVisibility(View.VISIBLE);
                add3SetsMoreButtonContainer.setVisibility(View.GONE);
                add3SetsLessButtonContainer.setVisibility(View.VISIBLE);
            }
        });
        add3SetsLessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                add3SetsMoreContainerView.setVisibility(View.GONE);
                add3SetsMoreButtonContainer.setVisibility(View.VISIBLE);
                add3SetsLessButtonContainer.setVisibility(View.GONE);
            }
        });

        create3SetsButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same access check as the other masters.
                if (AccountUtils.checkExerciseCreationAccessGranted(getActivity())) {
                    try {
                        final boolean maxOnFinalSet = sets3MaxOnFinalSetView.isChecked();
                        final boolean maxOnAllSets = sets3MaxOnAllSetsView.isChecked();
                        final boolean isImperial = AccountUtils.isLbMassSet(getActivity());
                        final int weightDropOnOneRepetition = isImperial ? 5 : 5;
                        // Uses one fixed pair of weight and rest tables; the round count is the
                        // weight table's length.
                        new SetGenerationTask(getActivity(), EditTrainingExerciseFragment.fixedRepsWeightPercentageForSets,
                                EditTrainingExerciseFragment.fixedRepsRestPercentageForSets, weightDropOnOneRepetition,
                                maxOnFinalSet, maxOnAllSets, mTrainingProgramUnit).execute(mExerciseId);
                        storePreffsFor3Sets();
                    } catch (Exception generatorException) {
                        if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                            Toast.makeText(getActivity(), R.string.message_set_generator_body_weight_error, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.message_set_generator_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    mAccessDeniedDialog.show();
                }
            }
        });
    }

    /**
     * Rebuilds the adapter data from scratch on each call. The main query yields SetsQuery rows,
     * which become headers and SetRepetition entries. A second query is made for a pending picked
     * exercise, or for mExerciseId when there are no rows. The footer containers are shown or
     * hidden to match.
     */
    private void recreateUI() {
        if (getActivity() != null) {
            // A new handler is made per call, so overlapping reloads each deliver their own result
            // to the adapter.
            AsyncQueryHandler handler = new AsyncQueryHandler(
                    getActivity().getContentResolver()) {
                @Override
                protected void onQueryComplete(final int token,
                                               final Object cookie, final Cursor loadedCursor) {
                    super.onQueryComplete(token, cookie, loadedCursor);
                    // The query completes asynchronously, and the fragment may have lost its
                    // activity by then.
                    if (getActivity() != null) {
                        final boolean genderFemale = UIUtils.isGenderFemale(getActivity());
                        final Cursor cursor = loadedCursor;
                        // Raw list mixing SetExercise headers and SetRepetition rows; the adapter
                        // tells them apart with instanceof.
                        final List repetitions = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            int exerciseNumber = 0;
                            // Group of the first row (column 31, group_id), compared with the last
                            // group seen to decide whether the masters are offered.
                            String firstGroupId = cursor.getString(31);
                            String exerciseId = null;
                            String groupId = null;
                            String repetitionsGroupId;
                            // Flips on every new non-empty group, so neighbouring groups
                            // alternate. Groups g1, g1, g2, g3 give marked true, true, false,
                            // true.
                            boolean markedGroup = false;
                            boolean markThatTime = false;
                            String executionTechnic = null;
                            while (!cursor.isAfterLast()) {
                                repetitionsGroupId = cursor.getString(31);
                                // An empty group id never starts a new group; rows with no group
                                // keep the previous groupId and never set markThatTime.
                                if (!TextUtils.isEmpty(repetitionsGroupId) && !repetitionsGroupId.equals(groupId)) {
                                    groupId = repetitionsGroupId;
                                    markThatTime = true;
                                    if (markedGroup) {
                                        markedGroup = false;
                                    } else {
                                        markedGroup = true;
                                    }
                                } else {
                                    markThatTime = false;
                                }

                                // A header is added at a group change, for the first row, when the
                                // exercise id (column 15) changes, or when the execution technique
                                // (column 49) changes. Rows A, A, B in one group give header A,
                                // two A rows, header B and one B row.
                                if (markThatTime || TextUtils.isEmpty(exerciseId) ||
                                        (!exerciseId.equals(cursor.getString(15)))
                                        || !(TextUtils.equals(executionTechnic, cursor.getString(49)))) {
                                    exerciseId = cursor.getString(15);
                                    executionTechnic = cursor.getString(49);
                                    final String picsUrls;
                                    // Column 29 holds the female image list and column 28 the male
                                    // one.
                                    if (genderFemale) {
                                        picsUrls = cursor.getString(29);
                                    } else {
                                        picsUrls = cursor.getString(28);
                                    }
                                    String pic1Url = null;
                                    String pic2Url = null;
                                    if (!TextUtils.isEmpty(picsUrls)) {
                                        // Only the first two comma-separated entries are used; one
                                        // entry leaves the second image null.
                                        final String[] list = picsUrls.split(",");
                                        pic1Url = list[0];
                                        if (list.length > 1) {
                                            pic2Url = list[1];
                                        }
                                    }
                                    // Each header overwrites mMainMuscleType, so after the loop it
                                    // holds the last header's muscle, which drives the antagonist
                                    // button.
                                    mMainMuscleType = cursor.getString(27);
                                    String exerciseName = cursor.getString(1);
                                    // A user-set name (column 47) replaces the localized exercise
                                    // name when non-empty.
                                    String userExName = cursor.getString(47);
                                    if (!TextUtils.isEmpty(userExName)) {
                                        exerciseName = userExName;
                                    }
                                    // The header's first repetition id is this row's id (column
                                    // 0), which RemoveExerciseTask later uses as its starting row.
                                    repetitions
                                            .add(new SetsListFragment.SetExercise(
                                                    exerciseId,
                                                    exerciseName,
                                                    mMainMuscleType,
                                                    cursor.getString(11),
                                                    0, pic1Url, pic2Url, repetitionsGroupId, markThatTime, markedGroup,
                                                    cursor.getString(0), null, cursor.getString(49)));
                                    // Counts headers, not rows; the masters need at least two.
                                    exerciseNumber++;
                                    // Equipment type and the repetitions flag follow the latest
                                    // header, and the add-set dialog uses them.
                                    mEquipmentType = cursor.getString(11);
                                    mRepetitionsSupported = cursor.getInt(30) == 1;
                                }
                                // Every row, including the one that started a header, also becomes
                                // a SetRepetition entry after it.
                                String repetitionId = cursor
                                        .getString(0);
                                String setExerciseId = cursor
                                        .getString(15);
                                float trainingProjectileWeight = cursor.getFloat(16);
                                int trainingRepetitionsNumber = cursor.getInt(17);
                                int trainingForcedRepetitionsNumber = cursor.getInt(18);
                                int trainingNegativeRepetitionsNumber = cursor.getInt(19);
                                // Actual rest (column 7) and planned rest (column 6) are separate
                                // columns.
                                long trainingRestTimeBefore = cursor.getLong(7);
                                long trainingExecutionTime = cursor.getLong(23);

                                float plannedProjectileWeight = cursor.getFloat(2);
                                int plannedRepetitionsNumber = cursor.getInt(3);
                                int plannedForcedRepetitionsNumber = cursor.getInt(4);
                                int plannedNegativeRepetitionsNumber = cursor.getInt(5);
                                long plannedRestTimeBefore = cursor.getLong(6);
                                long plannedExecutionTime = cursor.getLong(8);

                                // Integer columns are read as booleans by comparing with 1; any
                                // other value counts as false.
                                boolean isRepetitionCompleated = cursor.getInt(25) == 1;
                                long repetitionStartTime = cursor.getLong(9);
                                long repetitionCompleatedTime = cursor.getLong(26);
                                boolean isItWorkingSet = cursor.getInt(12) == 1;
                                String tempo = cursor.getString(24);
                                boolean byTime = cursor.getInt(13) == 1;
                                boolean repetitionsSupported = cursor.getInt(30) == 1;
                                String equipmentType = cursor.getString(11);
                                boolean positiveRepsOnMax = cursor.getInt(20) == 1;
                                boolean forcedRepsOnMax = cursor.getInt(21) == 1;
                                boolean negativeRepsOnMax = cursor.getInt(22) == 1;
                                String repetitionGroupId = cursor.getString(31);
                                boolean twoHandedRepetition = cursor.getInt(32) == 1;
                                boolean unplannedRepetition = cursor.getInt(33) == 1;

                                // The old_ columns start at 34; old_working_set at 43 is not read.
                                float oldPlannedProjectileWeight = cursor.getFloat(34);
                                int oldPlannedRepetitionsNumber = cursor.getInt(35);
                                int oldPlannedForcedRepetitionsNumber = cursor.getInt(36);
                                int oldPlannedNegativeRepetitionsNumber = cursor.getInt(37);
                                boolean oldPlannedPositiveRepsOnMax = cursor.getInt(38) == 1;
                                boolean oldPlannedForcedRepsOnMax = cursor.getInt(39) == 1;
                                boolean oldPlannedNegativeRepsOnMax = cursor.getInt(40) == 1;
                                long oldPlannedRestTimeBefore = cursor.getLong(41);
                                long oldPlannedExecutionTime = cursor.getLong(42);
                                String oldPlannedTempo = cursor.getString(44);
                                boolean oldPlannedByTime = cursor.getInt(45) == 1;
                                boolean hasChanges = cursor.getInt(46) == 1;

                                String setInfo = cursor.getString(48);
                                String setExecutionTechnic = cursor.getString(49);

                                // The constructor takes values by position, so the argument order
                                // must match its parameter order exactly.
                                SetsListFragment.SetRepetition setRepetition = new SetsListFragment.SetRepetition(
                                        isRepetitionCompleated, repetitionId, setExerciseId,
                                        plannedProjectileWeight,
                                        plannedRepetitionsNumber,
                                        plannedForcedRepetitionsNumber,
                                        plannedNegativeRepetitionsNumber,
                                        trainingProjectileWeight,
                                        trainingRepetitionsNumber,
                                        trainingForcedRepetitionsNumber,
                                        trainingNegativeRepetitionsNumber,
                                        positiveRepsOnMax, forcedRepsOnMax, negativeRepsOnMax,
                                        plannedRestTimeBefore, trainingRestTimeBefore,
                                        plannedExecutionTime, trainingExecutionTime, byTime,
                                        equipmentType, repetitionCompleatedTime,
                                        tempo, repetitionsSupported, repetitionGroupId, markThatTime,
                                        twoHandedRepetition, oldPlannedProjectileWeight, oldPlannedRepetitionsNumber,
                                        oldPlannedForcedRepetitionsNumber, oldPlannedNegativeRepetitionsNumber,
                                        oldPlannedPositiveRepsOnMax, oldPlannedForcedRepsOnMax, oldPlannedNegativeRepsOnMax,
                                        oldPlannedRestTimeBefore, oldPlannedExecutionTime, oldPlannedTempo, oldPlannedByTime,
                                        hasChanges, unplannedRepetition, setInfo, setExecutionTechnic);
                                // Rows take the colour flag of their group, set after
                                // construction.
                                setRepetition.marked = markedGroup;
                                repetitions.add(setRepetition);
                                cursor.moveToNext();
                                // After the last row this holds the exercise of the final header,
                                // the one new sets are added to.
                                mBottomExerciseId = exerciseId;
                            }
                            cursor.close();
                            // Appends the pending header only while the picked exercise differs
                            // from the last row's exercise. Once a set for it exists, the next
                            // reload takes the else branch and clears mPickedUpExerciseId.
                            if (!mBottomExerciseId.equals(mPickedUpExerciseId) && !TextUtils.isEmpty(mPickedUpExerciseId)) {
                                // the picked up exercise is appended to the last group of the superset
                                final String groupForLastExercise = groupId;
                                // Copied into finals because the nested callback runs later and
                                // groupId and markedGroup are loop locals.
                                final boolean markedGroupForLastExercise = markedGroup;
                                // Adding another exercise is blocked while one is pending without
                                // sets.
                                addExerciseContainerView.setVisibility(View.GONE);
                                // The adapter is updated only in this callback, so rows and the
                                // pending header appear together.
                                AsyncQueryHandler exerciseHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                                    @Override
                                    @TargetApi(18)
                                    protected void onQueryComplete(final int token, final Object cookie, final Cursor exercisesCursor) {
                                        super.onQueryComplete(token, cookie, exercisesCursor);
                                        // Columns follow the projection passed to startQuery
                                        // below: 0 muscle, 1 and 2 images, 3 name, 4 equipment, 5
                                        // repetitions flag, 6 user name.
                                        if (exercisesCursor.moveToFirst()) {
                                            final String picsUrls;
                                            if (genderFemale) {
                                                picsUrls = exercisesCursor.getString(2);
                                            } else {
                                                picsUrls = exercisesCursor.getString(1);
                                            }
                                            String p1 = null;
                                            String p2 = null;
                                            if (!TextUtils.isEmpty(picsUrls)) {
                                                final String[] list = picsUrls.split(",");
                                                p1 = list[0];
                                                if (list.length > 1) {
                                                    p2 = list[1];
                                                }
                                            }
                                            mMainMuscleType = exercisesCursor.getString(0);
                                            String exerciseName = exercisesCursor.getString(3);
                                            String userExName = exercisesCursor.getString(6);
                                            if (!TextUtils.isEmpty(userExName)) {
                                                exerciseName = userExName;
                                            }
                                            // The pending header has no repetition id, so its
                                            // delete button passes null and RemoveExerciseTask
                                            // returns false without deleting.
                                            repetitions.add(new SetsListFragment.SetExercise(mPickedUpExerciseId,
                                                    exerciseName, mMainMuscleType, null, 0, p1, p2,
                                                    groupForLastExercise, false, markedGroupForLastExercise, null, null, null));
                                            if (mAdapter != null) {
                                                mAdapter.setData(repetitions);
                                            }
                                            mEquipmentType = exercisesCursor.getString(4);
                                            mRepetitionsSupported = exercisesCursor.getInt(5) == 1;
                                            // New sets from the add-set button now go to the
                                            // picked exercise.
                                            mBottomExerciseId = mPickedUpExerciseId;
                                        } else {
                                            // If the picked exercise isn't found, the list is
                                            // emptied, rows included.
                                            mAdapter.setData(new ArrayList<>());
                                        }
                                        exercisesCursor.close();
                                        // Rechecks the antagonist button against the picked
                                        // exercise's muscle.
                                        initExerciseTypeRelatedViews();
                                    }
                                };
                                exerciseHandler.startQuery(-1,
                                        null,
                                        TrainerContract.Exercises.buildExerciseUri(mPickedUpExerciseId),
                                        new String[]{"main_muscle_type", "images_small", "images_small_2",
                                                "exercise_name_localized", "equipment_type", "repetitions_suported",
                                                "user_exercise_name"}, null,
                                        null, null);
                            } else {
                                // Reached when nothing is pending or the pending exercise already
                                // has rows; clearing it stops it from being appended again.
                                mPickedUpExerciseId = null;
                                if (mAdapter != null) {
                                    mAdapter.setData(repetitions);
                                }
                                // Adding another exercise is allowed again once nothing is
                                // pending.
                                addExerciseContainerView.setVisibility(View.VISIBLE);
                            }
                            // The masters appear only when the first and last rows share a group,
                            // no exercise is pending and there are at least two headers. Groups
                            // g1, g1 with exercises A and B pass. Groups g1, g2 fail.
                            if (firstGroupId != null && firstGroupId.equals(groupId)
                                    && mPickedUpExerciseId == null && exerciseNumber > 1) {
                                mastersContainerView.setVisibility(View.VISIBLE);
                            } else {
                                mastersContainerView.setVisibility(View.GONE);
                            }
                            // Runs with the muscle of the last header; the pending-exercise
                            // callback repeats this with the picked exercise's muscle.
                            initExerciseTypeRelatedViews();
                            return;
                        }
                        // No rows: the argument exercise alone is shown as a header so the first
                        // set can be added for it.
                        cursor.close();
                        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                            @Override
                            protected void onQueryComplete(final int token, final Object cookie, final Cursor loadedCursor) {
                                super.onQueryComplete(token, cookie, loadedCursor);
                                final Cursor cursor = loadedCursor;
                                if (cursor.moveToFirst()) {
                                    final String picsUrls;
                                    if (genderFemale) {
                                        picsUrls = cursor.getString(2);
                                    } else {
                                        picsUrls = cursor.getString(1);
                                    }
                                    String p1 = null;
                                    String p2 = null;
                                    if (!TextUtils.isEmpty(picsUrls)) {
                                        final String[] list = picsUrls.split(",");
                                        p1 = list[0];
                                        if (list.length > 1) {
                                            p2 = list[1];
                                        }
                                    }
                                    mMainMuscleType = cursor.getString(0);
                                    String exerciseName = cursor.getString(3);
                                    String userExName = cursor.getString(6);
                                    if (!TextUtils.isEmpty(userExName)) {
                                        exerciseName = userExName;
                                    }
                                    // Placeholder header in group "suprset0" with firstInGroup
                                    // true and no repetition id, so its superset title box shows.
                                    repetitions.add(new SetsListFragment.SetExercise(mExerciseId,
                                            exerciseName, mMainMuscleType, null, 0, p1, p2,
                                            "suprset0", true, false, null, null, null));
                                    if (mAdapter != null) {
                                        mAdapter.setData(repetitions);
                                    }
                                    mEquipmentType = cursor.getString(4);
                                    mRepetitionsSupported = cursor.getInt(5) == 1;
                                    // The first set added goes to the argument exercise.
                                    mBottomExerciseId = mExerciseId;
                                } else {
                                    // If the argument exercise isn't found, the list is left
                                    // empty.
                                    mAdapter.setData(new ArrayList<>());
                                }
                                cursor.close();
                                initExerciseTypeRelatedViews();
                            }
                        };
                        handler.startQuery(-1,
                                null,
                                TrainerContract.Exercises.buildExerciseUri(mExerciseId),
                                new String[]{"main_muscle_type", "images_small", "images_small_2",
                                        "exercise_name_localized", "equipment_type", "repetitions_suported",
                                        "user_exercise_name"}, null,
                                null, null);
                        // With no rows there is nothing to generate from and no group to add
                        // exercises to, so both footer blocks are hidden.
                        mastersContainerView.setVisibility(View.GONE);
                        addExerciseContainerView.setVisibility(View.GONE);
                    }
                }
            };
            // Rows of the temporary training in repetition_order_weight ascending order; header
            // grouping depends on this order.
            handler.startQuery(
                    -1,
                    null,
                    TrainerContract.Trainings.buildTrainingSetsUri("TEMP_TRAINING_CODE"),
                    SetsQuery.PROJECTION, null, null,
                    "repetition_order_weight ASC");
        }
    }

    /**
     * Observing from here to onPause means refreshes happen only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // notifyForDescendants is true, so changes reported on any URI under
        // TrainingSets.CONTENT_URI trigger recreateUI.
        getActivity().getContentResolver().registerContentObserver(TrainerContract.TrainingSets.CONTENT_URI,
                true, mObserver);
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The flag is committed before the dialog shows, so the help appears once even if the
        // screen is left while it is open.
        if (!settings.getBoolean("EDIT_TRAINING_SUPERSET_HELP_SHOWN", false)) {
            settings.edit().putBoolean("EDIT_TRAINING_SUPERSET_HELP_SHOWN", true).commit();
            showHelpDialog();
        }
    }

    @Override
    public void onPause() {
        // Unregisters the observer registered in onResume, keeping the two calls paired.
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Two view types, exercise headers and set rows; every item is disabled, so taps are handled
     * only by the listeners that bindView attaches inside each row.
     */
    private class ExercisesAdapter extends BaseAdapter {
        private List mAdapterData = new ArrayList();
        /**
         * Repetition ids whose rows are expanded. The set is keyed by id and not cleared by
         * setData, so expansion survives reloads.
         */
        Set<String> openedKeys = new HashSet<String>();
        private Context mContext;

        public ExercisesAdapter(Context context) {
            mContext = context;
        }

        /**
         * Replaces the list reference without copying and redraws.
         */
        public void setData(List data) {
            mAdapterData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAdapterData.size();
        }

        @Override
        public Object getItem(int position) {
            return mAdapterData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of values getItemViewType returns (0 for headers, 1 for set
            // rows).
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * False for every position, so ListView item clicks and selection are never used.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers map to type 0 and everything else to type 1; ListView only recycles a view
            // into a position of the same type.
            return (mAdapterData.get(position) instanceof SetsListFragment.SetExercise) ? 0 : 1;
        }

        /**
         * A recycled view is rebound in full, so bindView must reset every state it changes.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = newView(mContext, mAdapterData.get(position), parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, mAdapterData.get(position));
            return v;
        }

        /**
         * Header views get no holder; set rows get a SetViewHolder in their tag, which bindView
         * reads back.
         */
        private View newView(Context context, Object item, ViewGroup parent) {
            final LayoutInflater li = LayoutInflater.from(context);
            View v;
            if (item instanceof SetsListFragment.SetExercise) {
                v = li.inflate(R.layout.superset_exercise_header_item, parent, false);
            } else {
                v = li.inflate(R.layout.set_list_item, parent, false);
                // Caches every child view that initRepetitionItem and bindView use, so binding
                // does no further lookups.
                final SetsListFragment.SetViewHolder holder = new SetsListFragment.SetViewHolder();
                holder.primaryTouchTargetView = v.findViewById(R.id.set_root_frame);
                holder.moreButton = (ImageView) v
                        .findViewById(R.id.set_more_button);
                holder.extraButton = (ImageButton) v
                        .findViewById(R.id.set_extra_button);
                holder.groupedNumberView = (TextView) v
                        .findViewById(R.id.set_grouped_exercise_restbefore_left);
                holder.enterGroupResults = v
                        .findViewById(R.id.set_grouped_to_be_repeated_container);
                holder.colorIndicatorButton = v
                        .findViewById(R.id.set_color_indicator_button);
                holder.projectileWeightView = (TextView) v
                        .findViewById(R.id.set_projectile_weight);
                holder.repsNumberView = (TextView) v
                        .findViewById(R.id.set_reps_number);
                holder.detailProjectileWeightContainerView = v
                        .findViewById(R.id.set_detail_projectile_weight_container);
                holder.detailProjectileWeightView = (TextView) v
                        .findViewById(R.id.set_detail_projectile_weight);
                holder.detailPositiveRepsNumberContainerView = v
                        .findViewById(R.id.set_detail_positive_reps_number_container);
                holder.detailPositiveRepsNumberView = (TextView) v
                        .findViewById(R.id.set_detail_positive_reps_number);
                holder.detailForcedRepsNumberContainerView = v
                        .findViewById(R.id.set_detail_forced_reps_number_container);
                holder.detailForcedRepsNumberView = (TextView) v
                        .findViewById(R.id.set_detail_forced_reps_number);
                holder.detailNegativeRepsNumberContainerView = v
                        .findViewById(R.id.set_detail_negative_reps_number_container);
                holder.detailNegativeRepsNumberView = (TextView) v
                        .findViewById(R.id.set_detail_negative_reps_number);
                holder.detailRestTimeView = (TextView) v
                        .findViewById(R.id.set_detail_rest_time);
                holder.detailExecutionTimeContainerView = v
                        .findViewById(R.id.set_detail_execution_time_container);
                holder.detailExecutionTimeView = (TextView) v
                        .findViewById(R.id.set_detail_execution_time);
                holder.detailTonnageContainerView = v
                        .findViewById(R.id.set_detail_tonnage_container);
                holder.detailTonnageView = (TextView) v
                        .findViewById(R.id.set_detail_tonnage);
                holder.detailTempoContainerView = v
                        .findViewById(R.id.set_detail_tempo_container);
                holder.detailTempoView = (TextView) v
                        .findViewById(R.id.set_detail_tempo);
                holder.detailTempoInfoView = v
                        .findViewById(R.id.set_detail_tempo_info);
                holder.setInfoView = (TextView) v.findViewById(R.id.set_info);
                holder.moreContainer = v.findViewById(R.id.set_more_container);
                holder.moreButtonContainer = v.findViewById(R.id.set_more_button_container);
                holder.twoHandedInfoView = v.findViewById(R.id.set_two_handed_info);
                holder.progresslabelView = v.findViewById(R.id.set_detail_percentage_label);
                holder.changeslabelView = v.findViewById(R.id.set_detail_changes_label);
                holder.infolabelView = v.findViewById(R.id.set_detail_info_label);
                holder.rootFrame = v.findViewById(R.id.set_root_frame);
                holder.textIndicator = (TextView) v.findViewById(R.id.set_text_indicator);
                holder.colorIndicator = v.findViewById(R.id.set_color_indicator);
                holder.moreContainerTitle = (TextView) v.findViewById(R.id.set_more_container_title);
                holder.lessContainerNumbers = v.findViewById(R.id.set_less_container_left);
                holder.lessContainerText = v.findViewById(R.id.set_less_container_right);
                holder.projectileWeightLabel = (TextView) v.findViewById(R.id.trainer_num_tag_kg);
                holder.repetitionsNumberLabel = (TextView) v.findViewById(R.id.trainer_num_tag_reps);
                holder.detailProjectileWeightTitle = (TextView) v.findViewById(R.id.set_detail_projectile_weight_title);
                holder.detailProjectileWeightComparison = (TextView) v.findViewById(R.id.set_detail_projectile_weight_comparison);
                holder.detailPositiveRepsNumberComparison = (TextView) v.findViewById(R.id.set_detail_positive_reps_number_comparison);
                holder.detailTempoComparison = (TextView) v.findViewById(R.id.set_detail_tempo_comparison);
                holder.detailRestTimeComparison = (TextView) v.findViewById(R.id.set_detail_rest_time_comparison);
                holder.detailExecutionTimeComparison = (TextView) v.findViewById(R.id.set_detail_execution_time_comparison);
                holder.detailForcedRepsNumberText = (TextView) v.findViewById(R.id.set_detail_forced_reps_number_title);
                holder.detailForcedRepsNumberComparison = (TextView) v.findViewById(R.id.set_detail_forced_reps_number_comparison);
                holder.detailNegativeRepsNumberText = (TextView) v.findViewById(R.id.set_detail_negative_reps_number_title);
                holder.detailNegativeRepsNumberComparison = (TextView) v.findViewById(R.id.set_detail_negative_reps_number_comparison);
                holder.detailTonnageText = (TextView) v.findViewById(R.id.set_detail_tonnage_title);
                holder.detailTonnageComparison = (TextView) v.findViewById(R.id.set_detail_tonnage_comparison);
                holder.setInfoContainer = v.findViewById(R.id.set_info_container);
                holder.showHidePlan = (TextView) v.findViewById(R.id.set_show_plan_button);
                v.setTag(holder);
            }
            return v;
        }

        /**
         * Opens the exercise detail screen for one exercise id with ACTION_VIEW.
         */
        private class ShowExerciseDetailClickListener implements OnClickListener {
            private String exerciseId;

            public ShowExerciseDetailClickListener(String exerciseId) {
                this.exerciseId = exerciseId;
            }

            @Override
            public void onClick(View v) {
                final Uri exerciseUri = TrainerContract.Exercises
                        .buildExerciseUri(exerciseId);
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        exerciseUri);
                startActivity(intent);
            }
        }

        /**
         * Headers are bound inline; set rows are passed to SetsListFragment.initRepetitionItem,
         * and the row buttons are then rewired for this screen.
         */
        private void bindView(final View v, final Context context,
                              final Object item) {
            if (item instanceof SetsListFragment.SetExercise) {
                final SetsListFragment.SetExercise setExercise = (SetsListFragment.SetExercise) item;
                final TextView exerciseNameVew = (TextView) v.findViewById(R.id.exercise_name);
                exerciseNameVew.setText(setExercise.exerciseName);
                final View colorIndicatorButton = v
                        .findViewById(R.id.set_color_indicator_button);
                final View colorIndicatorStub = v
                        .findViewById(R.id.superset_item_color_indicator_stub);
                TextView muscleTargetedView = (TextView) v.findViewById(R.id.exercise_targeted_muscle_text_view);
                View infoButtonView = v.findViewById(R.id.image_info_show_button);
                View deleteButtonView = v.findViewById(R.id.image_info_delete_button);
                View topDeleteButtonView = v.findViewById(R.id.superset_top_delete_button);
                View datailContainer = v.findViewById(R.id.exercise_image_info_detail_container);

                // Without a first image, the image block and info button are hidden and the muscle
                // text keeps whatever it showed before.
                if (TextUtils.isEmpty(setExercise.image1)) {
                    datailContainer.setVisibility(View.GONE);
                    infoButtonView.setVisibility(View.GONE);
                } else {
                    datailContainer.setVisibility(View.VISIBLE);
                    infoButtonView.setVisibility(View.VISIBLE);
                    final ImageView pic1ImageView = (ImageView) v
                            .findViewById(R.id.exercise_image1);
                    final ImageView pic2ImageView = (ImageView) v
                            .findViewById(R.id.exercise_image2);
                    UIUtils.startLoadingImage(context, pic1ImageView, setExercise.image1);
                    UIUtils.startLoadingImage(context, pic2ImageView, setExercise.image2);

                    pic1ImageView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));
                    pic2ImageView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));
                    // The muscle label is set only in the branch with images.
                    muscleTargetedView.setText(TrainerContract.Exercises.getMainMuscleResource(setExercise.mainMuscleType));

                    infoButtonView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));
                }

                final View executionTechnicContainer = v
                        .findViewById(R.id.execution_technic_container);
                final TextView executionTechnicView = (TextView) v
                        .findViewById(R.id.execution_technic);
                final TextView editExecutionTechnicView = (TextView) v
                        .findViewById(R.id.edit_execution_technic);
                // The edit link for the execution technique is always hidden here; the technique
                // is shown read-only when present.
                editExecutionTechnicView.setVisibility(View.GONE);
                if (TextUtils.isEmpty(setExercise.executionTechnic)) {
                    executionTechnicContainer.setVisibility(View.GONE);
                } else {
                    executionTechnicContainer.setVisibility(View.VISIBLE);
                    executionTechnicView.setText(setExercise.executionTechnic);
                }

                final View topContainer = v
                        .findViewById(R.id.superset_top_info_container);
                // firstInGroup is the markThatTime value from recreateUI, so the title box appears
                // only on the first header of each group.
                if (setExercise.firstInGroup) {
                    topContainer.setVisibility(View.VISIBLE);
                    TextView topBlockTitle = (TextView) v
                            .findViewById(R.id.superset_top_info_title);
                    // The title reads dropset or superset depending on the group id's key.
                    if (TrainerContract.Exercises.isKeyDropsetKey(setExercise.groupId)) {
                        topBlockTitle.setText(R.string.menu_dropset);
                    } else {
                        topBlockTitle.setText(R.string.notification_superset_created);
                    }
                } else {
                    topContainer.setVisibility(View.GONE);
                }

                // With indicatorSelected fixed at false, the top colour indicator is always hidden
                // and the text indicator is orange for marked groups, green otherwise.
                final boolean indicatorSelected = false;
                colorIndicatorButton.setVisibility(View.GONE);
                colorIndicatorStub.setVisibility(View.VISIBLE);
                final View topClolorIndicator = v.findViewById(R.id.superset_top_color_indicator);
                final TextView topTextIndicator = (TextView) v.findViewById(R.id.superset_top_text_indicator);
                topTextIndicator.setText(null);
                if (indicatorSelected) {
                    topClolorIndicator.setVisibility(View.VISIBLE);
                } else {
                    topClolorIndicator.setVisibility(View.GONE);
                    if (setExercise.marked) {
                        topTextIndicator.setBackgroundResource(R.drawable.number_indicator_orange);
                    } else {
                        topTextIndicator.setBackgroundResource(R.drawable.number_indicator_green);
                    }
                }

                // Removes this header's run of sets, from its first repetition through the
                // consecutive rows of the same exercise, group and technique.
                deleteButtonView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new RemoveExerciseTask(getActivity(), TrainerContract.Trainings.buildTrainingSetsUri((String) "TEMP_TRAINING_CODE")).execute(setExercise.exerciseId, setExercise.firstRepetitionId);
                    }
                });
                // Deletes every row of the temporary training in this header's group, removing the
                // whole group at once.
                topDeleteButtonView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AsyncQueryHandler handler = new AsyncQueryHandler((getActivity().getContentResolver())) {
                            @Override
                            protected void onDeleteComplete(final int token, final Object cookie, final int result) {
                                super.onDeleteComplete(token, cookie, result);
                            }
                        };
                        // The delete result is not used; the list refreshes through the content
                        // observer.
                        handler.startDelete(-1, null,
                                TrainerContract.TrainingSets.CONTENT_URI,
                                "parent_training_id=? AND group_id=?",
                                new String[]{"TEMP_TRAINING_CODE", setExercise.groupId});
                    }
                });
            } else {
                // Relies on newView having stored a SetViewHolder for type-1 views.
                final SetsListFragment.SetViewHolder holder = (SetsListFragment.SetViewHolder) v.getTag();
                final SetsListFragment.SetRepetition set = (SetsListFragment.SetRepetition) item;
                // Expanded state comes from openedKeys, so it follows the repetition rather than
                // the list position.
                boolean itemOpened = openedKeys.contains(set.repetitionId);
                SetsListFragment.initRepetitionItem(getActivity(), holder, set, mTrainingProgramUnit,
                        itemOpened, false, false, false, null, true);

                // The more button toggles expansion: it removes the id when expanded, adds it when
                // collapsed, then redraws.
                if (itemOpened) {
                    holder.moreButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openedKeys.remove(set.repetitionId);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    holder.moreButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openedKeys.add(set.repetitionId);
                            notifyDataSetChanged();
                        }
                    });
                }

                // The extra button becomes a discard button that deletes only this repetition.
                holder.extraButton.setImageResource(R.drawable.ic_action_discard);
                holder.extraButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AsyncQueryHandler handler = new AsyncQueryHandler(
                                (getActivity().getContentResolver())) {
                            @Override
                            protected void onInsertComplete(final int token,
                                                            final Object cookie, final Uri uri) {
                                super.onInsertComplete(token, cookie, uri);
                            }
                        };
                        // Deletes through the single-repetition URI for this set's id; the
                        // observer then reloads the list.
                        handler.startDelete(-1, null,
                                TrainerContract.TrainingSets
                                        .buildSetRepetitonUri(set.repetitionId),
                                null, null);
                    }
                });

                // Grouped-result widgets are hidden in this editor.
                holder.enterGroupResults.setVisibility(View.GONE);
                holder.groupedNumberView.setVisibility(View.GONE);

                // Tapping a row opens the edit dialog with the set's planned values, replacing any
                // earlier "editRepetitionDialogFragment".
                holder.primaryTouchTargetView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getActivity().getSupportFragmentManager()
                                .findFragmentByTag("editRepetitionDialogFragment");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        final String exerciseId = set.exerciseId;
                        final String repetitionId = set.repetitionId;
                        final float plannedWeight = set.plannedWeight;
                        final int plannedNumber = set.plannedPositiveRepsNumber;
                        final int forcedNumber = set.plannedForcedRepsNumber;
                        final int negativeNumber = set.plannedNegativeRepsNumber;
                        final long plannedRest = set.plannedRest;
                        final long plannedExecutionTime = set.plannedExecutionTime;
                        final boolean onTime = set.onTime;
                        final boolean repetitionsSupported = set.repetitionsSupported;
                        final boolean positiveRepsOnMax = set.maxPositiveReps;
                        final boolean forcedRepsOnMax = set.maxForcedReps;
                        final boolean negativeRepsOnMax = set.maxNegativeReps;
                        final String equipmentType = set.equipmentType;
                        final String tempo = set.tempo;
                        // False keeps the rest-time input in the edit dialog.
                        final boolean hideRestTime = false;
                        final String setInfo = set.setInfo;
                        final String executionTechnic = set.executionTechnic;
                        // The arguments are positional, so their order must match newInstance's
                        // parameter order.
                        SetsListFragment.EditRepetitionDialogFragment
                                newFragment = SetsListFragment
                                .EditRepetitionDialogFragment.newInstance(exerciseId,
                                        repetitionId, plannedWeight, plannedNumber,
                                        forcedNumber, negativeNumber, positiveRepsOnMax,
                                        forcedRepsOnMax,
                                        negativeRepsOnMax, plannedRest,
                                        plannedExecutionTime, onTime,
                                        equipmentType, tempo,
                                        repetitionsSupported, hideRestTime,
                                        mTrainingProgramUnit, setInfo, executionTechnic, false);
                        newFragment.show(ft, "editRepetitionDialogFragment");

                        // The edited row is expanded so its details stay visible after the dialog.
                        openedKeys.add(repetitionId);
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Column order is significant: recreateUI reads the cursor by index, so inserting or moving a
     * name shifts every index after it.
     */
    private interface SetsQuery {
        String[] PROJECTION = {
                "set_repetition_id",
                "exercise_name_localized",
                "planned_training_projectile_weight",
                "planned_repetitions_number",
                "planned_forced_repetitions_number",
                "planned_negative_repetitions_number",
                "planned_rest_before",
                "rest_before",
                "planned_execution_time",
                "repetition_started_time",
                "repetition_rest_started_time",
                "equipment_type",
                "working_set", // 12
                "on_time",
                "parent_training_id",
                "exercise_id",
                "training_projectile_weight",
                "repetitions_number",
                "forced_repetitions_number",
                "negative_repetitions_number",
                "max_positive_reps", // 20
                "max_forced_reps",
                "max_negative_reps",
                "execution_time",
                "tempo",
                "repetition_compleated",
                "repetition_compleated_time",
                "main_muscle_type",
                "images_small",
                "images_small_2",
                "repetitions_suported",
                "group_id",
                "two_handed",
                "unplanned",
                "old_training_projectile_weight", // 34
                "old_repetitions_number",
                "old_forced_repetitions_number",
                "old_negative_repetitions_number",
                "old_max_positive_reps", // 38
                "old_max_forced_reps",
                "old_max_negative_reps",
                "old_rest_before",
                "old_execution_time",
                "old_working_set",
                "old_tempo", // 44
                "old_on_time",
                "has_changes",
                "user_exercise_name",
                "repetition_function_text",
                "execution_technic"
        };
    }

    /**
     * New-set dialog used by the add-set button; on confirm it appends one row to the given
     * training through AddNewSetToSupersetTask.
     */
    public static class NewRepetitionDialogFragment extends RepetitionDialogFragment {
        private String mTrainingId;
        private String mExerciseId;

        public NewRepetitionDialogFragment() {
            this.dialogTitle = R.string.title_new_repetition_dialog;
        }

        /**
         * Packs the ids, equipment type, flags and unit into arguments; the base dialog presumably
         * reads the keys it needs, and onCreateDialog reads the two ids.
         */
        public static NewRepetitionDialogFragment newInstance(
                String trainingId, String exerciseId,
                String equipmentType, boolean repetitionsSupported, boolean hideRestTime,
                String unit) {
            NewRepetitionDialogFragment f = new NewRepetitionDialogFragment();

            Bundle args = new Bundle();
            args.putString("training_id", trainingId);
            args.putString("set_exercise_id", exerciseId);
            args.putString("equipment_type", equipmentType);
            args.putBoolean("repetitions_suported", repetitionsSupported);
            args.putBoolean("HIDE_REST_TIME", hideRestTime);
            args.putString("program_weight_unit", unit);

            f.setArguments(args);
            return f;
        }

        /**
         * The ids are read before the base dialog is built, so they are set by the time the
         * positive button is handled.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() != null) {
                mTrainingId = getArguments().getString(
                        "training_id");
                mExerciseId = getArguments().getString(
                        "set_exercise_id");
            }
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        protected void onPositiveButtonClicked(float weight, int positiveRepsNumber, int forcedRepsNumber,
                        int negativeRepsNumber, boolean positiveRepsOnMax, boolean forcedRepsOnMax, boolean negativeRepsOnMax,
                        long rest, long execution, boolean byTime, String tempo, String setInfo, String executionTechnic) {
            // Without a training or exercise id no row is written.
            if (!TextUtils.isEmpty(mTrainingId) && !TextUtils.isEmpty(mExerciseId)) {
                new AddNewSetToSupersetTask(getActivity(),
                        mExerciseId, mTrainingId, weight, positiveRepsNumber, forcedRepsNumber,
                        negativeRepsNumber, positiveRepsOnMax, forcedRepsOnMax, negativeRepsOnMax,
                        rest, execution, byTime, tempo, setInfo, executionTechnic).execute();
            }
            // The analytics event is sent even when no task ran.
            AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(), "superset_created", null);
        }
    }

    /**
     * Deletes one exercise's run of sets. params[0] is the exercise id and params[1] the
     * repetition id where the run starts.
     */
    private static class RemoveExerciseTask extends AsyncTask<String, Integer, Boolean> {
        private Context mContext;
        private Uri mSelectionUri;

        public RemoveExerciseTask(Context context, Uri selectionUri) {
            mContext = context;
            mSelectionUri = selectionUri;
        }

        /**
         * Scans the ordered rows to the one matching both ids, collects that row and the rows
         * after it while group, exercise and technique stay the same, and deletes them in one
         * batch. Rows A/g1 r1, A/g1 r2, B/g1 r3, A/g1 r4 with (A, r1) delete r1 and r2 only.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String exerciseId = params[0];
                String repMarker = params[1];
                // A header without a first repetition, such as a pending picked exercise, passes
                // null here and nothing is deleted.
                if (TextUtils.isEmpty(exerciseId) || TextUtils.isEmpty(repMarker)) {
                    return false;
                }
                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
                final ContentResolver cr = mContext.getContentResolver();
                // Ordered by repetition_order_weight so that the run found is the same consecutive
                // run recreateUI showed under one header.
                Cursor cursor = cr.query(mSelectionUri, new String[]{"set_repetition_id",
                        "set_exercise_id", "group_id", "execution_technic"}, null, null,
                        "repetition_order_weight ASC");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Rows are skipped until both the repetition id and the exercise id match.
                    if (!repMarker.equals(cursor.getString(0)) || !exerciseId.equals(cursor.getString(1))) {
                        cursor.moveToNext();
                    } else {
                        String groupId = cursor.getString(2);
                        String executionTechnic = cursor.getString(3);
                        List<String> exerciseRepetitions = new ArrayList<>();
                        // Stops at the first row that breaks the run; later rows of the same
                        // exercise elsewhere are kept.
                        while (!cursor.isAfterLast()) {
                            String currentExerciseId = cursor.getString(1);
                            String currentExecutionTechnic = cursor.getString(3);
                            // An empty group on the starting row lets the run cross group ids.
                            if ((TextUtils.isEmpty(groupId) || (groupId.equals(cursor.getString(2))))
                                    && currentExerciseId.equals(exerciseId)
                                    && TextUtils.equals(executionTechnic, currentExecutionTechnic)) {
                                exerciseRepetitions.add(cursor.getString(0));
                                cursor.moveToNext();
                            } else {
                                break;
                            }
                        }
                        // Each row is deleted by its own id inside one batch, so all rows are
                        // removed together.
                        for (String repId : exerciseRepetitions) {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(TrainerContract.TrainingSets.CONTENT_URI);
                            builder.withSelection("set_repetition_id=?", new String[]{repId});
                            batch.add(builder.build());
                        }
                        // Returns right after the first matching run; a missing start row falls
                        // through to false.
                        cr.applyBatch("com.aldevia", batch);
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Background insert of one planned set; all values are captured at construction and written
     * unchanged except for the id, order and group taken from the existing rows.
     */
    public static class AddNewSetToSupersetTask extends AsyncTask<String, Integer, Boolean> {
        private final Context mContext;
        private final String mExerciseId;
        private final String mTrainingId;
        private final float mWeight;
        private final int mPositiveRepsNumber;
        private final int mForcedRepsNumber;
        private final int mNegativeRepsNumber;
        private final boolean mPositiveRepsOnMax;
        private final boolean mForcedRepsOnMax;
        private final boolean mNegativeRepsOnMax;
        private final long mRest;
        private final long mExecution;
        private final boolean mByTime;
        private final String mTempo;
        private final String mSetInfo;
        private final String mExecutionTechnic;

        public AddNewSetToSupersetTask(Context context, String exerciseId, String trainingId,
                                       float weight, int positiveRepsNumber, int forcedRepsNumber, int negativeRepsNumber,
                                       boolean positiveRepsOnMax, boolean forcedRepsOnMax, boolean negativeRepsOnMax,
                                       long rest, long execution,
                                       boolean byTime, String tempo, String setInfo, String executionTechnic) {
            mContext = context;
            mExerciseId = exerciseId;
            mTrainingId = trainingId;
            mWeight = weight;
            mPositiveRepsNumber = positiveRepsNumber;
            mForcedRepsNumber = forcedRepsNumber;
            mNegativeRepsNumber = negativeRepsNumber;
            mPositiveRepsOnMax = positiveRepsOnMax;
            mForcedRepsOnMax = forcedRepsOnMax;
            mNegativeRepsOnMax = negativeRepsOnMax;
            mRest = rest;
            mExecution = execution;
            mByTime = byTime;
            mTempo = tempo;
            mSetInfo = setInfo;
            mExecutionTechnic = executionTechnic;
        }

        /**
         * Appends one row to the end of the training, in the last row's group. It takes that
         * row's order weight plus one. With no rows, the order weight is 0 and
         * the row gets a new group named after the current time. The tempo is saved as the default
         * only after the batch has been applied.
         */
        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                final ContentResolver cr = mContext.getContentResolver();
                // The current time in milliseconds serves as both the new row's id and its update
                // time.
                final String time = Long.toString(new Date().getTime());
                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
                // Rows marked deleted are skipped, so they don't set the order or group.
                Cursor cursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI, new String[]{"repetition_order_weight",
                                "group_id"}, "parent_training_id=? AND repetition_deleted=?", new String[]{mTrainingId, "0"},
                        "repetition_order_weight ASC");
                // The defaults apply only when the training has no rows: order 0 and a group
                // "suprset" followed by the time.
                long orderWeight = 0;
                String groupId = "suprset" + time;
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Each row overwrites these, so the last row in order wins. Rows with
                        // order 0, 1, 2 in group g give order 3 in group g.
                        orderWeight = cursor.getLong(0) + 1;
                        groupId = cursor.getString(1);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(TrainerContract.TrainingSets.CONTENT_URI);
                builder.withValue("set_repetition_id", time);
                builder.withValue("set_exercise_id", mExerciseId);
                builder.withValue("working_set", "1");
                builder.withValue("parent_training_id", mTrainingId);
                builder.withValue("repetition_order_weight", orderWeight);
                builder.withValue("group_id", groupId);
                builder.withValue("repetition_deleted", false);
                builder.withValue("repetition_compleated", false);
                builder.withValue("planned_training_projectile_weight", mWeight);
                builder.withValue("planned_repetitions_number", mPositiveRepsNumber);
                builder.withValue("planned_forced_repetitions_number", mForcedRepsNumber);
                builder.withValue("planned_negative_repetitions_number", mNegativeRepsNumber);
                builder.withValue("max_positive_reps", mPositiveRepsOnMax);
                builder.withValue("max_forced_reps", mForcedRepsOnMax);
                builder.withValue("max_negative_reps", mNegativeRepsOnMax);
                builder.withValue("planned_rest_before", mRest);
                builder.withValue("planned_execution_time", mExecution);
                builder.withValue("on_time", mByTime);
                builder.withValue("tempo", mTempo);
                builder.withValue("repetition_function_text", mSetInfo);
                builder.withValue("execution_technic", mExecutionTechnic);
                builder.withValue("set_last_update_time", time);
                batch.add(builder.build());
                // The batch always holds the single insert here.
                if (!batch.isEmpty()) {
                    cr.applyBatch("com.aldevia", batch);
                    final SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(mContext);
                    // The tempo becomes the stored default only after the insert succeeds.
                    settings.edit().putString("REPETITION_DEFAULT_TEMPO", mTempo).commit();
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Replaces the whole temporary training with generated rounds, using each current row as a
     * template scaled by per-round weight and rest percentage tables.
     */
    public static class SetGenerationTask extends AsyncTask<String, Integer, Boolean> {
        private Context mContext;
        /**
         * Weight percentages, one per round; the table length sets the number of rounds.
         */
        private int[] weightPercentageForSets;
        /**
         * Rest percentages indexed by the same round number, so this table must be at least as
         * long as the weight table, or the index throws and the task returns false.
         */
        private int[] restPercentageForSets;
        /**
         * Reps added per percentage point below 100: with 5, a round at 80 percent adds 20 / 5 = 4
         * reps.
         */
        private int weightDropOnOneRepetition;
        private boolean maxOnFinalSet;
        private boolean maxOnAllSets;
        private String units;

        public SetGenerationTask(Context context, int[] weightPercentageForSets, int[] restPercentageForSets, int weightDropOnOneRepetition,
                                 boolean maxOnFinalSet, boolean maxOnAllSets, String units) {
            mContext = context;
            this.weightPercentageForSets = weightPercentageForSets;
            this.restPercentageForSets = restPercentageForSets;
            this.weightDropOnOneRepetition = weightDropOnOneRepetition;
            this.maxOnFinalSet = maxOnFinalSet;
            this.maxOnAllSets = maxOnAllSets;
            this.units = units;
        }

        /**
         * Rebuilds the whole temporary training from its current rows. Every non-deleted row, in
         * order, becomes one template. The template's weight and reps are the 100% point, and its
         * rest is the 100% rest. The method then writes one round per entry of
         * weightPercentageForSets, and each round holds one row per template. Example: 2 templates
         * with a 4-entry table give 8 rows, ordered A1 B1 A2 B2 A3 B3 A4 B4. It returns false when
         * the training has no rows, and nothing is deleted in that case. It also returns false
         * when any step throws. onPostExecute shows an error toast on a false result. The list is
         * refreshed only through the content observer.
         */
        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
                long time = new Date().getTime();
                List<SupersetItemData> supersetItems = new ArrayList<SupersetItemData>();
                final ContentResolver cr = mContext.getContentResolver();
                // Columns 3 and 4 are the metric and imperial weight steps; step_scale_metric and
                // step_scale_imperial are read as floats.
                Cursor cursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI, new String[]{"set_exercise_id",
                                "planned_training_projectile_weight",
                                "planned_repetitions_number",
                                "step_scale_metric",
                                "step_scale_imperial",
                                "equipment_type",
                                "planned_rest_before",
                                "planned_execution_time",
                                "on_time",
                                "tempo",
                                "execution_technic"},
                        "parent_training_id=? AND repetition_deleted=?", new String[]{"TEMP_TRAINING_CODE", "0"},
                        "repetition_order_weight ASC");
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        float stepScale;
                        // The unit passed in, not the account setting, decides which step scale
                        // rounds the weights.
                        if (TrainerContract.TrainingPrograms.isUnitImperial(units)) {
                            stepScale = cursor.getFloat(4);
                        } else {
                            stepScale = cursor.getFloat(3);
                        }
                        supersetItems.add(new SupersetItemData(
                                cursor.getString(0), cursor.getFloat(1),
                                cursor.getInt(2), stepScale,
                                cursor.getString(5), cursor.getInt(6),
                                cursor.getInt(7), cursor.getInt(8) == 1, cursor.getString(9),
                                cursor.getString(10)));
                        cursor.moveToNext();
                    }
                } else {
                    cursor.close();
                    return false;
                }
                // the temporary training is cleared before the generated sets are inserted
                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(TrainerContract.TrainingSets.CONTENT_URI);
                builder.withSelection("parent_training_id=?",
                        new String[]{"TEMP_TRAINING_CODE"});
                batch.add(builder.build());
                cursor.close();
                // The order restarts at 0 and goes up by one per inserted row across all rounds.
                long orderWeight = 0;
                // Rounds form the outer loop, so each round lists every template before the next
                // round starts.
                for (int setNumber=0; setNumber<weightPercentageForSets.length; setNumber++) {
                    for (SupersetItemData supersetItemData : supersetItems) {
                        final float weightPercentage = weightPercentageForSets[setNumber];
                        final int repsOnMax = supersetItemData.repsOnMax;
                        final float weightOnMax = supersetItemData.weightOnMax;
                        final String exerciseId = supersetItemData.exerciseId;
                        final float stepScale = supersetItemData.stepScale;
                        final String equipmentType = supersetItemData.equipmentType;
                        final int restOnMax = supersetItemData.restOnMax;
                        final int executionOnMax = supersetItemData.executionOnMax;
                        final String tempo = supersetItemData.tempo;
                        final String executionTechnic = supersetItemData.executionTechnic;
                        final float weight;
                        final int reps;
                        // Bodyweight equipment keeps the template weight and scales reps instead:
                        // 20 reps at 75 percent gives 15, with the fraction dropped.
                        if (TrainerContract.Exercises.getBodyweightExercises().contains(equipmentType)) {
                            weight = weightOnMax;
                            float repsAdd = repsOnMax * (weightPercentage / 100);
                            reps = (int) (repsAdd - repsAdd % 1);
                        } else {
                            // Weight is rounded down to a multiple of the step. 100 at 73 percent
                            // with step 2.5 gives 73, minus 73 % 2.5 = 0.5, so 72.5.
                            float weightTempo = (weightPercentage / 100) * weightOnMax;
                            weight = weightTempo - weightTempo % stepScale;
                            // Float division adds a rep per weight-drop step below 100. 10 reps at
                            // 73 percent with drop 5 gives 10 + 27 / 5 = 15.4, truncated to 15.
                            // Rounds above 100 percent subtract reps.
                            float repsAdd = repsOnMax + (100 - weightPercentage) / weightDropOnOneRepetition;
                            reps = (int) (repsAdd - repsAdd % 1);
                        }
                        // Rest is the template rest times the round's percentage, truncated: 120
                        // at 50 percent gives 60.
                        final float pause = restPercentageForSets[setNumber];
                        int restTempo = (int)(restOnMax * (pause / 100));
                        final int rest = (int)(restTempo - restTempo % 1);
                        builder = ContentProviderOperation.newInsert(TrainerContract.TrainingSets.CONTENT_URI);
                        // Time plus order gives consecutive ids, so no two rows in the batch share
                        // one.
                        builder.withValue("set_repetition_id", time + orderWeight);
                        builder.withValue("set_exercise_id", exerciseId);
                        builder.withValue("working_set", "1");
                        builder.withValue("parent_training_id", "TEMP_TRAINING_CODE");
                        builder.withValue("repetition_order_weight", orderWeight++);
                        builder.withValue("repetition_deleted", false);
                        builder.withValue("repetition_compleated", false);
                        builder.withValue("planned_training_projectile_weight",
                                weight);
                        builder.withValue("planned_repetitions_number", reps);
                        builder.withValue("planned_forced_repetitions_number",
                                0);
                        builder.withValue("planned_negative_repetitions_number",
                                0);
                        // Every round is marked max when maxOnAllSets is set. Otherwise only the
                        // last round is, when maxOnFinalSet is set; with four rounds that is
                        // setNumber 3.
                        if (maxOnAllSets || (maxOnFinalSet && (setNumber + 1) == weightPercentageForSets.length)) {
                            builder.withValue("max_positive_reps", true);
                        } else {
                            builder.withValue("max_positive_reps", false);
                        }
                        builder.withValue("max_forced_reps", false);
                        builder.withValue("max_negative_reps", false);
                        builder.withValue("planned_rest_before",
                                rest);
                        // Timed templates get either an execution time computed from the new reps
                        // and the tempo, or the template's time, as the check chooses; untimed
                        // rows only store on_time false.
                        if (supersetItemData.onTime) {
                            builder.withValue("planned_execution_time",
                                    RepetitionDialogFragment.checkSetExecutionTimeShouldBeCalculatedAutomatically(repsOnMax, executionOnMax, tempo) ?
                                            reps * UIUtils.calculateExecutionTime(tempo) : executionOnMax);
                            builder.withValue("on_time", true);
                        } else {
                            builder.withValue("on_time", false);
                        }
                        builder.withValue("tempo", tempo);
                        builder.withValue("execution_technic", executionTechnic);
                        builder.withValue("set_last_update_time", time);
                        // Every row of a round shares the group "suprset" plus the time plus the
                        // round number, so each round becomes its own group.
                        builder.withValue("group_id", "suprset" + Long.toString(setNumber + time));
                        batch.add(builder.build());
                    }
                }
                // The delete is always in the batch, so this applies the delete and the inserts
                // together.
                if (!batch.isEmpty()) {
                    cr.applyBatch("com.aldevia", batch);
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * A false result, whether from no rows or from a caught exception, shows the generic
         * generator error.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(mContext, R.string.message_set_generator_error, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Snapshot of one template row's planned values, taken before the batch deletes all rows.
         */
        private class SupersetItemData {
            public String exerciseId;
            private float weightOnMax;
            private int repsOnMax;
            private float stepScale;
            private String equipmentType;
            private int restOnMax;
            private int executionOnMax;
            private boolean onTime;
            private String tempo;
            private String executionTechnic;

            public SupersetItemData(String exerciseId, float weightOnMax, int repsOnMax,
                                    float stepScale, String equipmentType, int restOnMax, int executionOnMax,
                                    boolean onTime, String tempo, String executionTechnic) {
                this.exerciseId = exerciseId;
                this.weightOnMax = weightOnMax;
                this.repsOnMax = repsOnMax;
                this.stepScale = stepScale;
                this.equipmentType = equipmentType;
                this.restOnMax = restOnMax;
                this.executionOnMax = executionOnMax;
                this.onTime = onTime;
                this.tempo = tempo;
                this.executionTechnic = executionTechnic;
            }
        }
    }

}
