package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists a training's sets in sections by exercise and group and reloads when sets, exercises or
 * the player repetition change.
 */
public class SetsListFragment extends SafeRemoveListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = LogUtils.makeLogTag(SetsListFragment.class);
	private Set<String> mSelectedSets = new HashSet<String>();
	private View fabView;
	private boolean mGenderFemale = false;
	private SetListCallback mSetListCallback;
	private SetsSectionedListAdapter mAdapter;
	private Uri mSetsUri;
	private String mTrainingProgramUnit = null;
	private boolean mEmptyTraining = true;
	private boolean mPutExerciseToStart = false;
	private boolean mHideMenu;
	private MenuItem pasteMenuItem;
	private MenuItem addMenuItem;
	private ActionMode mActionMode;
	private SparseArray<String> mLongClickedItemData;
	private MyRepetitionsAdapter mRepetitionsAdapter;
	private String mScrollToId;
	private String mSelectedId;
	private View mSelectedView;
	private boolean mShowSelectedItems;
	private String mTrainingGroupId;
	private String mTrainingRepetitionId;

	// Reloads the sets list whenever the observed content changes
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// The observer can fire after the fragment is detached, when there is no loader
			// manager to use.
			if (getActivity() != null) {
				Loader<Cursor> loader = getLoaderManager().getLoader(0);
				if (loader != null) {
					loader.forceLoad();
				}
			}
		}
	};

	/**
	 * Per-set data for grouped sets: place within the group, the group's alternating marking, and
	 * whether the set opens the group.
	 */
	private static class MarkedSets {
		int setScreenNumber;
		boolean marked;
		boolean firstInGroup;

		public MarkedSets(int pSetScreenNumber, boolean pMarked, boolean pFirstInGroup) {
			setScreenNumber = pSetScreenNumber;
			marked = pMarked;
			firstInGroup = pFirstInGroup;
		}
	}

	public static interface SetListCallback {
		public void onExerciseSelected(String setId);

		public void onExerciseUnSelected();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no data URI the fragment sets up no menu, adapter or callback.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mSetsUri = intent.getData();
		if (mSetsUri != null) {
			mHideMenu = intent.getBooleanExtra("com.aldevia.extra.HIDE_MENU", false);
			mShowSelectedItems = intent.getBooleanExtra("com.aldevia.extra.SHOW_SELECTED_ITEMS", false);
			setHasOptionsMenu(true);
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("SELECTED_ID")) {
					mSelectedId = savedInstanceState.getString("SELECTED_ID");
				}
			}
			SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			mTrainingRepetitionId = settings.getString("PLAYER_REPETITION", null);
			// The list first scrolls to the saved player repetition; the target is cleared once
			// that scroll happens.
			mScrollToId = mTrainingRepetitionId;
			mRepetitionsAdapter = new MyRepetitionsAdapter(getActivity());
			mAdapter = new SetsSectionedListAdapter(getActivity(), mRepetitionsAdapter);
		}
	}

	private void showExerciseNameTopLabel(final String label) {
		mExerciseNameTopLabel.setText(label);
		mExerciseNameTopLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setFooterDividersEnabled(false);
		getListView().addHeaderView(mHeaderView, null, false);
		getListView().addFooterView(mStubView, null, false);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			private int currentFirstVisibleItem;
			private int currentVisibleItemCount;
			private int currentTotalItemCount;
			private int currentScrollState;

			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
				this.currentTotalItemCount = totalItemCount;
				// The label is shown only when rows are visible and the first visible index is
				// inside the adapter; while the header is visible it is shown empty.
				if (currentVisibleItemCount > 0 && mAdapter.getCount() > currentFirstVisibleItem) {
					if (mHeaderView.isShown()) {
						showExerciseNameTopLabel(null);
					} else {
						SetSection setSection = (SetSection) mAdapter.getItem(mAdapter.getParentSectionPositionForPosition(currentFirstVisibleItem));
						// Label format is section number over total exercises, then the title,
						// e.g. "3/7 Squats".
						showExerciseNameTopLabel(setSection.sectionLabel + "/" + mExercisesCount + " " + setSection.getTitle());
					}
				} else {
					mExerciseNameTopLabel.setVisibility(View.GONE);
				}
			}

			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				this.currentScrollState = scrollState;
				isScrollCompleted();
			}

			private void isScrollCompleted() {
				if (this.currentVisibleItemCount > 0) {
				}
			}
		});
		setListAdapter(mAdapter);
	}

	private View mHeaderView;
	private TextView mHeaderProgramNameView;
	private TextView mHeaderCycleNameView;
	private TextView mHeaderTrainingNameView;
	private View mStartTrainingButton;
	private TextView mExerciseNameTopLabel;
	private int mExercisesCount;

	private void startAddSetWorkflow(View v) {
		Uri exercisesUri = TrainerContract.Exercises.CONTENT_URI;
		final Intent intent = new Intent(Intent.ACTION_PICK, exercisesUri);
		// An empty training has no start or end to choose, so the pick is launched directly with
		// append position.
		if (mEmptyTraining) {
			mPutExerciseToStart = false;
			// The same request code serves both choices; mPutExerciseToStart records the chosen
			// position for the pending pick.
			startActivityForResult(intent, 0);
		} else {
			PopupMenu popup = new PopupMenu(getActivity(), v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.exercise_list_popup_menu, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean result = false;
					switch (item.getItemId()) {
					case R.id.add_to_beginning:
						mPutExerciseToStart = true;
						startActivityForResult(intent, 0);
						result = true;
						break;
					case R.id.add_to_end:
						mPutExerciseToStart = false;
						startActivityForResult(intent, 0);
						result = true;
						break;
					default:
						LogUtils.LOGW(TAG, "Unknown action taken");
						break;
					}
					return result;
				}
			});
			popup.show();
		}
	}

	@Override
	protected View generateLayout(final LayoutInflater inflater) {
		mHeaderView = inflater.inflate(R.layout.fragment_sets_header, null);
		mStartTrainingButton = mHeaderView.findViewById(R.id.start_training);
		mStartTrainingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
				// Without a training id in the URI the button does nothing.
				if (!TextUtils.isEmpty(trainingId)) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					final String playerRepetitionId = settings.getString("PLAYER_REPETITION", null);
					// A saved repetition is resumed only if it belongs to this training's sets;
					// otherwise the training starts with no repetition.
					if (playerRepetitionId != null) {
						final AsyncQueryHandler assList = new AsyncQueryHandler(getActivity().getContentResolver()) {
							@Override
							protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
								super.onQueryComplete(token, cookie, cursor);
								String id;
								boolean found = false;
								// The cursor is closed on every path, and found stops a second
								// start after a match.
								if (cursor.moveToFirst()) {
									while (!cursor.isAfterLast()) {
										id = cursor.getString(0);
										if (playerRepetitionId.equals(id)) {
											checkAndStartStraining(getActivity(), trainingId, playerRepetitionId);
											found = true;
											break;
										}
										cursor.moveToNext();
									}
								}
								cursor.close();
								if (!found) {
									checkAndStartStraining(getActivity(), trainingId, null);
								}
							};

						};
						// Only set_repetition_id is projected, so column 0 is the repetition id.
						assList.startQuery(-1, null, TrainerContract.Trainings.buildTrainingSetsUri(trainingId), new String[] { "set_repetition_id" }, null, null, null);
					} else {
						checkAndStartStraining(getActivity(), trainingId, null);
					}
				}
			}
		});
		mHeaderProgramNameView = (TextView) mHeaderView.findViewById(R.id.program_name);
		mHeaderCycleNameView = (TextView) mHeaderView.findViewById(R.id.cycle_name);
		mHeaderTrainingNameView = (TextView) mHeaderView.findViewById(R.id.training_name);
		View frag = inflater.inflate(R.layout.layout_header_fragment, null);
		mExerciseNameTopLabel = (TextView) frag.findViewById(R.id.ExerciseNameTopLabel);
		mExerciseNameTopLabel.setVisibility(View.GONE);
		fabView = frag.findViewById(R.id.fab);
		fabView.setVisibility(View.GONE);
		fabView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddSetWorkflow(fabView);
			}
		});
		return frag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mSetsUri != null) {
			if (getActivity() instanceof SetListCallback) {
				mSetListCallback = (SetListCallback) getActivity();
			}
		}
	}

	/**
	 * The sets loader is restarted only after the header query finds the training row; with no
	 * training id or no row, the list is not reloaded here.
	 */
	private void reinitData() {
		final String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
		AsyncQueryHandler sets = new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				if (cursor.moveToFirst()) {
					mTrainingProgramUnit = cursor.getString(0);
					mHeaderProgramNameView.setText(cursor.getString(1));
					mHeaderCycleNameView.setText(cursor.getString(2));
					mHeaderTrainingNameView.setText(cursor.getString(3));
					// The query result can arrive after the fragment is detached, when the loader
					// manager must not be used.
					if (isAdded()) {
						getLoaderManager().restartLoader(0, null, SetsListFragment.this);
					}
				}
				cursor.close();
			}
		};
		if (trainingId != null) {
			sets.startQuery(-1, null, TrainerContract.Trainings.buildTrainingsAllDataUri(), new String[] { "program_weight_unit", "program_name", "cycle_name", "training_name" }, "training_id=?", new String[] { trainingId }, null);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A new player repetition only changes row marking, so the existing loader is forced to
		// reload.
		if ("PLAYER_REPETITION".equals(key)) {
			if (getActivity() != null) {
				Loader<Cursor> loader = getLoaderManager().getLoader(0);
				if (loader != null) {
					loader.forceLoad();
				}
			}
		} else if ("COPY_MODE".equals(key)) {
			// Paste is shown only while an exercise or a set is in the copy buffer, the same rule
			// as when the menu is built.
			if (UIUtils.CopyFunctions.isExerciseInBuffer() || UIUtils.CopyFunctions.isSetInBuffer()) {
				pasteMenuItem.setVisible(true);
			} else {
				pasteMenuItem.setVisible(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// These registrations last from resume to pause; descendant URIs also notify, and one
		// unregister removes the observer from both URIs.
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		getActivity().getContentResolver().registerContentObserver(TrainerContract.TrainingSets.CONTENT_URI, true, mObserver);
		getActivity().getContentResolver().registerContentObserver(TrainerContract.Exercises.CONTENT_URI, true, mObserver);
		reinitData();
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The flag is committed before the dialog, so the help appears only once.
		if (!settings.getBoolean("SETS_LIST_HELP_SHOWN", false)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("SETS_LIST_HELP_SHOWN", true).commit();
			showHelpDialog();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate to restore the selection.
		outState.putString("SELECTED_ID", mSelectedId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// The grouping loop relies on this order, so rows of one exercise or group must be
		// adjacent.
		return new CursorLoader(getActivity(), mSetsUri, SetsQuery.PROJECTION, null, null, "repetition_order_weight ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (getActivity() == null) {
			return;
		}

		if (UIUtils.isGenderFemale(getActivity())) {
			mGenderFemale = true;
		} else {
			mGenderFemale = false;
		}
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		mTrainingRepetitionId = settings.getString("PLAYER_REPETITION", null);
		mEmptyTraining = true;
		List<SetSection> sections = new ArrayList<SetSection>();
		Map<String, MarkedSets> markedSets = new HashMap<String, MarkedSets>();
		Map<String, String> setsLabels = new HashMap<String, String>();
		// On an empty cursor isAfterLast is already true, so the loop is skipped and
		// mEmptyTraining stays true.
		cursor.moveToFirst();
		String prevExecutionTechnic = null;
		String prevGroupId = null;
		boolean startSection = false;
		boolean markedGroup = false;
		SetSection setSection = null;
		String id;
		String exerciseName;
		String firstRepetitionId;
		String muscleTargeted;
		String equipmentType;
		int rating;
		String groupId;
		boolean repetitionsSupported;
		long orderWeight;
		int groupCount = 0;
		int setCount = 0;
		int firstNewPosition = -1;
		String previousExerciseId = null;
		boolean isTotallyRemoved = false;
		boolean isClick = false;
		// The keys of mLongClickedItemData match the cursor column indexes read below (0 id, 1
		// first repetition, 2 exercise, 19 equipment, 29 repetitions flag, 33 group); 52 and 53
		// hold the section's order weight bounds.
		if (mLongClickedItemData != null && mActionMode != null && TextUtils.isEmpty(mLongClickedItemData.get(13))) {
			isClick = true;
		}
		mExercisesCount = 0;
		String exerciseId;
		String exerciseUserName;
		String imagesSmall;
		String imagesSmall2;
		String executionTechnic;
		String temp;
		while (!cursor.isAfterLast()) {
			id = cursor.getString(0);
			exerciseId = cursor.getString(2);
			exerciseUserName = cursor.getString(4);
			exerciseName = cursor.getString(3);
			if (!TextUtils.isEmpty(exerciseUserName)) {
				exerciseName = exerciseUserName;
			}
			firstRepetitionId = cursor.getString(1);
			imagesSmall = cursor.getString(21);
			imagesSmall2 = cursor.getString(22);
			muscleTargeted = cursor.getString(18);
			equipmentType = cursor.getString(19);
			rating = cursor.getInt(20);
			groupId = cursor.getString(33);
			executionTechnic = cursor.getString(50);
			if (firstRepetitionId.equals(mTrainingRepetitionId)) {
				mTrainingGroupId = groupId;
			}
			repetitionsSupported = (cursor.getInt(29) == 1);
			startSection = false;
			orderWeight = cursor.getLong(11);
			// A change to a non-empty group id opens a group section, flips markedGroup so
			// neighbouring groups alternate, restarts the in-group numbering and counts the whole
			// group as one exercise.
			if (!TextUtils.isEmpty(groupId) && !groupId.equals(prevGroupId)) {
				startSection = true;
				// Consecutive groups alternate their marking
				if (markedGroup) {
					markedGroup = false;
				} else {
					markedGroup = true;
				}
				groupCount = 0;
				mExercisesCount++;
			} else if (TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(exerciseId) && (!exerciseId.equals(previousExerciseId) || !TextUtils.equals(executionTechnic, prevExecutionTechnic) || !TextUtils.isEmpty(prevGroupId))) {
				mExercisesCount++;
			}
			// A new section starts on a new group, on any change of exercise or technique (even
			// inside a group, without raising the count), or on leaving a group. Example with rows
			// A, A, B(g1), C(g1), A: sections A "1", B "2" (group start), C "2", A "3".
			if (startSection || (!TextUtils.isEmpty(exerciseId) && (!exerciseId.equals(previousExerciseId) || !TextUtils.equals(executionTechnic, prevExecutionTechnic))) || (TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(prevGroupId))) {
				// Both bounds start at this row's order weight; only the maximum grows as later
				// rows join the section.
				setSection = new SetSection(cursor.getPosition(), exerciseName, id, exerciseId, firstRepetitionId, imagesSmall, imagesSmall2, muscleTargeted, equipmentType, rating, repetitionsSupported, groupId, startSection, markedGroup, orderWeight, orderWeight, Integer.toString(mExercisesCount), executionTechnic);
				sections.add(setSection);
				setCount = 0;
			}
			if (setSection != null) {
				setSection.maxOrderWeight = orderWeight;
				// The section for the long-clicked item fills in missing fields and refreshes its
				// bounds; key 53 is rewritten on every row, so it ends at the section's last order
				// weight.
				if (isClick && mLongClickedItemData.get(2, "").equals(setSection.exerciseId) && mLongClickedItemData.get(1, "").equals(setSection.firstRepetitionId)) {
					isTotallyRemoved = true;
					if (TextUtils.isEmpty(mLongClickedItemData.get(0))) {
						mLongClickedItemData.put(0, setSection.sectionId);
					}
					if (TextUtils.isEmpty(mLongClickedItemData.get(19))) {
						mLongClickedItemData.put(19, setSection.equipmentType);
					}
					if (TextUtils.isEmpty(mLongClickedItemData.get(29))) {
						mLongClickedItemData.put(29, Boolean.toString(setSection.repetitionsSupported));
					}
					mLongClickedItemData.put(52, Long.toString(setSection.minOrderWeight));
					mLongClickedItemData.put(53, Long.toString(setSection.maxOrderWeight));
				}
			}
			previousExerciseId = exerciseId;
			prevGroupId = groupId;
			prevExecutionTechnic = executionTechnic;
			// The first repetition id keys the marked-set and label maps.
			temp = cursor.getString(1);
			if (mScrollToId != null && mScrollToId.equals(temp)) {
				firstNewPosition = cursor.getPosition();
			}
			// Grouped sets keep their 1-based place in the group and get no label; ungrouped sets
			// are numbered 1, 2, ... within their section.
			if (!TextUtils.isEmpty(groupId)) {
				groupCount++;
				markedSets.put(temp, new MarkedSets(groupCount, markedGroup, startSection));
				setsLabels.put(temp, null);
			} else {
				setCount++;
				setsLabels.put(temp, Integer.toString(setCount));
			}
			mEmptyTraining = false;
			cursor.moveToNext();
		}
		if (isClick) {
			// If the long-clicked ungrouped item is gone after the reload, the action mode is
			// closed and its data dropped.
			if (!isTotallyRemoved && TextUtils.isEmpty(mLongClickedItemData.get(33, ""))) {
				mLongClickedItemData = null;
				mActionMode.finish();
			}
		}

		mRepetitionsAdapter.setMarkedSets(markedSets);
		mRepetitionsAdapter.setSetsLabels(setsLabels);
		mRepetitionsAdapter.changeCursor(cursor);
		SetSection[] dummy = new SetSection[sections.size()];
		mAdapter.setSections(sections.toArray(dummy));
		if (firstNewPosition != -1) {
			// The cursor row is converted to a list position that counts section headers, and
			// offset by the action bar height so it is not hidden under it. Clearing mScrollToId
			// keeps later reloads from jumping.
			firstNewPosition = mAdapter.positionToSectionedPosition(firstNewPosition);
			getListView().setSelectionFromTop(firstNewPosition, getResources().getDimensionPixelSize(R.dimen.actionbar_height));
			mScrollToId = null;
		}
		// The top label is refreshed here because a reload does not necessarily trigger onScroll.
		int position = getListView().getFirstVisiblePosition();
		if (mAdapter.getCount() > position) {
			SetSection section = (SetSection) mAdapter.getItem(mAdapter.getParentSectionPositionForPosition(position));
			showExerciseNameTopLabel(section.sectionLabel + "/" + mExercisesCount + " " + section.getTitle());
		} else {
			mExerciseNameTopLabel.setVisibility(View.GONE);
		}
		showHideFab();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!mHideMenu) {
			inflater.inflate(R.menu.sets_list_menu, menu);
			pasteMenuItem = menu.findItem(R.id.paste);
			if (!UIUtils.CopyFunctions.isExerciseInBuffer() && !UIUtils.CopyFunctions.isSetInBuffer()) {
				pasteMenuItem.setVisible(false);
			}
			addMenuItem = menu.findItem(R.id.add_exercise);
			showHideFab();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void showHelpDialog() {
		UIUtils.showHelpAlertDialog(getActivity(), R.string.sets_help_title, R.string.sets_help_text);
	}
}
