/*
 * Shows an exercise filter panel and keeps all of its state in the default SharedPreferences: six
 * comma-joined string sets (rating, main muscle, equipment, mechanics, force, level), a
 * SHOW_TRANSLATED_ONLY flag and a SHOW_EXERCISE_FILTER flag. Taps never change the checkboxes
 * directly. Each listener edits an in-memory set or a flag and commits it. Because the fragment
 * listens to preference changes between onResume and onPause, each commit re-runs initFilter,
 * which reads every key back and redraws visibility, check marks and the select-all labels. Static
 * helpers let other code read and write the same keys without an instance, and generateSearchQuery
 * turns the stored sets into a selection string. While the panel is open, a delayed task blurs a
 * snapshot of the view behind it and shows that as the backdrop.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.UIUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Registered as a preference listener so that every committed edit redraws the panel, including
 * edits made by its own click handlers.
 */
public class ExerciseFiltersFragment extends Fragment implements OnSharedPreferenceChangeListener {

	/**
	 * In-memory copies of the six stored filter sets. initFilter replaces each one with a freshly
	 * parsed set on every refresh, so a click listener always edits the latest persisted state
	 * before writing it back.
	 */
	private Set<String> mMarkedFilter;
	private Set<String> mMainMuscleFilter;
	private Set<String> mEquipmentTypeFilter;
	private Set<String> mMechanicsTypeFilter;
	private Set<String> mForceTypeFilter;
	private Set<String> mLevelTypeFilter;

	/**
	 * Records whether the last initFilter call found SHOW_EXERCISE_FILTER set. initFilter uses it
	 * to tell an already open panel, whose backdrop can stay until the new blur is ready, from one
	 * that is just opening.
	 */
	private boolean mFilterShowing;
	private View mExerciseFilterContainer;
	private ImageView mBlurredBackgroundImageView;

	private View mExerciseFilterHeaderContainer;

	private TextView mMarkedSelectionView;
	/**
	 * Each ...SelectAll flag is true while not every option in its group is checked, so a tap on
	 * the group's label selects all of them. It is false when all are checked, so the tap clears
	 * the group. Only the matching apply...FilterToView method sets it.
	 */
	private boolean mMarkedSelectAll;
	private CheckedTextView mMarkedNotImportantView;
	private CheckedTextView mMarkedHalfImportantView;
	private CheckedTextView mMarkedImportantView;

	private TextView mMainMuscleTargetedSelectionView;
	private boolean mMainMuscleTargetedSelectAll;
	private CheckedTextView mAbdominalsView;
	private CheckedTextView mAbductorsView;
	private CheckedTextView mAdductorsView;
	private CheckedTextView mBicepsView;
	private CheckedTextView mCalvesView;
	private CheckedTextView mChestView;
	private CheckedTextView mForearmsView;
	private CheckedTextView mGlutesView;
	private CheckedTextView mHamstringsView;
	private CheckedTextView mLatsView;
	private CheckedTextView mLowerBackView;
	private CheckedTextView mMiddleBackView;
	private CheckedTextView mNeckView;
	private CheckedTextView mQuadricepsView;
	private CheckedTextView mShouldersView;
	private CheckedTextView mTrapsView;
	private CheckedTextView mTricepsView;
	private CheckedTextView mOtherMainMuscleTargetedView;

	private TextView mEquipmentTypeSelectionView;
	private boolean mEquipmentTypeSelectAll;
	private CheckedTextView mBandsView;
	private CheckedTextView mBarbellView;
	private CheckedTextView mBodyOnlyView;
	private CheckedTextView mCableView;
	private CheckedTextView mDumbbellView;
	private CheckedTextView mEzCurlBarView;
	private CheckedTextView mExerciseBallView;
	private CheckedTextView mFoamRollView;
	private CheckedTextView mKettlebellsView;
	private CheckedTextView mMachineView;
	private CheckedTextView mMedicineBallView;
	private CheckedTextView mNoneView;
	private CheckedTextView mOtherEquipmentTypeView;

	private TextView mMechanicsTypeSelectionView;
	private boolean mMechanicsTypeSelectAll;
	private CheckedTextView mCompoundView;
	private CheckedTextView mIsolationView;
	private CheckedTextView mMechanicsNaView;

	private TextView mForceTypeSelectionView;
	private boolean mForceTypeSelectAll;
	private CheckedTextView mPushView;
	private CheckedTextView mPullView;
	private CheckedTextView mStaticView;
	private CheckedTextView mForceNaView;

	private TextView mLevelTypeSelectionView;
	private boolean mLevelTypeSelectAll;
	private CheckedTextView mBeginnerView;
	private CheckedTextView mExpertView;
	private CheckedTextView mIntermediateView;

	private View mCancelButtonView;
	/**
	 * Clear button; its click handler below resets every filter at once.
	 */
	private View mFilterCancelButtonView;

	/**
	 * Check box that mirrors SHOW_TRANSLATED_ONLY; tapping it flips the stored flag.
	 */
	private CheckedTextView mShowTranslatedOnlyView;

	/**
	 * The views do not exist yet when this runs, so the sets start empty and the flags false. Real
	 * values arrive only when onResume calls initFilter after onCreateView.
	 */
	public ExerciseFiltersFragment() {
		mMarkedFilter = new HashSet<String>();
		mMainMuscleFilter = new HashSet<String>();
		mEquipmentTypeFilter = new HashSet<String>();
		mMechanicsTypeFilter = new HashSet<String>();
		mForceTypeFilter = new HashSet<String>();
		mLevelTypeFilter = new HashSet<String>();

		mMarkedSelectAll = false;
		mMainMuscleTargetedSelectAll = false;
		mEquipmentTypeSelectAll = false;
		mMechanicsTypeSelectAll = false;
		mForceTypeSelectAll = false;
		mLevelTypeSelectAll = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		int layout = R.layout.fragment_exercise_filters;

		// Every lookup and listener below assumes these ids exist in this layout. A missing id
		// leaves a null field, which throws at its first setOnClickListener call.
		ViewGroup rootView = (ViewGroup) inflater.inflate(layout, null);

		mBlurredBackgroundImageView = (ImageView) rootView.findViewById(R.id.exercise_filters_blurred_background);

		mExerciseFilterContainer = rootView.findViewById(R.id.exercise_filters_container);
		mCancelButtonView = rootView.findViewById(R.id.exercise_filters_cancel_button);

		mExerciseFilterHeaderContainer = rootView.findViewById(R.id.exercise_filters_header_container);
		mFilterCancelButtonView = rootView.findViewById(R.id.exercise_filters_clear_button);

		mShowTranslatedOnlyView = ((CheckedTextView) rootView
				.findViewById(R.id.exercise_filters_show_translated_exercises_only));

		// The header and the options image open the panel only by writing SHOW_EXERCISE_FILTER.
		// The actual visibility change happens later, in initFilter, through the preference
		// callback.
		mExerciseFilterHeaderContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showExerciseFilter(getActivity());
			}
		});
		rootView.findViewById(R.id.exercise_filters_options_image).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showExerciseFilter(getActivity());
			}
		});
		// Resets all six sets and the translated flag in one commit. initFilter then finds no
		// filter applied and hides the header while the panel is closed.
		mFilterCancelButtonView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				applyDeSelectAllFilter(getActivity());
			}
		});

		// Decides from the stored flag, not from the check box, and writes the opposite value. The
		// check mark follows when initFilter runs after the commit.
		mShowTranslatedOnlyView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isShowTranslatedOnlyOptionApplied(getActivity())) {
					setShowTranslatedOnlyOption(getActivity(), false);
				} else {
					setShowTranslatedOnlyOption(getActivity(), true);
				}
			}
		});

		mMarkedSelectionView = (TextView) rootView.findViewById(R.id.exercise_filters_marked_selection);
		mMarkedNotImportantView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_marked_not_important);
		mMarkedHalfImportantView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_marked_half_important);
		mMarkedImportantView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_marked_important);

		mMainMuscleTargetedSelectionView = (TextView) rootView
				.findViewById(R.id.exercise_filters_main_muscle_targeted_selection);
		mAbdominalsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_abdominals);
		mAbductorsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_abductors);
		mAdductorsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_adductors);
		mBicepsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_biceps);
		mCalvesView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_calves);
		mChestView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_chest);
		mForearmsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_forearms);
		mGlutesView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_glutes);
		mHamstringsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_hamstrings);
		mLatsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_lats);
		mLowerBackView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_lower_back);
		mMiddleBackView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_middle_back);
		mNeckView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_neck);
		mQuadricepsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_quadriceps);
		mShouldersView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_shoulders);
		mTrapsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_traps);
		mTricepsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_main_muscle_targeted_triceps);
		mOtherMainMuscleTargetedView = (CheckedTextView) rootView
				.findViewById(R.id.exercise_filters_main_muscle_targeted_other);

		mEquipmentTypeSelectionView = (TextView) rootView.findViewById(R.id.exercise_filters_equipment_type_selection);
		mBandsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_bands);
		mBarbellView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_barbell);
		mBodyOnlyView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_body_only);
		mCableView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_cable);
		mDumbbellView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_dumbbell);
		mEzCurlBarView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_ez_curl_bar);
		mExerciseBallView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_exercise_ball);
		mFoamRollView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_foam_roll);
		mKettlebellsView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_kettlebells);
		mMachineView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_machine);
		mMedicineBallView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_medicine_ball);
		mNoneView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_none);
		mOtherEquipmentTypeView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_equipment_type_other);

		mMechanicsTypeSelectionView = (TextView) rootView.findViewById(R.id.exercise_filters_mechanics_type_selection);
		mCompoundView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_mechanics_type_compound);
		mIsolationView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_mechanics_type_isolation);
		mMechanicsNaView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_mechanics_type_n_a);

		mForceTypeSelectionView = (TextView) rootView.findViewById(R.id.exercise_filters_force_type_selection);
		mPushView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_force_type_push);
		mPullView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_force_type_pull);
		mStaticView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_force_type_static);
		mForceNaView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_force_type_n_a);

		mLevelTypeSelectionView = (TextView) rootView.findViewById(R.id.exercise_filters_level_selection);
		mBeginnerView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_level_beginner);
		mExpertView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_level_expert);
		mIntermediateView = (CheckedTextView) rootView.findViewById(R.id.exercise_filters_level_intermediate);

		// A tap outside the panel only hides it and keeps the selected filters, unlike the cancel
		// button below.
		final View backgroundContainer = rootView.findViewById(R.id.exercise_filters_container_background);
		backgroundContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideExerciseFilter(getActivity());
			}
		});

		// Cancel button
		mCancelButtonView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the filters before hiding. These are two separate commits, so the
				// preference callbacks see the cleared sets first and the hidden flag second.
				applyDeSelectAllFilter(getActivity());
				hideExerciseFilter(getActivity());

			}
		});

		// Marked listeners
		final MarkedClickLstener markedClickListener = new MarkedClickLstener();
		// One listener instance serves the whole group and tells the tapped view apart by
		// reference comparison.
		mMarkedNotImportantView.setOnClickListener(markedClickListener);
		mMarkedHalfImportantView.setOnClickListener(markedClickListener);
		mMarkedImportantView.setOnClickListener(markedClickListener);

		// The label acts as select-all or clear-all according to mMarkedSelectAll, which is
		// recomputed from the stored set on each refresh. Example: with "0" and "2" stored, the
		// count is 2, which is below 3, so the flag is true and a tap stores every rating.
		mMarkedSelectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMarkedSelectAll) {
					applySelectAllMarkedFilter(getActivity());
				} else {
					applyDeSelectAllMarkedeFilter(getActivity());

				}

			}
		});

		// Main muscle targeted listeners
		final MainMuscleClickLstener mainMuscleClickListener = new MainMuscleClickLstener();
		// Each of the 18 muscle boxes shares one listener, matching the 18 names checked in
		// applyMainMuscleFilterToView.
		mAbdominalsView.setOnClickListener(mainMuscleClickListener);
		mAbductorsView.setOnClickListener(mainMuscleClickListener);
		mAdductorsView.setOnClickListener(mainMuscleClickListener);
		mBicepsView.setOnClickListener(mainMuscleClickListener);
		mCalvesView.setOnClickListener(mainMuscleClickListener);
		mChestView.setOnClickListener(mainMuscleClickListener);
		mForearmsView.setOnClickListener(mainMuscleClickListener);
		mGlutesView.setOnClickListener(mainMuscleClickListener);
		mHamstringsView.setOnClickListener(mainMuscleClickListener);
		mLatsView.setOnClickListener(mainMuscleClickListener);
		mLowerBackView.setOnClickListener(mainMuscleClickListener);
		mMiddleBackView.setOnClickListener(mainMuscleClickListener);
		mNeckView.setOnClickListener(mainMuscleClickListener);
		mQuadricepsView.setOnClickListener(mainMuscleClickListener);
		mShouldersView.setOnClickListener(mainMuscleClickListener);
		mTrapsView.setOnClickListener(mainMuscleClickListener);
		mTricepsView.setOnClickListener(mainMuscleClickListener);
		mOtherMainMuscleTargetedView.setOnClickListener(mainMuscleClickListener);

		// Same select-all or clear-all switch as the rating label, driven by
		// mMainMuscleTargetedSelectAll.
		mMainMuscleTargetedSelectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMainMuscleTargetedSelectAll) {
					applySelectAllMainMuscleFilter(getActivity());

				} else {
					applyDeSelectAllMainMuscleFilter(getActivity());

				}
			}
		});

		// Equipment type listeners
		final EquipmentTypeClickLstener equipmentTypeClickListener = new EquipmentTypeClickLstener();
		// Each of the 13 equipment boxes shares one listener, matching the 13 names in
		// applyEquipmentTypeFilterToView.
		mBandsView.setOnClickListener(equipmentTypeClickListener);
		mBarbellView.setOnClickListener(equipmentTypeClickListener);
		mBodyOnlyView.setOnClickListener(equipmentTypeClickListener);
		mCableView.setOnClickListener(equipmentTypeClickListener);
		mDumbbellView.setOnClickListener(equipmentTypeClickListener);
		mEzCurlBarView.setOnClickListener(equipmentTypeClickListener);
		mExerciseBallView.setOnClickListener(equipmentTypeClickListener);
		mFoamRollView.setOnClickListener(equipmentTypeClickListener);
		mKettlebellsView.setOnClickListener(equipmentTypeClickListener);
		mMachineView.setOnClickListener(equipmentTypeClickListener);
		mMedicineBallView.setOnClickListener(equipmentTypeClickListener);
		mNoneView.setOnClickListener(equipmentTypeClickListener);
		mOtherEquipmentTypeView.setOnClickListener(equipmentTypeClickListener);

		// Select-all or clear-all for equipment, according to mEquipmentTypeSelectAll.
		mEquipmentTypeSelectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mEquipmentTypeSelectAll) {
					applySelectAllEquipmentTypeFilter(getActivity());

				} else {
					applyDeSelectAllEquipmentTypeFilter(getActivity());

				}
			}
		});

		// Mechanics type listeners
		final MechanicsTypeClickLstener mechanicsTypeClickListener = new MechanicsTypeClickLstener();
		// Each of the 3 mechanics boxes shares one listener.
		mCompoundView.setOnClickListener(mechanicsTypeClickListener);
		mIsolationView.setOnClickListener(mechanicsTypeClickListener);
		mMechanicsNaView.setOnClickListener(mechanicsTypeClickListener);

		// Select-all or clear-all for mechanics, according to mMechanicsTypeSelectAll.
		mMechanicsTypeSelectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMechanicsTypeSelectAll) {
					applySelectAllMechanicsTypeFilter(getActivity());

				} else {
					applyDeSelectAllMechanicsTypeFilter(getActivity());

				}
			}
		});

		// Force type listeners
		final ForceTypeClickLstener forceTypeClickListener = new ForceTypeClickLstener();
		// Each of the 4 force boxes shares one listener.
		mPushView.setOnClickListener(forceTypeClickListener);
		mPullView.setOnClickListener(forceTypeClickListener);
		mStaticView.setOnClickListener(forceTypeClickListener);
		mForceNaView.setOnClickListener(forceTypeClickListener);

		// Select-all or clear-all for force, according to mForceTypeSelectAll.
		mForceTypeSelectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mForceTypeSelectAll) {
					applySelectAllForceTypeFilter(getActivity());

				} else {
					applyDeSelectAllForceTypeFilter(getActivity());

				}
			}
		});

		// Level type listeners
		final LevelTypeClickLstener levelTypeClickListener = new LevelTypeClickLstener();
		// Each of the 3 level boxes shares one listener.
		mBeginnerView.setOnClickListener(levelTypeClickListener);
		mExpertView.setOnClickListener(levelTypeClickListener);
		mIntermediateView.setOnClickListener(levelTypeClickListener);

		// Select-all or clear-all for level, according to mLevelTypeSelectAll.
		mLevelTypeSelectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLevelTypeSelectAll) {
					applySelectAllLevelTypeFilter(getActivity());
				} else {
					applyDeSelectAllLevelTypeFilter(getActivity());
				}
			}
		});
		// No views are filled in here; their state comes from initFilter in onResume.
		return rootView;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key change in the default preferences, including unrelated keys, triggers a full
		// re-read of every filter key and a redraw of the panel.
		initFilter(sharedPreferences);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering first and then reading means that edits made while the fragment was paused,
		// and not listening, are still picked up by initFilter.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());

		settings.registerOnSharedPreferenceChangeListener(this);
		initFilter(settings);
	}

	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());

		// While paused, commits made elsewhere do not touch these views. onResume catches up with
		// them by calling initFilter.
		settings.unregisterOnSharedPreferenceChangeListener(this);
	}

	public static boolean isExerciseFilterShown(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Same flag that initFilter reads; false when it has never been written.
		return settings.getBoolean("SHOW_EXERCISE_FILTER", false);

	}

	public static boolean isExerciseFilterApplied(Context context) {
		// A filter counts as applied when any stored set is non-empty, which makes
		// generateSearchQuery return text, or when the translated-only flag is on. Example: all
		// sets empty but SHOW_TRANSLATED_ONLY true gives true.
		return !TextUtils.isEmpty(generateSearchQuery(context)) || isShowTranslatedOnlyOptionApplied(context);

	}

	private void initFilter(SharedPreferences prefs) {
		// This single flag decides whether the panel or the collapsed header can be visible.
		final boolean show = prefs.getBoolean("SHOW_EXERCISE_FILTER", false);
		if (show) {
			// If the panel was already open, the old blurred image stays in place until the new
			// one is drawn. When the panel is just opening, the image is cleared first so no old
			// backdrop shows during the 500 ms delay.
			if (mFilterShowing) {
				generateBackground(500, false);
			} else {
				generateBackground(500, true);
			}
			// While the panel is open, the header is hidden.
			mExerciseFilterHeaderContainer.setVisibility(View.GONE);
			mExerciseFilterContainer.setVisibility(View.VISIBLE);
			mFilterShowing = true;
		} else {
			mExerciseFilterContainer.setVisibility(View.GONE);
			// When the panel is closed, the header appears only if some filter is active. With
			// nothing selected, both the panel and the header are gone.
			if (isExerciseFilterApplied(getActivity())) {
				mExerciseFilterHeaderContainer.setVisibility(View.VISIBLE);
			} else {
				mExerciseFilterHeaderContainer.setVisibility(View.GONE);
			}
			mFilterShowing = false;
		}

		// Syncs the check box with the stored flag on every refresh, since its click handler never
		// sets it.
		if (isShowTranslatedOnlyOptionApplied(getActivity())) {
			mShowTranslatedOnlyView.setChecked(true);

		} else {
			mShowTranslatedOnlyView.setChecked(false);

		}

		// Each set is parsed anew and pushed to its check boxes, which also recomputes that
		// group's select-all flag and label. A missing or empty value gives an empty set and all
		// boxes unchecked.
		mMarkedFilter = parseStringFilter(prefs.getString("MARKED_FILTER", null));
		applyMarkedFilterToView(mMarkedFilter);

		mMainMuscleFilter = parseStringFilter(prefs.getString("MAIN_MUSCLE_FILTER", null));
		applyMainMuscleFilterToView(mMainMuscleFilter);
		mEquipmentTypeFilter = parseStringFilter(prefs.getString("EQUIPMENT_TYPE_FILTER", null));
		applyEquipmentTypeFilterToView(mEquipmentTypeFilter);
		mMechanicsTypeFilter = parseStringFilter(prefs.getString("MECHANICS_TYPE_FILTER", null));
		applyMechanicsTypeFilterToView(mMechanicsTypeFilter);
		mForceTypeFilter = parseStringFilter(prefs.getString("FORCE_TYPE_FILTER", null));
		applyForceTypeFilterToView(mForceTypeFilter);
		mLevelTypeFilter = parseStringFilter(prefs.getString("LEVEL_TYPE_FILTER", null));
		applyLevelTypeFilterToView(mLevelTypeFilter);
	}

	/**
	 * Returns a new mutable HashSet in every case, which the click listeners later edit in place.
	 * Duplicates collapse, for example "#push,#pull,#push" gives {"#push","#pull"}. String.split
	 * drops only trailing empty pieces, so "a,,b" also yields an empty-string element. Null and ""
	 * both give an empty set.
	 */
	public static Set<String> parseStringFilter(String stringFilter) {
		final Set<String> result = new HashSet<String>();
		if (!TextUtils.isEmpty(stringFilter)) {
			final String[] list = stringFilter.split(",");
			for (int i = 0; i < list.length; i++) {
				result.add(list[i]);
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Writes the set as a comma-joined string. commit writes synchronously and notifies registered
	 * listeners, which is what redraws the panel after a check box tap. The five methods below
	 * differ only in their key.
	 */
	public static void applyMarkedFilter(Set<String> items, Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MARKED_FILTER", createFilterString(items));
		editor.commit();
	}

	public static void applyMainMuscleFilter(Set<String> items, Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MAIN_MUSCLE_FILTER", createFilterString(items));
		editor.commit();
	}

	public static void applyEquipmentTypeFilter(Set<String> items, Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("EQUIPMENT_TYPE_FILTER", createFilterString(items));
		editor.commit();
	}

	public static void applyMechanicsTypeFilter(Set<String> items, Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MECHANICS_TYPE_FILTER", createFilterString(items));
		editor.commit();
	}

	public static void applyForceTypeFilter(Set<String> items, Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("FORCE_TYPE_FILTER", createFilterString(items));
		editor.commit();
	}

	public static void applyLevelTypeFilter(Set<String> items, Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("LEVEL_TYPE_FILTER", createFilterString(items));
		editor.commit();
	}

	/**
	 * Stores every value of TrainerContract.Exercises.ALL_RATINGS. After the refresh, only values
	 * that match the strings known to applyMarkedFilterToView get checked and counted toward the
	 * clear-all label.
	 */
	public static void applySelectAllMarkedFilter(Context context) {
		final Set<String> set = new HashSet<String>();
		Collections.addAll(set, TrainerContract.Exercises.ALL_RATINGS);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MARKED_FILTER", createFilterString(set));
		editor.commit();
	}

	/**
	 * Same as above, using TrainerContract.Exercises.ALL_MAIN_MUSCULES for MAIN_MUSCLE_FILTER.
	 */
	public static void applySelectAllMainMuscleFilter(Context context) {
		final Set<String> set = new HashSet<String>();
		Collections.addAll(set, TrainerContract.Exercises.ALL_MAIN_MUSCULES);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MAIN_MUSCLE_FILTER", createFilterString(set));
		editor.commit();
	}

	/**
	 * Same pattern, using ALL_EQUIPMENT_TYPES.
	 */
	public static void applySelectAllEquipmentTypeFilter(Context context) {
		final Set<String> set = new HashSet<String>();
		Collections.addAll(set, TrainerContract.Exercises.ALL_EQUIPMENT_TYPES);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("EQUIPMENT_TYPE_FILTER", createFilterString(set));
		editor.commit();
	}

	/**
	 * Same pattern, using ALL_MECHANIC_TYPES.
	 */
	public static void applySelectAllMechanicsTypeFilter(Context context) {
		final Set<String> set = new HashSet<String>();
		Collections.addAll(set, TrainerContract.Exercises.ALL_MECHANIC_TYPES);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MECHANICS_TYPE_FILTER", createFilterString(set));
		editor.commit();
	}

	/**
	 * Same pattern, using ALL_FORCE_TYPES.
	 */
	public static void applySelectAllForceTypeFilter(Context context) {
		final Set<String> set = new HashSet<String>();
		Collections.addAll(set, TrainerContract.Exercises.ALL_FORCE_TYPES);

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("FORCE_TYPE_FILTER", createFilterString(set));
		editor.commit();
	}

	/**
	 * Same pattern, using ALL_LEVELS.
	 */
	public static void applySelectAllLevelTypeFilter(Context context) {
		final Set<String> set = new HashSet<String>();
		Collections.addAll(set, TrainerContract.Exercises.ALL_LEVELS);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("LEVEL_TYPE_FILTER", createFilterString(set));
		editor.commit();
	}

	/**
	 * Stores "" rather than removing the key. parseStringFilter and applyFilterStringToQuery treat
	 * "" like a missing key, so the group adds nothing to the query. The five methods below do the
	 * same for their keys.
	 */
	public static void applyDeSelectAllMarkedeFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MARKED_FILTER", "");
		editor.commit();
	}

	public static void applyDeSelectAllMainMuscleFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MAIN_MUSCLE_FILTER", "");
		editor.commit();
	}

	public static void applyDeSelectAllEquipmentTypeFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("EQUIPMENT_TYPE_FILTER", "");
		editor.commit();
	}

	public static void applyDeSelectAllMechanicsTypeFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MECHANICS_TYPE_FILTER", "");
		editor.commit();
	}

	public static void applyDeSelectAllForceTypeFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("FORCE_TYPE_FILTER", "");
		editor.commit();
	}

	public static void applyDeSelectAllLevelTypeFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("LEVEL_TYPE_FILTER", "");
		editor.commit();
	}

	/**
	 * Clears all six sets and the translated flag in one commit but leaves SHOW_EXERCISE_FILTER
	 * alone, so an open panel stays open with everything unchecked.
	 */
	public static void applyDeSelectAllFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("MARKED_FILTER", "");
		editor.putString("MAIN_MUSCLE_FILTER", "");
		editor.putString("EQUIPMENT_TYPE_FILTER", "");
		editor.putString("MECHANICS_TYPE_FILTER", "");
		editor.putString("FORCE_TYPE_FILTER", "");
		editor.putString("LEVEL_TYPE_FILTER", "");
		editor.putBoolean("SHOW_TRANSLATED_ONLY", false);
		editor.commit();
	}

	public static String createFilterString(Set<String> items) {
		// Adds a comma only once result is non-empty, so there is no leading or trailing
		// separator. HashSet order is unspecified, so {"#push","#pull"} may come out as
		// "#pull,#push"; parsing gives the same set either way. An empty set gives "".
		String result = "";
		for (String item : items) {

			if (!TextUtils.isEmpty(result)) {
				result += ",";
			}
			result += item;
		}
		return result;
	}

	/**
	 * Only records the wish to show the panel. A resumed fragment reacts through its callback;
	 * otherwise the next onResume applies it.
	 */
	public static void showExerciseFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SHOW_EXERCISE_FILTER", true);
		editor.commit();

	}

	/**
	 * Counterpart of showExerciseFilter; the selected filters are not touched.
	 */
	public static void hideExerciseFilter(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SHOW_EXERCISE_FILTER", false);
		editor.commit();

	}

	private void applyMainMuscleFilterToView(Set<String> filter) {

		// Unchecks all 18 boxes first so that values no longer in the set lose their mark. The
		// loop below then only needs to check.
		mAbdominalsView.setChecked(false);
		mAbductorsView.setChecked(false);
		mAdductorsView.setChecked(false);
		mBicepsView.setChecked(false);
		mCalvesView.setChecked(false);
		mChestView.setChecked(false);
		mForearmsView.setChecked(false);
		mGlutesView.setChecked(false);
		mHamstringsView.setChecked(false);
		mLatsView.setChecked(false);
		mLowerBackView.setChecked(false);
		mMiddleBackView.setChecked(false);
		mNeckView.setChecked(false);
		mQuadricepsView.setChecked(false);
		mShouldersView.setChecked(false);
		mTrapsView.setChecked(false);
		mTricepsView.setChecked(false);
		mOtherMainMuscleTargetedView.setChecked(false);

		// Counts only recognised values and matches them exactly, case included. Unknown strings
		// are ignored and do not count.
		int counter = 0;
		for (String item : filter) {
			if ("#abdominals".equals(item)) {
				mAbdominalsView.setChecked(true);
				counter++;
			} else if ("#abductors".equals(item)) {
				mAbductorsView.setChecked(true);
				counter++;
			} else if ("#adductors".equals(item)) {
				mAdductorsView.setChecked(true);
				counter++;
			} else if ("#biceps".equals(item)) {
				mBicepsView.setChecked(true);
				counter++;
			} else if ("#calves".equals(item)) {
				mCalvesView.setChecked(true);
				counter++;
			} else if ("#chest".equals(item)) {
				mChestView.setChecked(true);
				counter++;
			} else if ("#forearms".equals(item)) {
				mForearmsView.setChecked(true);
				counter++;
			} else if ("#glutes".equals(item)) {
				mGlutesView.setChecked(true);
				counter++;
			} else if ("#hamstrings".equals(item)) {
				mHamstringsView.setChecked(true);
				counter++;
			} else if ("#lower_back".equals(item)) {
				mLowerBackView.setChecked(true);
				counter++;
			} else if ("#lats".equals(item)) {
				mLatsView.setChecked(true);
				counter++;
			} else if ("#middle_back".equals(item)) {
				mMiddleBackView.setChecked(true);
				counter++;
			} else if ("#neck".equals(item)) {
				mNeckView.setChecked(true);
				counter++;
			} else if ("#quadriceps".equals(item)) {
				mQuadricepsView.setChecked(true);
				counter++;
			} else if ("#shoulders".equals(item)) {
				mShouldersView.setChecked(true);
				counter++;
			} else if ("#traps".equals(item)) {
				mTrapsView.setChecked(true);
				counter++;
			} else if ("#triceps".equals(item)) {
				mTricepsView.setChecked(true);
				counter++;
			} else if ("#other".equals(item)) {
				mOtherMainMuscleTargetedView.setChecked(true);
				counter++;
			}
		}
		// Example: 17 of 18 recognised gives 17, below 18, so the label offers select-all. All 18
		// switch it to clear-all.
		if (counter < 18) {
			mMainMuscleTargetedSelectAll = true;
			mMainMuscleTargetedSelectionView.setText(R.string.exercise_filters_select_all);
		} else {
			mMainMuscleTargetedSelectAll = false;
			mMainMuscleTargetedSelectionView.setText(R.string.exercise_filters_de_select_all);
		}

	}

	/**
	 * Ratings are stored as the decimal strings "0", "1" and "2", produced by Integer.toString
	 * here and in MarkedClickLstener.
	 */
	private void applyMarkedFilterToView(Set<String> filter) {

		mMarkedNotImportantView.setChecked(false);
		mMarkedHalfImportantView.setChecked(false);
		mMarkedImportantView.setChecked(false);

		int counter = 0;
		for (String item : filter) {
			if (Integer.toString(0).equals(item)) {
				mMarkedNotImportantView.setChecked(true);
				counter++;
			} else if (Integer.toString(1).equals(item)) {
				mMarkedHalfImportantView.setChecked(true);
				counter++;
			} else if (Integer.toString(2).equals(item)) {
				mMarkedImportantView.setChecked(true);
				counter++;
			}
		}
		// Three rating boxes exist, so 3 matches means the group is fully selected.
		if (counter < 3) {
			mMarkedSelectAll = true;
			mMarkedSelectionView.setText(R.string.exercise_filters_select_all);
		} else {
			mMarkedSelectAll = false;
			mMarkedSelectionView.setText(R.string.exercise_filters_de_select_all);
		}

	}

	private void applyEquipmentTypeFilterToView(Set<String> filter) {
		// Reset all 13 boxes before checking the ones present in the set.
		mBandsView.setChecked(false);
		mBarbellView.setChecked(false);
		mBodyOnlyView.setChecked(false);
		mCableView.setChecked(false);
		mDumbbellView.setChecked(false);
		mEzCurlBarView.setChecked(false);
		mExerciseBallView.setChecked(false);
		mFoamRollView.setChecked(false);
		mKettlebellsView.setChecked(false);
		mMachineView.setChecked(false);
		mMedicineBallView.setChecked(false);
		mNoneView.setChecked(false);
		mOtherEquipmentTypeView.setChecked(false);

		int counter = 0;
		for (String item : filter) {
			if ("#bands".equals(item)) {
				mBandsView.setChecked(true);
				counter++;
			} else if ("#barbell".equals(item)) {
				mBarbellView.setChecked(true);
				counter++;
			} else if ("#body_only".equals(item)) {
				mBodyOnlyView.setChecked(true);
				counter++;
			} else if ("#cable".equals(item)) {
				mCableView.setChecked(true);
				counter++;
			} else if ("#dumbbell".equals(item)) {
				mDumbbellView.setChecked(true);
				counter++;
			} else if ("#e-z_curl_bar".equals(item)) {
				mEzCurlBarView.setChecked(true);
				counter++;
			} else if ("#exercise_ball".equals(item)) {
				mExerciseBallView.setChecked(true);
				counter++;
			} else if ("#foam_roll".equals(item)) {
				mFoamRollView.setChecked(true);
				counter++;
			} else if ("#kettlebells".equals(item)) {
				mKettlebellsView.setChecked(true);
				counter++;
			} else if ("#machine".equals(item)) {
				mMachineView.setChecked(true);
				counter++;
			} else if ("#medicine_ball".equals(item)) {
				mMedicineBallView.setChecked(true);
				counter++;
			} else if ("#none".equals(item)) {
				mNoneView.setChecked(true);
				counter++;
			} else if ("#other".equals(item)) {
				mOtherEquipmentTypeView.setChecked(true);
				counter++;
			}
		}
		// 13 equipment options; fewer matches keep the select-all label.
		if (counter < 13) {
			mEquipmentTypeSelectAll = true;
			mEquipmentTypeSelectionView.setText(R.string.exercise_filters_select_all);
		} else {
			mEquipmentTypeSelectAll = false;
			mEquipmentTypeSelectionView.setText(R.string.exercise_filters_de_select_all);
		}

	}

	/**
	 * "#n/a" also appears in the force group, but each group reads its own set and key, so the two
	 * never mix.
	 */
	private void applyMechanicsTypeFilterToView(Set<String> filter) {
		mCompoundView.setChecked(false);
		mIsolationView.setChecked(false);
		mMechanicsNaView.setChecked(false);

		int counter = 0;
		for (String item : filter) {
			if ("#compound".equals(item)) {
				mCompoundView.setChecked(true);
				counter++;
			} else if ("#isolation".equals(item)) {
				mIsolationView.setChecked(true);
				counter++;
			} else if ("#n/a".equals(item)) {
				mMechanicsNaView.setChecked(true);
				counter++;
			}
		}
		// All 3 mechanics options checked switches the label to clear-all.
		if (counter < 3) {
			mMechanicsTypeSelectAll = true;
			mMechanicsTypeSelectionView.setText(R.string.exercise_filters_select_all);
		} else {
			mMechanicsTypeSelectAll = false;
			mMechanicsTypeSelectionView.setText(R.string.exercise_filters_de_select_all);
		}

	}

	private void applyForceTypeFilterToView(Set<String> filter) {
		mPushView.setChecked(false);
		mPullView.setChecked(false);
		mStaticView.setChecked(false);
		mForceNaView.setChecked(false);

		int counter = 0;
		for (String item : filter) {
			if ("#push".equals(item)) {
				mPushView.setChecked(true);
				counter++;
			} else if ("#pull".equals(item)) {
				mPullView.setChecked(true);
				counter++;
			} else if ("#static".equals(item)) {
				mStaticView.setChecked(true);
				counter++;
			} else if ("#n/a".equals(item)) {
				mForceNaView.setChecked(true);
				counter++;
			}
		}
		// All 4 force options checked switches the label to clear-all.
		if (counter < 4) {
			mForceTypeSelectAll = true;
			mForceTypeSelectionView.setText(R.string.exercise_filters_select_all);
		} else {
			mForceTypeSelectAll = false;
			mForceTypeSelectionView.setText(R.string.exercise_filters_de_select_all);
		}

	}

	private void applyLevelTypeFilterToView(Set<String> filter) {
		mBeginnerView.setChecked(false);
		mExpertView.setChecked(false);
		mIntermediateView.setChecked(false);

		int counter = 0;
		for (String item : filter) {
			if ("#beginner".equals(item)) {
				mBeginnerView.setChecked(true);
				counter++;
			} else if ("#expert".equals(item)) {
				mExpertView.setChecked(true);
				counter++;
			} else if ("#intermediate".equals(item)) {
				mIntermediateView.setChecked(true);
				counter++;
			}
		}
		// All 3 levels checked switches the label to clear-all.
		if (counter < 3) {
			mLevelTypeSelectAll = true;
			mLevelTypeSelectionView.setText(R.string.exercise_filters_select_all);
		} else {
			mLevelTypeSelectAll = false;
			mLevelTypeSelectionView.setText(R.string.exercise_filters_de_select_all);
		}

	}

	/**
	 * Reads the box's checked state before the tap has any effect, because these handlers never
	 * toggle it, and flips the matching value in mMarkedFilter. The check mark changes only when
	 * the commit triggers initFilter. Example: with {"0"} stored, tapping the unchecked
	 * half-important box adds "1" and stores "0,1" or "1,0", and both boxes then show checked.
	 */
	private class MarkedClickLstener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mMarkedNotImportantView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMarkedFilter.remove(Integer.toString(0));
				} else {
					mMarkedFilter.add(Integer.toString(0));
				}
			}

			if (v == mMarkedHalfImportantView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMarkedFilter.remove(Integer.toString(1));
				} else {
					mMarkedFilter.add(Integer.toString(1));
				}
			}

			if (v == mMarkedImportantView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMarkedFilter.remove(Integer.toString(2));
				} else {
					mMarkedFilter.add(Integer.toString(2));
				}
			}

			// Persists even if no branch matched. Persisting is what fires the refresh.
			applyMarkedFilter(mMarkedFilter, getActivity());

		}
	}

	/**
	 * Uses an else-if chain, while the other listeners use separate ifs. The result is the same,
	 * since v can equal at most one field.
	 */
	private class MainMuscleClickLstener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mAbdominalsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#abdominals");
				} else {
					mMainMuscleFilter.add("#abdominals");
				}
			} else

			if (v == mAbductorsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#abductors");
				} else {
					mMainMuscleFilter.add("#abductors");
				}
			} else

			if (v == mAdductorsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#adductors");
				} else {
					mMainMuscleFilter.add("#adductors");
				}
			} else

			if (v == mBicepsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#biceps");
				} else {
					mMainMuscleFilter.add("#biceps");
				}
			} else

			if (v == mCalvesView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#calves");
				} else {
					mMainMuscleFilter.add("#calves");
				}
			} else

			if (v == mChestView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#chest");
				} else {
					mMainMuscleFilter.add("#chest");
				}
			} else

			if (v == mForearmsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#forearms");
				} else {
					mMainMuscleFilter.add("#forearms");
				}
			} else

			if (v == mGlutesView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#glutes");
				} else {
					mMainMuscleFilter.add("#glutes");
				}
			} else

			if (v == mHamstringsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#hamstrings");
				} else {
					mMainMuscleFilter.add("#hamstrings");
				}
			} else

			if (v == mLatsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#lats");
				} else {
					mMainMuscleFilter.add("#lats");
				}
			} else

			if (v == mLowerBackView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#lower_back");
				} else {
					mMainMuscleFilter.add("#lower_back");
				}
			} else

			if (v == mMiddleBackView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#middle_back");
				} else {
					mMainMuscleFilter.add("#middle_back");
				}
			} else

			if (v == mNeckView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#neck");
				} else {
					mMainMuscleFilter.add("#neck");
				}
			} else

			if (v == mQuadricepsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#quadriceps");
				} else {
					mMainMuscleFilter.add("#quadriceps");
				}
			} else

			if (v == mShouldersView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#shoulders");
				} else {
					mMainMuscleFilter.add("#shoulders");
				}
			} else

			if (v == mTrapsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#traps");
				} else {
					mMainMuscleFilter.add("#traps");
				}
			} else

			if (v == mTricepsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#triceps");
				} else {
					mMainMuscleFilter.add("#triceps");
				}
			} else

			if (v == mOtherMainMuscleTargetedView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMainMuscleFilter.remove("#other");
				} else {
					mMainMuscleFilter.add("#other");
				}

			}
			// Writing the edited set triggers initFilter, which replaces mMainMuscleFilter with a
			// parsed copy of what was just stored.
			applyMainMuscleFilter(mMainMuscleFilter, getActivity());

		}
	}

	/**
	 * Same flip-then-persist pattern over the 13 equipment values.
	 */
	private class EquipmentTypeClickLstener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mBandsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#bands");
				} else {
					mEquipmentTypeFilter.add("#bands");
				}
			}
			if (v == mBarbellView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#barbell");
				} else {
					mEquipmentTypeFilter.add("#barbell");
				}
			}
			if (v == mBodyOnlyView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#body_only");
				} else {
					mEquipmentTypeFilter.add("#body_only");
				}
			}
			if (v == mCableView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#cable");
				} else {
					mEquipmentTypeFilter.add("#cable");
				}
			}
			if (v == mDumbbellView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#dumbbell");
				} else {
					mEquipmentTypeFilter.add("#dumbbell");
				}
			}
			if (v == mEzCurlBarView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#e-z_curl_bar");
				} else {
					mEquipmentTypeFilter.add("#e-z_curl_bar");
				}
			}

			if (v == mExerciseBallView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#exercise_ball");
				} else {
					mEquipmentTypeFilter.add("#exercise_ball");
				}
			}

			if (v == mFoamRollView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#foam_roll");
				} else {
					mEquipmentTypeFilter.add("#foam_roll");
				}
			}

			if (v == mKettlebellsView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#kettlebells");
				} else {
					mEquipmentTypeFilter.add("#kettlebells");
				}
			}

			if (v == mMachineView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#machine");
				} else {
					mEquipmentTypeFilter.add("#machine");
				}
			}

			if (v == mMedicineBallView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#medicine_ball");
				} else {
					mEquipmentTypeFilter.add("#medicine_ball");
				}
			}

			if (v == mNoneView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#none");
				} else {
					mEquipmentTypeFilter.add("#none");
				}
			}

			if (v == mOtherEquipmentTypeView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mEquipmentTypeFilter.remove("#other");
				} else {
					mEquipmentTypeFilter.add("#other");
				}
			}
			// Persisting triggers the redraw of the equipment boxes and label.
			applyEquipmentTypeFilter(mEquipmentTypeFilter, getActivity());

		}
	}

	/**
	 * Same flip-then-persist pattern over the 3 mechanics values.
	 */
	private class MechanicsTypeClickLstener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mCompoundView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMechanicsTypeFilter.remove("#compound");
				} else {
					mMechanicsTypeFilter.add("#compound");
				}
			}

			if (v == mIsolationView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMechanicsTypeFilter.remove("#isolation");
				} else {
					mMechanicsTypeFilter.add("#isolation");
				}
			}

			if (v == mMechanicsNaView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mMechanicsTypeFilter.remove("#n/a");
				} else {
					mMechanicsTypeFilter.add("#n/a");
				}
			}
			applyMechanicsTypeFilter(mMechanicsTypeFilter, getActivity());

		}
	}

	/**
	 * Same flip-then-persist pattern over the 4 force values.
	 */
	private class ForceTypeClickLstener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mPushView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mForceTypeFilter.remove("#push");
				} else {
					mForceTypeFilter.add("#push");
				}
			}

			if (v == mPullView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mForceTypeFilter.remove("#pull");
				} else {
					mForceTypeFilter.add("#pull");
				}
			}

			if (v == mStaticView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mForceTypeFilter.remove("#static");
				} else {
					mForceTypeFilter.add("#static");
				}
			}

			if (v == mForceNaView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mForceTypeFilter.remove("#n/a");
				} else {
					mForceTypeFilter.add("#n/a");
				}
			}

			applyForceTypeFilter(mForceTypeFilter, getActivity());
		}
	}

	/**
	 * Same flip-then-persist pattern over the 3 level values.
	 */
	private class LevelTypeClickLstener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mBeginnerView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mLevelTypeFilter.remove("#beginner");
				} else {
					mLevelTypeFilter.add("#beginner");
				}
			}

			if (v == mExpertView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mLevelTypeFilter.remove("#expert");
				} else {
					mLevelTypeFilter.add("#expert");
				}
			}

			if (v == mIntermediateView) {
				if (((CheckedTextView) v).isChecked()) {
					// from checked to unchecked so remove

					mLevelTypeFilter.remove("#intermediate");
				} else {
					mLevelTypeFilter.add("#intermediate");
				}
			}

			applyLevelTypeFilter(mLevelTypeFilter, getActivity());
		}
	}

	/**
	 * Folds the six stored groups into one selection in fixed order: rating, main muscle,
	 * equipment, mechanics, force, level. Empty groups are skipped, and the result stays null when
	 * all are empty. Example: MARKED_FILTER "2" and LEVEL_TYPE_FILTER "#beginner" give
	 * "(exercise_rating='2') AND (difficulty='#beginner')".
	 */
	public static String generateSearchQuery(Context context) {
		String query = null;
		// Uses the given context directly, while the writers pass the application context. Both
		// resolve to the same default preferences file for the package.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		query = applyFilterStringToQuery(settings.getString("MARKED_FILTER", null), query, "exercise_rating");

		query = applyFilterStringToQuery(settings.getString("MAIN_MUSCLE_FILTER", null), query,
				"main_muscle_type");

		query = applyFilterStringToQuery(settings.getString("EQUIPMENT_TYPE_FILTER", null), query,
				"equipment_type");

		query = applyFilterStringToQuery(settings.getString("MECHANICS_TYPE_FILTER", null), query,
				"mechanics_type");

		query = applyFilterStringToQuery(settings.getString("FORCE_TYPE_FILTER", null), query,
				"force_type");

		query = applyFilterStringToQuery(settings.getString("LEVEL_TYPE_FILTER", null), query, "difficulty");

		return query;
	}

	/**
	 * Turns one stored string into "param='v1' OR param='v2'". It wraps that in parentheses and
	 * either starts the query or appends it with " AND ". Values go in verbatim between single
	 * quotes. Example: "#push,#pull" for force_type, with an existing query q, gives q + " AND
	 * (force_type='#push' OR force_type='#pull')", with the OR order following the set.
	 */
	private static String applyFilterStringToQuery(String filterString, String query, String filterParam) {
		String filter = "";
		if (!TextUtils.isEmpty(filterString)) {
			final Set<String> filterSet = parseStringFilter(filterString);
			for (String s : filterSet) {
				if (!TextUtils.isEmpty(filter)) {
					filter += " OR ";
				}
				filter += filterParam + "='" + s + "'";
			}
		}
		// An empty or missing filterString leaves query unchanged, including when it is null.
		if (!TextUtils.isEmpty(filter)) {
			if (TextUtils.isEmpty(query)) {
				query = "(" + filter + ")";
			} else {
				query += " AND (" + filter + ")";
			}
		}
		return query;
	}

	public static boolean isShowTranslatedOnlyOptionApplied(Context context) {
		// A missing key reads as false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHOW_TRANSLATED_ONLY", false);

	}

	/**
	 * Only the translated-only check box handler calls this. Its commit fires the refresh that
	 * updates the check mark.
	 */
	private static void setShowTranslatedOnlyOption(Context context, boolean translated) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SHOW_TRANSLATED_ONLY", translated);
		editor.commit();
	}

	/**
	 * TargetApi covers the setBackground call, which the hasJellyBean branch reaches only when
	 * that check is true; otherwise setBackgroundDrawable is used.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateBackground(final int delay, boolean clearBackgroundImmediately) {

		// Removes both the image and the background color set by an earlier blur, leaving the view
		// empty until the delayed task draws again.
		if (clearBackgroundImmediately) {
			mBlurredBackgroundImageView.setImageBitmap(null);
			if (UIUtils.hasJellyBean()) {
				mBlurredBackgroundImageView.setBackground(null);
			} else {
				mBlurredBackgroundImageView.setBackgroundDrawable(null);
			}
		}
		// The Handler is bound to the calling thread's looper, which is the UI thread when called
		// from initFilter. The runnable therefore runs there after delay milliseconds, as the view
		// and drawing-cache calls need.
		Handler handler = new Handler();
		Runnable run = new Runnable() {
			@Override
			public void run() {

				try {
					// Searches the whole window hierarchy from the root view for the
					// exercises_fragment view. If it is not found, nothing is drawn and the view
					// stays as it was.
					View backView = mExerciseFilterContainer.getRootView().findViewById(R.id.exercises_fragment);
					if (backView != null) {
						// Destroying before building forces a fresh snapshot of the current
						// content rather than an earlier cached one.
						backView.setDrawingCacheEnabled(true);
						backView.destroyDrawingCache();
						backView.buildDrawingCache();
						Bitmap bitmapOriginal = backView.getDrawingCache();

						// Blur the snapshot of the view behind the filter in place
						RenderScript rs = RenderScript.create(getActivity());
						// The input wraps the snapshot bitmap, and the output has the same type.
						// U8_4 matches four 8-bit channels per pixel. Radius 8 lies within the
						// blur intrinsic's allowed range of above 0 up to 25.
						Allocation input = Allocation.createFromBitmap(rs, bitmapOriginal);
						Allocation output = Allocation.createTyped(rs, input.getType());
						ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
						script.setRadius(8);
						script.setInput(input);
						script.forEach(output);
						// Copies the blurred pixels back into the snapshot bitmap itself, so no
						// second bitmap is made. The RenderScript objects are released once the
						// copy is done.
						output.copyTo(bitmapOriginal);
						input.destroy();
						output.destroy();
						script.destroy();
						rs.destroy();
						// White shows through any transparent parts of the blurred snapshot.
						mBlurredBackgroundImageView.setBackgroundColor(getResources().getColor(android.R.color.white));
						mBlurredBackgroundImageView.setImageBitmap(bitmapOriginal);
					}
				} catch (Exception e) {
				}
			}
		};
		// Any exception during capture or blur is caught inside the runnable, so the image view
		// keeps whatever it showed before.
		handler.postDelayed(run, delay);
	}

}
