/*
 * Shows exercises from the content provider as a list split into sections by main muscle. The user
 * can browse them, open one through the host activity, rate it, add a custom one or, when the
 * activity was started with ACTION_PICK, return one as the activity result. A single CursorLoader
 * with id 0 builds its selection from the filter preferences. onLoadFinished turns the sorted
 * cursor into section headers and hands it to the inner cursor adapter. Preference and content
 * changes, listened to only between onResume and onPause, either rebuild that loader or rerun it,
 * and each load result also refreshes the gender switch and the FAB or filter menu item.
 */
package com.aldevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.ui.widget.SimpleSectionedListAdapter;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fragment listing exercises grouped by main muscle; also used to pick an
 * exercise.
 */
public class ExercisesListFragment extends SafeRemoveListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(ExercisesListFragment.class);

    /**
     * Running modes stored in mRunningMode; only MODE_EXERCISES_PICK changes behaviour, by showing
     * a pick control on each row in bindView.
     */
    private static final int MODE_EXERCISES_BROWSE = 0;
    private static final int MODE_EXERCISES_PICK = 1;

    /**
     * Written to and restored from the instance state under the key "SELECTED_ID" so it survives
     * recreation.
     */
    private String mSelectedId;

    /**
     * Outer adapter given to the list; it wraps mExercisesAdapter and inserts the section headers
     * set in onLoadFinished.
     */
    private SimpleSectionedListAdapter mAdapter;

    private MyExercisesAdapter mExercisesAdapter;

    /**
     * Header titles in the order they were added as sections, rebuilt on every finished load.
     */
    private List<String> mCategories;

    private int mRunningMode;

    /**
     * Copied from the gender preference in onLoadFinished and read by bindView to choose between
     * the two image columns, so it must be set before the adapter rebinds rows.
     */
    private boolean mGenderFemale = false;

    private TextView mMaleSwitchView, mFemaleSwitchView;

    /**
     * Data of the intent built from the fragment arguments; its presence only sets a first guess
     * at the running mode.
     */
    private Uri mExercisesUri;

    /**
     * Filter action in the options menu; null until onCreateOptionsMenu runs, so showHideFab
     * checks it.
     */
    private MenuItem filterMenuItem;

    /**
     * Floating button from generateLayout; null until that runs, so showHideFab checks it.
     */
    private View fabView;

    private interface ExerciseQuery {
        /**
         * Column order matters: onLoadFinished and bindView read columns by index, for example 5
         * is main_muscle_type, 11 and 12 the two image lists and 15 the user name, so inserting or
         * reordering entries here shifts every one of those reads.
         */
        String[] PROJECTION = {
                "_id",
                "exercise_id",
                "exercise_name_localized",
                "trainer_id",
                "description_localized",
                "main_muscle_type",
                "equipment_type",
                "mechanics_type",
                "force_type",
                "difficulty",
                "exercise_rating",
                "images_small",
                "images_small_2",
                "repetitions_suported",
                "two_handed",
                "user_exercise_name"
        };
    }

    /**
     * Implemented by the host activity to open an exercise; the fragment only calls it when the
     * activity implements it, see onActivityCreated.
     */
    public interface ExerciseListCallback {
        void onExerciseSelected(String exerciseId);
    }

    private ExerciseListCallback mExerciseListCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mExercisesUri = intent.getData();

        // Mode guessed from whether the arguments carry a data URI; the later check on the
        // activity intent's action replaces this value.
        if (mExercisesUri == null) {
            mRunningMode = MODE_EXERCISES_BROWSE;
        } else {
            mRunningMode = MODE_EXERCISES_PICK;
        }

        // We have a menu item to show in action bar.
        setHasOptionsMenu(true);

        if (savedInstanceState != null
                && savedInstanceState.containsKey("SELECTED_ID")) {
            mSelectedId = savedInstanceState.getString("SELECTED_ID");
        }

        // The cursor adapter starts without a cursor; onLoadFinished supplies one through
        // changeCursor.
        mExercisesAdapter = new MyExercisesAdapter(getActivity());
        mAdapter = new SimpleSectionedListAdapter(getActivity(), R.layout.list_item_header,
                mExercisesAdapter);

        // Final mode: pick only when the hosting activity was launched with ACTION_PICK, whatever
        // the arguments held.
        if (Intent.ACTION_PICK.equals(getActivity().getIntent().getAction())) {
            mRunningMode = MODE_EXERCISES_PICK;
        } else {
            mRunningMode = MODE_EXERCISES_BROWSE;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Inflated without a parent because ListView adds it as a header itself.
            View containerView = getActivity().getLayoutInflater().inflate(
                    R.layout.exercises_list_header, null);
            mMaleSwitchView = (TextView) containerView.findViewById(R.id.male_switch_view);
            mFemaleSwitchView = (TextView) containerView.findViewById(R.id.female_switch_view);

            mMaleSwitchView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The switches only write the preference; onSharedPreferenceChanged then
                    // reloads and onLoadFinished recolours them, so a tap on the already active
                    // side does nothing.
                    if (UIUtils.isGenderFemale(getActivity())) {
                        UIUtils.setGenderMale(getActivity());
                    }
                }
            });

            mFemaleSwitchView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!UIUtils.isGenderFemale(getActivity())) {
                        UIUtils.setGenderFemale(getActivity());
                    }
                }
            });
            // Headers and footers are added before setListAdapter because older ListView versions
            // reject addHeaderView after an adapter is set.
            getListView().addHeaderView(containerView);

            getListView().setFooterDividersEnabled(false);
            getListView().addFooterView(mStubView);

            setListAdapter(mAdapter);
        }

    }

    /**
     * Show FAB if all conditions are met and appropriate menu options if FAB is
     * hidden
     */
    private void showHideFab() {
        // Three outcomes: any filter applied or the filter panel shown hides both the FAB and the
        // menu item; otherwise with no training running the FAB is shown and the menu item hidden;
        // with a training running the FAB is hidden and the menu item shown instead.
        if (!ExerciseFiltersFragment.isExerciseFilterApplied(getActivity())
                && !ExerciseFiltersFragment.isExerciseFilterShown(getActivity())) {
            if (!UIUtils.isTrainingRunning(getActivity())) {
                if (fabView != null) {
                    fabView.setVisibility(View.VISIBLE);
                }
                if (filterMenuItem != null) {
                    filterMenuItem.setVisible(false);
                }
            } else {

                if (fabView != null) {
                    fabView.setVisibility(View.GONE);
                }
                if (filterMenuItem != null) {
                    filterMenuItem.setVisible(true);
                }

            }
        } else {
            if (fabView != null) {
                fabView.setVisibility(View.GONE);
            }
            if (filterMenuItem != null) {
                filterMenuItem.setVisible(false);
            }
        }
    }

    @Override
    protected View generateLayout(LayoutInflater inflater) {
        View mainView = inflater.inflate(R.layout.fragment_listview_layout, null);
        fabView = mainView.findViewById(R.id.fab_image_button);
        fabView.setVisibility(View.GONE);
        fabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExerciseFilter();
            }
        });

        return mainView;
    }

    private void showExerciseFilter() {
        ExerciseFiltersFragment.showExerciseFilter(getActivity());
    }

    private boolean isExercisePickMode() {
        return MODE_EXERCISES_PICK == mRunningMode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ExerciseListCallback) {
            mExerciseListCallback = (ExerciseListCallback) getActivity();
            recreateCursor();
        }
    }

    /**
     * Destroys and recreates loader 0 so that onCreateLoader runs again and picks up new filter
     * preferences; a plain forceLoad would rerun the old selection.
     */
    private void recreateCursor() {
        final Loader<Cursor> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            getLoaderManager().destroyLoader(0);
        }
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("SELECTED_ID", mSelectedId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("MARKED_FILTER".equals(key) || "MAIN_MUSCLE_FILTER".equals(key)
                || "EQUIPMENT_TYPE_FILTER".equals(key) || "MECHANICS_TYPE_FILTER".equals(key)
                || "FORCE_TYPE_FILTER".equals(key) || "LEVEL_TYPE_FILTER".equals(key)
                || "SHOW_TRANSLATED_ONLY".equals(key)) {
            recreateCursor();
        } else if (GENDER_FEMALE.equals(key)) {
            final Loader<Cursor> loader = getLoaderManager().getLoader(0);
            if (loader != null) {
                loader.forceLoad();
            }
        } else if ("SHOW_EXERCISE_FILTER".equals(key)) {
            showHideFab();
        }
    }

    /**
     * Reloads when anything under the exercises URI changes, including the inserts and rating
     * updates made here; onChange runs on the thread whose Looper the Handler was bound to when
     * the fragment was constructed.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Skipped once the fragment is detached, because getLoaderManager needs an activity.
            if (getActivity() != null) {
                final Loader<Cursor> loader = getLoaderManager().getLoader(0);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

    private static final String GENDER_FEMALE = "GENDER_FEMALE";

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getContentResolver().registerContentObserver(Exercises.CONTENT_URI, true,
                mObserver);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);

        getLoaderManager().restartLoader(0, null, this);

        boolean helpWasShown = prefs.getBoolean("EXERCISES_LIST_HELP_SHOWN", false);
        // The flag is committed before the dialog opens, so the help dialog appears on the first
        // resume only, even if the user leaves while it is showing.
        if (!helpWasShown) {
            prefs.edit().putBoolean("EXERCISES_LIST_HELP_SHOWN", true).commit();
            showHelpDialog();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {

        String where = ExerciseFiltersFragment.generateSearchQuery(getActivity());

        // An empty filter clause would leave a dangling "AND", so the no-filter case uses a
        // selection without it.
        if (TextUtils.isEmpty(where)) {
            if (ExerciseFiltersFragment.isShowTranslatedOnlyOptionApplied(getActivity())) {
                return new CursorLoader(getActivity(), Exercises.CONTENT_URI,
                        ExerciseQuery.PROJECTION, "deleted=? AND translated=?",
                        new String[] { "0", "1" },
                        "main_muscle_type ASC");
            } else {
                return new CursorLoader(getActivity(), Exercises.CONTENT_URI,
                        ExerciseQuery.PROJECTION, "deleted=?", new String[] { "0" },
                        "main_muscle_type ASC");
            }
        } else {
            if (ExerciseFiltersFragment.isShowTranslatedOnlyOptionApplied(getActivity())) {
                return new CursorLoader(getActivity(), Exercises.CONTENT_URI,
                        ExerciseQuery.PROJECTION, "deleted=? AND translated=? AND " + where,
                        new String[] { "0", "1" },
                        "main_muscle_type ASC");
            } else {
                return new CursorLoader(getActivity(), Exercises.CONTENT_URI,
                        ExerciseQuery.PROJECTION,
                        "deleted=? AND " + where, new String[] { "0" },
                        "main_muscle_type ASC");
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (getActivity() != null) {
            mCategories = new ArrayList<String>();
            String lastHeader = null;
            List<SimpleSectionedListAdapter.Section> sections =
                    new ArrayList<SimpleSectionedListAdapter.Section>();
            // Moves the cursor to the first row; the adapter reads its own positions, so leaving
            // the cursor past the end after the loop is harmless.
            data.moveToFirst();
            while (!data.isAfterLast()) {
                String category = getString(Exercises.getMainMuscleResource(data.getString(5)));
                if (category != null) {
                    if (!category.equals(lastHeader) && !category.equals("")) {
                        SimpleSectionedListAdapter.Section section =
                                new SimpleSectionedListAdapter.Section(data.getPosition(), category);
                        sections.add(section);
                        mCategories.add(category);
                    }
                }
                // Updated even when the category is null, so a null between two equal names makes
                // the second one start a new section.
                lastHeader = category;
                data.moveToNext();
            }

            // The cursor is handed over after the section scan; sections are set right after so
            // the wrapper's positions match the new rows.
            mExercisesAdapter.changeCursor(data);
            SimpleSectionedListAdapter.Section[] sectionsArray =
                    new SimpleSectionedListAdapter.Section[sections.size()];
            mAdapter.setSections(sections.toArray(sectionsArray));

            // Gender is read here rather than in the click listeners so the flag, switch colours
            // and the rows bound from this cursor all come from the same preference value.
            if (UIUtils.isGenderFemale(getActivity())) {
                mGenderFemale = true;
                mMaleSwitchView.setTextColor(getActivity().getResources().getColor(
                        R.color.switcher_textcolor_disabled));
                mFemaleSwitchView.setTextColor(getActivity().getResources().getColor(
                        R.color.switcher_textcolor_enabled));
            } else {
                mGenderFemale = false;
                mMaleSwitchView.setTextColor(getActivity().getResources().getColor(
                        R.color.switcher_textcolor_enabled));
                mFemaleSwitchView.setTextColor(getActivity().getResources().getColor(
                        R.color.switcher_textcolor_disabled));
            }

            // Runs after every load because training state and filter preferences may have changed
            // since the last one.
            showHideFab();

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exercises_list_options, menu);
        // Item captured before showHideFab so the first call can already set its visibility.
        filterMenuItem = menu.findItem(R.id.exercise_filter);
        showHideFab();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void showHelpDialog() {
        UIUtils.showHelpAlertDialog(getActivity(), R.string.exerciselist_help_title,
                R.string.exerciselist_help_text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.help_menu_id:
                showHelpDialog();
                break;

            // The tagged dialog, if one exists, is removed in the same transaction that shows the
            // new one, so at most one copy is open; adding to the back stack lets Back dismiss it.
            case R.id.new_exercise:
                // create and show new dialog fragment
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(
                        "newExerciseDialogFragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                NewExerciseDialogFragment newFragment = NewExerciseDialogFragment.newInstance();
                // Request code 1 ties the dialog to this fragment as its target.
                newFragment.setTargetFragment(this, 1);
                newFragment.show(ft, "newExerciseDialogFragment");
                break;

            case R.id.exercise_filter:
                showExerciseFilter();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Dialog for creating a user exercise; the superclass builds the form and calls
     * onPositiveButtonClicked with the entered values.
     */
    public static class NewExerciseDialogFragment extends ExerciseDialogFragment {
        public NewExerciseDialogFragment() {
            dialogTitle = R.string.add_new_exercise;
        }

        /**
         * SYSTEM_EXERCISE false marks the dialog as one for a user exercise, not a built-in one.
         */
        public static NewExerciseDialogFragment newInstance() {
            NewExerciseDialogFragment f = new NewExerciseDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean(SYSTEM_EXERCISE, false);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();

            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        protected void onPositiveButtonClicked(String exerciseName, String exerciseInfo,
                String mainMuscleTargeted, String equipmentType, String mechanicsType,
                String forceType, String levelType, boolean isTwoHanded) {
            addNewExercise(exerciseName, exerciseInfo, mainMuscleTargeted, equipmentType,
                    mechanicsType, forceType, levelType, isTwoHanded);
        }

        private void addNewExercise(String exerciseName, String exerciseInfo,
                String mainMuscleTargeted, String equipmentType, String mechanicsType,
                String forceType, String levelType, boolean isTwoHanded) {
            Uri uri = Exercises.CONTENT_URI;
            // All fields except exerciseInfo are required; if any is empty the dialog closes
            // without inserting anything.
            if (TextUtils.isEmpty(exerciseName) || TextUtils.isEmpty(mainMuscleTargeted)
                    || TextUtils.isEmpty(equipmentType) || TextUtils.isEmpty(mechanicsType)
                    || TextUtils.isEmpty(forceType) || TextUtils.isEmpty(levelType)) {
                // do nothing;
            } else {
                LogUtils.LOGD(TAG, "adding new exercise uri = " + uri + " exerciseName = " + exerciseName);
                long currentDateMs = new Date().getTime();

                final ContentValues values = new ContentValues();
                // The id appends the current time in milliseconds to the name, so two exercises
                // with the same name still get distinct ids, e.g. "Squat" at 12345 ms gives
                // "Squat12345".
                values.put("exercise_id", exerciseName + currentDateMs);
                values.put("exercise_name_localized", exerciseName);
                values.put("user_exercise_name", exerciseName);
                values.put("trainer_id", "user");
                values.put("user_notes", exerciseInfo);
                // The dialog supplies display strings; the Exercises helpers turn them into the
                // codes stored in the database, which onLoadFinished and bindView later turn back
                // into names.
                values.put("main_muscle_type",
                        Exercises.getMainMuscleDBcode(getResources(), mainMuscleTargeted));
                values.put("equipment_type",
                        Exercises.getEquipmentTypeDBcode(getResources(), equipmentType));
                values.put("mechanics_type",
                        Exercises.getMechanicsTypeDBcode(getResources(), mechanicsType));
                values.put("force_type", Exercises.getForceTypeDBcode(getResources(), forceType));
                values.put("difficulty", Exercises.getLevelTypeDBcode(getResources(), levelType));
                // New exercises start at the top rating 2, are marked translated so the
                // translated-only filter keeps them, and deleted false so every query here
                // includes them.
                values.put("exercise_rating", 2);
                values.put("translated", true);
                values.put("repetitions_suported", true);
                values.put("deleted", false);
                values.put("created_time", currentDateMs);
                values.put("step_scale_metric", 1);
                values.put("step_scale_imperial", 1);
                values.put("two_handed", isTwoHanded);

                values.put("exercise_last_update_time", currentDateMs);

                // An anonymous AsyncQueryHandler with no overrides only moves the insert off the
                // UI thread; its result is not read, and the list refreshes through the content
                // observer.
                final AsyncQueryHandler handler = new AsyncQueryHandler(getActivity()
                        .getContentResolver()) {
                };

                handler.startInsert(-1, null, uri, values);
                AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(), "exercise_created", null);
            }
        }
    }

    /**
     * Binds one exercise row; rows are not clickable as list items, so every action goes through
     * the child views' listeners set in bindView.
     */
    private class MyExercisesAdapter extends CursorAdapter {
        public MyExercisesAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Disabling every position keeps the list from handling row taps or selection, so only the
         * child buttons react.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getActivity().getLayoutInflater().inflate(R.layout.exercise_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String trainerId = cursor.getString(3);
            // Blank trainer ids become the empty string.
            String TrainerId = TextUtils.isEmpty(trainerId) ? "" : trainerId;
            final String exerciseId = cursor.getString(1);
            String exerciseName = cursor.getString(2);
            String userExerciseName = cursor.getString(15);
            TextView titleView = (TextView) view.findViewById(R.id.list_title);
            // A user given name, when present, replaces the localized name as the row title.
            if (TextUtils.isEmpty(userExerciseName)) {
                titleView.setText(exerciseName);
            } else {
                titleView.setText(userExerciseName);
            }
            String muscleTargeted = cursor.getString(5);
            final String equipmentType = cursor.getString(6);
            String mechanicsType = cursor.getString(7);
            String forceType = cursor.getString(8);
            String levelType = cursor.getString(9);
            final int rating = cursor.getInt(10);
            final boolean repetitionsSupported = cursor.getInt(13) == 1;
            final boolean isTwoHanded = cursor.getInt(14) == 1;
            String simpleImagesUrlsString;
            // Female mode reads images_small_2, otherwise images_small; the flag comes from the
            // latest onLoadFinished.
            if (mGenderFemale) {
                simpleImagesUrlsString = cursor.getString(12);
            } else {
                simpleImagesUrlsString = cursor.getString(11);
            }
            final ImageView extraButton = (ImageView) view.findViewById(R.id.overflow_button);
            final ImageView rateButton = (ImageView) view.findViewById(R.id.star_button);
            final View datailContainer = view.findViewById(R.id.images_layout);
            // With no image list the whole image area and the rate button are hidden, so only
            // exercises with images can be rated from the list.
            if (TextUtils.isEmpty(simpleImagesUrlsString)) {
                datailContainer.setVisibility(View.GONE);
                rateButton.setVisibility(View.GONE);
            } else {
                // The image column holds comma separated URLs; only the first two are used. For
                // "a.png,b.png" both images load, for "a.png" the second gets null.
                String[] imageUrls = simpleImagesUrlsString.split(",");
                String simpleImageUrl1 = imageUrls[0];
                String simpleImageUrl2 = null;
                if (imageUrls.length > 1) {
                    simpleImageUrl2 = imageUrls[1];
                }
                datailContainer.setVisibility(View.VISIBLE);
                rateButton.setVisibility(View.VISIBLE);

                ImageView image1 = (ImageView) view.findViewById(R.id.simple_image_1);
                ImageView image2 = (ImageView) view.findViewById(R.id.simple_image_2);

                UIUtils.startLoadingImage(context, image1, simpleImageUrl1);
                UIUtils.startLoadingImage(context, image2, simpleImageUrl2);

                image1.setOnClickListener(new ShowExerciseDetailClickListener(exerciseId));
                image2.setOnClickListener(new ShowExerciseDetailClickListener(exerciseId));

                TextView muscleTargetedTextView = (TextView) view.findViewById(R.id.muscle_targeted);
                muscleTargetedTextView.setText(Exercises.getMainMuscleResource(muscleTargeted));

                // Ratings other than 0, 1 or 2 set no icon, so a recycled row keeps whatever icon
                // it showed before.
                switch (rating) {
                    case 0:
                        rateButton.setImageResource(R.drawable.ic_stat_score_none);
                        break;
                    case 1:
                        rateButton.setImageResource(R.drawable.ic_stat_score_minimal);
                        break;
                    case 2:
                        rateButton.setImageResource(R.drawable.ic_stat_score);
                        break;
                }

                // The rating captured at bind time drives the next value: 0 becomes 1, 1 becomes
                // 2, anything else 0. The row only shows the new icon after the update is stored
                // and the observer reloads the list.
                rateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Uri uri = Exercises.buildExerciseUri(exerciseId);
                        // Cycle the rating: none -> minimal -> max -> none
                        int r = 0;
                        if (rating == 0) {
                            r = 1;
                        } else if (1 == rating) {
                            r = 2;
                        }
                        final ContentValues values = new ContentValues();
                        values.put("exercise_rating", r);
                        // rating_changed and the update time are written along with the rating
                        // itself.
                        values.put("rating_changed", true);
                        values.put("exercise_last_update_time", new Date().getTime());

                        final AsyncQueryHandler handler = new AsyncQueryHandler(getActivity()
                                .getContentResolver()) {
                        };

                        // Fire and forget update for this exercise's URI with no extra selection;
                        // the content observer refreshes the list.
                        handler.startUpdate(-1, null, uri, values, null, null);
                    }
                });
            }

            // The overflow button and both images open the same detail through the host callback.
            extraButton.setOnClickListener(new ShowExerciseDetailClickListener(exerciseId));

            final View pickExerciseView = view.findViewById(R.id.pick_exercise_clicker);
            // In pick mode a tap returns the exercise URI plus its equipment type and repetition
            // support to the caller and closes the activity.
            if (isExercisePickMode()) {
                pickExerciseView.setVisibility(View.VISIBLE);
                pickExerciseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent result = new Intent();
                        result.setData(Exercises.buildExerciseUri(exerciseId));
                        result.putExtra("equipment_type", equipmentType);
                        result.putExtra("repetitions_suported", repetitionsSupported);
                        getActivity().setResult(Activity.RESULT_OK, result);
                        getActivity().finish();

                    }
                });
            } else {
                pickExerciseView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds one exercise id per row and forwards taps to mExerciseListCallback, which is only
     * assigned when the host activity implements ExerciseListCallback.
     */
    private class ShowExerciseDetailClickListener implements View.OnClickListener {
        private String exerciseId;

        public ShowExerciseDetailClickListener(String exerciseId) {
            this.exerciseId = exerciseId;
        }

        @Override
        public void onClick(View v) {
            mExerciseListCallback.onExerciseSelected(exerciseId);
        }
    }
}
