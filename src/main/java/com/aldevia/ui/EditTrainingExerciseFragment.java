/*
 * Edits the sets of one exercise that live as scratch rows in the training-sets provider under
 * parent id "TEMP_TRAINING_CODE", then moves them into the training named by the arguments when
 * the user saves. recreateUI queries the scratch rows and gives ExercisesAdapter a list of
 * exercise headers and set rows. A ContentObserver registered in onResume reruns that query after
 * any change under the training-sets URI, so writes made by dialogs, tasks and row buttons appear
 * without an explicit refresh. When the scratch training is empty, the footer offers pyramid,
 * wave, 3 sets and 5x5 panels that build a whole series through SetGenerationTask from the
 * percentage tables. Single sets are added with NewRepetitionDialogFragment and edited, moved or
 * deleted from the row controls and a contextual action mode. The save view in the action bar runs
 * ExerciseEmbedTask, which replaces an existing block or appends or prepends the scratch rows in
 * one batch, and then closes the activity.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.phone.EditTrainingSupersetActivity;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the target fragment of ExecutionTechnicsDialogFragment, so the chosen technique arrives
 * in onTechnicSelected. The lifecycle order matters. onCreate builds the adapter and the access
 * dialog, and onActivityCreated reads the arguments and installs the save view. onViewCreated
 * wires the footer and starts the first query. onResume and onPause register and unregister the
 * content observer as a pair.
 */
public class EditTrainingExerciseFragment extends ListFragment implements ExecutionTechnicsDialogFragment.ExecutionTechnicsDialogFragmentCallback {

    private static final String TAG = LogUtils.makeLogTag(EditTrainingExerciseFragment.class);

    /**
     * Exercise id from the argument set_exercise_id. It is the exercise given to generated sets,
     * to new single sets and to the execution-technique dialog. The fallback query also uses it to
     * draw a header when the scratch training has no rows.
     */
    private String mExerciseId;
    /**
     * Training that receives the scratch rows when the save view is tapped. It is read from
     * parent_training_id and also forwarded to the superset screen.
     */
    private String mTrainingId;
    /**
     * Not an argument: recreateUI fills it from the first scratch row or from the exercise row. It
     * decides, through getBodyweightExercises(), whether the create handlers read a weight and a
     * reps spinner or a bodyweight reps field, and which inputs initEquipmentTypeRelatedViews
     * shows.
     */
    private String mEquipmentType;
    /**
     * Weight unit string of the program. It is passed on unchanged to the dialogs, to row binding
     * and to SetGenerationTask, where isUnitImperial picks the imperial or metric step scale.
     */
    private String mTrainingProgramUnit;
    /**
     * True only when the argument EXERCISE_PLACE equals PUT_EXERCISE_TO_START. For a new exercise
     * it makes ExerciseEmbedTask put the scratch rows before the training's existing rows instead
     * of after them.
     */
    private boolean mPutExerciseToStart = false;
    /**
     * Repetition id from the argument set_repetition_id. A non-empty value sends ExerciseEmbedTask
     * down the branch that replaces the existing block containing this row. An empty or null value
     * takes the new-exercise branch.
     */
    private String mRepetitionId;
    /**
     * Technique name chosen in the technique dialog; the edit action on the header clears it. It
     * is copied into every set created afterwards by the generators and the new-set dialog, and
     * the fallback header shows it.
     */
    private String mExecutionTechnicName;

    /**
     * Percentage from 1RM weight for each exercise set ordered by execution sequence.
     */
    public static final int[] pyramidWeightPercentageFor3sets = {60, 80, 100};
    /**
     * Each pyramid table has one entry per generated set: the set count chosen in the spinner
     * selects the table, and SetGenerationTask loops over its length. With weightOnMax 100 and
     * four sets, the raw weights are 60, 80, 90 and 100 before they are rounded down to the
     * exercise step scale.
     */
    public static final int[] pyramidWeightPercentageFor4sets = {60, 80, 90, 100};
    public static final int[] pyramidWeightPercentageFor5sets = {60, 70, 80, 90, 100};
    public static final int[] pyramidWeightPercentageFor6sets = {60, 70, 80, 90, 95, 100};

    /**
     * Percentage from time on 1RM set for each exercise set ordered by execution sequence.
     */
    public static final int[] pyramidRestPercentageFor3sets = {20, 60, 100};
    /**
     * Rest tables are read with the same index as the matching weight table, so each one must be
     * at least as long as its partner. With restOnMax 120 and four sets, the rests come out as 24,
     * 72, 96 and 120.
     */
    public static final int[] pyramidRestPercentageFor4sets = {20, 60, 80, 100};
    public static final int[] pyramidRestPercentageFor5sets = {20, 40, 60, 80, 100};
    public static final int[] pyramidRestPercentageFor6sets = {20, 40, 60, 80, 90, 100};

    /**
     * Percentage from 1RM weight for each exercise set ordered by execution sequence.
     */
    public static final int[] fixedRepsWeightPercentageForSets = {60, 80, 100, 100, 100};
    /**
     * Used by the 3 sets panel. SetGenerationTask makes one set per weight entry, so these
     * five-entry tables give five sets, the last three at full weight and full rest.
     */
    public static final int[] fixedRepsRestPercentageForSets = {20, 60, 100, 100, 100};

    /**
     * Percentage from 1RM weight for each exercise set ordered by execution sequence.
     */
    public static final int[] waveWeightPercentageFor4sets = {60, 80, 100, 80};
    /**
     * Wave tables climb to 100, drop, then climb again. With weightOnMax 100 and five sets, the
     * raw weights are 60, 80, 100, 80 and 90. The wave panel accepts counts from four to seven.
     */
    public static final int[] waveWeightPercentageFor5sets = {60, 80, 100, 80, 90};
    public static final int[] waveWeightPercentageFor6sets = {60, 80, 100, 80, 90, 100};
    public static final int[] waveWeightPercentageFor7sets = {60, 80, 100, 80, 70, 80, 90};

    /**
     * Percentage from time on 1RM set for each exercise set ordered by execution sequence.
     */
    public static final int[] waveRestPercentageFor4sets = {20, 60, 100, 60};
    /**
     * Index-aligned with the wave weight tables. With restOnMax 100 and seven sets, the rests are
     * 20, 60, 100, 60, 40, 60 and 80.
     */
    public static final int[] waveRestPercentageFor5sets = {20, 60, 100, 60, 80};
    public static final int[] waveRestPercentageFor6sets = {20, 60, 100, 60, 80, 100};
    public static final int[] waveRestPercentageFor7sets = {20, 60, 100, 60, 40, 60, 80};

    /**
     * Percentage from 1RM weight for each exercise set ordered by execution sequence.
     */
    public static final int[] schema5x5WeightPercentageForSets = {60, 80, 100, 100, 100, 100, 100};
    /**
     * Seven entries give seven sets: two lighter sets, then five at full weight. The 5x5 handler
     * fixes repsOnMax at 5, so a weighted exercise gets 13, 9, then 5 reps five times, because
     * each 5 percent below 100 adds one rep.
     */
    public static final int[] schema5x5RestPercentageForSets = {20, 60, 100, 100, 100, 100, 100};

    /**
     * Created in onCreate and attached in onViewCreated after the footer is added. Each completed
     * query in recreateUI replaces its data.
     */
    private ExercisesAdapter mAdapter;

    /**
     * Snapshot of the selected set, keyed by SetsQuery column indices and held as strings. A long
     * press or a tap on the color indicator fills it, and onActionItemClicked parses it back. It
     * is not cleared when the action mode ends.
     */
    private SparseArray<String> mLongClickedItemData;
    /**
     * Non-null while the contextual bar is shown; onDestroyActionMode resets it. bindView draws a
     * row as active only when this field and mLongClickedItemData are both set and the stored id
     * matches the row.
     */
    private ActionMode mActionMode;
    /**
     * Starts as true and is overwritten from the repetitions_suported column by each query. It is
     * passed to NewRepetitionDialogFragment.
     */
    private boolean mRepetitionsSupported = true;

    /**
     * Builder kept for the life of the fragment. The create button of each generator panel calls
     * show() on it when AccountUtils denies exercise creation, and show() builds a fresh dialog
     * from the builder each time.
     */
    private AlertDialog.Builder mAccessDeniedDialog;

    /**
     * Footer view with id masters_container. recreateUI hides it while scratch rows exist and
     * shows it when there are none. initEquipmentTypeRelatedViews looks up the 5x5 rest container
     * inside it.
     */
    private View mastersContainerView;

    /**
     * The platform calls this because onCreate calls setHasOptionsMenu(true). It adds the help
     * item to the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exercise_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shared by the help menu item and the one-time display in onResume.
     */
    private void showHelpDialog() {
        UIUtils.showHelpAlertDialog(getActivity(), R.string.exercise_edit_help_title, R.string.exercise_edit_help_message);
    }

    /**
     * Handles only the help item and passes every other item to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                showHelpDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the adapter and the access-denied dialog here because both need the activity. Both
     * must exist before onViewCreated attaches the adapter and before the panels can show the
     * dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new ExercisesAdapter(getActivity());

        mAccessDeniedDialog = new AlertDialog.Builder(getActivity());
        mAccessDeniedDialog.setTitle(getString(R.string.exercises_creation_access_denied_title));
        mAccessDeniedDialog.setMessage(getString(R.string.exercises_creation_access_denied_message));
        // The positive button passes the current activity intent and the tag
        // SHOW_FROM_EXERCISE_CREATION to UIUtils.startSubsOpenActivity, then cancels the dialog.
        // The negative button only cancels.
        mAccessDeniedDialog.setPositiveButton(getString(R.string.exercises_creation_access_denied_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UIUtils.startSubsOpenActivity(getActivity(), getActivity().getIntent(), "SHOW_FROM_EXERCISE_CREATION");
                dialog.cancel();
            }
        });
        mAccessDeniedDialog.setNegativeButton(getString(R.string.exercises_creation_access_denied_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        setHasOptionsMenu(true);
    }

    /**
     * Reads the arguments and swaps the action bar title for a custom save view. Without
     * arguments, none of the ids are set and no save view is installed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            mTrainingId = getArguments().getString("parent_training_id");
            mExerciseId = getArguments().getString("set_exercise_id");
            mTrainingProgramUnit = getArguments().getString("program_weight_unit");
            mRepetitionId = getArguments().getString("set_repetition_id");
            // Calling equals on the literal keeps a missing EXERCISE_PLACE argument from throwing;
            // the flag simply stays false.
            mPutExerciseToStart = "PUT_EXERCISE_TO_START".equals(getArguments().getString("EXERCISE_PLACE"));

            // The host must be an ActionBarActivity for this cast to succeed. Home, title and
            // home-as-up are turned off so that the custom view takes the bar.
            ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because setCustomView hands it to the action bar.
            View v = inflater.inflate(R.layout.save_button, null);
            actionBar.setCustomView(v);

            // The whole custom view acts as the save button. It embeds the scratch rows into
            // mTrainingId, placed by mRepetitionId and mPutExerciseToStart, and then closes the
            // screen.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ExerciseEmbedTask(getActivity(), mTrainingId, mRepetitionId, new ExerciseEmbedTask.ExerciseEmbedTaskCallback() {
                        @Override
                        public void onExerciseEmbeded(Boolean success) {

                            // onPostExecute calls this whether success is true or false, so the
                            // activity also closes after a failed embed.
                            getActivity().finish();

                        }
                    }, mPutExerciseToStart).execute();
                }
            });

        }
    }

    /**
     * Builds the footer with the add-set, superset and generator controls. The init calls must run
     * before closeAllMasters and restorePreffs, because those two use the view fields that the
     * init calls assign.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View footer = getActivity().getLayoutInflater().inflate(R.layout.editable_set_exercise_footer, null);

        mastersContainerView = footer.findViewById(R.id.masters_container);
        // Kept hidden until recreateUI knows whether scratch rows exist.
        mastersContainerView.setVisibility(View.GONE);
        // addSetButtonView is a field declared further down, next to restorePreffs.
        addSetButtonView = footer.findViewById(R.id.add_set_button);
        View addSupersetButtonView = footer.findViewById(R.id.add_superset_button);

        initPyramidView(footer);
        initWaveView(footer);
        init3SetsView(footer);
        initSchema5x5sView(footer);

        // Starts with every generator panel collapsed and every panel header in the primary color.
        closeAllMasters();

        footer.setEnabled(false);

        // Prefills spinners, checkboxes and tempo fields with the last values stored in the
        // default shared preferences.
        restorePreffs();

        // Shows the new-set dialog for the scratch training. Any dialog left under the same tag is
        // removed first so that two never stack. The transaction goes on the back stack, and
        // setting the target fragment links the dialog back to this fragment.
        addSetButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("newRepetitionDialogFragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                NewRepetitionDialogFragment newFragment = NewRepetitionDialogFragment.newInstance("TEMP_TRAINING_CODE", mExerciseId, mEquipmentType, mRepetitionsSupported, mTrainingProgramUnit, mExecutionTechnicName);
                newFragment.setTargetFragment(EditTrainingExerciseFragment.this, 1);
                newFragment.show(ft, "newRepetitionDialogFragment");

            }
        });

        // Hands the training, exercise, equipment and unit extras to EditTrainingSupersetActivity
        // and closes this screen. set_repetition_id is not forwarded.
        addSupersetButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditTrainingSupersetActivity.class);
                intent.putExtra("parent_training_id", mTrainingId);
                intent.putExtra("set_exercise_id", mExerciseId);
                intent.putExtra("equipment_type", mEquipmentType);
                intent.putExtra("program_weight_unit", mTrainingProgramUnit);

                // The place extra is added only when the flag is set, which matches how
                // onActivityCreated turns a missing value into false.
                if(mPutExerciseToStart) {
                    intent.putExtra("EXERCISE_PLACE", "PUT_EXERCISE_TO_START");
                }
                startActivity(intent);
                getActivity().finish();
            }
        });

        // The footer is added before setListAdapter, which ListView requires for footer views on
        // older platform releases.
        getListView().addFooterView(footer);

        getListView().setFooterDividersEnabled(false);

        setListAdapter(mAdapter);

        // First load; later reloads come from the content observer.
        recreateUI();
    }

    /**
     * Each panel header calls this before opening its own panel. As a result at most one panel is
     * open, and only that panel's header is grey.
     */
    private void closeAllMasters() {
        addPyramidContainerView.setVisibility(View.GONE);
        addPyramidButtonView.setTextColor(getResources().getColor(R.color.app_primary_color));

        addWaveContainerView.setVisibility(View.GONE);
        addWaveButtonView.setTextColor(getResources().getColor(R.color.app_primary_color));

        add3SetsContainerView.setVisibility(View.GONE);
        add3SetsButtonView.setTextColor(getResources().getColor(R.color.app_primary_color));

        addSchema5x5ContainerView.setVisibility(View.GONE);
        addSchema5x5ButtonView.setTextColor(getResources().getColor(R.color.app_primary_color));
    }



    /**
     *   ============================
     *   P Y R A M I D   M A S T E R |
     *   ============================
     * **/

    private TextView addPyramidButtonView;
    /**
     * Views of the pyramid panel, bound in initPyramidView. The header opens the container. The
     * additional container holds optional inputs that the more and less placeholders show and
     * hide.
     */
    private View addPyramidContainerView;
    private View addPyramidMoreButtonView;
    private View addPyramidMoreContainerView;
    private View addPyramidMoreButtonContainer;
    private View addPyramidLessButtonContainer;
    private View addPyramidLessButton;
    private View createPyramidButtonView;
    /**
     * The weight text is read for weighted exercises and the bodyweight reps text for bodyweight
     * ones. initEquipmentTypeRelatedViews shows only the one that applies.
     */
    private EditText pyramidWeightOnMaxView;
    private EditText pyramidRepsOnMaxOwnWeightView;
    /**
     * The selected item text is parsed as an int. Only 3, 4, 5 and 6 match a case in the create
     * handler.
     */
    private Spinner pyramidSetQuantityView;
    private Spinner pyramidRepsOnMaxView;
    private Spinner pyramidRestOnMaxView;
    private CheckBox pyramidMaxOnFinalSetView;
    private CheckBox pyramidMaxOnAllSetsView;
    private CheckBox pyramidCalculateRestView;
    private CheckBox pyramidSetOnTimeView;
    private EditText pyramidTempoView;


    /**
     * Binds the pyramid views and sets their listeners. It must run on the footer before any
     * handler, closeAllMasters or restorePreffs touches these fields.
     */
    private void initPyramidView(View rootView) {
        addPyramidButtonView = (TextView) rootView.findViewById(R.id.add_pyramid_button);
        addPyramidContainerView = rootView.findViewById(R.id.add_pyramid_container);
        addPyramidMoreButtonView = rootView.findViewById(R.id.add_pyramid_more_button);
        addPyramidMoreContainerView = rootView.findViewById(R.id.add_pyramid_additional_container);
        addPyramidMoreButtonContainer = rootView.findViewById(R.id.add_pyramid_more_placeholder);
        addPyramidLessButtonContainer = rootView.findViewById(R.id.add_pyramid_less_placeholder);
        addPyramidLessButton = rootView.findViewById(R.id.add_pyramid_less_button);
        createPyramidButtonView = rootView.findViewById(R.id.create_pyramid_button);


        pyramidWeightOnMaxView = (EditText) rootView.findViewById(R.id.pyramid_weight_on_max);
        pyramidRepsOnMaxOwnWeightView = (EditText) rootView.findViewById(R.id.pyramid_reps_on_max_bodyweight);
        pyramidSetQuantityView = (Spinner) rootView.findViewById(R.id.pyramid_sets_quantity);
        pyramidRepsOnMaxView = (Spinner) rootView.findViewById(R.id.pyramid_reps_on_max);

        pyramidRestOnMaxView = (Spinner) rootView.findViewById(R.id.pyramid_rest_on_max);
        pyramidMaxOnFinalSetView = (CheckBox) rootView.findViewById(R.id.pyramid_reps_on_max_on_final_set);
        pyramidMaxOnAllSetsView = (CheckBox) rootView.findViewById(R.id.pyramid_reps_on_max_on_all_sets);
        pyramidCalculateRestView = (CheckBox) rootView.findViewById(R.id.pyramid_calculate_rest);
        pyramidSetOnTimeView = (CheckBox) rootView.findViewById(R.id.pyramid_set_on_time);

        pyramidTempoView = (EditText) rootView.findViewById(R.id.pyramid_tempo);

        // Tapping the tempo label shows a cancelable help dialog with the tempo title and message.
        View pyramidTempoLabel = rootView.findViewById(R.id.pyramid_get_tempo);
        pyramidTempoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.repetition_tempo_help_title);
                builder.setMessage(R.string.repetition_tempo_help_message);
                builder.setCancelable(true);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog =  builder.create();
                // findViewById on the dialog comes after show(), since the message view exists
                // only once the dialog has built its content. The message is then restyled with a
                // white background and small text.
                dialog.show();
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setBackgroundColor(getResources().getColor(android.R.color.white));
                textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
            }
        });

        // Optional inputs start collapsed, with only the more placeholder visible.
        addPyramidMoreContainerView.setVisibility(View.GONE);
        addPyramidMoreButtonContainer.setVisibility(View.VISIBLE);
        addPyramidLessButtonContainer.setVisibility(View.GONE);

        // Collapses every panel first, then opens this one and greys its header.
        addPyramidButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllMasters();
                addPyramidContainerView.setVisibility(View.VISIBLE);
                addPyramidButtonView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        });

        // More and less swap which placeholder is visible while showing or hiding the optional
        // inputs. The two handlers are exact inverses.
        addPyramidMoreButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPyramidMoreContainerView.setVisibility(View.VISIBLE);
                addPyramidMoreButtonContainer.setVisibility(View.GONE);
                addPyramidLessButtonContainer.setVisibility(View.VISIBLE);
            }
        });

        addPyramidLessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPyramidMoreContainerView.setVisibility(View.GONE);
                addPyramidMoreButtonContainer.setVisibility(View.VISIBLE);
                addPyramidLessButtonContainer.setVisibility(View.GONE);
            }
        });

        // Reads the form, picks the tables for the chosen set count and starts SetGenerationTask
        // on mExerciseId. Errors while reading the form are caught and reported with a toast. The
        // generated rows reach the list through the content observer.
        createPyramidButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Access is checked before any parsing. A user who is denied gets the access
                // dialog, and no rows are written.
                if(AccountUtils.checkExerciseCreationAccessGranted(getActivity())) {
                    try {
                        float weightOnMax;
                        int repsOnMax;
                        // Bodyweight exercises get weight 0 and reps from the text field. Other
                        // exercises parse the weight text and the reps spinner. An empty or
                        // non-numeric field throws NumberFormatException, which the catch below
                        // turns into a toast.
                        if(TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                            weightOnMax = 0;
                            repsOnMax  = Integer.parseInt(pyramidRepsOnMaxOwnWeightView.getText().toString());
                        } else {
                            weightOnMax = Float.parseFloat(pyramidWeightOnMaxView.getText().toString());
                            repsOnMax  = Integer.parseInt(pyramidRepsOnMaxView.getSelectedItem().toString());
                        }

                        // The set count comes from the spinner text, not from its position.
                        int setQuantity = Integer.parseInt(pyramidSetQuantityView.getSelectedItem().toString());
                        // Rest is parsed as a whole number from the spinner text, and the rest
                        // table scales it per set.
                        int restOnMax = Integer.parseInt(pyramidRestOnMaxView.getSelectedItem().toString());

                        boolean maxOnFinalSet = pyramidMaxOnFinalSetView.isChecked();
                        boolean maxOnAllSets = pyramidMaxOnAllSetsView.isChecked();
                        boolean calculateRest = pyramidCalculateRestView.isChecked();
                        boolean setOnTime = pyramidSetOnTimeView.isChecked();
                        // Tempo is passed as typed. SetGenerationTask turns it into a per-rep time
                        // with UIUtils.calculateExecutionTime and saves it as the new default.
                        String tempo = pyramidTempoView.getText().toString();

                        // In SetGenerationTask, each 5 percentage points below 100 adds one rep to
                        // repsOnMax. At 60 percent the set gets 40 / 5 = 8 extra reps.
                        int weightDropOnOneRepetition = 5;


                        // The set count picks the matching pair of pyramid tables. A count outside
                        // 3 to 6 starts no task, but the preferences below are still stored.
                        switch(setQuantity) {
                            case 3:
                                new SetGenerationTask(
                                        getActivity(),
                                        mEquipmentType,
                                        pyramidWeightPercentageFor3sets,
                                        pyramidRestPercentageFor3sets,
                                        weightDropOnOneRepetition,
                                        weightOnMax,
                                        repsOnMax,
                                        restOnMax,
                                        maxOnFinalSet,
                                        maxOnAllSets,
                                        calculateRest,
                                        setOnTime,
                                        tempo,
                                        mTrainingProgramUnit,
                                        mExecutionTechnicName
                                ).execute(mExerciseId);
                                break;
                            case 4:
                                new SetGenerationTask(
                                        getActivity(),
                                        mEquipmentType,
                                        pyramidWeightPercentageFor4sets,
                                        pyramidRestPercentageFor4sets,
                                        weightDropOnOneRepetition,
                                        weightOnMax,
                                        repsOnMax,
                                        restOnMax,
                                        maxOnFinalSet,
                                        maxOnAllSets,
                                        calculateRest,
                                        setOnTime,
                                        tempo,
                                        mTrainingProgramUnit,
                                        mExecutionTechnicName
                                ).execute(mExerciseId);
                                break;
                            case 5:
                                new SetGenerationTask(
                                        getActivity(),
                                        mEquipmentType,
                                        pyramidWeightPercentageFor5sets,
                                        pyramidRestPercentageFor5sets,
                                        weightDropOnOneRepetition,
                                        weightOnMax,
                                        repsOnMax,
                                        restOnMax,
                                        maxOnFinalSet,
                                        maxOnAllSets,
                                        calculateRest,
                                        setOnTime,
                                        tempo,
                                        mTrainingProgramUnit,
                                        mExecutionTechnicName
                                ).execute(mExerciseId);
                                break;
                            case 6:
                                new SetGenerationTask(
                                        getActivity(),
                                        mEquipmentType,
                                        pyramidWeightPercentageFor6sets,
                                        pyramidRestPercentageFor6sets,
                                        weightDropOnOneRepetition,
                                        weightOnMax,
                                        repsOnMax,
                                        restOnMax,
                                        maxOnFinalSet,
                                        maxOnAllSets,
                                        calculateRest,
                                        setOnTime,
                                        tempo,
                                        mTrainingProgramUnit,
                                        mExecutionTechnicName
                                ).execute(mExerciseId);
                                break;
                        }

                        // Runs right after the task is started, not after it finishes, so the
                        // chosen positions are stored even when generation later fails.
                        storePreffsForPyramid();
                    } catch (Exception e) {
                        if(TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                            Toast.makeText(getActivity(), R.string.incorrect_set_bodyweight_data, Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(getActivity(), R.string.incorrect_set_data, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Denied access skips the form entirely.
                    mAccessDeniedDialog.show();
                }
            }
        });

    }


    /**
     *   =========================
     *   W A V E   M A S T E R   |
     *   =========================
     * **/

    private TextView addWaveButtonView;
    /**
     * Views of the wave panel, bound in initWaveView. Their layout and roles match the pyramid
     * panel.
     */
    private View addWaveContainerView;
    private View addWaveMoreButtonView;
    private View addWaveMoreContainerView;
    private View addWaveMoreButtonContainer;
    private View addWaveLessButtonContainer;
    private View addWaveLessButton;
    private View createWaveButtonView;
    private EditText waveWeightOnMaxView;
    private EditText waveRepsOnMaxOwnWeightView;
    private Spinner waveSetQuantityView;
    private Spinner waveRepsOnMaxView;
    private Spinner waveRestOnMaxView;
    private CheckBox waveMaxOnFinalSetView;
    private CheckBox waveMaxOnAllSetsView;
    private CheckBox waveCalculateRestView;
    private CheckBox waveSetOnTimeView;
    private EditText waveTempoView;


    /**
     * Binds the wave panel the same way initPyramidView binds the pyramid panel, using the wave
     * ids.
     */
    private void initWaveView(View rootView) {
        addWaveButtonView = (TextView) rootView.findViewById(R.id.add_wave_button);
        addWaveContainerView = rootView.findViewById(R.id.add_wave_container);
        addWaveMoreButtonView = rootView.findViewById(R.id.add_wave_more_button);
        addWaveMoreContainerView = rootView.findViewById(R.id.add_wave_additional_container);
        addWaveMoreButtonContainer = rootView.findViewById(R.id.add_wave_more_placeholder);
        addWaveLessButtonContainer = rootView.findViewById(R.id.add_wave_less_placeholder);
        addWaveLessButton = rootView.findViewById(R.id.add_wave_less_button);
        createWaveButtonView = rootView.findViewById(R.id.create_wave_button);


        waveWeightOnMaxView = (EditText) rootView.findViewById(R.id.wave_weight_on_max);
        waveRepsOnMaxOwnWeightView = (EditText) rootView.findViewById(R.id.wave_reps_on_max_bodyweight);
        waveSetQuantityView = (Spinner) rootView.findViewById(R.id.wave_sets_quantity);
        waveRepsOnMaxView = (Spinner) rootView.findViewById(R.id.wave_reps_on_max);

        waveRestOnMaxView = (Spinner) rootView.findViewById(R.id.wave_rest_on_max);
        waveMaxOnFinalSetView = (CheckBox) rootView.findViewById(R.id.wave_reps_on_max_on_final_set);
        waveMaxOnAllSetsView = (CheckBox) rootView.findViewById(R.id.wave_reps_on_max_on_all_sets);
        waveCalculateRestView = (CheckBox) rootView.findViewById(R.id.wave_calculate_rest);
        waveSetOnTimeView = (CheckBox) rootView.findViewById(R.id.wave_set_on_time);

        waveTempoView = (EditText) rootView.findViewById(R.id.wave_tempo);

        // Tapping the wave tempo label shows the same help dialog as the pyramid panel.
        View pyramidTempoLabel = rootView.findViewById(R.id.wave_get_tempo);
        pyramidTempoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.repetition_tempo_help_title);
                builder.setMessage(R.string.repetition_tempo_help_message);
                builder.setCancelable(true);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog =  builder.create();
                dialog.show();
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setBackgroundColor(getResources().getColor(android.R.color.white));
                textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
            }
        });

        // Optional inputs start collapsed.
        addWaveMoreContainerView.setVisibility(View.GONE);
        addWaveMoreButtonContainer.setVisibility(View.VISIBLE);
        addWaveLessButtonContainer.setVisibility(View.GONE);

        // Collapses every panel, then opens the wave panel and greys its header.
        addWaveButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllMasters();
                addWaveContainerView.setVisibility(View.VISIBLE);
                addWaveButtonView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        });

        // More and less swap the placeholders while showing or hiding the optional wave inputs.
        addWaveMoreButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWaveMoreContainerView.setVisibility(View.VISIBLE);
                addWaveMoreButtonContainer.setVisibility(View.GONE);
                addWaveLessButtonContainer.setVisibility(View.VISIBLE);
            }
        });

        addWaveLessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWaveMoreContainerView.setVisibility(View.GONE);
                addWaveMoreButtonContainer.setVisibility(View.VISIBLE);
                addWaveLessButtonContainer.setVisibility(View.GONE);
            }
        });

        // Same flow as the pyramid handler, but with the wave tables and set counts from 4 to 7.
        createWaveButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(AccountUtils.checkExerciseCreationAccessGranted(getActivity())) {
                    try {

                        float weightOnMax;
                        int repsOnMax;
                        // Same bodyweight and weighted split as the pyramid handler; a parse
                        // failure goes to the catch.
                        if(TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                            weightOnMax = 0;
                            repsOnMax  = Integer.parseInt(waveRepsOnMaxOwnWeightView.getText().toString());
                        } else {
                            weightOnMax = Float.parseFloat(waveWeightOnMaxView.getText().toString());
                            repsOnMax  = Integer.parseInt(waveRepsOnMaxView.getSelectedItem().toString());
                        }

                        int setQuantity = Integer.parseInt(waveSetQuantityView.getSelectedItem().toString());
                        int restOnMax = Integer.parseInt(waveRestOnMaxView.getSelectedItem().toString());

                        boolean maxOnFinalSet = waveMaxOnFinalSetView.isChecked();
                        boolean maxOnAllSets = waveMaxOnAllSetsView.isChecked();
                        boolean calculateRest = waveCalculateRestView.isChecked();
                        boolean setOnTime = waveSetOnTimeView.isChecked();
                        String tempo = waveTempoView.getText().toString();

                        // Same rep step as the pyramid: one extra rep per 5 percent below 100.
                        int weightDropOnOneRepetition = 5;


                        // Counts outside 4 to 7 start no task.
                        switch(setQuantity) {
                            case 4:
                                new SetGenerationTask(
                                        getActivity(),
                                        mEquipmentType,
                                        waveWeightPercentageFor4sets,
                                        waveRestPercentageFor4sets,
                                        weightDropOnOneRepetition,
                                        weightOnMax,
                                        repsOnMax,
                                        restOnMax,
                                        maxOnFinalSet,
                                        maxOnAllSets,
                                        calculateRest,
                                        setOnTime,
                                        tempo,
                                        mTrainingProgramUnit,
                                        mExecutionTechnicName
                                ).execute(mExerciseId);
                                break;
                            case 5:
                                new SetGenerationTask(
                                        getActivity(),
                                        mEquipmentType,
                                        waveWeightPercentageFor5sets,
                                        waveRestPercentageFor5sets,
                                        weightDropOnOneRepetition,
                                        weightOnMax,
                                        repsOnMax,
                                        restOnMax,
                                        maxOnFinalSet,
                                        maxOnAllSets,
                                        calculateRest,
                                        setOnTime,
                                        tempo,
                                        mTrainingProgramUnit,
                                        mExecutionTechnicName
                                ).execute(mExerciseId);
                                break;
                            case 6:
                                new SetGenerationTask(
                                        getActivity(),
                                        mEquipmentType,
                                        waveWeightPercentageFor6sets,
                                        waveRestPercentageFor6sets,
                                        weightDropOnOneRepetition,
                                        weightOnMax,
                                        repsOnMax,
                                        restOnMax,
                                        maxOnFinalSet,
                                        maxOnAllSets,
                                        calculateRest,
                                        setOnTime,
                                        tempo,
                                        mTrainingProgramUnit,
                                        mExecutionTechnicName
                                ).execute(mExerciseId);
                                break;
                            case 7:
                                new SetGenerationTask(
                                        getActivity(),
                                        mEquipmentType,
                                        waveWeightPercentageFor7sets,
                                        waveRestPercentageFor7sets,
                                        weightDropOnOneRepetition,
                                        weightOnMax,
                                        repsOnMax,
                                        restOnMax,
                                        maxOnFinalSet,
                                        maxOnAllSets,
                                        calculateRest,
                                        setOnTime,
                                        tempo,
                                        mTrainingProgramUnit,
                                        mExecutionTechnicName
                                ).execute(mExerciseId);
                                break;
                        }

                        // Stores the wave count under its own key and shares the reps, rest and
                        // tempo keys with the other panels.
                        storePreffsForWave();
                    } catch (Exception e) {
                        // The error text depends on whether the exercise is a bodyweight one.
                        if(TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                            Toast.makeText(getActivity(), R.string.incorrect_set_bodyweight_data, Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(getActivity(), R.string.incorrect_set_data, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    mAccessDeniedDialog.show();
                }
            }
        });

    }


    /**
     *   ===========================
     *   3   S E T S   M A S T E R |
     *   ===========================
     * **/

    private TextView add3SetsButtonView;
    /**
     * Views of the 3 sets panel. There is no set-count spinner because the fixed-reps tables
     * decide the count.
     */
    private View add3SetsContainerView;
    private View add3SetsMoreButtonView;
    private View add3SetsMoreContainerView;
    private View add3SetsMoreButtonContainer;
    private View add3SetsLessButtonContainer;
    private View add3SetsLessButton;
    private View create3SetsButtonView;
    private EditText sets3WeightOnMaxView;
    private EditText sets3RepsOnMaxOwnWeightView;
    private Spinner sets3RepsOnMaxView;
    private Spinner sets3RestOnMaxView;
    private CheckBox sets3MaxOnFinalSetView;
    private CheckBox sets3MaxOnAllSetsView;
    private CheckBox sets3CalculateRestView;
    private CheckBox sets3SetOnTimeView;
    private EditText sets3TempoView;


    /**
     * Binds the 3 sets panel in the same way as the other panels.
     */
    private void init3SetsView(View rootView) {
        add3SetsButtonView = (TextView) rootView.findViewById(R.id.add_3sets_button);
        add3SetsContainerView = rootView.findViewById(R.id.add_3sets_container);
        add3SetsMoreButtonView = rootView.findViewById(R.id.add_3sets_more_button);
        add3SetsMoreContainerView = rootView.findViewById(R.id.add_3sets_additional_container);
        add3SetsMoreButtonContainer = rootView.findViewById(R.id.add_3sets_more_placeholder);
        add3SetsLessButtonContainer = rootView.findViewById(R.id.add_3sets_less_placeholder);
        add3SetsLessButton = rootView.findViewById(R.id.add_3sets_less_button);
        create3SetsButtonView = rootView.findViewById(R.id.create_3sets_button);


        sets3WeightOnMaxView = (EditText) rootView.findViewById(R.id.sets_3_weight_on_max);
        sets3RepsOnMaxOwnWeightView = (EditText) rootView.findViewById(R.id.sets_3_reps_on_max_bodyweight);
        sets3RepsOnMaxView = (Spinner) rootView.findViewById(R.id.sets_3_reps_on_max);

        sets3RestOnMaxView = (Spinner) rootView.findViewById(R.id.sets_3_rest_on_max);
        sets3MaxOnFinalSetView = (CheckBox) rootView.findViewById(R.id.sets_3_reps_on_max_on_final_set);
        sets3MaxOnAllSetsView = (CheckBox) rootView.findViewById(R.id.sets_3_reps_on_max_on_all_sets);
        sets3CalculateRestView = (CheckBox) rootView.findViewById(R.id.sets_3_calculate_rest);
        sets3SetOnTimeView = (CheckBox) rootView.findViewById(R.id.sets_3_set_on_time);

        sets3TempoView = (EditText) rootView.findViewById(R.id.sets_3_tempo);

        // The tempo label opens the same help dialog as the other panels.
        View pyramidTempoLabel = rootView.findViewById(R.id.sets_3_get_tempo);
        pyramidTempoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.repetition_tempo_help_title);
                builder.setMessage(R.string.repetition_tempo_help_message);
                builder.setCancelable(true);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog =  builder.create();
                dialog.show();
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setBackgroundColor(getResources().getColor(android.R.color.white));
                textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
            }
        });

        add3SetsMoreContainerView.setVisibility(View.GONE);
        add3SetsMoreButtonContainer.setVisibility(View.VISIBLE);
        add3SetsLessButtonContainer.setVisibility(View.GONE);

        // Collapses every panel, then opens this one and greys its header.
        add3SetsButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllMasters();
                add3SetsContainerView.setVisibility(View.VISIBLE);
                add3SetsButtonView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        });

        add3SetsMoreButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add3SetsMoreContainerView.setVisibility(View.VISIBLE);
                add3SetsMoreButtonContainer.setVisibility(View.GONE);
                add3SetsLessButtonContainer.setVisibility(View.VISIBLE);
            }
        });

        add3SetsLessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add3SetsMoreContainerView.setVisibility(View.GONE);
                add3SetsMoreButtonContainer.setVisibility(View.VISIBLE);
                add3SetsLessButtonContainer.setVisibility(View.GONE);
            }
        });

        // Same access check and toast handling as the other panels. It uses the fixed-reps tables
        // every time, and here the rest spinner is read before the weight inputs.
        create3SetsButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(AccountUtils.checkExerciseCreationAccessGranted(getActivity())) {
                    try {

                        int restOnMax = Integer.parseInt(sets3RestOnMaxView.getSelectedItem().toString());

                        boolean maxOnFinalSet = sets3MaxOnFinalSetView.isChecked();
                        boolean maxOnAllSets = sets3MaxOnAllSetsView.isChecked();
                        boolean calculateRest = sets3CalculateRestView.isChecked();
                        boolean setOnTime = sets3SetOnTimeView.isChecked();
                        String tempo = sets3TempoView.getText().toString();

                        float weightOnMax;
                        int repsOnMax;
                        // Same bodyweight and weighted split as the other panels.
                        if(TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                            weightOnMax = 0;
                            repsOnMax  = Integer.parseInt(sets3RepsOnMaxOwnWeightView.getText().toString());
                        } else {
                            weightOnMax = Float.parseFloat(sets3WeightOnMaxView.getText().toString());
                            repsOnMax  = Integer.parseInt(sets3RepsOnMaxView.getSelectedItem().toString());
                        }

                        int weightDropOnOneRepetition = 5;

                        // No switch is needed because only one pair of tables applies.
                        new SetGenerationTask(
                                getActivity(),
                                mEquipmentType,
                                fixedRepsWeightPercentageForSets,
                                fixedRepsRestPercentageForSets,
                                weightDropOnOneRepetition,
                                weightOnMax,
                                repsOnMax,
                                restOnMax,
                                maxOnFinalSet,
                                maxOnAllSets,
                                calculateRest,
                                setOnTime,
                                tempo,
                                mTrainingProgramUnit,
                                mExecutionTechnicName
                        ).execute(mExerciseId);

                        // Stores the reps, rest and tempo values, which the other panels share.
                        storePreffsFor3Sets();

                    } catch (Exception e) {
                        if(TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                            Toast.makeText(getActivity(), R.string.incorrect_set_bodyweight_data, Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(getActivity(), R.string.incorrect_set_data, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    mAccessDeniedDialog.show();
                }
            }
        });

    }


    /**
     *   =============================
     *   S C H E M A   5 x 5 S   M A S T E R |
     *   =============================
     * **/

    private TextView addSchema5x5ButtonView;
    /**
     * Views of the 5x5 panel. It has no set-count, reps, bodyweight-reps or max-rep inputs,
     * because the handler fixes those values.
     */
    private View addSchema5x5ContainerView;
    private View addSchema5x5MoreButtonView;
    private View addSchema5x5MoreContainerView;
    private View addSchema5x5MoreButtonContainer;
    private View addSchema5x5LessButtonContainer;
    private View addSchema5x5LessButton;
    private View createSchema5x5ButtonView;
    private EditText schema5x5WeightOnMaxView;
    private Spinner schema5x5RestOnMaxView;
    private CheckBox schema5x5CalculateRestView;
    private CheckBox schema5x5SetOnTimeView;
    private EditText schema5x5TempoView;


    /**
     * Binds the 5x5 panel in the same way as the other panels.
     */
    private void initSchema5x5sView(View rootView) {
        addSchema5x5ButtonView = (TextView) rootView.findViewById(R.id.add_schema_5x5_button);
        addSchema5x5ContainerView = rootView.findViewById(R.id.add_schema_5x5_container);
        addSchema5x5MoreButtonView = rootView.findViewById(R.id.add_schema_5x5_more_button);
        addSchema5x5MoreContainerView = rootView.findViewById(R.id.add_schema_5x5_additional_container);
        addSchema5x5MoreButtonContainer = rootView.findViewById(R.id.add_schema_5x5_more_placeholder);
        addSchema5x5LessButtonContainer = rootView.findViewById(R.id.add_schema_5x5_less_placeholder);
        addSchema5x5LessButton = rootView.findViewById(R.id.add_schema_5x5_less_button);
        createSchema5x5ButtonView = rootView.findViewById(R.id.create_schema_5x5_button);


        schema5x5WeightOnMaxView = (EditText) rootView.findViewById(R.id.schema_5x5_weight_on_max);

        schema5x5RestOnMaxView = (Spinner) rootView.findViewById(R.id.schema_5x5_rest_on_max);
        schema5x5CalculateRestView = (CheckBox) rootView.findViewById(R.id.schema_5x5_calculate_rest);
        schema5x5SetOnTimeView = (CheckBox) rootView.findViewById(R.id.schema_5x5_set_on_time);

        schema5x5TempoView = (EditText) rootView.findViewById(R.id.schema_5x5_tempo);

        View pyramidTempoLabel = rootView.findViewById(R.id.schema_5x5_get_tempo);
        pyramidTempoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.repetition_tempo_help_title);
                builder.setMessage(R.string.repetition_tempo_help_message);
                builder.setCancelable(true);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog =  builder.create();
                dialog.show();
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setBackgroundColor(getResources().getColor(android.R.color.white));
                textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
            }
        });

        addSchema5x5MoreContainerView.setVisibility(View.GONE);
        addSchema5x5MoreButtonContainer.setVisibility(View.VISIBLE);
        addSchema5x5LessButtonContainer.setVisibility(View.GONE);

        // Collapses every panel, then opens the 5x5 panel and greys its header.
        addSchema5x5ButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllMasters();
                addSchema5x5ContainerView.setVisibility(View.VISIBLE);
                addSchema5x5ButtonView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        });

        addSchema5x5MoreButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSchema5x5MoreContainerView.setVisibility(View.VISIBLE);
                addSchema5x5MoreButtonContainer.setVisibility(View.GONE);
                addSchema5x5LessButtonContainer.setVisibility(View.VISIBLE);
            }
        });

        addSchema5x5LessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSchema5x5MoreContainerView.setVisibility(View.GONE);
                addSchema5x5MoreButtonContainer.setVisibility(View.VISIBLE);
                addSchema5x5LessButtonContainer.setVisibility(View.GONE);
            }
        });

        // Starts SetGenerationTask with the 5x5 tables, repsOnMax fixed at 5 and both max-rep
        // flags off. The rest, calculate-rest, on-time and tempo inputs come from the form.
        createSchema5x5ButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(AccountUtils.checkExerciseCreationAccessGranted(getActivity())) {
                    try {

                        int restOnMax = Integer.parseInt(schema5x5RestOnMaxView.getSelectedItem().toString());

                        boolean maxOnFinalSet = false;
                        boolean calculateRest = schema5x5CalculateRestView.isChecked();
                        boolean setOnTime = schema5x5SetOnTimeView.isChecked();
                        String tempo = schema5x5TempoView.getText().toString();
                        boolean maxOnAllSets = false;
                        // The weight text is parsed whatever the equipment type. For a bodyweight
                        // exercise, SetGenerationTask ignores the weight and scales the 5 reps
                        // instead, which gives 3, 4, then 5 five times.
                        float weightOnMax = Float.parseFloat(schema5x5WeightOnMaxView.getText().toString());
                        int repsOnMax  = 5;

                        int weightDropOnOneRepetition = 5;

                        new SetGenerationTask(
                                getActivity(),
                                mEquipmentType,
                                schema5x5WeightPercentageForSets,
                                schema5x5RestPercentageForSets,
                                weightDropOnOneRepetition,
                                weightOnMax,
                                repsOnMax,
                                restOnMax,
                                maxOnFinalSet,
                                maxOnAllSets,
                                calculateRest,
                                setOnTime,
                                tempo,
                                mTrainingProgramUnit,
                                mExecutionTechnicName
                        ).execute(mExerciseId);

                        // Only rest and tempo are stored for this panel.
                        storePreffsFor5x5schema();

                    } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.incorrect_set_data, Toast.LENGTH_LONG).show();
                    }
                } else {
                    mAccessDeniedDialog.show();
                }
            }
        });

    }

    /**===============================================================================================
     *  Assign some views visibility.
     * ============================================================================================**/
    private void initEquipmentTypeRelatedViews() {

        /**
         *  P Y R A M I D   M A S T E R.
         * **/
        View pyramidWeightOnMaxContainerView = addPyramidContainerView.findViewById(R.id.pyramid_weight_on_max_container);
        // For the pyramid, wave and 3 sets panels, weighted equipment shows the weight and
        // reps-spinner inputs and bodyweight equipment shows the bodyweight reps field. recreateUI
        // calls this after each query, once mEquipmentType has been set.
        View pyramidRepsOnMaxContainerView = addPyramidContainerView.findViewById(R.id.pyramid_repetitions_number_container);
        View pyramidRepsOnMaxOwnWeightContainerView = addPyramidContainerView.findViewById(R.id.pyramid_reps_on_max_bodyweight_container);

        /**
         *  W A V E   M A S T E R.
         * **/
        View waveWeightOnMaxContainerView = addWaveContainerView.findViewById(R.id.wave_weight_on_max_container);
        View waveRepsOnMaxContainerView = addWaveContainerView.findViewById(R.id.wave_repetitions_number_container);
        View waveRepsOnMaxOwnWeightContainerView = addWaveContainerView.findViewById(R.id.wave_reps_on_max_bodyweight_container);

        /**
         *  3   S E T S   M A S T E R.
         * **/
        View sets3WeightOnMaxContainerView = add3SetsContainerView.findViewById(R.id.sets_3_weight_on_max_container);
        View sets3RepsOnMaxContainerView = add3SetsContainerView.findViewById(R.id.sets_3_repetitions_number_container);
        View sets3RepsOnMaxOwnWeightContainerView = add3SetsContainerView.findViewById(R.id.sets_3_reps_on_max_bodyweight_container);

        /**
         *  S C H E M A   5X5   M A S T E R.
         * **/
        View schema5x5ContainerView = mastersContainerView.findViewById(R.id.add_schema_5x5_rest_on_max_container);

        // For bodyweight exercises, the view with id add_schema_5x5_rest_on_max_container in
        // mastersContainerView is hidden too. For other exercises it is shown.
        if(TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
            // pyramid
            pyramidWeightOnMaxContainerView.setVisibility(View.GONE);
            pyramidRepsOnMaxContainerView.setVisibility(View.GONE);
            pyramidRepsOnMaxOwnWeightContainerView.setVisibility(View.VISIBLE);
            // wave
            waveWeightOnMaxContainerView.setVisibility(View.GONE);
            waveRepsOnMaxContainerView.setVisibility(View.GONE);
            waveRepsOnMaxOwnWeightContainerView.setVisibility(View.VISIBLE);
            // 3 sets
            sets3WeightOnMaxContainerView.setVisibility(View.GONE);
            sets3RepsOnMaxContainerView.setVisibility(View.GONE);
            sets3RepsOnMaxOwnWeightContainerView.setVisibility(View.VISIBLE);
            // Schema 5x5
            schema5x5ContainerView.setVisibility(View.GONE);

        } else {
            // pyramid
            pyramidWeightOnMaxContainerView.setVisibility(View.VISIBLE);
            pyramidRepsOnMaxContainerView.setVisibility(View.VISIBLE);
            pyramidRepsOnMaxOwnWeightContainerView.setVisibility(View.GONE);
            // wave
            waveWeightOnMaxContainerView.setVisibility(View.VISIBLE);
            waveRepsOnMaxContainerView.setVisibility(View.VISIBLE);
            waveRepsOnMaxOwnWeightContainerView.setVisibility(View.GONE);
            // 3 sets
            sets3WeightOnMaxContainerView.setVisibility(View.VISIBLE);
            sets3RepsOnMaxContainerView.setVisibility(View.VISIBLE);
            sets3RepsOnMaxOwnWeightContainerView.setVisibility(View.GONE);
            // Schema 5x5
            schema5x5ContainerView.setVisibility(View.VISIBLE);
        }
    }

    /**===============================================================================================
     *  Set last used values to form views.
     * ============================================================================================**/
    private View addSetButtonView;

    /**
     * Restores spinner positions, not item values, so a stored index selects the same position in
     * each spinner it is applied to. When nothing is stored, 0 selects the first item. Reps and
     * rest positions share one key across the panels, so a value saved from one panel preselects
     * all of them.
     */
    private void restorePreffs() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        /**
         *  P Y R A M I D   M A S T E R.
         * **/
        int pyramidSetQuantity = settings.getInt("EDIT_TRAINING_EXERCISE_PYRAMID_SET_QUANTITY", 0);
        // Pyramid and wave set counts use separate keys, so each panel keeps its own last choice.
        pyramidSetQuantityView.setSelection(pyramidSetQuantity);

        /**
         *  W A V E   M A S T E R.
         * **/
        int waveSetQuantity = settings.getInt("EDIT_TRAINING_EXERCISE_WAVE_SET_QUANTITY", 0);
        waveSetQuantityView.setSelection(waveSetQuantity);

        /**
         *  P Y R A M I D / W A V E / 3 S E T S   M A S T E R S.
         * **/
        int repsOnMax = settings.getInt("EDIT_TRAINING_EXERCISE_REPS_ON_MAX", 0);
        // One shared reps position goes to the pyramid, wave and 3 sets spinners.
        pyramidRepsOnMaxView.setSelection(repsOnMax);
        waveRepsOnMaxView.setSelection(repsOnMax);
        sets3RepsOnMaxView.setSelection(repsOnMax);

        int restOnMax = settings.getInt("EDIT_TRAINING_EXERCISE_REST_ON_MAX", 0);
        // One shared rest position goes to all four rest spinners.
        pyramidRestOnMaxView.setSelection(restOnMax);
        waveRestOnMaxView.setSelection(restOnMax);
        sets3RestOnMaxView.setSelection(restOnMax);
        schema5x5RestOnMaxView.setSelection(restOnMax);

        // Both checkbox defaults are true when nothing is stored. The store methods below do not
        // write these two keys.
        boolean calculateRest = settings.getBoolean("USE_SET_REST", true);
        pyramidCalculateRestView.setChecked(calculateRest);
        waveCalculateRestView.setChecked(calculateRest);
        sets3CalculateRestView.setChecked(calculateRest);
        schema5x5CalculateRestView.setChecked(calculateRest);

        boolean setOnTime = settings.getBoolean("REPETITION_ON_TIME_OPTION_TAG", true); // default is on time
        pyramidSetOnTimeView.setChecked(setOnTime);
        waveSetOnTimeView.setChecked(setOnTime);
        sets3SetOnTimeView.setChecked(setOnTime);
        schema5x5SetOnTimeView.setChecked(setOnTime);

        // The same tempo fills all four panels. The store methods and SetGenerationTask both write
        // this key.
        String tempo = settings.getString("REPETITION_DEFAULT_TEMPO", "2010");
        pyramidTempoView.setText(tempo);
        waveTempoView.setText(tempo);
        sets3TempoView.setText(tempo);
        schema5x5TempoView.setText(tempo);

    }

    /**
     * Saves spinner positions and the tempo text after a pyramid creation. commit() writes
     * synchronously on the calling thread before it returns.
     */
    private void storePreffsForPyramid() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        settings.edit()
                .putInt("EDIT_TRAINING_EXERCISE_PYRAMID_SET_QUANTITY", pyramidSetQuantityView.getSelectedItemPosition())
                .putInt("EDIT_TRAINING_EXERCISE_REPS_ON_MAX", pyramidRepsOnMaxView.getSelectedItemPosition())
                .putInt("EDIT_TRAINING_EXERCISE_REST_ON_MAX", pyramidRestOnMaxView.getSelectedItemPosition())
                .putString("REPETITION_DEFAULT_TEMPO", pyramidTempoView.getText().toString())
                .commit();
    }

    /**
     * Same as the pyramid store, with the wave set-count key.
     */
    private void storePreffsForWave() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        settings.edit()
                .putInt("EDIT_TRAINING_EXERCISE_WAVE_SET_QUANTITY", waveSetQuantityView.getSelectedItemPosition())
                .putInt("EDIT_TRAINING_EXERCISE_REPS_ON_MAX", waveRepsOnMaxView.getSelectedItemPosition())
                .putInt("EDIT_TRAINING_EXERCISE_REST_ON_MAX", waveRestOnMaxView.getSelectedItemPosition())
                .putString("REPETITION_DEFAULT_TEMPO", waveTempoView.getText().toString())
                .commit();
    }

    /**
     * The 3 sets panel has no set count, so only reps, rest and tempo are saved.
     */
    private void storePreffsFor3Sets() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        settings.edit()
                .putInt("EDIT_TRAINING_EXERCISE_REPS_ON_MAX", sets3RepsOnMaxView.getSelectedItemPosition())
                .putInt("EDIT_TRAINING_EXERCISE_REST_ON_MAX", sets3RestOnMaxView.getSelectedItemPosition())
                .putString("REPETITION_DEFAULT_TEMPO", sets3TempoView.getText().toString())
                .commit();
    }

    /**
     * Only rest and tempo exist on the 5x5 panel.
     */
    private void storePreffsFor5x5schema() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        settings.edit()
                .putInt("EDIT_TRAINING_EXERCISE_REST_ON_MAX", schema5x5RestOnMaxView.getSelectedItemPosition())
                .putString("REPETITION_DEFAULT_TEMPO", schema5x5TempoView.getText().toString())
                .commit();
    }

    /**===============================================================================================
     *  Query proper Repetition set.
     * ============================================================================================**/
    private void recreateUI() {

        // Runs the scratch-training query asynchronously and rebuilds the list when it returns.
        // The getActivity() checks here and in the callback skip the work while the fragment is
        // detached.
        if(getActivity() != null) {
            // AsyncQueryHandler delivers results on the thread that created it, which is the
            // thread recreateUI runs on.
            final AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    super.onQueryComplete(token, cookie, cursor);

                    // A detached fragment only closes the cursor.
                    if (getActivity() == null && cursor != null) {
                        cursor.close();
                    }

                    if (getActivity() != null) {

                        // Gender decides which image column feeds each exercise header.
                        final boolean genderFemale = UIUtils.isGenderFemale(getActivity());

                        // Mixed list of SetExercise headers and SetRepetition rows in display
                        // order. The adapter tells them apart with instanceof.
                        final List repetitions = new ArrayList();

                        if (cursor.moveToFirst()) {

                            // Equipment type and repetition support are taken from the first row,
                            // and they drive which inputs the panels show.
                            mEquipmentType = cursor.getString(SetsQuery.EQUIPMENT_TYPE);
                            mRepetitionsSupported = cursor.getInt(SetsQuery.REPETITIONS_SUPORTED) == 1;

                            // Scratch rows exist, so the generator part of the footer is hidden.
                            mastersContainerView.setVisibility(View.GONE);

                            String previousExerciseId = null;
                            int repetitionPositionInExercise = 0;
                            String firstRepetitionId = null;
                            while (!cursor.isAfterLast()) {

                                // A header is added whenever the exercise id differs from the
                                // previous row. Rows arrive sorted by repetition_order_weight, so
                                // rows A, A, B give header A, two sets, header B and one set.
                                if (TextUtils.isEmpty(previousExerciseId) || !previousExerciseId.equals(cursor.getString(SetsQuery.EXERCISE_ID))) {

                                    previousExerciseId = cursor.getString(SetsQuery.EXERCISE_ID);
                                    // The first row id of each run goes into its header.
                                    firstRepetitionId = cursor.getString(SetsQuery.SET_REPETITION_ID);

                                    String imageLinks;
                                    if (genderFemale) {
                                        imageLinks = cursor.getString(SetsQuery.IMAGES_FEMALE);
                                    } else {
                                        imageLinks = cursor.getString(SetsQuery.IMAGES_MALE);
                                    }
                                    String image1 = null, image2 = null;
                                    if (!TextUtils.isEmpty(imageLinks)) {
                                        // Image links are comma separated. "a,b" gives image1 a
                                        // and image2 b. A single link leaves image2 null, and an
                                        // empty value leaves both null.
                                        String images[] = imageLinks.split(",");
                                        image1 = images[0];
                                        if (images.length > 1) {
                                            image2 = images[1];
                                        }
                                    }

                                    String exerciseName = cursor.getString(SetsQuery.EXERCISE_NAME);
                                    String userExerciseName = cursor.getString(SetsQuery.USER_EXERCISE_NAME);
                                    // A non-empty user name replaces the localized exercise name.
                                    if (!TextUtils.isEmpty(userExerciseName)) {
                                        exerciseName = userExerciseName;
                                    }

                                    repetitions.add(new SetsListFragment.SetExercise(previousExerciseId, exerciseName, cursor.getString(SetsQuery.MAIN_MUSCLE_TYPE),
                                                    cursor.getString(SetsQuery.EQUIPMENT_TYPE), repetitionPositionInExercise, image1, image2, null, false, false, firstRepetitionId, null, cursor.getString(SetsQuery.EXECUTION_TECHNIC)
                                            )
                                    );
                                }

                                // Every row, including the first of a run, also becomes a set
                                // entry right after any header.
                                String repetitionId = cursor.getString(SetsQuery.SET_REPETITION_ID);
                                String exerciseId = cursor.getString(SetsQuery.EXERCISE_ID);
                                float plannedWeight = cursor.getFloat(SetsQuery.PLANED_TRAINING_PROJECTILE_WEIGHT);
                                int plannedPositiveRepsNumber = cursor.getInt(SetsQuery.PLANED_REPETITIONS_NUMBER);
                                int plannedForcedRepsNumber = cursor.getInt(SetsQuery.PLANED_FORCED_REPETITIONS_NUMBER);
                                int plannedNegativeRepsNumber = cursor.getInt(SetsQuery.PLANED_NEGATIVE_REPETITIONS_NUMBER);
                                long plannedRest = cursor.getLong(SetsQuery.PLANED_REST_TIME);

                                long restTime = cursor.getLong(SetsQuery.REST_TIME);
                                long plannedExecutionTime = cursor.getLong(SetsQuery.PLANED_EXECUTION_TIME);
                                long executionTime = cursor.getLong(SetsQuery.EXECUTION_TIME);

                                // Boolean columns are stored as integers, and only 1 counts as
                                // true.
                                boolean compleated = cursor.getInt(SetsQuery.REPETITION_COMPLEATED) == 1;
                                long compleatedTime = cursor.getLong(SetsQuery.REPETITION_COMPLEATED_TIME);
                                String equipmentType = cursor.getString(SetsQuery.EQUIPMENT_TYPE);
                                String tempo = cursor.getString(SetsQuery.TEMPO);

                                boolean onTime = cursor.getInt(SetsQuery.ON_TIME) == 1;

                                float projectileWeight = cursor.getFloat(SetsQuery.TRAINING_PROJECTILE_WEIGHT);
                                int repsNumber = cursor.getInt(SetsQuery.REPETITIONS_NUMBER);
                                int forcedRepsNumber = cursor.getInt(SetsQuery.FORCED_REPETITIONS_NUMBER);
                                int negativeRepsNumber = cursor.getInt(SetsQuery.NEGATIVE_REPETITIONS_NUMBER);

                                boolean maxPositiveReps = cursor.getInt(SetsQuery.MAX_POSITIVE_REPS) == 1;
                                boolean maxForcedReps = cursor.getInt(SetsQuery.MAX_FORCED_REPS) == 1;
                                boolean maxNegativeReps = cursor.getInt(SetsQuery.MAX_NEGATIVE_REPS) == 1;

                                // Repetition support is read per row here, apart from the field
                                // that holds the first row's value.
                                boolean repetitionsSupported = cursor.getInt(SetsQuery.REPETITIONS_SUPORTED) == 1;
                                boolean twoHanded = cursor.getInt(SetsQuery.TWO_HANDED) == 1;
                                boolean unplanned = cursor.getInt(SetsQuery.UNPLANNED) == 1;

                                float oldProjectileWeight = cursor.getFloat(SetsQuery.OLD_TRAINING_PROJECTILE_WEIGHT);
                                int oldRepsNumber = cursor.getInt(SetsQuery.OLD_REPETITIONS_NUMBER);
                                int oldForcedRepsNumber = cursor.getInt(SetsQuery.OLD_FORCED_REPETITIONS_NUMBER);
                                int oldNegativeRepsNumber = cursor.getInt(SetsQuery.OLD_NEGATIVE_REPETITIONS_NUMBER);
                                boolean oldMaxPositiveReps = cursor.getInt(SetsQuery.OLD_MAX_POSITIVE_REPS) == 1;
                                boolean oldMaxForcedReps = cursor.getInt(SetsQuery.OLD_MAX_FORCED_REPS) == 1;
                                boolean oldMaxNegativeReps = cursor.getInt(SetsQuery.OLD_MAX_NEGATIVE_REPS) == 1;
                                long oldRestTime = cursor.getLong(SetsQuery.OLD_REST_TIME);
                                long oldExecutionTime = cursor.getLong(SetsQuery.OLD_EXECUTION_TIME);
                                String oldTempo = cursor.getString(SetsQuery.OLD_TEMPO);
                                boolean oldOnTime = cursor.getInt(SetsQuery.OLD_ON_TIME) == 1;

                                boolean hasChanges = cursor.getInt(SetsQuery.HAS_CHANGES) == 1;

                                String setInfo = cursor.getString(SetsQuery.REPETITION_FUNCTION_TEXT);
                                String executionTechnic = cursor.getString(SetsQuery.EXECUTION_TECHNIC);

                                // Each row becomes a SetRepetition that carries planned, actual
                                // and old values plus the change flag. bindView later hands it to
                                // SetsListFragment.initRepetitionItem.
                                repetitions.add(new SetsListFragment.SetRepetition(compleated,
                                                        repetitionId,
                                                        exerciseId,
                                                        plannedWeight,
                                                        plannedPositiveRepsNumber,
                                                        plannedForcedRepsNumber,
                                                        plannedNegativeRepsNumber,
                                                        projectileWeight,
                                                        repsNumber,
                                                        forcedRepsNumber,
                                                        negativeRepsNumber,
                                                        maxPositiveReps,
                                                        maxForcedReps,
                                                        maxNegativeReps,
                                                        plannedRest,
                                                        restTime,
                                                        plannedExecutionTime,
                                                        executionTime,
                                                        onTime,
                                                        equipmentType,
                                                        compleatedTime,
                                                        tempo,
                                                        repetitionsSupported,
                                                        null,
                                                        false,
                                                        twoHanded,
                                                        oldProjectileWeight,
                                                        oldRepsNumber,
                                                        oldForcedRepsNumber,
                                                        oldNegativeRepsNumber,
                                                        oldMaxPositiveReps,
                                                        oldMaxForcedReps,
                                                        oldMaxNegativeReps,
                                                        oldRestTime,
                                                        oldExecutionTime,
                                                        oldTempo,
                                                        oldOnTime,
                                                        hasChanges,
                                                        unplanned,
                                                        setInfo,
                                                        executionTechnic
                                        )
                                );

                                cursor.moveToNext();
                            }
                            // The cursor is closed before the views are updated, since every value
                            // has already been copied out.
                            cursor.close();

                            // Runs after the loop so that mEquipmentType already holds this
                            // query's value.
                            initEquipmentTypeRelatedViews();

                            if (mAdapter != null)
                                mAdapter.setData(repetitions);

                            // Skips the fallback query, which is used only when the scratch
                            // training is empty.
                            return;

                        }

                        // No scratch rows: the cursor is closed and the exercise itself is
                        // queried, so the list still shows a header with the exercise name and
                        // pictures.
                        cursor.close();

                        AsyncQueryHandler exerciseHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                            @Override
                            protected void onQueryComplete(int token, Object cookie, Cursor exercisesCursor) {
                                super.onQueryComplete(token, cookie, exercisesCursor);

                                if (exercisesCursor.moveToFirst()) {

                                    String imageLinks;
                                    if (genderFemale) {
                                        // Indices follow the projection passed to startQuery
                                        // below: 2 is images_small_2 for the female images, and 1
                                        // is images_small.
                                        imageLinks = exercisesCursor.getString(2);
                                    } else {
                                        imageLinks = exercisesCursor.getString(1);
                                    }
                                    String image1 = null, image2 = null;
                                    if (!TextUtils.isEmpty(imageLinks)) {
                                        String images[] = imageLinks.split(",");
                                        image1 = images[0];
                                        if (images.length > 1) {
                                            image2 = images[1];
                                        }
                                    }

                                    String exerciseName = exercisesCursor.getString(3);
                                    String userExerciseName = exercisesCursor.getString(6);
                                    if (!TextUtils.isEmpty(userExerciseName)) {
                                        exerciseName = userExerciseName;
                                    }

                                    // The fallback header has position 0, no first repetition id,
                                    // and the technique currently held in mExecutionTechnicName.
                                    repetitions.add
                                            (new SetsListFragment.SetExercise(
                                                            mExerciseId,
                                                            exerciseName,
                                                            exercisesCursor.getString(0),
                                                            null,
                                                            0,
                                                            image1,
                                                            image2,
                                                            null,
                                                            false,
                                                            false,
                                                            null,
                                                            null,
                                                            mExecutionTechnicName
                                                    )
                                            );

                                    if (mAdapter != null)
                                        mAdapter.setData(repetitions);

                                    // Read after setData but before initEquipmentTypeRelatedViews,
                                    // which is the step that needs these values.
                                    mEquipmentType = exercisesCursor.getString(4);
                                    mRepetitionsSupported = exercisesCursor.getInt(5) == 1;

                                } else {

                                    // If the exercise row is missing, the list is emptied.
                                    mAdapter.setData(new ArrayList());

                                }
                                exercisesCursor.close();

                                // Input visibility follows the equipment type just read, or the
                                // previous value when no row came back.
                                initEquipmentTypeRelatedViews();

                            }
                        };


                        // The trailing comments give the index of each column as it is read above.
                        exerciseHandler.startQuery(-1, null,
                                TrainerContract.Exercises.buildExerciseUri(mExerciseId),
                                new String[]{
                                        "main_muscle_type",// 0
                                        "images_small",// 1
                                        "images_small_2",// 2
                                        "exercise_name_localized",// 3
                                        "equipment_type",// 4
                                        "repetitions_suported",// 5
                                        "user_exercise_name"// 6
                                },
                                null,
                                null,
                                null);


                        // Runs as soon as the fallback query is started, so the generator part
                        // shows while the exercise row is still loading.
                        mastersContainerView.setVisibility(View.VISIBLE);

                    }
                }
            };

            // The callback does not read the token -1 or the null cookie. Sorting by order weight
            // keeps each run of one exercise together.
            handler.startQuery(-1, null,
                    TrainerContract.Trainings.buildTrainingSetsUri("TEMP_TRAINING_CODE"),
                    SetsQuery.PROJECTION,
                    null,
                    null,
                    "repetition_order_weight ASC");

        }

    }

    /**
     * Any change under the training-sets URI, including writes made by this fragment, reruns
     * recreateUI while the fragment is attached. The Handler ties onChange delivery to the looper
     * of the thread that created the fragment.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                recreateUI();
            }
        }
    };

    /**
     * Registers the observer with notifyForDescendants true, so changes on URIs below the content
     * URI also trigger a reload. onPause unregisters it, so there is one registration per resumed
     * period.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Start listening for content changes
        getActivity().getContentResolver().registerContentObserver(TrainerContract.TrainingSets.CONTENT_URI, true, mObserver);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The flag is written before the dialog is shown, so the help appears only once, even if
        // the screen closes straight away.
        if (!settings.getBoolean("EDIT_TRAINING_EXERCISE_HELP_SHOWN", false)) {
            settings.edit().putBoolean("EDIT_TRAINING_EXERCISE_HELP_SHOWN", true).commit();
            showHelpDialog();
        }
    }

    @Override
    public void onPause() {
        // Unregistering stops reloads while the screen is not in the foreground.
        super.onPause();

        // Stop listening for changes
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Callback from the technique dialog. It stores the name for sets created later, and it writes
     * the name, with the current millisecond time as the update time, to every scratch row. The
     * observer reload then shows the name on the header.
     */
    @Override
    public void onTechnicSelected(String technicName) {
        mExecutionTechnicName = technicName;

        String time = Long.toString(new Date().getTime());
        ContentValues values = new ContentValues();
        values.put("execution_technic", technicName);
        values.put("set_last_update_time", time);

        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
        };

        handler.startUpdate(-1, null, TrainerContract.TrainingSets.CONTENT_URI, values,
                "parent_training_id=?",  new String[]{"TEMP_TRAINING_CODE"});
    }

    /**
     * Runs off the main thread and reports through ExerciseEmbedTaskCallback. doInBackground
     * ignores its varargs and gathers every change into one batch. It returns true only when
     * applyBatch returned without throwing.
     */
    public static class ExerciseEmbedTask extends AsyncTask<String, Integer, Boolean> {

        private Context mContext;
        private String mTrainingId;
        private String mRepetitionId;
        private ExerciseEmbedTaskCallback callback;
        private boolean putExerciseToTrainingStart;

        /**
         * The context is used only for its content resolver; the callback must be non-null.
         */
        public ExerciseEmbedTask(Context context, String trainingId, String repetitionId, ExerciseEmbedTaskCallback exerciseEmbedTaskCallback, boolean putExerciseToTrainingStart) {
            mContext = context;
            mTrainingId = trainingId;
            mRepetitionId = repetitionId;
            callback = exerciseEmbedTaskCallback;
            this.putExerciseToTrainingStart = putExerciseToTrainingStart;
        }

        /**
         * The existing-exercise branch rewrites a block of the target training. The new-exercise
         * branch appends or prepends the scratch rows.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            try {

                final ContentResolver cr = mContext.getContentResolver();
                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

                if (!TextUtils.isEmpty(mRepetitionId)) {

                    /**
                     * =====================================
                     * Work with EXISTING exercise.         |
                     * =====================================
                     **/

                    Cursor trainingRepetitionsCursor = cr.query(
                            TrainerContract.TrainingSets.CONTENT_URI,
                            new String[]{
                                    "set_repetition_id",
                                    "set_exercise_id",
                                    "repetition_order_weight",
                                    "group_id",
                                    "execution_technic"
                            },
                            "parent_training_id=? AND repetition_deleted=?",
                            new String[]{mTrainingId, "0"},
                            "repetition_order_weight ASC");

                    // Walks the training's live rows in order and keeps the first row of the
                    // current block. A block is a run of rows with the same exercise id and
                    // technique. With rows r1 and r2 of exercise A, then r3 of B, and
                    // mRepetitionId r2, the walk stops on r2 with currentRepetitionId r1.
                    if ((trainingRepetitionsCursor.moveToFirst())) {
                        // Seeds the block tracking with the first row, including its group id.
                        String currentExerciseId = trainingRepetitionsCursor.getString(1);
                        String currentRepetitionId = trainingRepetitionsCursor.getString(0);
                        String currentGroupId = trainingRepetitionsCursor.getString(3);
                        String currentExecutionTechnic = trainingRepetitionsCursor.getString(4);
                        while (!trainingRepetitionsCursor.isAfterLast()) {

                            // A change of exercise or technique starts a new block.
                            if (!currentExerciseId.equals(trainingRepetitionsCursor.getString(1)) ||
                                    !TextUtils.equals(currentExecutionTechnic, trainingRepetitionsCursor.getString(4)))
                            {
                                currentExerciseId = trainingRepetitionsCursor.getString(1);
                                currentRepetitionId = trainingRepetitionsCursor.getString(0);
                                currentExecutionTechnic = trainingRepetitionsCursor.getString(4);
                            }

                            // Stops on the target row and leaves the cursor there, so the order
                            // weight can be read below.
                            if (mRepetitionId.equals(trainingRepetitionsCursor.getString(0))) {
                                // we move to the exercise that we want to edit
                                currentGroupId = trainingRepetitionsCursor.getString(3);
                                break;
                            }

                            trainingRepetitionsCursor.moveToNext();
                        }

                        // Ids of the rows in the block being replaced. It is a HashSet, so the
                        // deletion loop below visits them in no particular order.
                        Set<String> sortedRepetitionIdsForExerciseMove = new HashSet<String>();
                        // Numbering of the rewritten block starts at the order weight of the row
                        // whose id is mRepetitionId, whether or not that row is the first of its
                        // block. mRepetitionId must be one of the training's non-deleted rows. If
                        // it is not, the search loop leaves the cursor past the end, and the
                        // cursor is closed and the task returns false.
                        if (trainingRepetitionsCursor.isAfterLast()) {
                            trainingRepetitionsCursor.close();
                            return false;
                        }
                        long exerciseOrderWeight = trainingRepetitionsCursor.getLong(2);

                        // Without a group id, the block is the exercise run found above. With one,
                        // it is every consecutive row sharing that group, starting at the first
                        // row that carries it. After either loop the cursor sits on the first row
                        // after the block.
                        if (TextUtils.isEmpty(currentGroupId)) {

                            // move to first in list
                            trainingRepetitionsCursor.moveToFirst();

                            // Seeks to the block's first row, which the walk above reached before
                            // the target.
                            while (!currentRepetitionId.equals(trainingRepetitionsCursor.getString(0))) {

                                trainingRepetitionsCursor.moveToNext();

                            }

                            while (!trainingRepetitionsCursor.isAfterLast() &&
                                    currentExerciseId.equals(trainingRepetitionsCursor.getString(1)) &&
                                    TextUtils.equals(currentExecutionTechnic, trainingRepetitionsCursor.getString(4))){
                                sortedRepetitionIdsForExerciseMove.add(trainingRepetitionsCursor.getString(0));
                                trainingRepetitionsCursor.moveToNext();
                            }

                        } else {

                            // move to first in list
                            trainingRepetitionsCursor.moveToFirst();

                            // Seeks to the first row in the target's group.
                            while (!currentGroupId.equals(trainingRepetitionsCursor.getString(3))) {

                                trainingRepetitionsCursor.moveToNext();
                            }

                            while (!trainingRepetitionsCursor.isAfterLast() &&
                                    currentGroupId.equals(trainingRepetitionsCursor.getString(3))) {
                                sortedRepetitionIdsForExerciseMove.add(trainingRepetitionsCursor.getString(0));
                                trainingRepetitionsCursor.moveToNext();
                            }
                        }

                        // All scratch rows, deleted flag included, in display order.
                        Cursor tempRepetitionsCursor = cr.query(
                                TrainerContract.TrainingSets.CONTENT_URI,
                                RepetitionQuery.PROJECTION,
                                "parent_training_id=?",
                                new String[]{"TEMP_TRAINING_CODE"},
                                "repetition_order_weight ASC");

                        // An empty scratch training leads to the false return below.
                        if (tempRepetitionsCursor.moveToFirst()) {

                            // going through temporary repetitions
                            while (!tempRepetitionsCursor.isAfterLast()) {

                                String tempRepetitionId = tempRepetitionsCursor.getString(0);
                                // Scratch copies carry COPY_PREFIX in front of the id of the
                                // training row they came from. When the stripped id belongs to the
                                // block, the original row is overwritten with the copy's values
                                // and moved into place, so it keeps its key. Other scratch rows go
                                // to the else branch.
                                if (tempRepetitionId.startsWith(SetsListFragment.CopyExerciseToTempTrainingTask.COPY_PREFIX) &&
                                        sortedRepetitionIdsForExerciseMove.contains(tempRepetitionId.substring(SetsListFragment.CopyExerciseToTempTrainingTask.COPY_PREFIX.length()))) {

                                    // reusing key and updating repetition
                                    tempRepetitionId = tempRepetitionId.substring(SetsListFragment.CopyExerciseToTempTrainingTask.COPY_PREFIX.length());
                                    // The update targets the original training row, not the
                                    // scratch copy.
                                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(tempRepetitionId));
                                    builder.withValue("max_positive_reps", tempRepetitionsCursor.getString(RepetitionQuery.MAX_POSITIVE_REPS));
                                    builder.withValue("max_forced_reps", tempRepetitionsCursor.getString(RepetitionQuery.MAX_FORCED_REPS));
                                    builder.withValue("max_negative_reps", tempRepetitionsCursor.getString(RepetitionQuery.MAX_NEGATIVE_REPS));
                                    builder.withValue("working_set", tempRepetitionsCursor.getString(RepetitionQuery.REPETITION_SET));
                                    builder.withValue("tempo", tempRepetitionsCursor.getString(RepetitionQuery.TEMPO));
                                    builder.withValue("on_time", tempRepetitionsCursor.getString(RepetitionQuery.ON_TIME));
                                    builder.withValue("repetition_function_flag", tempRepetitionsCursor.getString(RepetitionQuery.REPETITION_FUNCTION_FLAG));
                                    builder.withValue("repetition_function_text", tempRepetitionsCursor.getString(RepetitionQuery.REPETITION_FUNCTION_TEXT));
                                    builder.withValue("repetition_deleted", tempRepetitionsCursor.getString(RepetitionQuery.REPETITION_DELETED));
                                    builder.withValue("planned_training_projectile_weight", tempRepetitionsCursor.getString(RepetitionQuery.PLANED_TRAINING_PROJECTILE_WEIGHT));
                                    builder.withValue("planned_repetitions_number", tempRepetitionsCursor.getString(RepetitionQuery.PLANED_REPETITIONS_NUMBER));
                                    builder.withValue("planned_forced_repetitions_number", tempRepetitionsCursor.getString(RepetitionQuery.PLANED_FORCED_REPETITIONS_NUMBER));
                                    builder.withValue("planned_negative_repetitions_number", tempRepetitionsCursor.getString(RepetitionQuery.PLANED_NEGATIVE_REPETITIONS_NUMBER));
                                    builder.withValue("planned_rest_before", tempRepetitionsCursor.getString(RepetitionQuery.PLANED_REST_TIME));
                                    builder.withValue("planned_execution_time", tempRepetitionsCursor.getString(RepetitionQuery.PLANED_EXECUTION_TIME));
                                    builder.withValue("old_training_projectile_weight", tempRepetitionsCursor.getString(RepetitionQuery.OLD_TRAINING_PROJECTILE_WEIGHT));
                                    builder.withValue("old_repetitions_number", tempRepetitionsCursor.getString(RepetitionQuery.OLD_REPETITIONS_NUMBER));
                                    builder.withValue("old_forced_repetitions_number", tempRepetitionsCursor.getString(RepetitionQuery.OLD_FORCED_REPETITIONS_NUMBER));
                                    builder.withValue("old_negative_repetitions_number", tempRepetitionsCursor.getString(RepetitionQuery.OLD_NEGATIVE_REPETITIONS_NUMBER));
                                    builder.withValue("old_max_positive_reps", tempRepetitionsCursor.getString(RepetitionQuery.OLD_MAX_POSITIVE_REPS));
                                    builder.withValue("old_max_forced_reps", tempRepetitionsCursor.getString(RepetitionQuery.OLD_MAX_FORCED_REPS));
                                    builder.withValue("old_max_negative_reps", tempRepetitionsCursor.getString(RepetitionQuery.OLD_MAX_NEGATIVE_REPS));
                                    builder.withValue("old_rest_before", tempRepetitionsCursor.getString(RepetitionQuery.OLD_REST_TIME));
                                    builder.withValue("old_execution_time", tempRepetitionsCursor.getString(RepetitionQuery.OLD_EXECUTION_TIME));
                                    builder.withValue("old_working_set", tempRepetitionsCursor.getString(RepetitionQuery.OLD_REPETITION_SET));
                                    builder.withValue("old_tempo", tempRepetitionsCursor.getString(RepetitionQuery.OLD_TEMPO));
                                    builder.withValue("old_on_time", tempRepetitionsCursor.getString(RepetitionQuery.OLD_ON_TIME));
                                    builder.withValue("has_changes", tempRepetitionsCursor.getString(RepetitionQuery.HAS_CHANGES));
                                    builder.withValue("set_last_update_time", tempRepetitionsCursor.getString(RepetitionQuery.SET_LAST_UPDATE_TIME));
                                    builder.withValue("group_id", tempRepetitionsCursor.getString(RepetitionQuery.GROUP_ID));
                                    builder.withValue("unplanned", tempRepetitionsCursor.getString(RepetitionQuery.UNPLANNED));
                                    builder.withValue("execution_technic", tempRepetitionsCursor.getString(RepetitionQuery.EXECUTION_TECHNIC));
                                    // Parent and order weight are set explicitly because none of
                                    // the copied columns carry them.
                                    builder.withValue("parent_training_id", mTrainingId);
                                    builder.withValue("repetition_order_weight", exerciseOrderWeight);

                                    batch.add(builder.build());

                                    // Removing the reused id keeps that row out of the deletion
                                    // loop.
                                    sortedRepetitionIdsForExerciseMove.remove(tempRepetitionId);

                                } else {
                                    // change repetition order only for the rest
                                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(tempRepetitionId));
                                    // New scratch rows, and copies of rows outside the block, are
                                    // moved by changing their parent. Their ids stay as they are,
                                    // prefix included.
                                    builder.withValue("parent_training_id", mTrainingId);
                                    builder.withValue("repetition_order_weight", exerciseOrderWeight);
                                    batch.add(builder.build());
                                }

                                // Scratch rows take consecutive weights starting at the target
                                // row's weight. A target weight of 10 and three scratch rows give
                                // 10, 11 and 12.
                                exerciseOrderWeight++;

                                tempRepetitionsCursor.moveToNext();
                            }

                        } else {
                            // With no scratch rows there is nothing to save. Both cursors are
                            // closed and the training is left untouched.
                            tempRepetitionsCursor.close();
                            trainingRepetitionsCursor.close();
                            return false;
                        }
                        // The training cursor stays open for renumbering the rows that follow.
                        tempRepetitionsCursor.close();

                        // Fill the rest of sets.
                        while (!trainingRepetitionsCursor.isAfterLast()) {
                            // The training cursor still sits after the replaced block. Every later
                            // row is renumbered to follow the scratch rows, so in the example
                            // above the next rows get 13, 14 and onward. Rows before the block
                            // keep their weights.
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                                    TrainerContract.TrainingSets.buildSetRepetitonUri(trainingRepetitionsCursor.getString(0)));
                            builder.withValue("repetition_order_weight", exerciseOrderWeight);

                            batch.add(builder.build());

                            exerciseOrderWeight++;

                            trainingRepetitionsCursor.moveToNext();
                        }
                        // The training cursor is no longer needed once the later rows are queued.
                        trainingRepetitionsCursor.close();

                        // Go through the replaced repetitions and mark them as deleted.
                        for (String oldRepetitionId : sortedRepetitionIdsForExerciseMove) {
                            // Ids still in the set had no matching copy, so those rows are flagged
                            // repetition_deleted rather than removed.
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                                    TrainerContract.TrainingSets.buildSetRepetitonUri(oldRepetitionId));
                            builder.withValue("repetition_deleted", true);

                            batch.add(builder.build());
                        }

                    } else {
                        // A training without live rows has no block to replace.
                        trainingRepetitionsCursor.close();
                        return false;
                    }

                } else {

                    /**
                     * =====================================
                     * Work with NEW exercise.            |
                     * =====================================
                     **/

                    long exerciseOrderWeight = 0;

                    // Appending: the base weight is the last, and so largest, order weight in the
                    // training, deleted rows included. Weights 0 to 7 and three scratch rows give
                    // 8, 9 and 10. An empty training leaves the base at 0, so the scratch rows
                    // start at 1.
                    if(!putExerciseToTrainingStart) {
                        // then any previous set-superset-exercises
                        Cursor additionalRepetitionsCursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI,
                                new String[]{"repetition_order_weight"},
                                "parent_training_id=?",
                                new String[]{mTrainingId},
                                "repetition_order_weight ASC");

                        // On an empty cursor moveToFirst fails and isAfterLast is true, so the
                        // loop is skipped.
                        additionalRepetitionsCursor.moveToFirst();
                        while (!additionalRepetitionsCursor.isAfterLast()) {
                            exerciseOrderWeight = additionalRepetitionsCursor.getLong(0);
                            additionalRepetitionsCursor.moveToNext();
                        }
                        additionalRepetitionsCursor.close();
                    }

                    // At last go new set-repetitions.
                    Cursor tempRepetitionsCursor = cr.query(
                            TrainerContract.TrainingSets.CONTENT_URI,
                            new String[]{"set_repetition_id"},
                            "parent_training_id=?",
                            new String[]{"TEMP_TRAINING_CODE"},
                            "repetition_order_weight ASC");

                    // The weight is incremented before each use, so numbering starts one above the
                    // base.
                    if (tempRepetitionsCursor.moveToFirst()) {
                        while (!tempRepetitionsCursor.isAfterLast()) {
                            exerciseOrderWeight++;
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(tempRepetitionsCursor.getString(0)));
                            builder.withValue("parent_training_id", mTrainingId);
                            builder.withValue("repetition_order_weight", exerciseOrderWeight);
                            batch.add(builder.build());
                            tempRepetitionsCursor.moveToNext();
                        }
                    } else {
                        // No scratch rows means nothing to embed.
                        tempRepetitionsCursor.close();
                        return false;
                    }
                    tempRepetitionsCursor.close();

                    // Prepending: the batch has not been applied yet, so this query still returns
                    // only the training's existing rows, and they are numbered after the scratch
                    // rows. Three scratch rows at 1, 2 and 3 push the existing rows to 4, 5 and
                    // onward.
                    if(putExerciseToTrainingStart){

                        // Then shift the existing sets after the new ones.
                        Cursor newRepetitionsCursor = cr.query(
                                TrainerContract.TrainingSets.CONTENT_URI,
                                new String[]{"set_repetition_id"},
                                "parent_training_id=?",
                                new String[]{mTrainingId},
                                "repetition_order_weight ASC");

                        newRepetitionsCursor.moveToFirst();
                        while (!newRepetitionsCursor.isAfterLast()) {
                            exerciseOrderWeight++;
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(newRepetitionsCursor.getString(0)));
                            builder.withValue("repetition_order_weight", exerciseOrderWeight);
                            batch.add(builder.build());
                            newRepetitionsCursor.moveToNext();
                        }
                        newRepetitionsCursor.close();
                    }

                }

                // All updates are sent in one applyBatch call. "com.aldevia" is the authority the
                // batch is addressed to and must match the provider serving TrainingSets. An empty
                // batch returns false.
                if (!batch.isEmpty()) {
                    cr.applyBatch("com.aldevia", batch);

                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any failure, whether from a query or from applyBatch, is logged and reported as
                // false.
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the main thread and calls the callback without a null check, so a callback is
         * required.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            callback.onExerciseEmbeded(result);
        }

        /**
         * Receives true only when a non-empty batch was applied.
         */
        public interface ExerciseEmbedTaskCallback {
            public void onExerciseEmbeded(Boolean success);
        }

        /**
         * Columns copied from a scratch row into the original training row. Each constant must
         * match its position in PROJECTION. Positions 0 and 1 are read by literal index in the
         * task.
         */
        private interface RepetitionQuery {

            String[] PROJECTION = {
                    "set_repetition_id",
                    "set_exercise_id",
                    "max_positive_reps",
                    "max_forced_reps",
                    "max_negative_reps",
                    "working_set",
                    "tempo",
                    "on_time",

                    "repetition_function_flag",
                    "repetition_function_text",
                    "repetition_deleted",

                    "planned_training_projectile_weight",
                    "planned_repetitions_number",
                    "planned_forced_repetitions_number",
                    "planned_negative_repetitions_number",
                    "planned_rest_before",
                    "planned_execution_time",

                    "old_training_projectile_weight",
                    "old_repetitions_number",
                    "old_forced_repetitions_number",
                    "old_negative_repetitions_number",
                    "old_max_positive_reps",
                    "old_max_forced_reps",
                    "old_max_negative_reps",
                    "old_rest_before",
                    "old_execution_time",
                    "old_working_set",
                    "old_tempo",
                    "old_on_time",
                    "has_changes",
                    "set_last_update_time",
                    "group_id",

                    "unplanned",

                    "execution_technic"

            };

            /**
             * Index constants start at 2; positions 0 and 1 have no constant.
             */
            int MAX_POSITIVE_REPS = 2;
            int MAX_FORCED_REPS = 3;
            int MAX_NEGATIVE_REPS = 4;
            int REPETITION_SET = 5;
            int TEMPO = 6;
            int ON_TIME = 7;
            int REPETITION_FUNCTION_FLAG = 8;
            int REPETITION_FUNCTION_TEXT = 9;
            int REPETITION_DELETED = 10;
            int PLANED_TRAINING_PROJECTILE_WEIGHT = 11;
            int PLANED_REPETITIONS_NUMBER = 12;
            int PLANED_FORCED_REPETITIONS_NUMBER = 13;
            int PLANED_NEGATIVE_REPETITIONS_NUMBER = 14;
            int PLANED_REST_TIME = 15;
            int PLANED_EXECUTION_TIME = 16;
            int OLD_TRAINING_PROJECTILE_WEIGHT = 17;
            int OLD_REPETITIONS_NUMBER = 18;
            int OLD_FORCED_REPETITIONS_NUMBER = 19;
            int OLD_NEGATIVE_REPETITIONS_NUMBER = 20;
            int OLD_MAX_POSITIVE_REPS = 21;
            int OLD_MAX_FORCED_REPS = 22;
            int OLD_MAX_NEGATIVE_REPS = 23;
            int OLD_REST_TIME = 24;
            int OLD_EXECUTION_TIME = 25;
            int OLD_REPETITION_SET = 26;
            int OLD_TEMPO = 27;
            int OLD_ON_TIME = 28;
            int HAS_CHANGES = 29;
            int SET_LAST_UPDATE_TIME = 30;
            int GROUP_ID = 31;
            int UNPLANNED = 32;
            int EXECUTION_TECHNIC = 33;

        }

    }

    /**
     * Projection for the scratch-training list. Each constant is the position of its column in
     * PROJECTION, and positions 9, 10, 12, 14 and 42 are fetched without a constant. The constants
     * also serve as the keys of mLongClickedItemData.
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

                "working_set",
                "on_time",

                "parent_training_id",

                "exercise_id",
                "training_projectile_weight",
                "repetitions_number",
                "forced_repetitions_number",
                "negative_repetitions_number",

                "max_positive_reps",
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

                "two_handed",
                "unplanned",

                "old_training_projectile_weight",
                "old_repetitions_number",
                "old_forced_repetitions_number",
                "old_negative_repetitions_number",
                "old_max_positive_reps",
                "old_max_forced_reps",
                "old_max_negative_reps",
                "old_rest_before",
                "old_execution_time",
                "old_working_set",
                "old_tempo",
                "old_on_time",
                "has_changes",

                "user_exercise_name",
                "repetition_function_text",
                "execution_technic"

        };

        /**
         * Adding or moving a column means shifting every constant after it.
         */
        int SET_REPETITION_ID = 0;
        int EXERCISE_NAME = 1;
        int PLANED_TRAINING_PROJECTILE_WEIGHT = 2;
        int PLANED_REPETITIONS_NUMBER = 3;
        int PLANED_FORCED_REPETITIONS_NUMBER = 4;
        int PLANED_NEGATIVE_REPETITIONS_NUMBER = 5;
        int PLANED_REST_TIME = 6;
        int REST_TIME = 7;
        int PLANED_EXECUTION_TIME = 8;
        int EQUIPMENT_TYPE = 11;
        int ON_TIME = 13;
        int EXERCISE_ID = 15;
        int TRAINING_PROJECTILE_WEIGHT = 16;
        int REPETITIONS_NUMBER = 17;
        int FORCED_REPETITIONS_NUMBER = 18;
        int NEGATIVE_REPETITIONS_NUMBER = 19;
        int MAX_POSITIVE_REPS = 20;
        int MAX_FORCED_REPS = 21;
        int MAX_NEGATIVE_REPS = 22;
        int EXECUTION_TIME = 23;
        int TEMPO = 24;
        int REPETITION_COMPLEATED = 25;
        int REPETITION_COMPLEATED_TIME = 26;
        int MAIN_MUSCLE_TYPE = 27;
        int IMAGES_MALE = 28;
        int IMAGES_FEMALE = 29;
        int REPETITIONS_SUPORTED = 30;
        int TWO_HANDED = 31;
        int UNPLANNED = 32;
        int OLD_TRAINING_PROJECTILE_WEIGHT = 33;
        int OLD_REPETITIONS_NUMBER = 34;
        int OLD_FORCED_REPETITIONS_NUMBER = 35;
        int OLD_NEGATIVE_REPETITIONS_NUMBER = 36;
        int OLD_MAX_POSITIVE_REPS = 37;
        int OLD_MAX_FORCED_REPS = 38;
        int OLD_MAX_NEGATIVE_REPS = 39;
        int OLD_REST_TIME = 40;
        int OLD_EXECUTION_TIME = 41;
        int OLD_TEMPO = 43;
        int OLD_ON_TIME = 44;
        int HAS_CHANGES = 45;
        int USER_EXERCISE_NAME = 46;
        int REPETITION_FUNCTION_TEXT = 47;
        int EXECUTION_TECHNIC = 48;

    }

    /**
     * Shows SetExercise headers and SetRepetition rows from one list, each with its own layout. It
     * is an inner class, so its listeners reach the fragment's fields and methods directly.
     */
    private class ExercisesAdapter extends BaseAdapter {
        private Context mContext;

        /**
         * setData stores the given list itself, replacing the previous one.
         */
        private List mAdapterData = new ArrayList();

        /**
         * Repetition ids whose detail section is open. The set is kept apart from the data, so an
         * open row stays open across reloads as long as its id is unchanged.
         */
        Set<String> openedKeys = new HashSet<String>();

        public ExercisesAdapter(Context context) {
            mContext = context;
        }

        /**
         * notifyDataSetChanged makes the list rebind its visible rows, which reruns bindView and
         * resets the listeners.
         */
        public void setData(List items) {
            mAdapterData = items;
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

            // The position doubles as the id, so ids do not stay with a row across reloads.
            return position;
        }

        /**
         * Type 0 is a header and type 1 a set row, matching getItemViewType. ListView passes back
         * only views of the same type, which the layout choice in newView relies on.
         */
        @Override
        public int getViewTypeCount() { // My ListItems = 2
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * No row is enabled, so the list itself ignores taps. Each row handles input through
         * listeners on its child views.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Anything that is not a SetExercise is treated as a set row.
            return mAdapterData.get(position) instanceof SetsListFragment.SetExercise ? 0 : 1;
        }

        /**
         * A recycled view is bound as it is; newView runs only when nothing is recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            //  Check the View and its type to know if we need to inflate something on the ViewHolder
            if (convertView == null) {
                v = newView(mContext, mAdapterData.get(position), parent);
            } else {
                v = convertView;
            }

            bindView(v, mContext, mAdapterData.get(position));

            return v;
        }

        /**
         * Only set rows get a SetViewHolder tag. Header views are looked up by id in bindView each
         * time they are bound.
         */
        private View newView(Context context, Object data, ViewGroup parent) {

            // Inflating item corresponding View and set its ViewHolder.
            LayoutInflater li = LayoutInflater.from(context);

            View view;

            if (data instanceof SetsListFragment.SetExercise) {
                // Inflate correct xml layout.
                view = li.inflate(R.layout.editable_set_exercise_item, parent, false);
            } else {
                // Inflate correct xml layout.
                view = li.inflate(R.layout.compleated_workout_set_rep_item, parent, false);

                // Construct Set view holder.
                SetsListFragment.SetViewHolder viewHolder = new SetsListFragment.SetViewHolder();
                // The primary touch target and the root frame refer to the same view.
                viewHolder.primaryTouchTargetView = view.findViewById(R.id.root_frame);
                viewHolder.moreButton = (ImageView)view.findViewById(R.id.more_button);
                viewHolder.extraButton = (ImageButton)view.findViewById(R.id.extra_button);

                viewHolder.groupedNumberView = (TextView)view.findViewById(R.id.group_number);
                viewHolder.enterGroupResults = view.findViewById(R.id.enter_group_results);
                viewHolder.colorIndicatorButton = view.findViewById(R.id.color_indicator);
                viewHolder.projectileWeightView = (TextView)view.findViewById(R.id.projectile_weight);
                viewHolder.repsNumberView = (TextView)view.findViewById(R.id.repetitions_number);

                viewHolder.detailProjectileWeightContainerView = view.findViewById(R.id.more_projectile_weight_container);
                viewHolder.detailProjectileWeightView = (TextView)view.findViewById(R.id.more_projectile_weight);

                viewHolder.detailPositiveRepsNumberContainerView = view.findViewById(R.id.more_positive_reps_number_container);
                viewHolder.detailPositiveRepsNumberView = (TextView)view.findViewById(R.id.more_positive_reps_number);

                viewHolder.detailForcedRepsNumberContainerView = view.findViewById(R.id.more_forced_reps_number_container);
                viewHolder.detailForcedRepsNumberView = (TextView)view.findViewById(R.id.more_forced_reps_number);

                viewHolder.detailNegativeRepsNumberContainerView = view.findViewById(R.id.more_negative_reps_number_container);
                viewHolder.detailNegativeRepsNumberView = (TextView)view.findViewById(R.id.more_negative_reps_number);

                viewHolder.detailRestTimeView = (TextView)view.findViewById(R.id.more_rest_time);

                viewHolder.detailExecutionTimeContainerView = view.findViewById(R.id.more_execution_time_container);
                viewHolder.detailExecutionTimeView = (TextView)view.findViewById(R.id.more_execution_time);

                viewHolder.detailTonnageContainerView = view.findViewById(R.id.more_tonnage_container);
                viewHolder.detailTonnageView = (TextView)view.findViewById(R.id.more_tonnage);

                viewHolder.detailTempoContainerView = view.findViewById(R.id.more_tempo_container);
                viewHolder.detailTempoView = (TextView)view.findViewById(R.id.more_tempo);
                viewHolder.detailTempoInfoView = view.findViewById(R.id.more_tempo_info);

                viewHolder.setInfoView = (TextView) view.findViewById(R.id.editable_set_text);

                viewHolder.moreContainer = view.findViewById(R.id.more_container);
                viewHolder.moreButtonContainer = view.findViewById(R.id.more_button_container);
                viewHolder.twoHandedInfoView = view.findViewById(R.id.two_handed_info);

                viewHolder.progresslabelView = view.findViewById(R.id.progress_label);
                viewHolder.changeslabelView = view.findViewById(R.id.changes_label);
                viewHolder.infolabelView = view.findViewById(R.id.info_label);

                viewHolder.rootFrame = view.findViewById(R.id.root_frame);

                viewHolder.textIndicator = (TextView) view.findViewById(R.id.text_indicator);
                viewHolder.colorIndicator = view.findViewById(R.id.color_indicator_color);

                viewHolder.moreContainerTitle = (TextView) view.findViewById(R.id.more_container_title);

                viewHolder.lessContainerNumbers = view.findViewById(R.id.less_container);
                viewHolder.lessContainerText = view.findViewById(R.id.less_text_container);

                viewHolder.projectileWeightLabel = (TextView) view.findViewById(R.id.projectile_weight_label);
                viewHolder.repetitionsNumberLabel = (TextView) view.findViewById(R.id.repetitions_number_label);

                viewHolder.detailProjectileWeightTitle = (TextView)view.findViewById(R.id.more_projectile_weight_label);
                viewHolder.detailProjectileWeightComparison = (TextView)view.findViewById(R.id.more_projectile_weight_comparison);
                viewHolder.detailPositiveRepsNumberComparison = (TextView)view.findViewById(R.id.more_positive_reps_number_comparison);
                viewHolder.detailTempoComparison = (TextView)view.findViewById(R.id.more_tempo_comparison);
                viewHolder.detailRestTimeComparison = (TextView)view.findViewById(R.id.more_rest_time_comparison);
                viewHolder.detailExecutionTimeComparison = (TextView)view.findViewById(R.id.more_execution_time_comparison);
                viewHolder.detailForcedRepsNumberText = (TextView)view.findViewById(R.id.forced_reps_number_more);
                viewHolder.detailForcedRepsNumberComparison = (TextView)view.findViewById(R.id.more_forced_reps_number_comparison);
                viewHolder.detailNegativeRepsNumberText = (TextView)view.findViewById(R.id.negative_reps_number_more);
                viewHolder.detailNegativeRepsNumberComparison = (TextView)view.findViewById(R.id.more_negative_reps_number_comparison);
                viewHolder.detailTonnageText = (TextView)view.findViewById(R.id.more_tonnage_text);
                viewHolder.detailTonnageComparison = (TextView)view.findViewById(R.id.more_tonnage_comparison);

                viewHolder.setInfoContainer = view.findViewById(R.id.editable_set_text_container);
                viewHolder.showHidePlan = (TextView) view.findViewById(R.id.show_hide_plan);
                // Associate the View body holder to the View.
                view.setTag(viewHolder);
            }

            // Return the view.
            return view;
        }

        /**
         * Opens ACTION_VIEW on the exercise URI built from the given id.
         */
        private class ShowExerciseDetailClickListener implements View.OnClickListener {

            private String exerciseId;

            public ShowExerciseDetailClickListener(String exerciseId) {
                this.exerciseId = exerciseId;
            }

            @Override
            public void onClick(View v) {

                Uri exerciseUri = TrainerContract.Exercises.buildExerciseUri(exerciseId);
                Intent intent = new Intent(Intent.ACTION_VIEW, exerciseUri);
                startActivity(intent);
            }
        }

        /**
         * Headers get their name, pictures, technique and cancel actions. Set rows get the toggle,
         * delete, edit and selection listeners, and SetsListFragment.initRepetitionItem draws
         * their values.
         */
        private void bindView(View view, Context context, final Object data) {

            if (data instanceof SetsListFragment.SetExercise) {

                final SetsListFragment.SetExercise setExercise = (SetsListFragment.SetExercise) data;

                TextView exerciseNameVew = (TextView)view.findViewById(R.id.editable_exercise_item_title);
                exerciseNameVew.setText(setExercise.exerciseName);

                View colorIndicatorButton = view.findViewById(R.id.color_indicator);
                View colorIndicatorStub = view.findViewById(R.id.color_indicator_stub);
                // Headers show the stub in place of the color indicator.
                colorIndicatorButton.setVisibility(View.GONE);
                colorIndicatorStub.setVisibility(View.VISIBLE);

                TextView muscleTargetedView = (TextView) view.findViewById(R.id.muscle_targeted);
                final View infoButtonView = view.findViewById(R.id.exercise_info_button);
                final View cancelButtonView = view.findViewById(R.id.exercise_cancel_button);
                final View datailContainer = view.findViewById(R.id.exercise_detail_container);

                // Without a first image, the detail container and info button are hidden. The
                // muscle text and the picture and info clicks are set only when an image exists.
                if(TextUtils.isEmpty(setExercise.image1)) {
                    datailContainer.setVisibility(View.GONE);
                    infoButtonView.setVisibility(View.GONE);
                } else {
                    datailContainer.setVisibility(View.VISIBLE);
                    infoButtonView.setVisibility(View.VISIBLE);

                    ImageView pic1ImageView = (ImageView) view.findViewById(R.id.exercise_pic_1);
                    ImageView pic2ImageView = (ImageView) view.findViewById(R.id.exercise_pic_2);

                    UIUtils.startLoadingImage(context, pic1ImageView, setExercise.image1);
                    UIUtils.startLoadingImage(context, pic2ImageView, setExercise.image2);

                    pic1ImageView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));
                    pic2ImageView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));

                    // The muscle type is mapped to a string resource through TrainerContract.
                    muscleTargetedView.setText(TrainerContract.Exercises.getMainMuscleResource(setExercise.mainMuscleType));

                    infoButtonView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));
                }

                TextView executionTechnicView = (TextView)view.findViewById(R.id.editable_exercise_item_execution_technic);
                TextView editExecutionTechnicView = (TextView)view.findViewById(R.id.editable_exercise_item_execution_technic_action);

                // With no technique, the action opens ExecutionTechnicsDialogFragment with this
                // fragment as target, so the result comes back through onTechnicSelected.
                if(TextUtils.isEmpty(setExercise.executionTechnic)) {

                    executionTechnicView.setText(getString(R.string.edit_execution_technic_title));
                    editExecutionTechnicView.setText(getString(R.string.edit_execution_technic_button_create));
                    editExecutionTechnicView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("EXECUTION_TECHNICS_DIALOG_FRAGMENT_TAG");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);

                            // Create and show the dialog.
                            ExecutionTechnicsDialogFragment newFragment = ExecutionTechnicsDialogFragment.newInstance(mExerciseId);
                            newFragment.setTargetFragment(EditTrainingExerciseFragment.this, 1);
                            newFragment.show(ft, "EXECUTION_TECHNICS_DIALOG_FRAGMENT_TAG");
                        }
                    });

                } else {
                    executionTechnicView.setText(setExercise.executionTechnic);
                    editExecutionTechnicView.setText(getString(R.string.edit_execution_technic_button_edit));

                    // With a technique set, the action clears it: the field is reset and the
                    // scratch rows get a null technique. The reload then shows the create action
                    // again.
                    editExecutionTechnicView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mExecutionTechnicName = null;

                            // Clear the execution technic of the temporary sets.
                            String time = Long.toString(new Date().getTime());
                            ContentValues values = new ContentValues();
                            values.putNull("execution_technic");
                            values.put("set_last_update_time", time);

                            AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                            };

                            handler.startUpdate(-1, null, TrainerContract.TrainingSets.CONTENT_URI, values,
                                    "parent_training_id=?",  new String[]{"TEMP_TRAINING_CODE"});
                        }
                    });
                }

                // Cancel deletes every scratch row. The reload then falls back to the exercise
                // query and shows the generator part.
                cancelButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                            @Override
                            protected void onDeleteComplete(int token, Object cookie, int result) {
                                super.onDeleteComplete(token, cookie, result);
                            }
                        };

                        handler.startDelete(-1, null, TrainerContract.TrainingSets.CONTENT_URI, "parent_training_id=?",
                                new String[]{"TEMP_TRAINING_CODE"});
                    }
                });

            } else {
                // Set rows rely on the holder that newView attached as the tag.
                final SetsListFragment.SetViewHolder viewHolder = (SetsListFragment.SetViewHolder) view.getTag();
                final SetsListFragment.SetRepetition set = (SetsListFragment.SetRepetition) data;

                // Whether the details are open is looked up by repetition id, not by position.
                boolean detailOpened = openedKeys.contains(set.repetitionId);

                // Initialize items state.
                if (detailOpened) {
                    // When the details are open, the more button removes this id from openedKeys
                    // and redraws the list.
                    viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openedKeys.remove(set.repetitionId);
                            notifyDataSetChanged();
                        }
                    });

                } else {
                    // When the details are closed, the more button adds this id to openedKeys and
                    // redraws the list.
                    viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openedKeys.add(set.repetitionId);
                            notifyDataSetChanged();
                        }
                    });
                }

                // The extra button deletes just this row through its own URI; the observer reload
                // then removes it from the list.
                viewHolder.extraButton.setImageResource(R.drawable.ic_remove_grey600_24dp);
                viewHolder.extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                        };
                        handler.startDelete(-1, null, TrainerContract.TrainingSets.buildSetRepetitonUri(set.repetitionId), null, null);
                    }
                });

                // Group controls are hidden in this editor.
                viewHolder.enterGroupResults.setVisibility(View.GONE);
                viewHolder.groupedNumberView.setVisibility(View.GONE);

                // Tapping a planned row opens the edit dialog with its planned values and opens
                // its details. Taps on unplanned rows do nothing.
                viewHolder.primaryTouchTargetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!set.unplanned) {

                            FragmentTransaction ft = EditTrainingExerciseFragment.this.getFragmentManager().beginTransaction();
                            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editRepetitionDialogFragment");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);

                            // Create and show the dialog.
                            String exerciseId = set.exerciseId;
                            String repetitionId = set.repetitionId;
                            float plannedWeight = set.plannedWeight;
                            int plannedNumber = set.plannedPositiveRepsNumber;
                            int forcedNumber  = set.plannedForcedRepsNumber;
                            int negativeNumber  = set.plannedNegativeRepsNumber;
                            long plannedRest = set.plannedRest;
                            long plannedExecutionTime = set.plannedExecutionTime;
                            boolean onTime = set.onTime;
                            boolean repetitionsSupported = set.repetitionsSupported;
                            boolean positiveRepsOnMax = set.maxPositiveReps;
                            boolean forcedRepsOnMax  = set.maxForcedReps;
                            boolean negativeRepsOnMax  = set.maxNegativeReps;
                            String equipmentType = set.equipmentType;
                            String tempo = set.tempo;
                            String setInfo = set.setInfo;
                            String executionTechnic = set.executionTechnic;
                            SetsListFragment.EditRepetitionDialogFragment newFragment = SetsListFragment.EditRepetitionDialogFragment.newInstance(
                                    exerciseId,
                                    repetitionId,
                                    plannedWeight,
                                    plannedNumber,
                                    forcedNumber,
                                    negativeNumber,
                                    positiveRepsOnMax,
                                    forcedRepsOnMax,
                                    negativeRepsOnMax,
                                    plannedRest,
                                    plannedExecutionTime,
                                    onTime,
                                    equipmentType,
                                    tempo,
                                    repetitionsSupported,
                                    false,
                                    mTrainingProgramUnit,
                                    setInfo,
                                    executionTechnic,
                                    true
                            );
                            newFragment.show(ft, "editRepetitionDialogFragment");

                            // The edited row's details stay open after the dialog closes.
                            openedKeys.add(repetitionId);

                            mAdapter.notifyDataSetChanged();

                        }
                    }
                });

                // The row is drawn as active when the action mode is running for its id. Calling
                // get with the default "" avoids a null when the key is absent.
                if (mLongClickedItemData != null &&
                        mActionMode != null &&
                        mLongClickedItemData.get(SetsQuery.SET_REPETITION_ID, "").equals(set.repetitionId)) {

                    // Redraw all controls in active state.

                    // Initialize common viewHolder items.
                    SetsListFragment.initRepetitionItem(getActivity(), viewHolder, set, mTrainingProgramUnit, detailOpened, false, true, true, null, true);

                    // In the active state, tapping the indicator ends the action mode, and
                    // onDestroyActionMode then redraws the list.
                    viewHolder.colorIndicatorButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deactivate on click on color indicator button.
                            if (mActionMode != null) {
                                mActionMode.finish();
                            }
                        }
                    });
                } else {

                    // Initialize common viewHolder items.
                    SetsListFragment.initRepetitionItem(getActivity(), viewHolder, set, mTrainingProgramUnit, detailOpened, false, false, false, null, true);

                    // Tapping the indicator selects the row the same way as a long press. It
                    // snapshots the values as strings, starts the action mode with a menu chosen
                    // by the unplanned flag, and opens the row.
                    viewHolder.colorIndicatorButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final String repetitionId = set.repetitionId;

                            mLongClickedItemData = new SparseArray<String>();
                            mLongClickedItemData.put(SetsQuery.SET_REPETITION_ID,                       repetitionId);

                            mLongClickedItemData.put(SetsQuery.PLANED_TRAINING_PROJECTILE_WEIGHT,       Float.toString(set.plannedWeight));
                            mLongClickedItemData.put(SetsQuery.PLANED_REPETITIONS_NUMBER,               Integer.toString(set.plannedPositiveRepsNumber));
                            mLongClickedItemData.put(SetsQuery.PLANED_FORCED_REPETITIONS_NUMBER,        Integer.toString(set.plannedForcedRepsNumber));
                            mLongClickedItemData.put(SetsQuery.PLANED_NEGATIVE_REPETITIONS_NUMBER,      Integer.toString(set.plannedNegativeRepsNumber));

                            mLongClickedItemData.put(SetsQuery.MAX_POSITIVE_REPS,                       Boolean.toString(set.maxPositiveReps));
                            mLongClickedItemData.put(SetsQuery.MAX_FORCED_REPS,                         Boolean.toString(set.maxForcedReps));
                            mLongClickedItemData.put(SetsQuery.MAX_NEGATIVE_REPS,                       Boolean.toString(set.maxNegativeReps));


                            mLongClickedItemData.put(SetsQuery.PLANED_REST_TIME,                        Long.toString(set.plannedRest));
                            mLongClickedItemData.put(SetsQuery.PLANED_EXECUTION_TIME,                   Long.toString(set.plannedExecutionTime));

                            mLongClickedItemData.put(SetsQuery.ON_TIME,                                 Boolean.toString(set.onTime));
                            mLongClickedItemData.put(SetsQuery.EQUIPMENT_TYPE,                          set.equipmentType);
                            mLongClickedItemData.put(SetsQuery.EXERCISE_ID,                             set.exerciseId);
                            mLongClickedItemData.put(SetsQuery.TEMPO,                                   set.tempo);

                            mLongClickedItemData.put(SetsQuery.REPETITIONS_SUPORTED,                    Boolean.toString(set.repetitionsSupported));

                            mLongClickedItemData.put(SetsQuery.REPETITION_FUNCTION_TEXT,                set.setInfo);
                            mLongClickedItemData.put(SetsQuery.EXECUTION_TECHNIC, set.executionTechnic);

                            // The callback is built with the row's unplanned flag, which chooses
                            // the menu resource.
                            mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(new RepetitionsActionModeCallback(set.unplanned));

                            openedKeys.add(repetitionId);

                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }

                // mark as long clicked.
                // Check if the current repetition item is selected through long click.
                viewHolder.primaryTouchTargetView.setOnLongClickListener(new View.OnLongClickListener() {
                    // A long press takes the same snapshot as the color indicator. Returning true
                    // consumes the long press, so no click follows it.
                    @Override
                    public boolean onLongClick(View v) {
                        final String repetitionId = set.repetitionId;

                        mLongClickedItemData = new SparseArray<String>();
                        mLongClickedItemData.put(SetsQuery.SET_REPETITION_ID,                       repetitionId);

                        mLongClickedItemData.put(SetsQuery.PLANED_TRAINING_PROJECTILE_WEIGHT,       Float.toString(set.plannedWeight));
                        mLongClickedItemData.put(SetsQuery.PLANED_REPETITIONS_NUMBER,               Integer.toString(set.plannedPositiveRepsNumber));
                        mLongClickedItemData.put(SetsQuery.PLANED_FORCED_REPETITIONS_NUMBER,        Integer.toString(set.plannedForcedRepsNumber));
                        mLongClickedItemData.put(SetsQuery.PLANED_NEGATIVE_REPETITIONS_NUMBER,      Integer.toString(set.plannedNegativeRepsNumber));

                        mLongClickedItemData.put(SetsQuery.MAX_POSITIVE_REPS,                       Boolean.toString(set.maxPositiveReps));
                        mLongClickedItemData.put(SetsQuery.MAX_FORCED_REPS,                         Boolean.toString(set.maxForcedReps));
                        mLongClickedItemData.put(SetsQuery.MAX_NEGATIVE_REPS,                       Boolean.toString(set.maxNegativeReps));


                        mLongClickedItemData.put(SetsQuery.PLANED_REST_TIME,                        Long.toString(set.plannedRest));
                        mLongClickedItemData.put(SetsQuery.PLANED_EXECUTION_TIME,                   Long.toString(set.plannedExecutionTime));

                        mLongClickedItemData.put(SetsQuery.ON_TIME,                                 Boolean.toString(set.onTime));
                        mLongClickedItemData.put(SetsQuery.EQUIPMENT_TYPE,                          set.equipmentType);
                        mLongClickedItemData.put(SetsQuery.EXERCISE_ID,                             set.exerciseId);
                        mLongClickedItemData.put(SetsQuery.TEMPO,                                   set.tempo);

                        mLongClickedItemData.put(SetsQuery.REPETITIONS_SUPORTED,                    Boolean.toString(set.repetitionsSupported));

                        mLongClickedItemData.put(SetsQuery.REPETITION_FUNCTION_TEXT,                set.setInfo);
                        mLongClickedItemData.put(SetsQuery.EXECUTION_TECHNIC, set.executionTechnic);

                        mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(new RepetitionsActionModeCallback(set.unplanned));

                        openedKeys.add(repetitionId);

                        mAdapter.notifyDataSetChanged();

                        return true;
                    }
                });
            }

        }
    }


    /**
     * Contextual actions for the selected set: move up, move down and edit. All of them read
     * mLongClickedItemData.
     */
    private class RepetitionsActionModeCallback implements ActionMode.Callback {

        private boolean unplanned = false;

        public RepetitionsActionModeCallback(boolean unplanned) {
            this.unplanned = unplanned;
        }

        /**
         * Unplanned rows get their own menu resource.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();

            if(unplanned) {
                inflater.inflate(R.menu.set_rep_unplanned_context, menu);
            } else {
                inflater.inflate(R.menu.set_rep_context, menu);
            }

            return true;
        }

        /**
         * Returning false tells the platform that the menu did not change.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Parses the snapshot back into typed values. The strings were written with toString, so
         * valueOf reads back the same values.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            // Get clicked item data.
            final String exerciseId = mLongClickedItemData.get(SetsQuery.EXERCISE_ID);
            final String repetitionId = mLongClickedItemData.get(SetsQuery.SET_REPETITION_ID);

            final float plannedWeight = Float.valueOf(mLongClickedItemData.get(SetsQuery.PLANED_TRAINING_PROJECTILE_WEIGHT));
            final int plannedNumber = Integer.valueOf(mLongClickedItemData.get(SetsQuery.PLANED_REPETITIONS_NUMBER));
            final int forcedNumber = Integer.valueOf(mLongClickedItemData.get(SetsQuery.PLANED_FORCED_REPETITIONS_NUMBER));
            final int negativeNumber = Integer.valueOf(mLongClickedItemData.get(SetsQuery.PLANED_NEGATIVE_REPETITIONS_NUMBER));
            final long plannedRest = Long.valueOf(mLongClickedItemData.get(SetsQuery.PLANED_REST_TIME));
            final long plannedExecutionTime = Long.valueOf(mLongClickedItemData.get(SetsQuery.PLANED_EXECUTION_TIME));
            final boolean onTime = Boolean.valueOf(mLongClickedItemData.get(SetsQuery.ON_TIME));
            final boolean repetitionsSupported = Boolean.valueOf(mLongClickedItemData.get(SetsQuery.REPETITIONS_SUPORTED));

            final boolean positiveRepsOnMax = Boolean.valueOf(mLongClickedItemData.get(SetsQuery.MAX_POSITIVE_REPS));
            final boolean forcedRepsOnMax = Boolean.valueOf(mLongClickedItemData.get(SetsQuery.MAX_FORCED_REPS));
            final boolean negativeRepsOnMax = Boolean.valueOf(mLongClickedItemData.get(SetsQuery.MAX_NEGATIVE_REPS));
            // The edit dialog always shows the rest input from this screen.
            final boolean hideRest = false;

            final String equipmentType = mLongClickedItemData.get(SetsQuery.EQUIPMENT_TYPE);
            final String tempo = mLongClickedItemData.get(SetsQuery.TEMPO);
            final String setInfo = mLongClickedItemData.get(SetsQuery.REPETITION_FUNCTION_TEXT);
            final String executionTechnic = mLongClickedItemData.get(SetsQuery.EXECUTION_TECHNIC);

            // Check clicked option and delegate the flow.
            switch (item.getItemId()) {
                // MoveUpTask reorders the scratch training's set list using the id, order-weight
                // and update-time column names. The mode stays open so the row can be moved again.
                case R.id.action_move_up: {

                    SafeRemoveListFragment.MoveUpTask moveUpTask = new SafeRemoveListFragment.MoveUpTask(getActivity(),
                            TrainerContract.Trainings.buildTrainingSetsUri("TEMP_TRAINING_CODE"),
                            TrainerContract.TrainingSets.CONTENT_URI,
                            "set_repetition_id",
                            "repetition_order_weight",
                            "set_last_update_time",
                            "repetition_order_weight ASC");
                    moveUpTask.execute(repetitionId);

                    handled = true;
                    break;
                }

                case R.id.action_move_down: {
                    // Same setup as move up, in the other direction.
                    SafeRemoveListFragment.MoveDownTask moveDownTask = new SafeRemoveListFragment.MoveDownTask(getActivity(),
                            TrainerContract.Trainings.buildTrainingSetsUri("TEMP_TRAINING_CODE"),
                            TrainerContract.TrainingSets.CONTENT_URI,
                            "set_repetition_id",
                            "repetition_order_weight",
                            "set_last_update_time",
                            "repetition_order_weight ASC");
                    moveDownTask.execute(repetitionId);

                    handled = true;
                    break;
                }

                // Opens the edit dialog with the snapshot and finishes the mode, which clears
                // mActionMode through onDestroyActionMode.
                case R.id.action_edit_weight_and_reps: {

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editRepetitionDialogFragment");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    SetsListFragment.EditRepetitionDialogFragment newFragment = SetsListFragment.EditRepetitionDialogFragment.newInstance(exerciseId, repetitionId, plannedWeight,
                            plannedNumber, forcedNumber, negativeNumber, positiveRepsOnMax, forcedRepsOnMax, negativeRepsOnMax,
                            plannedRest, plannedExecutionTime, onTime, equipmentType, tempo, repetitionsSupported, hideRest, mTrainingProgramUnit, setInfo, executionTechnic, true);
                    newFragment.show(ft, "editRepetitionDialogFragment");
                    handled = true;

                    mActionMode.finish();
                    break;
                }

                // Unknown items are logged and reported as not handled.
                default:
                    LogUtils.LOGW(TAG, "Unknown action taken");
                    break;
            }

            return handled;
        }

        /**
         * Clears the mode and redraws, so the selected row returns to its inactive look.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            mActionMode = null;

            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Dialog that adds a new repetition to the given training.
     */
    public static class NewRepetitionDialogFragment extends RepetitionDialogFragment {

        /**
         * Training and exercise ids, read back from the arguments in onCreateDialog.
         */
        private String mExerciseId;
        private String mTrainingId;

        /**
         * Packs the arguments; the add-set button passes TEMP_TRAINING_CODE as trainingId.
         * HIDE_EDIT_EXECUTION_TECHNIC is set to true for every instance, and this class reads back
         * only training_id and set_exercise_id.
         */
        public static NewRepetitionDialogFragment newInstance(String trainingId, String exerciseId, String equipmentType, boolean repetitionsSupported, String units, String executionTechnic) {
            NewRepetitionDialogFragment f = new NewRepetitionDialogFragment();

            Bundle args = new Bundle();
            args.putString("training_id", trainingId);
            args.putString("set_exercise_id", exerciseId);
            args.putString("equipment_type", equipmentType);
            args.putBoolean("repetitions_suported", repetitionsSupported);
            args.putString("program_weight_unit", units);
            args.putBoolean("HIDE_EDIT_EXECUTION_TECHNIC", true);
            args.putString("execution_technic", executionTechnic);
            f.setArguments(args);

            return f;
        }

        /**
         * Sets the inherited dialogTitle before any dialog is built.
         */
        public NewRepetitionDialogFragment() {
            dialogTitle = R.string.repetition_create_title;
        }

        /**
         * The ids are read before super builds the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if(getArguments() != null) {
                mTrainingId = getArguments().getString("training_id");
                mExerciseId = getArguments().getString("set_exercise_id");
            }

            return super.onCreateDialog(savedInstanceState);
        }


        /**
         * Nothing is inserted unless both ids are non-empty.
         */
        @Override
        protected void onPositiveButtonClicked(float weight,
                                               int positiveRepsNumber,
                                               int forcedRepsNumber,
                                               int negativeRepsNumber,
                                               boolean positiveRepsOnMax,
                                               boolean forcedRepsOnMax,
                                               boolean negativeRepsOnMax,
                                               long rest, long execution,
                                               boolean byTime, String tempo, String setInfo, String executionTechnic) {

            if (!TextUtils.isEmpty(mTrainingId) && !TextUtils.isEmpty(mExerciseId)) {
                addNewRepetition(mExerciseId, mTrainingId, weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber, positiveRepsOnMax,
                        forcedRepsOnMax, negativeRepsOnMax, rest, execution, byTime, tempo, setInfo, executionTechnic);
            }
        }

        /**
         * Inserts one set row. The current millisecond time serves as its id, order weight and
         * update time, so the new row sorts after generated rows, whose weights are 0 to n minus
         * 1.
         */
        public void addNewRepetition(String exerciseId, String trainingId,
                                     float weight,
                                     int positiveRepsNumber,
                                     int forcedRepsNumber,
                                     int negativeRepsNumber,
                                     boolean positiveRepsOnMax,
                                     boolean forcedRepsOnMax,
                                     boolean negativeRepsOnMax,
                                     long rest,
                                     long execution,
                                     boolean byTime,
                                     String tempo,
                                     String setInfo,
                                     String executionTechnic) {

            // Check that parameters are correct.
            if (!TextUtils.isEmpty(exerciseId) &&
                    !TextUtils.isEmpty(trainingId)) {

                Uri repetitionUri = TrainerContract.TrainingSets.CONTENT_URI;

                String time = Long.toString(new Date().getTime());

                ContentValues values = new ContentValues();
                values.put("set_repetition_id", time);
                values.put("set_exercise_id", exerciseId);
                // New single sets are inserted as working sets that are neither deleted nor
                // completed.
                values.put("working_set", "1");
                values.put("parent_training_id", trainingId);
                values.put("repetition_order_weight", time);
                values.put("repetition_deleted", false);
                values.put("repetition_compleated", false);

                values.put("planned_training_projectile_weight", weight);
                values.put("planned_repetitions_number", positiveRepsNumber);
                values.put("planned_forced_repetitions_number", forcedRepsNumber);
                values.put("planned_negative_repetitions_number", negativeRepsNumber);
                values.put("max_positive_reps", positiveRepsOnMax);
                values.put("max_forced_reps", forcedRepsOnMax);
                values.put("max_negative_reps", negativeRepsOnMax);
                values.put("planned_rest_before", rest);
                values.put("planned_execution_time", execution);
                values.put("on_time", byTime);
                values.put("tempo", tempo);
                values.put("repetition_function_text", setInfo);
                values.put("execution_technic", executionTechnic);

                values.put("set_last_update_time", time);

                // start async add
                AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    }
                };

                // No completion work is done; the content observer picks up the insert.
                handler.startInsert(-1, null, repetitionUri, values);

                // Analytics are sent only when the launching intent carries an up intent, whose
                // data URI gives the program id.
                Intent upIntent = getActivity().getIntent().getParcelableExtra("com.aldevia.UP_INTENT");
                if(upIntent != null) {
                    Uri cyclesUri = upIntent.getData();
                    AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(), "repetition_created", TrainerContract.TrainingPrograms.getTrainingProgramId(cyclesUri));
                }

            }

        }
    }


    /**
     * Generates the temporary training sets for the selected master.
     */
    public static class SetGenerationTask extends AsyncTask<String, Integer, Boolean> {


        /**
         * Holds the form values passed in at construction, so later edits in the panel do not
         * reach a running task. The percentage arrays are kept by reference.
         */
        private Context mContext;
        private String mEquipmentType;
        private int[] weightPercentageForSets;
        private int[] restPercentageForSets;
        private int weightDropOnOneRepetition;
        private float weightOnMax;
        private int repsOnMax;
        private int restOnMax;
        private boolean maxOnFinalSet;
        private boolean maxOnAllSets;
        private boolean calculateRest;
        private boolean setOnTime;
        private String tempo;
        private String units;
        private String executionTechnic;

        public SetGenerationTask(Context context,
                                 String equipmentType,
                                 int[] weightPercentageForSets,
                                 int[] restPercentageForSets,
                                 int weightDropOnOneRepetition,
                                 float weightOnMax,
                                 int repsOnMax,
                                 int restOnMax,
                                 boolean maxOnFinalSet,
                                 boolean maxOnAllSets,
                                 boolean calculateRest,
                                 boolean setOnTime,
                                 String tempo,
                                 String units,
                                 String executionTechnic) {
            mContext = context;

            mEquipmentType = equipmentType;

            this.weightPercentageForSets = weightPercentageForSets;
            this.restPercentageForSets = restPercentageForSets;
            this.weightDropOnOneRepetition = weightDropOnOneRepetition;
            this.weightOnMax = weightOnMax;
            this.repsOnMax = repsOnMax;
            this.restOnMax = restOnMax;
            this.maxOnFinalSet = maxOnFinalSet;
            this.maxOnAllSets = maxOnAllSets;
            this.calculateRest = calculateRest;

            this.setOnTime = setOnTime;
            this.tempo = tempo;
            this.units = units;
            this.executionTechnic = executionTechnic;
        }

        /**
         * Reads the step scale, builds one insert per weight-table entry into the scratch
         * training, and applies them all in one batch. params[0] is the exercise id.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            try {

                final String exerciseId = params[0];

                final ContentResolver cr = mContext.getContentResolver();

                // The step scale is the increment that weights are rounded down to; metric and
                // imperial have separate columns.
                Cursor exercisesCursor = cr.query(TrainerContract.Exercises.buildExerciseUri(exerciseId),
                        new String[]{"step_scale_metric", "step_scale_imperial"},
                        null,
                        null,
                        null);

                float stepScale;
                if (exercisesCursor.moveToFirst()) {
                    if (TrainerContract.TrainingPrograms.isUnitImperial(units)) {
                        stepScale = exercisesCursor.getFloat(1);
                    } else {
                        stepScale = exercisesCursor.getFloat(0);
                    }
                } else {
                    // An unknown exercise returns false, which leads to the failure toast.
                    exercisesCursor.close();
                    return false;
                }

                exercisesCursor.close();

                // Per-rep time derived from the tempo string; it is multiplied by reps below.
                int repetitionExecutionTime = UIUtils.calculateExecutionTime(tempo);

                final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

                // One timestamp serves every row of this batch, both as the id base and as the
                // update time.
                String time = Long.toString(new Date().getTime());

                for (int i = 0; i < weightPercentageForSets.length; i++) {

                    float weightPercentage = weightPercentageForSets[i];
                    float weight;
                    int reps;
                    // Bodyweight sets keep weight 0 and scale the reps. Subtracting the value
                    // modulo 1 drops the fraction, so repsOnMax 12 at 60 percent gives 7.2 minus
                    // 0.2, which is 7 reps.
                    if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                        weight = 0;
                        reps = (int) (repsOnMax * (weightPercentage / 100) - (repsOnMax * (weightPercentage / 100)) % 1);
                    } else {
                        // The weight is rounded down to a multiple of stepScale: 90 at 70 percent
                        // is about 63, and with step 2.5 the remainder 0.5 leaves 62.5. Reps rise
                        // by one per weightDropOnOneRepetition points below 100, so repsOnMax 5 at
                        // 70 percent gives 5 plus 6, which is 11.
                        weight = (weightOnMax * (weightPercentage / 100)) - (weightOnMax * (weightPercentage / 100)) % stepScale;
                        reps = (int) (repsOnMax + (100 - weightPercentage) / weightDropOnOneRepetition
                                - ((100 - weightPercentage) / weightDropOnOneRepetition) % 1);
                    }

                    float restPercentage = restPercentageForSets[i];
                    // Rest scales the same way and is truncated; restOnMax 90 at 60 percent gives
                    // 54.
                    int rest = (int) (restOnMax * (restPercentage / 100) - (restOnMax * (restPercentage / 100)) % 1);
                    // With rest calculation off, every set gets zero rest.
                    if (!calculateRest) {
                        rest = 0;
                    }

                    // Once setOnTime is false, the per-rep time is zero for this set and every
                    // later one.
                    if (!setOnTime) {
                        repetitionExecutionTime = 0;
                    }

                    // Insert new set-repetition to repetitionsUri.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(TrainerContract.TrainingSets.CONTENT_URI);
                    // The index keeps the ids of the sets in one batch unique.
                    builder.withValue("set_repetition_id", time + i);
                    builder.withValue("set_exercise_id", exerciseId);
                    builder.withValue("working_set", "1");
                    builder.withValue("parent_training_id", "TEMP_TRAINING_CODE");
                    // Order weights run from 0 to n minus 1 in table order.
                    builder.withValue("repetition_order_weight", i);
                    builder.withValue("repetition_deleted", false);
                    builder.withValue("repetition_compleated", false);

                    builder.withValue("planned_training_projectile_weight", weight);
                    builder.withValue("planned_repetitions_number", reps);
                    builder.withValue("planned_forced_repetitions_number", 0);
                    builder.withValue("planned_negative_repetitions_number", 0);
                    // && binds tighter than ||. Every set is marked max when maxOnAllSets is true;
                    // otherwise only the last set is, and only when maxOnFinalSet is true. With
                    // four sets, the last set is i equal to 3.
                    if (maxOnAllSets || maxOnFinalSet && i + 1 == weightPercentageForSets.length) {
                        builder.withValue("max_positive_reps", true);
                    } else {
                        builder.withValue("max_positive_reps", false);
                    }
                    builder.withValue("max_forced_reps", false);
                    builder.withValue("max_negative_reps", false);
                    builder.withValue("planned_rest_before", rest);
                    // The execution time is reps times the per-rep time from the tempo; 9 reps at
                    // 3 gives 27. Without it the set is marked as not on time.
                    if (repetitionExecutionTime > 0) {
                        builder.withValue("planned_execution_time", reps * repetitionExecutionTime);
                        builder.withValue("on_time", true);
                    } else {
                        builder.withValue("on_time", false);
                    }
                    builder.withValue("tempo", tempo);
                    builder.withValue("execution_technic", executionTechnic);

                    builder.withValue("set_last_update_time", time);

                    batch.add(builder.build());

                }

                // The batch is empty only if the weight table is empty.
                if (!batch.isEmpty()) {
                    cr.applyBatch("com.aldevia", batch);

                    // The tempo is saved as the default only after the batch has been applied.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                    settings.edit()
                            .putString("REPETITION_DEFAULT_TEMPO", tempo)
                            .commit();

                    return true;
                } else {
                     return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;

            }
        }

        /**
         * Only failure is reported here; successful rows appear through the content observer.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                Toast.makeText(mContext, R.string.could_not_generate_sets, Toast.LENGTH_LONG).show();
            }
        }
    }

}
