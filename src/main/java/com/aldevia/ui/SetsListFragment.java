/*
 * Shows the sets of one training as a list grouped into exercise sections, and lets the user
 * reorder, group, copy, edit, add or remove them. Loader 0 reads the training's sets URI in
 * order-weight order. onLoadFinished walks that cursor once to build SetSection headers, per-set
 * labels and group markings, which it hands to MyRepetitionsAdapter and the
 * SetsSectionedListAdapter that wraps it. Taps and long clicks open one of several action modes;
 * their callbacks read the chosen row's data from mLongClickedItemData, a SparseArray keyed by
 * SetsQuery column index, and start dialogs or AsyncTasks that write through batched
 * ContentProvider operations. A content observer and a preference listener, registered from
 * onResume to onPause, force the loader to reload, so every write shows up as a fresh pass of
 * onLoadFinished.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.aldevia.R;
import com.aldevia.io.ProgramsHandler;
import com.aldevia.io.model.TrainingSet;
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.phone.EditTrainingExerciseActivity;
import com.aldevia.ui.phone.EditTrainingSupersetActivity;
import com.aldevia.ui.widget.BaseSectionedListAdapter;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.CheckUnplannedSetsInExerciseTask;
import com.aldevia.util.CopyExerciseTask;
import com.aldevia.util.EditSetTask;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;
import com.aldevia.util.UpdateStatisticTask;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends SafeRemoveListFragment, which supplies the generateLayout hook and the undo overlay that
 * RemoveExerciseTask shows. The fragment also listens for preference changes and takes the
 * callbacks of loader id 0, the only loader it uses.
 */
public class SetsListFragment extends SafeRemoveListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = LogUtils.makeLogTag(SetsListFragment.class);
	/**
	 * Repetition ids checked in the multiple-set action mode. doAction clears it when no action
	 * mode is open, and SetsActionModeCallback clears it when an exercise action mode starts, so
	 * ids from an earlier selection do not carry over.
	 */
	private Set<String> mSelectedSets = new HashSet<String>();
	/**
	 * Floating add button created in generateLayout. showHideFab shows it only while no training
	 * is running and no action mode is open.
	 */
	private View fabView;
	/**
	 * Chooses images_small_2 over images_small in buildUiFromSection. It is recomputed at the
	 * start of every load.
	 */
	private boolean mGenderFemale = false;
	/**
	 * Host activity, set in onActivityCreated only if it implements SetListCallback. The row click
	 * in selection mode and ShowExerciseDetailClickListener both call it, so those paths need a
	 * host that implements the interface.
	 */
	private SetListCallback mSetListCallback;
	/**
	 * Adapter given to the list. It wraps mRepetitionsAdapter and inserts one SetSection header
	 * above each exercise run or group member.
	 */
	private SetsSectionedListAdapter mAdapter;
	/**
	 * Training sets URI from the fragment arguments. When it is null, onCreate skips the rest of
	 * its setup, so the adapters and the options menu are never created.
	 */
	private Uri mSetsUri;
	/**
	 * Program weight unit, compared with "metric" and "imperial" in initRepetitionItem. reinitData
	 * fills it before it restarts the loader.
	 */
	private String mTrainingProgramUnit = null;
	/**
	 * Stays true until a load sees at least one row. startAddSetWorkflow skips the
	 * beginning-or-end popup while it is true.
	 */
	private boolean mEmptyTraining = true;
	/**
	 * Written just before the exercise picker starts and read back in onActivityResult, because
	 * the choice made in the popup must survive the trip through the picker activity.
	 */
	private boolean mPutExerciseToStart = false;
	/**
	 * Comes from the HIDE_MENU extra. When it is true the options menu is never inflated, so
	 * pasteMenuItem and addMenuItem stay null.
	 */
	private boolean mHideMenu;
	/**
	 * Both items stay null until onCreateOptionsMenu runs with mHideMenu false, which is why every
	 * use checks them first.
	 */
	private MenuItem pasteMenuItem;
	private MenuItem addMenuItem;
	/**
	 * The one contextual action mode currently open, of any of the four callback types in this
	 * class. Each callback's onDestroyActionMode sets it back to null. bindView and
	 * buildUiFromSection treat a non-null value as editing in progress.
	 */
	private ActionMode mActionMode;
	/**
	 * Data of the item that opened the current action mode. Keys 0 to 50 are SetsQuery column
	 * indices, for example 1 is the repetition id, 2 the exercise id and 33 the group id. Extra
	 * keys 52 and 53 hold the section's minimum and maximum order weight, and key 54 holds "true"
	 * for group-results mode. Null when nothing is selected.
	 */
	private SparseArray<String> mLongClickedItemData;
	/**
	 * Row adapter over the loader cursor. onLoadFinished replaces its cursor and its label and
	 * marking maps on every load.
	 */
	private MyRepetitionsAdapter mRepetitionsAdapter;
	/**
	 * Repetition id that the next load scrolls to. It is volatile because InsertNewRepetitionTask
	 * writes it on a background thread while onLoadFinished reads it on the main thread. The load
	 * clears it once the scroll has been done.
	 */
	private volatile String mScrollToId;
	/**
	 * Repetition id activated in selection mode. It is saved across recreation under SELECTED_ID.
	 */
	private String mSelectedId;
	/**
	 * Touch target of the row activated in selection mode. The row click listener compares it by
	 * identity to detect a second tap on the same row.
	 */
	private View mSelectedView;
	/**
	 * Comes from the SHOW_SELECTED_ITEMS extra. Row clicks do nothing unless it is true.
	 */
	private boolean mShowSelectedItems;
	/**
	 * Group id of the row the player points at, or null. initExerciseItem uses it to paint that
	 * group's header as active.
	 */
	private String mTrainingGroupId;
	/**
	 * Repetition id stored under PLAYER_REPETITION. bindView compares each row with it to flag the
	 * current set.
	 */
	private String mTrainingRepetitionId;

	// Reloads the sets list whenever the observed content changes
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Skipped while the fragment is detached. forceLoad reloads loader 0 in place instead
			// of restarting it. The loader exists only after reinitData's header query has
			// finished, hence the null check.
			if (getActivity() != null) {
				Loader<Cursor> loader = getLoaderManager().getLoader(0);
				if (loader != null) {
					loader.forceLoad();
				}
			}
		}
	};

	/**
	 * Marking of one grouped set. setScreenNumber is its 1-based place within the group, marked
	 * alternates between consecutive groups, and firstInGroup is true for a row that opened a new
	 * group.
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

	/**
	 * Implemented by the host activity when it wants selection events. Callers pass an exercise id
	 * to onExerciseSelected.
	 */
	public static interface SetListCallback {
		public void onExerciseSelected(String setId);

		public void onExerciseUnSelected();
	}

	/**
	 * Reads the training URI and flags from the arguments and builds both adapters. Without a data
	 * URI nothing else is set up. The player's current repetition becomes the first scroll target,
	 * so the first load positions the list on the set being trained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
			mScrollToId = mTrainingRepetitionId;
			mRepetitionsAdapter = new MyRepetitionsAdapter(getActivity());
			mAdapter = new SetsSectionedListAdapter(getActivity(), mRepetitionsAdapter);
		}
	}

	/**
	 * Passing null, which happens while the list header is on screen, leaves the label visible
	 * with empty text instead of hiding it.
	 */
	private void showExerciseNameTopLabel(final String label) {
		mExerciseNameTopLabel.setText(label);
		mExerciseNameTopLabel.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the training header and a footer stub before the adapter is set, because ListView on
	 * older platform versions refuses header views added after setListAdapter. The scroll listener
	 * keeps the floating top label in step with the section that owns the first visible row.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setFooterDividersEnabled(false);
		// The header is not selectable (false) and sits at list position 0. Every list position
		// passed to mAdapter therefore has getHeaderViewsCount() subtracted first.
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
				// Runs only when rows are visible and the first visible index lies inside the
				// adapter. While the header is shown the label is blanked. Otherwise the first
				// visible row is mapped to its parent section, giving text such as "3/7 " followed
				// by the title for the third of seven exercises.
				if (currentVisibleItemCount > 0 && mAdapter.getCount() > currentFirstVisibleItem) {
					if (mHeaderView.isShown()) {
						showExerciseNameTopLabel(null);
					} else {
						SetSection setSection = (SetSection) mAdapter.getItem(mAdapter.getParentSectionPositionForPosition(currentFirstVisibleItem - getListView().getHeaderViewsCount()));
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

	/**
	 * Starts the exercise picker with request code 0, whose result onActivityResult handles. An
	 * empty training has only one place for the new exercise, so the picker opens at once and the
	 * exercise goes at the end. Otherwise a popup on the given anchor lets the user choose
	 * beginning or end first.
	 */
	private void startAddSetWorkflow(View v) {
		Uri exercisesUri = TrainerContract.Exercises.CONTENT_URI;
		final Intent intent = new Intent(Intent.ACTION_PICK, exercisesUri);
		if (mEmptyTraining) {
			mPutExerciseToStart = false;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the exercise pick of startAddSetWorkflow; mPutExerciseToStart holds
		// the place chosen there.
		if (requestCode == 0) {
			// Only a successful pick that carries an exercise URI continues. A cancelled pick or
			// missing data leaves everything unchanged.
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				final String exerciseId = TrainerContract.Exercises.getExerciseId(data.getData());
				final String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
				// Captured now because the delete callback runs later, on the thread that created
				// the handler.
				final boolean putExerciseToStart = mPutExerciseToStart;
				if (!TextUtils.isEmpty(exerciseId) && !TextUtils.isEmpty(trainingId)) {
					// The editor builds the sets in the temporary training, so rows an earlier
					// editor left there are deleted before it opens for the new exercise.
					AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
						@Override
						protected void onDeleteComplete(int token, Object cookie, int result) {
							super.onDeleteComplete(token, cookie, result);
							// The delete completes asynchronously. If the fragment was detached in
							// the meantime, getActivity() would be null, so the editor is not
							// opened.
							if (!isAdded()) {
								return;
							}
							// No set_repetition_id: the editor adds a new exercise at the chosen
							// place instead of replacing one.
							Intent intent = new Intent(getActivity(), EditTrainingExerciseActivity.class);
							intent.putExtra("parent_training_id", trainingId);
							intent.putExtra("set_exercise_id", exerciseId);
							intent.putExtra("program_weight_unit", mTrainingProgramUnit);
							if (putExerciseToStart) {
								intent.putExtra("EXERCISE_PLACE", "PUT_EXERCISE_TO_START");
							}
							startActivity(intent);
						}
					};
					// Token -1 and a null cookie: the callback ignores both and uses only the
					// captured ids. The selection removes every row of the temporary training.
					handler.startDelete(-1, null, TrainerContract.TrainingSets.CONTENT_URI, "parent_training_id=?",
							new String[] { "TEMP_TRAINING_CODE" });
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Inflates the list header (program, cycle and training names plus the start button)
	 * separately from the returned layout. onViewCreated adds that header to the list, so this
	 * method must run first. The returned view holds the floating exercise label and the add
	 * button, both hidden until a load or showHideFab shows them.
	 */
	@Override
	protected View generateLayout(final LayoutInflater inflater) {
		mHeaderView = inflater.inflate(R.layout.fragment_sets_header, null);
		mStartTrainingButton = mHeaderView.findViewById(R.id.start_training);
		mStartTrainingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start button. It resumes from the player's remembered repetition only if that
				// repetition still belongs to this training, which it checks by reading every
				// set_repetition_id of the training. Otherwise it starts with no preselected set.
				final String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
				if (!TextUtils.isEmpty(trainingId)) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					final String playerRepetitionId = settings.getString("PLAYER_REPETITION", null);
					if (playerRepetitionId != null) {
						final AsyncQueryHandler assList = new AsyncQueryHandler(getActivity().getContentResolver()) {
							@Override
							protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
								super.onQueryComplete(token, cookie, cursor);
								String id;
								boolean found = false;
								// Linear scan of the training's set ids. The first match wins, and
								// the cursor is closed on both paths before the fallback start
								// runs.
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

	/**
	 * Takes the callback from the activity only when a sets URI exists, the same guard onCreate
	 * uses.
	 */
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
	 * Queries the header texts and the program weight unit for this training, then restarts loader
	 * 0 so rows are bound with the unit already known. Without a training id nothing is queried
	 * and the loader is not started here. Called from every onResume, so each return to the screen
	 * reloads the list.
	 */
	private void reinitData() {
		final String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
		AsyncQueryHandler sets = new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				if (cursor.moveToFirst()) {
					// Indices follow the projection passed below: 0 is the unit, 1 the program
					// name, 2 the cycle name and 3 the training name.
					mTrainingProgramUnit = cursor.getString(0);
					mHeaderProgramNameView.setText(cursor.getString(1));
					mHeaderCycleNameView.setText(cursor.getString(2));
					mHeaderTrainingNameView.setText(cursor.getString(3));
					// The query completes asynchronously, so restarting the loader on a detached
					// fragment is skipped. If no training row is found, the loader is not started
					// at all.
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

	/**
	 * A PLAYER_REPETITION change moves the current-set marker, so the list reloads. A COPY_MODE
	 * change means the copy buffer changed, so the paste item follows it. The listener is
	 * registered only between onResume and onPause.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("PLAYER_REPETITION".equals(key)) {
			if (getActivity() != null) {
				Loader<Cursor> loader = getLoaderManager().getLoader(0);
				if (loader != null) {
					loader.forceLoad();
				}
			}
		} else if ("COPY_MODE".equals(key) && pasteMenuItem != null) {
			if (UIUtils.CopyFunctions.isExerciseInBuffer() || UIUtils.CopyFunctions.isSetInBuffer()) {
				pasteMenuItem.setVisible(true);
			} else {
				pasteMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * Registers the preference listener and two content observers (descendant URIs included), all
	 * of which onPause removes, then reloads header and list. The help flag is committed before
	 * the dialog shows, so the help appears only on the first visit.
	 */
	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		getActivity().getContentResolver().registerContentObserver(TrainerContract.TrainingSets.CONTENT_URI, true, mObserver);
		getActivity().getContentResolver().registerContentObserver(TrainerContract.Exercises.CONTENT_URI, true, mObserver);
		reinitData();
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		if (!settings.getBoolean("SETS_LIST_HELP_SHOWN", false)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("SETS_LIST_HELP_SHOWN", true).commit();
			showHelpDialog();
		}
	}

	/**
	 * Unregisters everything onResume registered. Changes made while paused are picked up by
	 * reinitData on the next resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * Only the selected repetition id survives recreation. Action-mode selection and expanded rows
	 * are rebuilt empty.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("SELECTED_ID", mSelectedId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads all SetsQuery columns for the training URI, sorted by repetition_order_weight.
	 * onLoadFinished builds sections from consecutive rows, so this ordering is what keeps an
	 * exercise's sets together.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		return new CursorLoader(getActivity(), mSetsUri, SetsQuery.PROJECTION, null, null, "repetition_order_weight ASC");
	}

	/**
	 * Rebuilds, in one pass over the cursor, the exercise sections, per-set labels, group
	 * markings, the exercise counter and the scroll target, then hands them to both adapters. If
	 * an exercise action mode is open, it also refreshes that section's entries in
	 * mLongClickedItemData, or ends the mode when the section has gone.
	 */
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
		// Re-read on every load because the player may have moved to another set since the last
		// one.
		mTrainingRepetitionId = settings.getString("PLAYER_REPETITION", null);
		mTrainingGroupId = null;
		mEmptyTraining = true;
		List<SetSection> sections = new ArrayList<SetSection>();
		Map<String, MarkedSets> markedSets = new HashMap<String, MarkedSets>();
		Map<String, String> setsLabels = new HashMap<String, String>();
		// An empty cursor is past its last row at once, so the loop is skipped and mEmptyTraining
		// stays true.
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
		// groupCount numbers the sets inside the current group (1, 2, ...) and setCount numbers
		// the sets inside the current ungrouped section. Each restarts when its run starts.
		int groupCount = 0;
		int setCount = 0;
		int firstNewPosition = -1;
		String previousExerciseId = null;
		boolean isTotallyRemoved = false;
		boolean isClick = false;
		// Exercise section modes never store key 13 (planned positive reps), while the single-set
		// mode always does. An empty key 13 with a mode open therefore means the mode was started
		// from a section header or the group-results popup.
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
			// Column 1 is this row's own repetition id. The row the player points at supplies the
			// group whose header initExerciseItem paints as active.
			if (firstRepetitionId.equals(mTrainingRepetitionId)) {
				mTrainingGroupId = groupId;
			}
			repetitionsSupported = (cursor.getInt(29) == 1);
			startSection = false;
			orderWeight = cursor.getLong(11);
			// A group starts when the group id is set and differs from the previous row's. Each
			// group counts as one exercise whatever it contains. Example: group ids A, A, B, C, C
			// give marked true for A, false for B and true for C.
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
			// A new section opens when a group starts, when the exercise or technique changes
			// (also inside a group, so a two-exercise superset gives two sections that share one
			// label, only the first marked firstInGroup), or when a group ends. An ungrouped row
			// with an empty exercise id joins the previous section.
			if (startSection || (!TextUtils.isEmpty(exerciseId) && (!exerciseId.equals(previousExerciseId) || !TextUtils.equals(executionTechnic, prevExecutionTechnic))) || (TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(prevGroupId))) {
				// The minimum and maximum order weight both start at this row's weight. The lines
				// below widen the maximum as later rows join the section.
				setSection = new SetSection(cursor.getPosition(), exerciseName, id, exerciseId, firstRepetitionId, imagesSmall, imagesSmall2, muscleTargeted, equipmentType, rating, repetitionsSupported, groupId, startSection, markedGroup, orderWeight, orderWeight, Integer.toString(mExercisesCount), executionTechnic);
				sections.add(setSection);
				setCount = 0;
			}
			if (setSection != null) {
				setSection.maxOrderWeight = orderWeight;
				// Only for the exercise section whose action mode is open, found again by exercise
				// id and first repetition id. Its missing keys are filled in and its order-weight
				// range is refreshed, so bindView also highlights sets added since the mode
				// opened.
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
			temp = cursor.getString(1);
			// Raw cursor position of the scroll target. It is turned into a list position once the
			// sections are known.
			if (mScrollToId != null && mScrollToId.equals(temp)) {
				firstNewPosition = cursor.getPosition();
			}
			// Grouped sets get a MarkedSets entry (their number within the group) and a null text
			// label. Ungrouped sets get their 1-based number within the section, for example "1",
			// "2", "3" for three sets.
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
		// Ends the section mode when its section no longer exists, for example after the exercise
		// was removed. Group-results mode stores key 33 and therefore survives this check.
		if (isClick) {
			if (!isTotallyRemoved && TextUtils.isEmpty(mLongClickedItemData.get(33, ""))) {
				mLongClickedItemData = null;
				mActionMode.finish();
			}
		}

		// The maps are replaced before changeCursor, because changeCursor triggers binding and
		// bindView reads both maps.
		mRepetitionsAdapter.setMarkedSets(markedSets);
		mRepetitionsAdapter.setSetsLabels(setsLabels);
		mRepetitionsAdapter.changeCursor(cursor);
		SetSection[] dummy = new SetSection[sections.size()];
		mAdapter.setSections(sections.toArray(dummy));
		// positionToSectionedPosition adds the section headers above the row, and the list header
		// is added on top of that. Example: cursor position 4 under two section headers becomes 6,
		// then 7. The row is placed one action bar height below the list top, and the target is
		// cleared so later reloads keep the user's scroll position.
		if (firstNewPosition != -1) {
			firstNewPosition = mAdapter.positionToSectionedPosition(firstNewPosition) + getListView().getHeaderViewsCount();
			getListView().setSelectionFromTop(firstNewPosition, getResources().getDimensionPixelSize(R.dimen.actionbar_height));
			mScrollToId = null;
		}
		// Same label logic as onScroll. It runs here because a reload can change the sections
		// without any scroll event.
		int position = getListView().getFirstVisiblePosition();
		if (mAdapter.getCount() > position) {
			SetSection section = (SetSection) mAdapter.getItem(mAdapter.getParentSectionPositionForPosition(position - getListView().getHeaderViewsCount()));
			showExerciseNameTopLabel(section.sectionLabel + "/" + mExercisesCount + " " + section.getTitle());
		} else {
			mExerciseNameTopLabel.setVisibility(View.GONE);
		}
		// Also called from onCreateOptionsMenu. Whichever of menu creation and the load happens
		// last sets the add button state with both views present.
		showHideFab();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Inflates nothing when mHideMenu is set. Paste is visible only when the copy buffer holds an
	 * exercise or a set. showHideFab runs now because addMenuItem has just become available.
	 */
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Pastes the buffered exercise or set into this training. With no set to put it after,
		// the copy goes to the end. A buffer whose id is empty is cleared instead.
		case R.id.paste:
			boolean shouldCopy = false;
			// copyItems tells CopyExerciseDialogFragment what the buffer holds: 0 means a whole
			// exercise and 1 a single set. Integer.MAX_VALUE remains only when nothing can be
			// pasted, and then no dialog is shown.
			int copyItems = Integer.MAX_VALUE;
			String idInBuffer = UIUtils.CopyFunctions.getIdFromBuffer();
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
				String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// An earlier copy dialog is removed in the same transaction, and the back stack
				// entry lets Back dismiss the new one.
				Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("copyExerciseDialogFragment");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				CopyExerciseDialogFragment newFragment = CopyExerciseDialogFragment.newInstance(copyItems,
						trainingId, idInBuffer, null, CopyExerciseDialogFragment.PUT_AFTER_WHOLE_EXERCSE);
				newFragment.show(ft, "copyExerciseDialogFragment");
			}
			break;

		case R.id.add_exercise:
			// The popup needs an anchor view: the menu item's own view when it is on the action
			// bar, else the list.
			View anchor = getActivity().findViewById(R.id.add_exercise);
			startAddSetWorkflow(anchor != null ? anchor : getListView());
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Any dialog left under the same tag is removed in the same transaction, so only one is shown.
	 * The target fragment lets the dialog call addNewRepetition back.
	 */
	private void showNewRepetitionDialog(String trainingId, String exerciseId, String equipmentType,
			boolean repetitionsSupported, String units, String executionTechnic) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("newRepetitionDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		NewRepetitionDialogFragment newFragment = NewRepetitionDialogFragment.newInstance(trainingId, exerciseId,
				equipmentType, repetitionsSupported, units, executionTechnic);
		newFragment.setTargetFragment(SetsListFragment.this, 1);
		newFragment.show(ft, "newRepetitionDialogFragment");
	}

	/**
	 * Adds a planned working set after the sets of the exercise whose section opened the dialog.
	 * Key 0 of the long-click data is the first row id of that section; the insert task scrolls
	 * the list to the new set.
	 */
	public void addNewRepetition(String exerciseId, String trainingId, float weight, int positiveRepsNumber,
			int forcedRepsNumber, int negativeRepsNumber, boolean positiveRepsOnMax, boolean forcedRepsOnMax,
			boolean negativeRepsOnMax, long rest, long execution, boolean byTime, String tempo, String setInfo,
			String executionTechnic) {
		String currentExerciseRowId = null;
		if (mLongClickedItemData != null) {
			currentExerciseRowId = mLongClickedItemData.get(0);
		}
		if (!TextUtils.isEmpty(exerciseId) && !TextUtils.isEmpty(trainingId) && getActivity() != null) {
			// The set is always inserted with working set true (the thirteenth argument). The task
			// runs off the main thread, and the loader picks up its write through the content
			// observer.
			new InsertNewRepetitionTask(currentExerciseRowId, exerciseId, trainingId, weight, positiveRepsNumber,
					forcedRepsNumber, negativeRepsNumber, positiveRepsOnMax, forcedRepsOnMax, negativeRepsOnMax, rest,
					execution, true, byTime, tempo, setInfo, executionTechnic, getActivity()).execute();
		}
	}

	private void showHelpDialog() {
		UIUtils.showHelpAlertDialog(getActivity(), R.string.sets_help_title, R.string.sets_help_text);
	}

	
	/*
	 * Fills in the views of one set row: labels, colours, indicators and the
	 * expanded detail section.
	 */
	@TargetApi(16)
	public static void initRepetitionItem (
			Context context, 
			SetViewHolder viewHolder, 
			SetRepetition setRepetition,
			String trainingProgramUnit,
			boolean detailOpened,
			boolean currentTrainingSet,
			boolean selected,
			boolean showSelectedControl,
			String setLabel,
			boolean showPlan
	) {
		
		// Static, so it works only from its arguments. Row views are recycled, so each branch sets
		// visibility and colours explicitly instead of relying on layout defaults. The caller
		// decides selection, detail state and whether the row is the player's current set.
		if (setRepetition.hasChanges) {
			viewHolder.changeslabelView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.changeslabelView.setVisibility(View.GONE);
		}
		
		// Without set info, both the small info label and the info text block are hidden.
		if (TextUtils.isEmpty(setRepetition.setInfo)) {
			viewHolder.infolabelView.setVisibility(View.GONE);
			viewHolder.setInfoContainer.setVisibility(View.GONE);
		} else {
			viewHolder.infolabelView.setVisibility(View.VISIBLE);
			// The info label opens a hint that explains it.
			viewHolder.infolabelView.setOnClickListener(new HistoryButtonOnClickListener(context));
			viewHolder.setInfoContainer.setVisibility(View.VISIBLE);
			viewHolder.setInfoView.setText(setRepetition.setInfo);
		}
		
		// View.setBackground exists only from API 16, which is what @TargetApi covers. Older
		// versions fall back to the deprecated setBackgroundDrawable.
		if (UIUtils.hasJellyBean()) {
			viewHolder.moreButtonContainer.setBackground(null);
		} else {
			viewHolder.moreButtonContainer.setBackgroundDrawable(null);
		}

		
		if (selected) {
			viewHolder.rootFrame.setBackgroundResource(R.drawable.background_blue_gradient_vertical_single);
		} else {
			viewHolder.rootFrame.setBackgroundResource(android.R.color.white);
		}
		
		// Any unit other than metric or imperial leaves units empty, so the detail titles end in "
		// ()".
		String units = "";
		if ("metric".equals(trainingProgramUnit)) {
			units = context.getString(R.string.general_unit_kilo);
		} else if ("imperial".equals(trainingProgramUnit)) {
			units = context.getString(R.string.general_unit_pound);
			
		}
		
		// deviationCritical decides red or green for a completed set. Planned rest and execution
		// time are stored in seconds and actual ones in milliseconds, hence the * 1000. A set is
		// critical when weight is off by more than 5, positive reps by more than 2, forced or
		// negative reps by any amount (a MAX flag exempts its reps), rest by more than 210 s or
		// timed execution by more than 5 s.
		boolean deviationCritical = false;
		
		float floatDeviation = setRepetition.weight - setRepetition.plannedWeight;
		if (Math.abs(floatDeviation) > 5f) {
			deviationCritical = true;
		}
		
		int intDeviation = setRepetition.positiveRepsNumber - setRepetition.plannedPositiveRepsNumber;
		if (!setRepetition.maxPositiveReps && Math.abs(intDeviation) > 2) {
			deviationCritical = true;
		}

		intDeviation = setRepetition.forcedRepsNumber - setRepetition.plannedForcedRepsNumber;
		if (!setRepetition.maxForcedReps && Math.abs(intDeviation) > 0) {
			deviationCritical = true;
		}
		
		intDeviation = setRepetition.negativeRepsNumber - setRepetition.plannedNegativeRepsNumber;
		if (!setRepetition.maxNegativeReps && Math.abs(intDeviation) > 0) {
			deviationCritical = true;
		}

		// Example: a planned rest of 90 s becomes 90000 ms. An actual rest of 310000 ms deviates
		// by 220000, which is over the 210000 limit.
		long restDeviation = setRepetition.rest - setRepetition.plannedRest * 1000;
		if (Math.abs(restDeviation) - 210000 > 0) {
			deviationCritical = true;
		}
		
		long executionDeviation = setRepetition.executionTime - setRepetition.plannedExecutionTime * 1000;
		if (setRepetition.onTime && Math.abs(executionDeviation) - 5000 > 0) {
			deviationCritical = true;
		}

		// Tonnage is total reps times weight, doubled for two-handed sets. Example: 8 positive and
		// 2 negative reps at 50 give 500, or 1000 two-handed.
		float setTonnage = (setRepetition.positiveRepsNumber + setRepetition.forcedRepsNumber + setRepetition.negativeRepsNumber)*setRepetition.weight;
		float plannedSetTonnage = (setRepetition.plannedPositiveRepsNumber + setRepetition.plannedForcedRepsNumber + setRepetition.plannedNegativeRepsNumber)*setRepetition.plannedWeight;
		float oldSetTonnage =  (setRepetition.oldPositiveRepsNumber + setRepetition.oldForcedRepsNumber + setRepetition.oldNegativeRepsNumber)*setRepetition.oldWeight; 
		if (setRepetition.twoHanded) {
			setTonnage *= 2;
			plannedSetTonnage *= 2;
			oldSetTonnage *=2;
		}
		floatDeviation = setTonnage - plannedSetTonnage;
		// Lower bound: the tonnage when both weight and reps sit at the edge of tolerance (weight
		// - 5, reps - 2). Example: a plan of 10 reps at 60 gives 600 with bound 55 * 8 = 440, so a
		// deviation above 160 is critical. Nine reps at 60 (540) deviate by 60 and are not.
		float minNotCriticalTonnage = (setRepetition.plannedWeight-5f)*(setRepetition.plannedPositiveRepsNumber+setRepetition.plannedForcedRepsNumber+setRepetition.plannedNegativeRepsNumber-2);
		if (Math.abs(floatDeviation) > plannedSetTonnage-minNotCriticalTonnage ) {
			deviationCritical = true;
		}
		
		// Progress strip: blue until the set is completed. After that it is red for a critical
		// deviation of a planned set and green otherwise. Unplanned sets have no plan to miss and
		// stay green.
		if (setRepetition.compleated) {
			if (deviationCritical && !setRepetition.unplanned) {			
				viewHolder.progresslabelView.setBackgroundColor(context.getResources().getColor(R.color.red));
			} else {
				viewHolder.progresslabelView.setBackgroundColor(context.getResources().getColor(R.color.green2));
			}
		} else {
			viewHolder.progresslabelView.setBackgroundColor(context.getResources().getColor(R.color.blue));
		}
		
		if (setRepetition.twoHanded) {
			viewHolder.twoHandedInfoView.setVisibility(View.VISIBLE);
			UIUtils.addHelpAlertDialog(context, viewHolder.twoHandedInfoView, R.string.sets_twohand_tip_title, R.string.sets_twohand_tip_body);
		} else {
			viewHolder.twoHandedInfoView.setVisibility(View.GONE);
		}

		
		// Bodyweight equipment with zero weight shows a text label instead of "0". DecimalFormat
		// "0.##" prints at most two decimals, for example 62.5 or 60.
		String plannedWeightLabel;
		if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f) {
			plannedWeightLabel = context.getString(R.string.sets_bodyweight_exercise_label);
		} else {
			plannedWeightLabel = (new DecimalFormat("0.##")).format(setRepetition.plannedWeight);
		}
		String weightLabel;
		if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.weight == 0f) {
			weightLabel = context.getString(R.string.sets_bodyweight_exercise_label);
		} else {
			weightLabel = (new DecimalFormat("0.##")).format(setRepetition.weight);
		}
		String oldWeightLabel;
		if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.oldWeight == 0f) {
			oldWeightLabel = context.getString(R.string.sets_bodyweight_exercise_label);
		} else {
			oldWeightLabel = (new DecimalFormat("0.##")).format(setRepetition.oldWeight);
		}
		
		// Planned and old reps read "MAX" when the max flag is set, the zero-repetitions string
		// for 0, and otherwise the number, with "x2" for two-handed sets. Actual counts below are
		// always numeric.
		String plannedPositiveRepsNumLabel;
		if (setRepetition.maxPositiveReps) {
			plannedPositiveRepsNumLabel = "MAX";
		} else {
			if (setRepetition.plannedPositiveRepsNumber == 0) {
				plannedPositiveRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				plannedPositiveRepsNumLabel = Integer.toString(setRepetition.plannedPositiveRepsNumber);
				if (setRepetition.twoHanded) {
					plannedPositiveRepsNumLabel = plannedPositiveRepsNumLabel + "x2";
				}
			}
		}
		String positiveRepsNumLabel = Integer.toString(setRepetition.positiveRepsNumber);
		if (setRepetition.twoHanded) {
			positiveRepsNumLabel = positiveRepsNumLabel + "x2";
		}
		String oldPositiveRepsNumLabel;
		if (setRepetition.oldMaxPositiveReps) {
			oldPositiveRepsNumLabel = "MAX";
		} else {
			if (setRepetition.oldPositiveRepsNumber == 0) {
				oldPositiveRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				oldPositiveRepsNumLabel = Integer.toString(setRepetition.oldPositiveRepsNumber);
				if (setRepetition.twoHanded) {
					oldPositiveRepsNumLabel = oldPositiveRepsNumLabel + "x2";
				}
			}
		}
		
		String plannedForcedRepsNumLabel;
		if (setRepetition.maxForcedReps) {
			plannedForcedRepsNumLabel = "MAX";
		} else {
			if (setRepetition.plannedForcedRepsNumber == 0) {
				plannedForcedRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				plannedForcedRepsNumLabel = Integer.toString(setRepetition.plannedForcedRepsNumber);
				if (setRepetition.twoHanded) {
					plannedForcedRepsNumLabel = plannedForcedRepsNumLabel + "x2";
				}
			}
		}
		String forcedRepsNumLabel = Integer.toString(setRepetition.forcedRepsNumber);
		if (setRepetition.twoHanded) {
			forcedRepsNumLabel = forcedRepsNumLabel + "x2";
		}
		String oldForcedRepsNumLabel;
		if (setRepetition.oldMaxForcedReps) {
			oldForcedRepsNumLabel = "MAX";
		} else {
			if (setRepetition.oldForcedRepsNumber == 0) {
				oldForcedRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				oldForcedRepsNumLabel = Integer.toString(setRepetition.oldForcedRepsNumber);
				if (setRepetition.twoHanded) {
					oldForcedRepsNumLabel = oldForcedRepsNumLabel + "x2";
				}
			}
		}

		String plannedNegativeRepsNumLabel;
		if (setRepetition.maxNegativeReps) {
			plannedNegativeRepsNumLabel = "MAX";
		} else {
			if (setRepetition.plannedNegativeRepsNumber == 0) {
				plannedNegativeRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				plannedNegativeRepsNumLabel = Integer.toString(setRepetition.plannedNegativeRepsNumber);
				if (setRepetition.twoHanded) {
					plannedNegativeRepsNumLabel = plannedNegativeRepsNumLabel + "x2";
				}
			}
		}
		String negativeRepsNumLabel = Integer.toString(setRepetition.negativeRepsNumber);
		if (setRepetition.twoHanded) {
			negativeRepsNumLabel = negativeRepsNumLabel + "x2";
		}
		String oldNegativeRepsNumLabel;
		if (setRepetition.oldMaxNegativeReps) {
			oldNegativeRepsNumLabel = "MAX";
		} else {
			if (setRepetition.oldNegativeRepsNumber == 0) {
				oldNegativeRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				oldNegativeRepsNumLabel = Integer.toString(setRepetition.oldNegativeRepsNumber);
				if (setRepetition.twoHanded) {
					oldNegativeRepsNumLabel = oldNegativeRepsNumLabel + "x2";
				}
			}
		}
		
		
		// A zero planned rest inside a group, after its first set, means the set follows the
		// previous one directly, so it gets the "followed" text. Elsewhere zero uses the zero
		// string. Planned and old rest are seconds and are scaled; actual rest is already
		// milliseconds.
		String plannedRestLabel;
		if (setRepetition.plannedRest == 0) {
			if (!TextUtils.isEmpty(setRepetition.groupId) && !setRepetition.firstInGroup) {
				plannedRestLabel = context.getString(R.string.sets_zero_rest_followed);
			} else {
				plannedRestLabel = context.getString(R.string.sets_zero_repetitions);
			}
		} else {
			plannedRestLabel = UIUtils.getTimerTimeString(setRepetition.plannedRest*1000);
		}
		String restLabel;
		if (setRepetition.rest == 0) {
			restLabel = context.getString(R.string.sets_zero_rest_followed);
		} else {
			restLabel = UIUtils.getTimerTimeString(setRepetition.rest);
		}
		String oldRestLabel;
		if (setRepetition.oldRest == 0) {
			if (!TextUtils.isEmpty(setRepetition.groupId) && !setRepetition.firstInGroup) {
				oldRestLabel = context.getString(R.string.sets_zero_rest_followed);
			} else {
				oldRestLabel = context.getString(R.string.sets_zero_repetitions);
			}
		} else {
			oldRestLabel = UIUtils.getTimerTimeString(setRepetition.oldRest*1000);
		}
		

		if (!TextUtils.isEmpty(setRepetition.groupId) && setRepetition.plannedRest == 0) {
		}
		if (TextUtils.isEmpty(setRepetition.groupId) && setRepetition.plannedRest == 0) {
		}
				
		// The indicator background has four cases, checked in order: unplanned, selected with
		// pending changes, completed and not selected, and everything else. Inside a group, marked
		// groups use the "begin" drawables and unmarked ones the "linking" drawables, so
		// neighbouring groups alternate.
		if (setRepetition.unplanned) {
			if (TextUtils.isEmpty(setRepetition.groupId)) {
				viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_completed);
			} else {
				if (setRepetition.marked) {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_completed);
				} else {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_completed);
				}
			}
			// When the colour indicator is shown (selected, with the selection control), this call
			// does not set the text label.
			if (selected && showSelectedControl) {
				viewHolder.colorIndicator.setVisibility(View.VISIBLE);
				if (currentTrainingSet) {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_active);
				} else {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_inactive);
				}
			} else {
				viewHolder.colorIndicator.setVisibility(View.GONE);
				viewHolder.textIndicator.setText(setLabel);
			}
		} else if (selected && setRepetition.hasChanges) {
			// Selected with pending changes uses the inactive drawables. A selected row that is
			// not the current set gets the "selected" colour indicator.
			if (TextUtils.isEmpty(setRepetition.groupId)) {
				viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_inactive);
			} else {
				if (setRepetition.marked) {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_inactive);
				} else {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_inactive);
				}
			}
			if (showSelectedControl) {
				viewHolder.colorIndicator.setVisibility(View.VISIBLE);
				if (currentTrainingSet) {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_active);
				} else {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_selected);
				}
			} else {
				viewHolder.colorIndicator.setVisibility(View.GONE);
				viewHolder.textIndicator.setText(setLabel);
			}
		} else if (!selected && setRepetition.compleated) {
			// Only this branch uses deviationCritical for the indicator, picking the "_deviated"
			// drawables.
			if (TextUtils.isEmpty(setRepetition.groupId)) {
				if (deviationCritical) {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_completed_deviated);
				} else {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_completed);
				}
			} else {
				if (setRepetition.marked) {
					if (deviationCritical) {
						viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_completed_deviated);
					} else {
						viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_completed);
					}
				} else {
					if (deviationCritical) {
						viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_completed_deviated);
					} else {
						viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_completed);
					}
				}
			}
			viewHolder.colorIndicator.setVisibility(View.GONE);
			viewHolder.textIndicator.setText(setLabel);		
		} else {
			if (TextUtils.isEmpty(setRepetition.groupId)) {
				viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_inactive);
			} else {
				if (setRepetition.marked) {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_inactive);
				} else {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_inactive);
				}
			}
			if (selected && showSelectedControl) {
				viewHolder.colorIndicator.setVisibility(View.VISIBLE);
				if (currentTrainingSet) {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_active);
				} else {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_inactive);
				}
			} else {
				viewHolder.colorIndicator.setVisibility(View.GONE);
				viewHolder.textIndicator.setText(setLabel);
			}
		}
		
		// The expanded detail has four modes that mirror the indicator cases. Unplanned shows
		// actual values in green. Selected with pending changes shows planned values, with the old
		// ones as an "old / " prefix in orange where they differ. Completed shows actual against
		// planned in red or green. Everything else shows planned values only.
		if (detailOpened) {
			viewHolder.moreContainer.setVisibility(View.VISIBLE);
			viewHolder.moreButton.setImageResource(R.drawable.img_btn_less);
			viewHolder.lessContainerText.setVisibility(View.VISIBLE);
			viewHolder.lessContainerNumbers.setVisibility(View.GONE);
			
			viewHolder.detailProjectileWeightTitle.setText(context.getString(R.string.sets_title_plweight)+" ("+units+")");
			viewHolder.detailForcedRepsNumberText.setText(context.getString(R.string.sets_title_plforcedrep));
			viewHolder.detailNegativeRepsNumberText.setText(context.getString(R.string.sets_title_plnegativerep));
			viewHolder.detailTonnageText.setText(context.getString(R.string.sets_title_tonnage)+ " ("+units+")");
			

			if (setRepetition.unplanned) {
				viewHolder.showHidePlan.setVisibility(View.GONE);
				viewHolder.detailProjectileWeightComparison.setVisibility(View.GONE);
				viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.GONE);
				viewHolder.detailTempoComparison.setVisibility(View.GONE);
				viewHolder.detailRestTimeComparison.setVisibility(View.GONE);
				viewHolder.detailExecutionTimeComparison.setVisibility(View.GONE);
				viewHolder.detailForcedRepsNumberComparison.setVisibility(View.GONE);
				viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.GONE);
				viewHolder.detailTonnageComparison.setVisibility(View.GONE);
				
				viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
				viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				
				viewHolder.moreContainerTitle.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.moreContainerTitle.setText(R.string.sets_data_unplanned_set);
				viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(R.color.green2));
				
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.weight == 0f) {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.GONE);
					viewHolder.detailTonnageContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTonnageContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailProjectileWeightView.setText(weightLabel);
					viewHolder.detailTonnageView.setText((new DecimalFormat("0.##")).format(setTonnage));
				}
				
				// Unplanned: positive reps hide only for timed sets with zero reps, and the forced
				// and negative rows appear only when non-zero.
				if (!setRepetition.onTime || setRepetition.positiveRepsNumber > 0) {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailPositiveRepsNumberView.setText(positiveRepsNumLabel);
				} else {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.GONE);
				}

				if (setRepetition.forcedRepsNumber > 0) {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailForcedRepsNumberView.setText(forcedRepsNumLabel);
				} else {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.GONE);
				}

				if (setRepetition.negativeRepsNumber > 0) {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailNegativeRepsNumberView.setText(negativeRepsNumLabel);
				} else {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.GONE);
				}
				
				if (setRepetition.rest == 0) {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.green2));
					viewHolder.detailRestTimeView.setText(context.getString(R.string.sets_zero_rest_followed));
				} else {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Large);
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.green2));
					viewHolder.detailRestTimeView.setText(UIUtils.getTimerTimeString(setRepetition.rest));
				}

				if (setRepetition.onTime) {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeView.setText(UIUtils.getTimerTimeString(setRepetition.executionTime));
				} else {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.GONE);
				}
				
				if (TextUtils.isEmpty(setRepetition.tempo)) {
					viewHolder.detailTempoContainerView.setVisibility(View.GONE);
				} else {			
					viewHolder.detailTempoContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTempoView.setText(setRepetition.tempo);
					viewHolder.detailTempoView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				}
			} else if (selected && setRepetition.hasChanges) {
				// Weights are compared as formatted labels, so a difference hidden by two-decimal
				// rounding (60.001 against 60) does not turn orange. Tonnage below is compared as
				// raw floats.
				viewHolder.moreContainerTitle.setTextColor(context.getResources().getColor(R.color.orange));
				viewHolder.moreContainerTitle.setText(R.string.sets_data_updatedvalues);
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f  && setRepetition.oldWeight == 0f) {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.GONE);
					viewHolder.detailTonnageContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTonnageContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailProjectileWeightView.setText(plannedWeightLabel);
					if (!TextUtils.equals(plannedWeightLabel, oldWeightLabel)) {
						viewHolder.detailProjectileWeightComparison.setVisibility(View.VISIBLE);
						viewHolder.detailProjectileWeightComparison.setText(oldWeightLabel+" / ");
						viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(R.color.orange));
					} else {
						viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailProjectileWeightComparison.setVisibility(View.GONE);
					}
					viewHolder.detailTonnageView.setText((new DecimalFormat("0.##")).format(plannedSetTonnage));
					if (plannedSetTonnage != oldSetTonnage) {
						viewHolder.detailTonnageComparison.setVisibility(View.VISIBLE);
						viewHolder.detailTonnageComparison.setText((new DecimalFormat("0.##")).format(oldSetTonnage)+" / ");
						viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(R.color.orange));
					} else {
						viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailTonnageComparison.setVisibility(View.GONE);
					}
				}
				// A MAX positive plan is compared only with the old MAX flag, not with the old
				// count.
				if (setRepetition.maxPositiveReps) {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
					viewHolder.detailPositiveRepsNumberView.setText(plannedPositiveRepsNumLabel);
					if (!setRepetition.oldMaxPositiveReps) {
						viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailPositiveRepsNumberComparison.setText(oldPositiveRepsNumLabel+" / ");
					} else {
						viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.GONE);
					}

				} else if (setRepetition.onTime && setRepetition.plannedPositiveRepsNumber <= 0 && setRepetition.oldPositiveRepsNumber <=0 && !setRepetition.oldMaxPositiveReps) {
					// Hidden for timed sets when neither the new plan nor the old values had
					// positive reps or a MAX flag.
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					if (setRepetition.plannedPositiveRepsNumber == 0) {
						viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
					}
					viewHolder.detailPositiveRepsNumberView.setText(plannedPositiveRepsNumLabel);
					// Orange with the old value as a prefix when the old set was MAX or the counts
					// differ. Example: old 8 and new 10 show "8 / " before "10".
					if (setRepetition.oldMaxPositiveReps || setRepetition.plannedPositiveRepsNumber != setRepetition.oldPositiveRepsNumber) {
						viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailPositiveRepsNumberComparison.setText(oldPositiveRepsNumLabel+" / ");
					} else {
						viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.GONE);
					}
				}

				if (setRepetition.maxForcedReps) {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					viewHolder.detailForcedRepsNumberView.setText(plannedForcedRepsNumLabel);
					if (!setRepetition.oldMaxForcedReps) {
						viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailForcedRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailForcedRepsNumberComparison.setText(oldForcedRepsNumLabel+" / ");
					} else {
						viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailForcedRepsNumberComparison.setVisibility(View.GONE);
					}
				} else if (setRepetition.plannedForcedRepsNumber <= 0 && setRepetition.oldForcedRepsNumber <= 0 && !setRepetition.oldMaxForcedReps) {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					if (setRepetition.plannedForcedRepsNumber == 0) {
						viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					}
					viewHolder.detailForcedRepsNumberView.setText(plannedForcedRepsNumLabel);
					if (setRepetition.oldMaxForcedReps || setRepetition.plannedForcedRepsNumber != setRepetition.oldForcedRepsNumber) {
						viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailForcedRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailForcedRepsNumberComparison.setText(oldForcedRepsNumLabel+" / ");
					} else {
						viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailForcedRepsNumberComparison.setVisibility(View.GONE);
					}
				}

				if (setRepetition.maxNegativeReps) {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					viewHolder.detailNegativeRepsNumberView.setText(plannedNegativeRepsNumLabel);
					if (!setRepetition.oldMaxNegativeReps) {
						viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailNegativeRepsNumberComparison.setText(oldNegativeRepsNumLabel+" / ");
					} else {
						viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.GONE);
					}
				} else if (setRepetition.plannedNegativeRepsNumber <= 0 && setRepetition.oldNegativeRepsNumber <= 0 && !setRepetition.oldMaxNegativeReps) {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					if (setRepetition.plannedNegativeRepsNumber == 0) {
						viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					}
					viewHolder.detailNegativeRepsNumberView.setText(plannedNegativeRepsNumLabel);
					if (setRepetition.oldMaxNegativeReps || setRepetition.plannedNegativeRepsNumber != setRepetition.oldNegativeRepsNumber) {
						viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailNegativeRepsNumberComparison.setText(oldNegativeRepsNumLabel+" / ");
					} else {
						viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.GONE);
					}
				}

				// Rest is compared in raw seconds, and a zero plan uses the small text style.
				if (setRepetition.plannedRest != setRepetition.oldRest) {
					if (setRepetition.plannedRest == 0) {
						viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					}
					viewHolder.detailRestTimeView.setText(plannedRestLabel);
					viewHolder.detailRestTimeComparison.setVisibility(View.VISIBLE);
					viewHolder.detailRestTimeComparison.setText(oldRestLabel+" / ");
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.orange));
				} else {
					if (setRepetition.plannedRest == 0) {
						viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					}
					viewHolder.detailRestTimeView.setText(plannedRestLabel);
					viewHolder.detailRestTimeComparison.setVisibility(View.GONE);
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				}
				// If only the new plan is timed, the old value shows as the zero string. If only
				// the old plan was timed, the new value shows as zero with the old time as the
				// prefix.
				if (setRepetition.onTime) {
					viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeView.setText(UIUtils.getTimerTimeString(setRepetition.plannedExecutionTime*1000));
					if (!setRepetition.oldOnTime) {
						viewHolder.detailExecutionTimeComparison.setVisibility(View.VISIBLE);
						viewHolder.detailExecutionTimeComparison.setText(context.getString(R.string.sets_zero_repetitions)+" / ");
						viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.orange));
					} else if (setRepetition.plannedExecutionTime != setRepetition.oldExecutionTime) {
						viewHolder.detailExecutionTimeComparison.setVisibility(View.VISIBLE);
						viewHolder.detailExecutionTimeComparison.setText(UIUtils.getTimerTimeString(setRepetition.oldExecutionTime*1000)+" / ");
						viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.orange));
					} else {
						viewHolder.detailExecutionTimeComparison.setVisibility(View.GONE);
						viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
					}
				} else if (setRepetition.oldOnTime) {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					viewHolder.detailExecutionTimeView.setText(context.getString(R.string.sets_zero_repetitions));
					viewHolder.detailExecutionTimeComparison.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeComparison.setText(UIUtils.getTimerTimeString(setRepetition.oldExecutionTime*1000)+" / ");
					viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.orange));
				} else {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.GONE);
				}

				// The tempo row appears when the new or the old tempo is present; a missing one
				// reads "-".
				if (TextUtils.isEmpty(setRepetition.tempo) && TextUtils.isEmpty(setRepetition.oldTempo)) {
					viewHolder.detailTempoContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailTempoContainerView.setVisibility(View.VISIBLE);
					String tempo = TextUtils.isEmpty(setRepetition.tempo) ? "-" : setRepetition.tempo;
					String oldTempo = TextUtils.isEmpty(setRepetition.oldTempo) ? "-" : setRepetition.oldTempo;
					if (!tempo.equals(oldTempo)) {
						viewHolder.detailTempoView.setText(tempo);
						viewHolder.detailTempoComparison.setVisibility(View.VISIBLE);
						viewHolder.detailTempoComparison.setText(oldTempo+" / ");
						viewHolder.detailTempoView.setTextColor(context.getResources().getColor(R.color.orange));
					} else {
						viewHolder.detailTempoView.setText(tempo);
						viewHolder.detailTempoComparison.setVisibility(View.GONE);
						viewHolder.detailTempoView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
					}
				}
			} else if (!selected && setRepetition.compleated) {
				// Completed: every comparison field except tempo shows the planned value as its
				// prefix. Each value turns red under the same threshold used for deviationCritical
				// above.
				viewHolder.detailProjectileWeightComparison.setVisibility(View.VISIBLE);
				viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.VISIBLE);
				viewHolder.detailTempoComparison.setVisibility(View.GONE);
				viewHolder.detailRestTimeComparison.setVisibility(View.VISIBLE);
				viewHolder.detailExecutionTimeComparison.setVisibility(View.VISIBLE);
				viewHolder.detailForcedRepsNumberComparison.setVisibility(View.VISIBLE);
				viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.VISIBLE);
				viewHolder.detailTonnageComparison.setVisibility(View.VISIBLE);
				
				viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
				viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				
				viewHolder.moreContainerTitle.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.moreContainerTitle.setText(R.string.sets_data_completedvalues);
				if (Math.abs(setRepetition.weight - setRepetition.plannedWeight) > 5f) {
					viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				intDeviation = setRepetition.positiveRepsNumber - setRepetition.plannedPositiveRepsNumber;
				if (!setRepetition.maxPositiveReps && Math.abs(intDeviation) > 2) {
					viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				intDeviation = setRepetition.forcedRepsNumber - setRepetition.plannedForcedRepsNumber;
				if (!setRepetition.maxForcedReps && Math.abs(intDeviation) > 0) {
					viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				intDeviation = setRepetition.negativeRepsNumber - setRepetition.plannedNegativeRepsNumber;
				if (!setRepetition.maxNegativeReps && Math.abs(intDeviation) > 0) {
					viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				if (setRepetition.onTime && Math.abs(executionDeviation) - 5000 > 0) {
					viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				if (Math.abs(setTonnage-plannedSetTonnage) > plannedSetTonnage-minNotCriticalTonnage) {
					viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				// For bodyweight sets, the weight and tonnage rows disappear only when both
				// planned and actual weight are zero.
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f && setRepetition.weight == 0f) {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.GONE);
					viewHolder.detailTonnageContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTonnageContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailProjectileWeightView.setText(weightLabel);
					viewHolder.detailProjectileWeightComparison.setText(plannedWeightLabel+" / ");
					viewHolder.detailTonnageView.setText((new DecimalFormat("0.##")).format(setTonnage));
					viewHolder.detailTonnageComparison.setText((new DecimalFormat("0.##")).format(plannedSetTonnage)+" / ");
				}

				// Positive reps are hidden only for timed sets where no reps were planned, done or
				// set to MAX.
				if (!setRepetition.onTime || setRepetition.maxPositiveReps || setRepetition.positiveRepsNumber > 0 || setRepetition.plannedPositiveRepsNumber > 0) {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailPositiveRepsNumberView.setText(positiveRepsNumLabel);
					viewHolder.detailPositiveRepsNumberComparison.setText(plannedPositiveRepsNumLabel+" / ");
				} else {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.GONE);
				}

				if (!setRepetition.maxForcedReps && setRepetition.forcedRepsNumber <= 0 && setRepetition.plannedForcedRepsNumber <= 0) {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailForcedRepsNumberView.setText(forcedRepsNumLabel);
					viewHolder.detailForcedRepsNumberComparison.setText(plannedForcedRepsNumLabel+" / ");
				}

				if (!setRepetition.maxNegativeReps && setRepetition.negativeRepsNumber <= 0 && setRepetition.plannedNegativeRepsNumber <= 0) {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailNegativeRepsNumberView.setText(negativeRepsNumLabel);
					viewHolder.detailNegativeRepsNumberComparison.setText(plannedNegativeRepsNumLabel+" / ");
				}

				if (setRepetition.rest == 0) {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
				} else {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				}

				if (Math.abs(restDeviation) - 210000 > 0) {
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				viewHolder.detailRestTimeView.setText(restLabel);
				viewHolder.detailRestTimeComparison.setText(plannedRestLabel+" / ");

				// The execution row appears for timed sets or whenever a time was recorded. An
				// untimed plan shows the zero string as its planned side.
				if (!setRepetition.onTime && setRepetition.executionTime <= 0) {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeView.setText(UIUtils.getTimerTimeString(setRepetition.executionTime));
					if (setRepetition.onTime) {
						viewHolder.detailExecutionTimeComparison.setText(UIUtils.getTimerTimeString(setRepetition.plannedExecutionTime*1000)+" / ");
					} else {
						viewHolder.detailExecutionTimeComparison.setText(context.getString(R.string.sets_zero_repetitions)+" / ");
					}
				}
				if (TextUtils.isEmpty(setRepetition.tempo)) {
					viewHolder.detailTempoContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailTempoContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTempoView.setText(setRepetition.tempo);
					viewHolder.detailTempoView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				}
			} else {
				// Planned-only mode, used when the set is not completed or is selected without
				// pending changes. All comparison views are hidden and the default text colours
				// are restored.
				viewHolder
					.detailProjectileWeightComparison.setVisibility(View.GONE);
				viewHolder
					.detailPositiveRepsNumberComparison
					.setVisibility(View.GONE);
				viewHolder
					.detailTempoComparison.setVisibility(View.GONE);
				viewHolder
					.detailRestTimeComparison.setVisibility(View.GONE);
				viewHolder
					.detailExecutionTimeComparison.setVisibility(View.GONE);
				viewHolder
					.detailForcedRepsNumberComparison.setVisibility(View.GONE);
				viewHolder
					.detailNegativeRepsNumberComparison.setVisibility(View.GONE);
				viewHolder
					.detailTonnageComparison.setVisibility(View.GONE);
				
				viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);

				viewHolder
					.moreContainerTitle.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.moreContainerTitle.setText(R.string.sets_data_plannedvalues);
				viewHolder
					.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.detailExecutionTimeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.detailTonnageView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));

				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f) {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.GONE);
					viewHolder.detailTonnageContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTonnageContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailProjectileWeightView.setText(plannedWeightLabel);
					viewHolder.detailTonnageView.setText((new DecimalFormat("0.##")).format(plannedSetTonnage));
				}

				// A zero positive plan that is not MAX shows the zero string, so it uses the small
				// text style.
				if (setRepetition.plannedPositiveRepsNumber == 0 && !setRepetition.maxPositiveReps) {
					viewHolder
						.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Small);
				} else {
					viewHolder
						.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
				}

				if (!setRepetition.onTime || setRepetition.maxPositiveReps || setRepetition.plannedPositiveRepsNumber > 0) {
					viewHolder
						.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailPositiveRepsNumberView.setText(plannedPositiveRepsNumLabel);
				} else {
					viewHolder
					.detailPositiveRepsNumberContainerView.setVisibility(View.GONE);
				}

				viewHolder
					.detailProjectileWeightView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				
				if (!setRepetition.maxForcedReps && setRepetition.plannedForcedRepsNumber <= 0) {
					viewHolder
						.detailForcedRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder
						.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailForcedRepsNumberView.setText(plannedForcedRepsNumLabel);
				}

				if (!setRepetition.maxNegativeReps && setRepetition.plannedNegativeRepsNumber <= 0) {
					viewHolder
						.detailNegativeRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder
					.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailNegativeRepsNumberView.setText(plannedNegativeRepsNumLabel);
				}

				if (setRepetition.plannedRest == 0) {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
				} else {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				}

				viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder.detailRestTimeView.setText(plannedRestLabel);
				
				
				if (setRepetition.onTime) {
					viewHolder
						.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailExecutionTimeView.setText(UIUtils.getTimerTimeString(setRepetition.plannedExecutionTime*1000));
				} else {
					viewHolder
						.detailExecutionTimeContainerView.setVisibility(View.GONE);
				}
				if (TextUtils.isEmpty(setRepetition.tempo)) {
					viewHolder
						.detailTempoContainerView.setVisibility(View.GONE);
				} else {
					viewHolder
						.detailTempoContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailTempoView.setText(setRepetition.tempo);
					viewHolder
						.detailTempoView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				}
			}
		} else {
			// Collapsed row: one compact line with weight and total reps, using actual values when
			// completed and planned values otherwise.
			viewHolder
				.moreContainer.setVisibility(View.GONE);
			viewHolder
				.moreButton.setImageResource(
						R.drawable.img_btn_more);
			viewHolder
				.lessContainerText.setVisibility(View.GONE);
			viewHolder
				.lessContainerNumbers
				.setVisibility(View.VISIBLE);
			if (setRepetition.compleated) {
				
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.weight == 0f) {
					viewHolder
						.projectileWeightLabel.setText(context.getString(R.string.sets_bodyweight_exercise_label));
					viewHolder.projectileWeightView.setVisibility(View.GONE);
				} else {
					viewHolder
						.projectileWeightLabel.setText(units);
					viewHolder.projectileWeightView.setVisibility(View.VISIBLE);
					viewHolder
						.projectileWeightView
						.setText((new DecimalFormat("0.##"))
								.format(setRepetition.weight));
				}
				// Timed sets with no reps show the execution time instead of a count.
				// executionTime is already in milliseconds.
				if (setRepetition.onTime && setRepetition.positiveRepsNumber == 0 && setRepetition.forcedRepsNumber == 0 && setRepetition.negativeRepsNumber == 0) {
					viewHolder
						.repsNumberView
						.setText(UIUtils.getTimerTimeString(setRepetition.executionTime));
					viewHolder
						.repetitionsNumberLabel.setVisibility(View.GONE);
				} else {
					// Sum of positive, forced and negative reps. Example: 8 + 1 + 2 shows "11", or
					// "11x2" for a two-handed set.
					String topRepsNum = (new DecimalFormat("0.##"))
									.format(setRepetition.positiveRepsNumber+setRepetition.forcedRepsNumber+setRepetition.negativeRepsNumber);
					if (setRepetition.twoHanded) {
						topRepsNum = topRepsNum + "x2";
					}
					viewHolder
						.repsNumberView
						.setText(topRepsNum);
					viewHolder
						.repetitionsNumberLabel.setVisibility(View.VISIBLE);
					viewHolder
						.repetitionsNumberLabel.setText(context.getString(R.string.sets_item_repetitions));
				}
			} else {
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f) {
					viewHolder
						.projectileWeightLabel.setText(context.getString(R.string.sets_bodyweight_exercise_label));
					viewHolder.projectileWeightView.setVisibility(View.GONE);
				} else {
					viewHolder
						.projectileWeightLabel.setText(units);
					viewHolder.projectileWeightView.setVisibility(View.VISIBLE);
					viewHolder
						.projectileWeightView
						.setText((new DecimalFormat("0.##"))
								.format(setRepetition.plannedWeight));
				}
				// Any MAX flag turns the whole planned count into "MAX".
				if (setRepetition.maxPositiveReps || setRepetition.maxForcedReps || setRepetition.maxNegativeReps) {
					String topRepsNum = "MAX";
					viewHolder
						.repsNumberView
						.setText(topRepsNum);
					viewHolder
						.repetitionsNumberLabel.setVisibility(View.VISIBLE);
					viewHolder
						.repetitionsNumberLabel.setText(context.getString(R.string.sets_item_repetitions));
				} else {
					// plannedExecutionTime is in seconds, so it is scaled to milliseconds for the
					// timer string.
					if (setRepetition.onTime && setRepetition.plannedPositiveRepsNumber == 0 && setRepetition.plannedForcedRepsNumber == 0 && setRepetition.plannedNegativeRepsNumber == 0) {
						viewHolder.repsNumberView
							.setText(UIUtils.getTimerTimeString(setRepetition.plannedExecutionTime*1000));
						viewHolder.repetitionsNumberLabel.setVisibility(View.GONE);
					} else {
						String topRepsNum = new DecimalFormat("0.##")
										.format(setRepetition.plannedPositiveRepsNumber+setRepetition.plannedForcedRepsNumber+setRepetition.plannedNegativeRepsNumber);
						if (setRepetition.twoHanded) {
							topRepsNum = topRepsNum + "x2";
						}
						viewHolder
							.repsNumberView
							.setText(topRepsNum);
						viewHolder
							.repetitionsNumberLabel.setVisibility(View.VISIBLE);
						viewHolder
							.repetitionsNumberLabel.setText(context.getString(R.string.sets_item_repetitions));
					}
				}
			}
		}
		// Applied last, so the player's current set always gets the current-item background
		// whatever the branches above chose.
		if (currentTrainingSet) {
			viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_current_subitem_text);
		}
		
		// Reattached on every bind. The dialog's OK button only closes it.
		viewHolder.detailTempoInfoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
					.setTitle(R.string.sets_data_title_tempo_info)
					.setMessage(R.string.sets_data_body_tempo_info)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.create().show();
				
			}
		});
	}

	/**
	 * Binds an exercise section header. buildUiFromSection passes selected as true for the section
	 * whose action mode is open.
	 */
	public void initExerciseItem(final Context context, View view, final SetExercise setExercise,
			boolean selected, String currentSetId) {
		TextView nameView = (TextView) view.findViewById(R.id.repetition_name);
		nameView.setText(setExercise.exerciseName);

		View colorIndicatorButton = view.findViewById(R.id.color_list_button);
		View colorIndicatorStub = view.findViewById(R.id.color_list_button_stub);

		final ImageView rateButton = (ImageView) view.findViewById(R.id.rate_exercise_button);

		View topExerciseLabelContainer = view.findViewById(R.id.exercise_label_panel);

		View executionTechnicContainer = view.findViewById(R.id.exercise_main_info_grope);
		if (TextUtils.isEmpty(setExercise.executionTechnic)) {
			executionTechnicContainer.setVisibility(View.GONE);
		} else {
			executionTechnicContainer.setVisibility(View.VISIBLE);
			TextView technicNameView = (TextView) view.findViewById(R.id.execution_technic);
			technicNameView.setText(setExercise.executionTechnic);
		}

		View datailContainer = view.findViewById(R.id.exercise_detail);
		// Sections without a first image also lose the rating button. The images load through
		// UIUtils, and tapping either one reports the exercise to the host callback.
		if (TextUtils.isEmpty(setExercise.image1)) {
			datailContainer.setVisibility(View.GONE);
			rateButton.setVisibility(View.GONE);
		} else {
			datailContainer.setVisibility(View.VISIBLE);
			rateButton.setVisibility(View.VISIBLE);

			final int rating = setExercise.rating;

			ImageView pic1ImageView = (ImageView) view.findViewById(R.id.exercise_pic_1);
			ImageView pic2ImageView = (ImageView) view.findViewById(R.id.exercise_pic_2);

			UIUtils.startLoadingImage(context, pic1ImageView, setExercise.image1);
			UIUtils.startLoadingImage(context, pic2ImageView, setExercise.image2);

			pic1ImageView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));
			pic2ImageView.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));

			TextView muscleTargetedView = (TextView) view.findViewById(R.id.exercise_targeted_main_muscle);
			muscleTargetedView.setText(TrainerContract.Exercises.getMainMuscleResource(setExercise.mainMuscleType));

			// A rating other than 0, 1 or 2 keeps whatever image the recycled view already had.
			switch (rating) {
				case 0:
					rateButton.setImageResource(R.drawable.ic_likenot);
					break;
				case 1:
					rateButton.setImageResource(R.drawable.ic_like);
					break;
				case 2:
					rateButton.setImageResource(R.drawable.ic_like2);
					break;
			}

			// Cycles the rating 0 -> 1 -> 2 -> 0
			rateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri exerciseUri = TrainerContract.Exercises.buildExerciseUri(setExercise.exerciseId);

					// Uses the rating captured at bind time. Example: rating 2 maps to 0. The
					// update goes through an AsyncQueryHandler with no callbacks, and the observer
					// registered on the exercises URI in onResume reloads the list, which rebinds
					// with the new rating.
					int newRating = 0;
					if (rating == 0) {
						newRating = 1;
					} else if (1 == rating) {
						newRating = 2;
					}

					ContentValues values = new ContentValues();
					values.put("exercise_rating", newRating);
					values.put("rating_changed", true);
					values.put("exercise_last_update_time", new Date().getTime());

					AsyncQueryHandler handler = new AsyncQueryHandler(context.getContentResolver()) {
					};
					handler.startUpdate(-1, null, exerciseUri, values, null, null);
				}
			});
		}
		View topContainer = view.findViewById(R.id.repetition_top_container);
		// The group title block appears only above the first section of a group and reads "key
		// dropset" or "superset" depending on the group id.
		if (setExercise.firstInGroup) {
			topContainer.setVisibility(View.VISIBLE);
			TextView topBlockTitle = (TextView) view.findViewById(R.id.top_block_title);
			if (TrainerContract.Exercises.isKeyDropsetKey(setExercise.groupId)) {
				topBlockTitle.setText(R.string.key_dropset_title);
			} else {
				topBlockTitle.setText(R.string.superset_title);
			}
		} else {
			topContainer.setVisibility(View.GONE);
		}

		// Grouped sections show the exercise label block only on the group's first section, and
		// the square indicator replaces the normal button. When not selected, it is active for the
		// group that holds the player's set, and otherwise marked or normal so adjacent groups
		// alternate.
		if (!TextUtils.isEmpty(setExercise.groupId)) {
			if (setExercise.firstInGroup) {
				topExerciseLabelContainer.setVisibility(View.VISIBLE);
			} else {
				topExerciseLabelContainer.setVisibility(View.GONE);
			}
			colorIndicatorButton.setVisibility(View.GONE);
			colorIndicatorStub.setVisibility(View.VISIBLE);
			View topClolorIndicator = view.findViewById(R.id.top_color_list_button);
			TextView topTextIndicator = (TextView) view.findViewById(R.id.color_list_button_text_schapped);
			topTextIndicator.setText(setExercise.label);
			if (selected) {
				topClolorIndicator.setVisibility(View.VISIBLE);
			} else {
				topClolorIndicator.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(setExercise.groupId) && setExercise.groupId.equals(mTrainingGroupId)) {
					topTextIndicator.setBackgroundResource(R.drawable.btn_square_orange_active);
				} else if (setExercise.marked) {
					topTextIndicator.setBackgroundResource(R.drawable.btn_square_orange_marked);
				} else {
					topTextIndicator.setBackgroundResource(R.drawable.btn_square_orange_normal);
				}
			}
		} else {
			topExerciseLabelContainer.setVisibility(View.VISIBLE);
			colorIndicatorButton.setVisibility(View.VISIBLE);
			colorIndicatorStub.setVisibility(View.GONE);
			View clolorIndicator = view.findViewById(R.id.color_indicator);
			TextView textIndicator = (TextView) view.findViewById(R.id.color_list_button_text);
			textIndicator.setText(setExercise.label);
			if (selected) {
				clolorIndicator.setVisibility(View.VISIBLE);
			} else {
				clolorIndicator.setVisibility(View.GONE);
				textIndicator.setBackgroundResource(R.drawable.admin_scoreboards_bt_unselect);
			}
		}

		View rootFrame = view.findViewById(R.id.repetitions_root_frame);
		if (selected) {
			rootFrame.setBackgroundResource(R.color.bg_exercise_selected);
		} else {
			rootFrame.setBackgroundResource(android.R.color.white);
		}
	}

	/**
	 * Unlike showHideFab, this only checks the add menu item for null, since the options menu may
	 * be hidden; fabView must be set before it is called.
	 */
	private void hideFab() {
		fabView.setVisibility(View.GONE);
		if (addMenuItem != null) {
			addMenuItem.setVisible(true);
		}
	}

	/**
	 * Offers exactly one add entry: the floating button when idle, or the menu item while a
	 * training runs or an action mode is open, when the start button is hidden as well. The null
	 * checks cover calls made before the menu or the layout exists.
	 */
	private void showHideFab() {
		if (UIUtils.isTrainingRunning(getActivity()) || mActionMode != null) {
			if (fabView != null) {
				fabView.setVisibility(View.GONE);
			}
			if (addMenuItem != null) {
				addMenuItem.setVisible(true);
			}
			if (mStartTrainingButton != null) {
				mStartTrainingButton.setVisibility(View.GONE);
			}
		} else {
			if (fabView != null) {
				fabView.setVisibility(View.VISIBLE);
			}
			if (addMenuItem != null) {
				addMenuItem.setVisible(false);
			}
			if (mStartTrainingButton != null) {
				mStartTrainingButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Queues, without applying, an update of one repetition's order weight, addressed by its
	 * repetition URI. InsertNewRepetitionTask uses it to shift the rows below an inserted set.
	 */
	private static void prepareChangingOrder(String repetitionId, long order,
			ArrayList<ContentProviderOperation> batch) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(repetitionId));
		builder.withValue("repetition_order_weight", order);
		builder.withValue("set_last_update_time", new Date().getTime());
		batch.add(builder.build());
	}

	/**
	 * Only one training can be running. If a different one is already started, an informational
	 * dialog appears instead of a start. An empty training id does nothing. selectedSetId may be
	 * null and is passed on to StartSetsClickListener.
	 */
	public static void checkAndStartStraining(final Context context, final String trainingId,
			final String selectedSetId) {
		if (TextUtils.isEmpty(trainingId)) {
			return;
		}
		String currentTrainingOn = TrainingPlayerFragment.getStartedTainingId(context);
		if (!TextUtils.isEmpty(currentTrainingOn) && !trainingId.equals(currentTrainingOn)) {
			AlertDialog.Builder accessDeniedDialog = new AlertDialog.Builder(context);
			accessDeniedDialog.setTitle(context.getString(R.string.training_started_title));
			accessDeniedDialog.setMessage(context.getString(R.string.can_start_one_training));
			accessDeniedDialog.setPositiveButton(context.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			accessDeniedDialog.show();
			return;
		}
		// The completed flag is read asynchronously: a completed training asks before its results
		// are cleared, otherwise the log starts at once.
		AsyncQueryHandler handler = new StartSetsClickListener(context.getContentResolver(), context, trainingId, selectedSetId);
		handler.startQuery(-1, null, TrainerContract.Trainings.buildTrainingUri(trainingId),
				new String[] { "training_compleated" }, null, null, null);
	}

	/**
	 * Dialog that copies the buffered exercise or set into a training through CopyExerciseTask.
	 * Its arguments fix what is copied (copyItems 0 for an exercise, 1 for a set), the target
	 * training, and an optional set to place the copy after, either after that set's whole
	 * exercise or right after the set.
	 */
	public static class CopyExerciseDialogFragment extends CopyItemDialogFragment {
		public static String SET_FROM_EXERCISE_TO_PUT_AFTER = "SET_FROM_EXERCISE_TO_PUT_AFTER";
		public static String COPY_ITEMS = "COPY_ITEMS";
		public static int PUT_AFTER_WHOLE_EXERCSE = 0;
		public static int PUT_AFTER_SINGLE_SET = 1;
		public static String PUT_AFTER = "PUT_AFTER";
		private String setFromExerciseToCopy;
		private String trainingToCopyTo;
		private String setFromExerciseToPutAfter;
		private int copyItems;
		private int putAfter;

		/**
		 * The source is stored under set_repetition_id and the target training under
		 * parent_training_id. A null put-after set leaves the dialog's "after" option disabled.
		 */
		public static CopyExerciseDialogFragment newInstance(int copyItems, String trainingToCopyTo,
				String setFromExerciseToCopy, String setFromExerciseToPutAfter, int putAfter) {
			CopyExerciseDialogFragment f = new CopyExerciseDialogFragment();

			Bundle args = new Bundle();
			args.putInt(COPY_ITEMS, copyItems);
			args.putString("set_repetition_id", setFromExerciseToCopy);
			args.putString("parent_training_id", trainingToCopyTo);
			args.putString(SET_FROM_EXERCISE_TO_PUT_AFTER, setFromExerciseToPutAfter);
			args.putInt(PUT_AFTER, putAfter);
			f.setArguments(args);

			return f;
		}

		/**
		 * Null arguments give a null dialog. The unplanned-sets check starts before the base
		 * dialog is built and reports back through a callback or query handler, so its answer
		 * arrives asynchronously.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = null;
			if (getArguments() == null) {
				return dialog;
			}

			copyItems = getArguments().getInt(COPY_ITEMS);
			trainingToCopyTo = getArguments().getString("parent_training_id");
			setFromExerciseToCopy = getArguments().getString("set_repetition_id");
			setFromExerciseToPutAfter = getArguments().getString(SET_FROM_EXERCISE_TO_PUT_AFTER);
			putAfter = getArguments().getInt(PUT_AFTER);

			setDialogTitle(R.string.copy_exercise_title);
			setCopyItemToTitle(R.string.copy_to_training_title);
			if (copyItems == 0) {
				new CheckUnplannedSetsInExerciseTask(new CheckingTaskCallback(this)).execute(setFromExerciseToCopy);
			} else if (1 == copyItems) {
				AsyncQueryHandler handler = new CopyExericiseDialogUnplannedQueryHandler(this, getActivity().getContentResolver());
				handler.startQuery(-1, null,
						TrainerContract.TrainingSets.buildSetRepetitonUri(setFromExerciseToCopy),
						new String[] { "unplanned" }, null, null, null);

			}

			dialog = super.onCreateDialog(savedInstanceState);
			setRadioToNextViewEnabled(!TextUtils.isEmpty(setFromExerciseToPutAfter));
			hideNameView();
			return dialog;
		}

		/**
		 * copyMode 0 is remapped by where the copy goes: 0 when placed after a whole exercise and
		 * 3 when placed after a single set. Other modes pass through. Example: pasting from the
		 * single-set mode with mode 0 runs CopyExerciseTask with mode 3.
		 */
		@Override
		public void onPositiveButtonClicked(String nameText, int copyMode, int getDataFrom, int unplanned) {
			int copyModeForTask = copyMode;
			if (copyMode == 0) {
				if (PUT_AFTER_WHOLE_EXERCSE == putAfter) {
					copyModeForTask = 0;
				} else if (PUT_AFTER_SINGLE_SET == putAfter) {
					copyModeForTask = 3;
				}
			}
			new CopyExerciseTask(copyModeForTask, copyItems, getDataFrom, unplanned, null)
					.execute(setFromExerciseToCopy, trainingToCopyTo, setFromExerciseToPutAfter);
		}
	}

	/**
	 * Copies the exercise run or the group that contains mRepetitionId from a training into the
	 * temporary training the exercise editors work on. It returns true only when at least one set
	 * was copied, and the callback receives the result on the main thread.
	 */
	public static class CopyExerciseToTempTrainingTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Indices used below: 0 is the repetition id, 1 the exercise id, 42 the last update time,
		 * 43 the group id and 45 the execution technique.
		 */
		private interface RepetitionQuery {
			String[] PROJECTION = { "set_repetition_id", "set_exercise_id", "training_projectile_weight",
					"repetitions_number", "forced_repetitions_number", "negative_repetitions_number",
					"max_positive_reps", "max_forced_reps", "max_negative_reps", "rest_before", "execution_time",
					"working_set", "tempo", "on_time", "parent_training_id", "repetition_function_flag",
					"repetition_function_text", "repetition_order_weight", "repetition_deleted",
					"repetition_compleated", "repetition_rest_started_time", "repetition_started_time",
					"repetition_compleated_time", "planned_training_projectile_weight", "planned_repetitions_number",
					"planned_forced_repetitions_number", "planned_negative_repetitions_number", "planned_rest_before",
					"planned_execution_time", "old_training_projectile_weight", "old_repetitions_number",
					"old_forced_repetitions_number", "old_negative_repetitions_number", "old_max_positive_reps",
					"old_max_forced_reps", "old_max_negative_reps", "old_rest_before", "old_execution_time",
					"old_working_set", "old_tempo", "old_on_time", "has_changes", "set_last_update_time", "group_id",
					"unplanned", "execution_technic" };
		}

		private CopyExerciseTaskTaskCallback callback;
		private Context mContext;
		private String mTrainingId;
		private String mRepetitionId;
		public static String COPY_PREFIX = "copy";

		public interface CopyExerciseTaskTaskCallback {
			public void onExerciseCopied(Boolean result);
		}

		public CopyExerciseToTempTrainingTask(Context context, String trainingId, String repetitionId,
				CopyExerciseTaskTaskCallback callback) {
			mContext = context;
			mTrainingId = trainingId;
			mRepetitionId = repetitionId;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				final ContentResolver cr = mContext.getContentResolver();
				ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
				ContentProviderOperation.Builder builder = null;

				// clear original temp training
				builder = ContentProviderOperation.newDelete(TrainerContract.TrainingSets.CONTENT_URI);
				builder.withSelection("parent_training_id=?", new String[] { "TEMP_TRAINING_CODE" });
				batch.add(builder.build());

				// The clear runs as its own batch first, so the temporary training is emptied even
				// when the copy below finds nothing and returns false.
				cr.applyBatch("com.aldevia", batch);

				batch = Lists.newArrayList();

				Cursor cursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI, RepetitionQuery.PROJECTION,
						"parent_training_id=? AND repetition_deleted=?",
						new String[] { mTrainingId, "0" }, "repetition_order_weight ASC");
				// A training with no live sets copies nothing.
				if (!cursor.moveToFirst()) {
					cursor.close();
					return false;
				}

				// define group to copy from the start.
				String exerciseId = cursor.getString(1);
				String repetitionId = cursor.getString(0);
				String groupId = null;
				String executionTechnic = cursor.getString(45);
				// repetitionId tracks the first row of the current run of one exercise and
				// technique. Example: rows A1 A2 B1 B2 with target B2 leave repetitionId at B1 and
				// groupId at B2's group. If the target is never found, groupId stays null and the
				// last run is copied.
				while (!cursor.isAfterLast()) {
					if (!exerciseId.equals(cursor.getString(1))
							|| !TextUtils.equals(executionTechnic, cursor.getString(45))) {
						exerciseId = cursor.getString(1);
						repetitionId = cursor.getString(0);
						executionTechnic = cursor.getString(45);
					}
					if (mRepetitionId.equals(cursor.getString(0))) {
						groupId = cursor.getString(43);
						break;
					}
					cursor.moveToNext();
				}

				if (TextUtils.isEmpty(groupId)) { // we dont have group on top - simple exercise
					// move to first set of selected exercise
					cursor.moveToFirst();
					while (!cursor.isAfterLast() && !repetitionId.equals(cursor.getString(0))) {
						cursor.moveToNext();
					}

					// Copies consecutive ungrouped rows of the same exercise and technique,
					// starting from the run's first row.
					while (!cursor.isAfterLast() && exerciseId.equals(cursor.getString(1))
							&& TextUtils.isEmpty(cursor.getString(43))
							&& TextUtils.equals(executionTechnic, cursor.getString(45))) {
						// Each converted set is handed to ProgramsHandler.parseRepetition together
						// with the resolver and the batch. Nothing is written until applyBatch
						// runs.
						ProgramsHandler.parseRepetition(createSet(cursor), cr, batch);

						cursor.moveToNext();
					}
				} else {
					// move to first set with this group
					cursor.moveToFirst();
					// Copies the whole contiguous group, starting from its first row.
					while (!cursor.isAfterLast() && !groupId.equals(cursor.getString(43))) {
						cursor.moveToNext();
					}

					while (!cursor.isAfterLast() && groupId.equals(cursor.getString(43))) {
						ProgramsHandler.parseRepetition(createSet(cursor), cr, batch);
						cursor.moveToNext();
					}
				}

				cursor.close();

				if (!batch.isEmpty()) {
					cr.applyBatch("com.aldevia", batch);
				} else {
					return false;
				}
			} catch (Exception e) {
				// Any failure, including a provider error, is reported as false.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Turns the current row into a TrainingSet with every column as a string, then retargets
		 * it. The id gets the "copy" prefix, the training becomes the temporary one and the update
		 * time becomes now. Example: repetition id 1700 becomes copy1700.
		 */
		private TrainingSet createSet(Cursor cursor) {
			TrainingSet set = new TrainingSet();
			set.id = cursor.getString(0);
			set.exerciseId = cursor.getString(1);
			set.projectileWeight = cursor.getString(2);
			set.repetitionsNumber = cursor.getString(3);
			set.forcedNumber = cursor.getString(4);
			set.negativeNumber = cursor.getString(5);
			set.maxPositiveReps = cursor.getString(6);
			set.maxForcedReps = cursor.getString(7);
			set.maxNegativeReps = cursor.getString(8);
			set.restBefore = cursor.getString(9);
			set.executionTime = cursor.getString(10);
			set.workingSet = cursor.getString(11);
			set.tempo = cursor.getString(12);
			set.onTime = cursor.getString(13);
			set.trainingId = cursor.getString(14);
			set.functionFlag = cursor.getString(15);
			set.functionText = cursor.getString(16);
			set.orderWeight = cursor.getString(17);
			set.deleted = cursor.getString(18);
			set.compleated = cursor.getString(19);
			set.restStartedTime = cursor.getString(20);
			set.startedTime = cursor.getString(21);
			set.compleatedTime = cursor.getString(22);
			set.plannedProjectileWeight = cursor.getString(23);
			set.plannedRepetitionsNumber = cursor.getString(24);
			set.plannedForcedRepetitionsNumber = cursor.getString(25);
			set.plannedNegativeRepetitionsNumber = cursor.getString(26);
			set.plannedRestBefore = cursor.getString(27);
			set.plannedExecutionTime = cursor.getString(28);
			set.oldProjectileWeight = cursor.getString(29);
			set.oldRepetitionsNumber = cursor.getString(30);
			set.oldForcedNumber = cursor.getString(31);
			set.oldNegativeNumber = cursor.getString(32);
			set.oldMaxPositiveReps = cursor.getString(33);
			set.oldMaxForcedReps = cursor.getString(34);
			set.oldMaxNegativeReps = cursor.getString(35);
			set.oldRestBefore = cursor.getString(36);
			set.oldExecutionTime = cursor.getString(37);
			set.oldWorkingSet = cursor.getString(38);
			set.oldTempo = cursor.getString(39);
			set.oldOnTime = cursor.getString(40);
			set.hasChanges = cursor.getString(41);
			set.groupId = cursor.getString(43);
			set.unplanned = cursor.getString(44);
			set.executionTechnic = cursor.getString(45);
			set.lastUpdateTime = cursor.getLong(42);

			long time = new Date().getTime();
			set.id = COPY_PREFIX + set.id;
			set.trainingId = "TEMP_TRAINING_CODE";
			set.lastUpdateTime = time;
			return set;
		}

		/**
		 * Runs on the main thread. With a null callback the copy finishes silently.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onExerciseCopied(result);
			}
		};
	}

	
	/**
	 * Edits the planned values of one repetition through EditSetTask. The base
	 * RepetitionDialogFragment builds the form from the arguments and calls
	 * onPositiveButtonClicked.
	 */
	public static class EditRepetitionDialogFragment extends RepetitionDialogFragment {
		
		private String mRepetitionId;
		
		/**
		 * dialogTitle is a base-class field that the base reads when it builds the dialog.
		 */
		public EditRepetitionDialogFragment() {
			dialogTitle = R.string.repetition_edit_title;
		}
		
		/**
		 * Argument keys match the column names the base dialog reads. HIDE_REST_TIME and
		 * HIDE_EDIT_EXECUTION_TECHNIC switch parts of the form off.
		 */
		public static EditRepetitionDialogFragment newInstance(
				String exerciseId, 
				String repetitionId, 
				float weight,
				int posRepsNumber, 
				int forcedRepsNumber, 
				int negRepsNumber, 
				boolean posRepsMaxSet, 
				boolean forcedRepsMaxSet, 
				boolean negRepsMaxSet, 
				long restBefore, 
				long executionTime, 
				boolean onTime, 
				String equipmentType,
				String tempo,
				boolean repetitionsSupported,
				boolean hideRest, 
				String weightUnit,
				String repetitonFuntionText,
				String executionTechnic,
				boolean hideExecutionTechnic){
			
			EditRepetitionDialogFragment f = new EditRepetitionDialogFragment();

			Bundle args = new Bundle();
			args.putString("set_exercise_id", exerciseId);
			args.putString("set_repetition_id", repetitionId);
			args.putString("equipment_type", equipmentType);
			args.putBoolean("on_time", onTime);
			args.putBoolean("repetitions_suported", repetitionsSupported);
			args.putBoolean("max_positive_reps", posRepsMaxSet);
			args.putBoolean("max_forced_reps", forcedRepsMaxSet);
			args.putBoolean("max_negative_reps", negRepsMaxSet);
			args.putFloat("training_projectile_weight", weight);
			args.putInt("repetitions_number", posRepsNumber);
			args.putInt("forced_repetitions_number", forcedRepsNumber);
			args.putInt("negative_repetitions_number", negRepsNumber);
			args.putLong("rest_before", restBefore);
			args.putLong("execution_time", executionTime);
			args.putString("tempo", tempo);
			args.putBoolean("HIDE_REST_TIME", hideRest);
			args.putString("program_weight_unit", weightUnit);
			args.putString("repetition_function_text", repetitonFuntionText);
			args.putString("execution_technic", executionTechnic);
			args.putBoolean("HIDE_EDIT_EXECUTION_TECHNIC", hideExecutionTechnic);
			f.setArguments(args);
			
			return f;
		}
		
		/**
		 * The repetition id is read before super builds the dialog, because the positive button
		 * needs it later.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (getArguments() != null) {
				mRepetitionId = getArguments().getString("set_repetition_id");
			}
			return super.onCreateDialog(savedInstanceState);
		}        

		@Override
		protected void onPositiveButtonClicked(
				float weight, 
				int posRepsNumber, 
				int forcedRepsNumber, 
				int negRepsNumber, 
				boolean posRepsMaxSet, 
				boolean forcedRepsMaxSet, 
				boolean negRepsMaxSet, 
				long restBefore, 
				long executionTime,
				boolean onTime,
				String tempo, 
				String repetitonFuntionText, 
				String executionTechnic) {
			
			editRepetition(
					mRepetitionId, 
					weight, 
					posRepsNumber, 
					forcedRepsNumber, 
					negRepsNumber, 
					posRepsMaxSet, 
					forcedRepsMaxSet, 
					negRepsMaxSet, 
					restBefore, 
					executionTime, 
					onTime,
					tempo, 
					repetitonFuntionText,
					executionTechnic);
		}                   

		/**
		 * Starts EditSetTask with the edited planned values, using the activity current at the
		 * time of the click.
		 */
		public void editRepetition(
				String repId,
				float repWeight, 
				int posRepsNumber, 
				int forcedRepsNumber,
				int negRepsNumber,
				boolean posRepsMaxSet,
				boolean forcedRepsMaxSet,
				boolean negRepsMaxSet, 
				long restBefore,
				long executionTime,
				boolean onTime,
				String tempo,
				String repetitonFuntionText,
				String executionTechnic){

			new EditSetTask(
					getActivity(), 
					repId, 
					repWeight, 
					posRepsNumber, 
					forcedRepsNumber, 
					negRepsNumber, 
					posRepsMaxSet, 
					forcedRepsMaxSet, 
					negRepsMaxSet, 
					restBefore, 
					executionTime, 
					onTime,
					tempo, 
					repetitonFuntionText,
					executionTechnic).execute();
		}
	}   

	

	/**
	 * Records or corrects the actual results of one set and marks it completed. Setting editDate
	 * in the constructor lets the base dialog edit the completion time too.
	 */
	public static class EditRepetitionFinishedDialogFragment extends RepetitionFinishedDialogFragment {
		
		private String mRepetitionId;
		private String mExerciseId;
		private String mEquipmentType;
		
		public EditRepetitionFinishedDialogFragment() {
			editDate = true;
		}
		
		/**
		 * Callers pass rest and execution in milliseconds, either the actual values or the planned
		 * seconds times 1000. hideRest is stored as a boolean under the group_id key.
		 */
		public static EditRepetitionFinishedDialogFragment newInstance(
				String repId, 
				float weight,
				int nPosReps, 
				int nForcedReps, 
				int nNegReps, 
				long restBefore, 
				long executionTime,
				boolean isOnTime,
				String equipmentType, 
				long compTime, 
				String exerciseId,
				boolean hideRest,
				String weightUnit,
				String repetitonFuntionText,
				String executionTechnic){
			
			EditRepetitionFinishedDialogFragment f = new EditRepetitionFinishedDialogFragment();
			Bundle args = new Bundle();
			args.putString("set_repetition_id", repId);
			args.putFloat("training_projectile_weight", weight);
			args.putInt("repetitions_number", nPosReps);
			args.putInt("forced_repetitions_number", nForcedReps);
			args.putInt("negative_repetitions_number", nNegReps);
			args.putLong("rest_before", restBefore);                                                            
			args.putLong("execution_time", executionTime);
			args.putBoolean("on_time", isOnTime);
			args.putString("equipment_type", equipmentType);
			args.putLong("repetition_compleated_time", compTime);
			args.putString("set_exercise_id", exerciseId);
			args.putBoolean("group_id", hideRest);
			args.putString("program_weight_unit", weightUnit);
			args.putString("repetition_function_text", repetitonFuntionText);
			args.putString("execution_technic", executionTechnic);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (getArguments() != null) {
				mRepetitionId = getArguments().getString("set_repetition_id");
				mExerciseId = getArguments().getString("set_exercise_id");
				mEquipmentType = getArguments().getString("equipment_type");
			}
			return super.onCreateDialog(savedInstanceState);            
		}        

		/**
		 * The values from the base dialog are multiplied by 1000 before storage, matching the
		 * milliseconds kept in rest_before and execution_time.
		 */
		@Override
		protected void onPositiveButtonClicked(
				float weight,
				int nPosReps, 
				int nForcedReps, 
				int nNegReps,
				long restBefore, 
				long executionTime, 
				long time, 
				String repetitonFuntionText, 
				boolean isOnTime, 
				String executionTechnic) {
			
			editUserRepetitionData(
					mRepetitionId,
					weight,
					nPosReps,
					nForcedReps,
					nNegReps,
					1000 * restBefore,
					1000 * executionTime,
					time,
					mEquipmentType,
					mExerciseId,
					repetitonFuntionText,
					isOnTime,
					executionTechnic);
		}                

		/**
		 * Cancelling writes nothing.
		 */
		@Override
		protected void onNegativeButtonClicked() {
		}
		
		/**
		 * Starts UpdateStatisticTask for the new values, then updates the repetition row with the
		 * completed flag, the actual values, the given completion time and a fresh update time.
		 * DeleteUnplannedAndContinueRepeatQueryHandler receives the update result.
		 */
		public void editUserRepetitionData(
				String repId,
				float nWeight, 
				int nPosReps, 
				int nForcedReps, 
				int nNegReps, 
				long restBefore, 
				long executionTime, 
				long elapsedTime, 
				String equipment_type, 
				String exercise_id,
				String repetitonFuntionText,
				boolean isOnTime,
				String executionTechnic) {
			
			new UpdateStatisticTask(
					repId, 
					nWeight, 
					nPosReps, 
					nForcedReps, 
					nNegReps, 
					elapsedTime, 
					equipment_type, 
					exercise_id).execute();                                    
			
			Uri uri = TrainerContract.TrainingSets.buildSetRepetitonUri(repId);
			
			ContentValues cv = new ContentValues();
			cv.put("repetition_compleated", true);
			cv.put("training_projectile_weight", nWeight);
			cv.put("repetitions_number", nPosReps);
			cv.put("forced_repetitions_number", nForcedReps);
			cv.put("negative_repetitions_number", nNegReps);
			cv.put("rest_before", restBefore);
			cv.put("repetition_function_text", repetitonFuntionText);
			cv.put("execution_time", executionTime);
			cv.put("on_time", isOnTime);
			cv.put("execution_technic", executionTechnic);
			cv.put("repetition_compleated_time", elapsedTime);
			cv.put("set_last_update_time", new Date().getTime());
			
			AsyncQueryHandler handler = new DeleteUnplannedAndContinueRepeatQueryHandler(this, getActivity().getContentResolver());
			handler.startUpdate(-1, null, uri, cv, null, null);            
		}
	}    

	
	/**
	 * Turns the selected sets into one group whose id is the current time in milliseconds, and
	 * renumbers rows so the group is contiguous. It returns true only when a batch was applied.
	 */
	public static class GroupExercisesTask extends AsyncTask<String, Integer, Boolean>{
		
		private String mTrainingId = null;
		private Set<String> mSetsList = null;
		
		public GroupExercisesTask(String trainingId, Set<String> setsList){
			this.mTrainingId = trainingId;
			this.mSetsList = setsList;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			final ContentResolver cr = FitTrainer.getApplicationContextStatic().getContentResolver();            
			
			Cursor cursor = cr.query(
					TrainerContract.TrainingSets.CONTENT_URI, 
					new String[] {
							"set_repetition_id",
							"repetition_order_weight"}, 
					"parent_training_id=? AND repetition_deleted=?", 
					new String[] {
							mTrainingId,
							"0"}, 
					"repetition_order_weight ASC");
			
			try {
				ArrayList<ContentProviderOperation> operationList = Lists.newArrayList();
				long date = new Date().getTime();
				long order = -1;
				long orderS = -1;
				String groupID = Long.toString(date); 
				String rowId;
				ContentProviderOperation.Builder builder;
				
				// First pass: the first selected row keeps its order weight and each later
				// selected row gets the next integer. Example: rows r1 to r5 with weights 1 to 5,
				// selecting r2 and r4, leave r2 at 2 and give r4 the weight 3.
				if(cursor.moveToFirst()){
					boolean isFirst = false;
					
					while(!cursor.isAfterLast()){
						rowId = cursor.getString(0);
						
						if(mSetsList.contains(rowId)){
							builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
							if(!isFirst) {
								order = cursor.getLong(1);
								orderS = order;
								isFirst = true;
							} else {
								order += 1;
								orderS = order;
								builder.withValue("repetition_order_weight", orderS);
							}                            
							
							builder.withValue("group_id", groupID);
							builder.withValue("set_last_update_time", date);
							builder.withSelection("set_repetition_id=?", new String[] { rowId });
							operationList.add(builder.build());     
						}
						
						cursor.moveToNext(); 
					}       
					
					// Second pass: every unselected row after the first selected one moves behind
					// the group. Continuing the example, r3 becomes 4 and r5 becomes 5, so the
					// order is r1, r2, r4, r3, r5.
					cursor.moveToFirst();
					isFirst = false;
					
					while(!cursor.isAfterLast()){
						rowId = cursor.getString(0);
						
						if(mSetsList.contains(rowId)){ 
							isFirst = true;
						} else {
							if(isFirst){
								builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
								orderS += 1;
								builder.withValue("repetition_order_weight", orderS);
								builder.withValue("set_last_update_time", date);
								builder.withSelection("set_repetition_id=?", new String[] { rowId });
								operationList.add(builder.build());                                 
							}                            
						}
						
						cursor.moveToNext();
					}    
					
					cursor.close();
					
					if(!operationList.isEmpty()){
						cr.applyBatch("com.aldevia", operationList);
						return true;
					}
				}                
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed on every path, and the isClosed check avoids closing it
				// twice.
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}
			}
			
			return false;
		}
		
	}

	
	/**
	 * Inserts one planned set after the sets of an ungrouped exercise and shifts later rows down.
	 * It is non-static because it reads mSetsUri and writes mScrollToId of the fragment.
	 */
	private class InsertNewRepetitionTask extends AsyncTask<String, Integer, Boolean>{
		
		private final String currentExerciseRowId;
		private final String exerciseId;
		private final String trainingId;
		private final float weight;
		private final int positiveRepsNumber;
		private final int forcedRepsNumber;
		private final int negativeRepsNumber;
		private final boolean positiveRepsOnMax;
		private final boolean forcedRepsOnMax;
		private final boolean negativeRepsOnMax;
		private final long rest;
		private final long execution;
		private final boolean working;
		private final boolean onTime;
		private final String tempo;
		private final String setInfo;
		private final String executionTechnic;
		private Context context;
		
		public InsertNewRepetitionTask(
				String currentExerciseRowId,
				String exerciseId,
				String trainingId, 
				float weight,
				int positiveRepsNumber, 
				int forcedRepsNumber,
				int negativeRepsNumber, 
				boolean positiveRepsOnMax, 
				boolean forcedRepsOnMax, 
				boolean negativeRepsOnMax, 
				long rest,
				long execution, 
				boolean working, 
				boolean onTime, 
				String tempo,
				String setInfo, 
				String executionTechnic,
				Context context){
			
			this.currentExerciseRowId = currentExerciseRowId;
			this.exerciseId = exerciseId;
			this.trainingId = trainingId;
			this.weight = weight;
			this.positiveRepsNumber = positiveRepsNumber;
			this.forcedRepsNumber = forcedRepsNumber;
			this.negativeRepsNumber = negativeRepsNumber;
			this.positiveRepsOnMax = positiveRepsOnMax; 
			this.forcedRepsOnMax = forcedRepsOnMax;
			this.negativeRepsOnMax = negativeRepsOnMax;
			this.rest = rest;
			this.execution = execution;
			this.working = working;
			this.onTime = onTime;
			this.tempo = tempo;
			this.setInfo = setInfo;
			this.executionTechnic = executionTechnic;
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {  
			String newVarId = null;            
			
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(mSetsUri, SetsQuery.PROJECTION, null, null, "repetition_order_weight ASC");            
			
			// Nothing is written for an empty training or without a section row id. The task still
			// returns true.
			if(cursor.getCount() > 0 && !TextUtils.isEmpty(currentExerciseRowId)){
				ArrayList<ContentProviderOperation> operationList = Lists.newArrayList();
				cursor.moveToFirst();
				String vId = null;
				String vExId = null;                                

				// Finds the section's first row by column 0, the row _id stored under key 0.
				while(!cursor.isAfterLast()){
					vId =  cursor.getString(0);
					
					if(currentExerciseRowId.equals(vId)){
						break;
					}
					
					cursor.moveToNext();
				}
				
				vId = cursor.getString(33);
				
				// Grouped sections are refused; the new set can go only after a plain exercise
				// run.
				if(!TextUtils.isEmpty(vId)){
					cursor.close();
					return false;
				}
				
				// Skip the following sets of the same exercise
				while(!cursor.isAfterLast()){
					vExId =  cursor.getString(2);
					vId = cursor.getString(33);
					
					if(!exerciseId.equals(vExId) || !TextUtils.isEmpty(vId)){
						break;
					}
					
					cursor.moveToNext();
				}                
				
				long order = 0;
				
				// Appending at the end uses the current time in milliseconds as the order weight.
				if(cursor.isAfterLast()){
					long time = new Date().getTime();
					newVarId = prepareAddingNewRepetition(
							exerciseId, 
							trainingId, 
							weight, 
							positiveRepsNumber, 
							forcedRepsNumber, 
							negativeRepsNumber, 
							positiveRepsOnMax, 
							forcedRepsOnMax, 
							negativeRepsOnMax,
							rest, 
							execution, 
							working, 
							onTime, 
							tempo, 
							setInfo,
							executionTechnic,
							time, 
							operationList);                                          
				} else {
					
					// In the middle, the new set takes the weight of the first following row and
					// every later row is shifted by one. Example: the exercise at weights 10 and
					// 11 with rows 12 and 13 after it gives the new set 12 and moves the others to
					// 13 and 14.
					try {
						order = cursor.getLong(11);
					} catch (Exception e1) {
					}
					
					newVarId = prepareAddingNewRepetition(
							exerciseId, 
							trainingId, 
							weight, 
							positiveRepsNumber, 
							forcedRepsNumber, 
							negativeRepsNumber, 
							positiveRepsOnMax, 
							forcedRepsOnMax, 
							negativeRepsOnMax,
							rest, 
							execution, 
							working, 
							onTime, 
							tempo, 
							setInfo,
							executionTechnic,
							order, 
							operationList);
					
					// Shift the remaining sets down by one position
					while(!cursor.isAfterLast()){ 
						order += 1;
						// Later rows are addressed by set_repetition_id, column 1.
						prepareChangingOrder(cursor.getString(1), order, operationList);
						cursor.moveToNext();
					}
				}
				
				try {
					if(newVarId != null){                        
						// The scroll target is set before the batch is applied, so the reload the
						// insert triggers already sees it. This write happens on the background thread.
						mScrollToId = newVarId;
					}
					
					cr.applyBatch("com.aldevia", operationList);
					
				} catch (RemoteException e) {
					// Provider failures are only logged, and the task still returns true.
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}            
			}
			
			cursor.close(); 
			
			return true;
		}
		
		/**
		 * Queues the insert of a set with only planned values, not completed and not deleted. Its
		 * id and update time are both the current time in milliseconds. The id string is returned
		 * so the list can scroll to it, or null when the exercise or training id is empty.
		 */
		private String prepareAddingNewRepetition(
				String exerciseId, 
				String trainingId, 
				float weight,
				int positiveRepsNumber, 
				int forcedRepsNumber,
				int negativeRepsNumber, 
				boolean positiveRepsOnMax, 
				boolean forcedRepsOnMax, 
				boolean negativeRepsOnMax, 
				long rest,
				long execution, 
				boolean working, 
				boolean onTime, 
				String tempo,
				String setInfo, 
				String executionTechnic,
				long order, 
				ArrayList<ContentProviderOperation> operationList){
			
			String newVarId = null;
			
			if(!TextUtils.isEmpty(exerciseId) && !TextUtils.isEmpty(trainingId)){
				long nsTime = new Date().getTime();
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(TrainerContract.TrainingSets.CONTENT_URI);
				builder.withValue("set_repetition_id", nsTime);
				builder.withValue("set_exercise_id", exerciseId);
				builder.withValue("working_set", working);
				builder.withValue("on_time", onTime);
				builder.withValue("tempo", tempo);
				builder.withValue("parent_training_id", trainingId);
				builder.withValue("repetition_order_weight", order);
				builder.withValue("repetition_deleted", false);
				builder.withValue("repetition_compleated", false);
				
				builder.withValue("planned_training_projectile_weight", weight);
				builder.withValue("planned_repetitions_number", positiveRepsNumber);
				builder.withValue("planned_forced_repetitions_number", forcedRepsNumber);
				builder.withValue("planned_negative_repetitions_number", negativeRepsNumber);
				builder.withValue("planned_rest_before", rest);
				builder.withValue("planned_execution_time", execution);
				
				builder.withValue("max_positive_reps", positiveRepsOnMax);
				builder.withValue("max_forced_reps", forcedRepsOnMax);
				builder.withValue("max_negative_reps", negativeRepsOnMax);
				
				builder.withValue("repetition_function_text", setInfo);
				builder.withValue("execution_technic", executionTechnic);
				builder.withValue("set_last_update_time", nsTime);
				operationList.add(builder.build());                                                 
				newVarId = Long.toString(nsTime);
			}
			
			return newVarId;
		}
	}    

	/**
	 * Row adapter for the sets cursor. openedKeys (expanded rows), markedSets and setLabels are
	 * keyed by repetition id, so expanded rows stay expanded across reloads. Flags 0 turn off
	 * auto-requery; onLoadFinished supplies every new cursor.
	 */
	private class MyRepetitionsAdapter extends CursorAdapter {
		Set<String> openedKeys = new HashSet<String>();
		Map<String, MarkedSets> markedSets = new HashMap<String, MarkedSets>();
		Map<String, String> setLabels = new HashMap<String, String>();

		public MyRepetitionsAdapter(Context context) {
			super(context, null, 0);
		}

		public Set<String> getOpenedKeys() {
			return openedKeys;
		}

		public void setSetsLabels(Map<String, String> setLabels) {
			this.setLabels = setLabels;
		}

		public void setMarkedSets(Map<String, MarkedSets> markedSets) {
			this.markedSets = markedSets;
		}

		/**
		 * Rows never take list selection or item clicks. All interaction goes through listeners on
		 * child views.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * Inflates a row and caches its child views in a SetViewHolder stored as the tag, so
		 * bindView does not search the view tree.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.sets_list_item_container, parent, false);
			SetViewHolder viewHolder = new SetViewHolder();
			viewHolder.primaryTouchTargetView = view.findViewById(R.id.primary_touch_target);
			viewHolder.moreButton = (ImageView) view.findViewById(R.id.more_new_button);
			viewHolder.extraButton = (ImageButton) view.findViewById(R.id.extra_button);
			viewHolder.groupedNumberView = (TextView) view.findViewById(R.id.grouped_number);
			viewHolder.enterGroupResults = view.findViewById(R.id.grouped_number_click_link_view);
			viewHolder.colorIndicatorButton = view.findViewById(R.id.color_indicator_container);
			viewHolder.projectileWeightView = (TextView) view.findViewById(R.id.projectile_weight);
			viewHolder.repsNumberView = (TextView) view.findViewById(R.id.repetitions_number);
			viewHolder.detailProjectileWeightContainerView = view.findViewById(R.id.repetition_projectile_weight_detail_container);
			viewHolder.detailProjectileWeightView = (TextView) view.findViewById(R.id.repetition_projectile_weight_detail);
			viewHolder.detailPositiveRepsNumberContainerView = view.findViewById(R.id.repetition_positive_reps_number_detail_container);
			viewHolder.detailPositiveRepsNumberView = (TextView) view.findViewById(R.id.repetition_positive_reps_number_detail);
			viewHolder.detailForcedRepsNumberContainerView = view.findViewById(R.id.repetition_forced_reps_number_detail_container);
			viewHolder.detailForcedRepsNumberView = (TextView) view.findViewById(R.id.repetition_forced_reps_number_detail);
			viewHolder.detailNegativeRepsNumberContainerView = view.findViewById(R.id.repetition_negative_reps_number_detail_container);
			viewHolder.detailNegativeRepsNumberView = (TextView) view.findViewById(R.id.repetition_negative_reps_number_detail);
			viewHolder.detailRestTimeView = (TextView) view.findViewById(R.id.repetition_rest_time_detail);
			viewHolder.detailExecutionTimeContainerView = view.findViewById(R.id.repetition_execution_time_detail_container);
			viewHolder.detailExecutionTimeView = (TextView) view.findViewById(R.id.repetition_execution_time_detail);
			viewHolder.detailTonnageContainerView = view.findViewById(R.id.repetition_tonnage_detail_container);
			viewHolder.detailTonnageView = (TextView) view.findViewById(R.id.repetition_tonnage_detail);
			viewHolder.detailTempoContainerView = view.findViewById(R.id.repetition_tempo_detail_container);
			viewHolder.detailTempoView = (TextView) view.findViewById(R.id.repetition_tempo_detail);
			viewHolder.detailTempoInfoView = view.findViewById(R.id.repetition_tempo_info);
			viewHolder.setInfoView = (TextView) view.findViewById(R.id.set_info);
			viewHolder.moreContainer = view.findViewById(R.id.content_more);
			viewHolder.moreButtonContainer = view.findViewById(R.id.more_button_container);
			viewHolder.twoHandedInfoView = view.findViewById(R.id.two_handed_view);
			viewHolder.progresslabelView = view.findViewById(R.id.repetition_progress_label);
			viewHolder.changeslabelView = view.findViewById(R.id.repetition_edits_label);
			viewHolder.infolabelView = view.findViewById(R.id.repetition_oldinfo_label);
			viewHolder.rootFrame = view.findViewById(R.id.primary_touch_target);
			viewHolder.textIndicator = (TextView) view.findViewById(R.id.color_checked_indicator);
			viewHolder.colorIndicator = view.findViewById(R.id.color_indicator);
			viewHolder.moreContainerTitle = (TextView) view.findViewById(R.id.repetition_more_title);
			viewHolder.lessContainerNumbers = view.findViewById(R.id.content_less_numbers);
			viewHolder.lessContainerText = view.findViewById(R.id.content_less_text);
			viewHolder.projectileWeightLabel = (TextView) view.findViewById(R.id.projectile_weight_label);
			viewHolder.repetitionsNumberLabel = (TextView) view.findViewById(R.id.repetitions_number_label);
			viewHolder.detailProjectileWeightTitle = (TextView) view.findViewById(R.id.repetition_projectile_weight_detail_title);
			viewHolder.detailProjectileWeightComparison = (TextView) view.findViewById(R.id.repetition_projectile_weight_detail_previous);
			viewHolder.detailPositiveRepsNumberComparison = (TextView) view.findViewById(R.id.repetition_positive_reps_number_detail_previous);
			viewHolder.detailTempoComparison = (TextView) view.findViewById(R.id.repetition_tempo_detail_previous);
			viewHolder.detailRestTimeComparison = (TextView) view.findViewById(R.id.repetition_rest_time_detail_previous);
			viewHolder.detailExecutionTimeComparison = (TextView) view.findViewById(R.id.repetition_execution_time_detail_previous);
			viewHolder.detailForcedRepsNumberText = (TextView) view.findViewById(R.id.repetition_forced_reps_number_detail_txt);
			viewHolder.detailForcedRepsNumberComparison = (TextView) view.findViewById(R.id.repetition_forced_reps_number_detail_previous);
			viewHolder.detailNegativeRepsNumberText = (TextView) view.findViewById(R.id.repetition_negative_reps_number_detail_txt);
			viewHolder.detailNegativeRepsNumberComparison = (TextView) view.findViewById(R.id.repetition_negative_reps_number_detail_previous);
			viewHolder.detailTonnageText = (TextView) view.findViewById(R.id.repetition_tonnage_detail_txt);
			viewHolder.detailTonnageComparison = (TextView) view.findViewById(R.id.repetition_tonnage_detail_previous);
			viewHolder.setInfoContainer = view.findViewById(R.id.set_info_container);
			viewHolder.showHidePlan = (TextView) view.findViewById(R.id.showHidePlan);
			view.setTag(viewHolder);
			return view;
		}

		/**
		 * Reads the row by SetsQuery index and builds a SetRepetition. The row is drawn in one of
		 * three states: part of the section being edited (shown selected, with no set actions),
		 * checked in a set action mode, or idle. The method also wires the expand toggle, the
		 * group-result link and the per-set popup.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final SetViewHolder viewHolder = (SetViewHolder) view.getTag();

			final String repetitionId = cursor.getString(1);
			final String exerciseId = cursor.getString(2);
			final float weight = cursor.getFloat(5);
			final int positiveRepsNumber = cursor.getInt(6);
			final int forcedRepsNumber = cursor.getInt(7);
			final int negativeRepsNumber = cursor.getInt(8);
			final long rest = cursor.getLong(9);
			final long executionTime = cursor.getLong(10);
			final float plannedWeight = cursor.getFloat(12);
			final int plannedPositiveRepsNumber = cursor.getInt(13);
			final int plannedForcedRepsNumber = cursor.getInt(14);
			final int plannedNegativeRepsNumber = cursor.getInt(15);
			final long plannedRest = cursor.getLong(16);
			final long plannedExecutionTime = cursor.getLong(17);

			final String equipmentType = cursor.getString(19);

			final long weightOrderingIndex = cursor.getLong(11);

			final boolean supportsReps = cursor.getInt(29) == 1;
			final String tempo = cursor.getString(23);
			final boolean onTime = cursor.getInt(24) == 1;
			cursor.getLong(26);
			final long updated = cursor.getLong(27);
			final boolean done = cursor.getInt(25) == 1;
			cursor.getInt(28);
			final boolean maxPositiveReps = cursor.getInt(30) == 1;
			final boolean maxForcedReps = cursor.getInt(31) == 1;
			final boolean maxNegativeReps = cursor.getInt(32) == 1;
			final String groupId = cursor.getString(33);
			final boolean twoHanded = cursor.getInt(34) == 1;

			final boolean unplanned = cursor.getInt(35) == 1;

			final String setInfo = cursor.getString(49);
			final String executionTechnic = cursor.getString(50);

			final float oldWeight = cursor.getFloat(36);
			final int oldPositiveRepsNumber = cursor.getInt(37);
			final int oldForcedRepsNumber = cursor.getInt(38);
			final int oldNegativeRepsNumber = cursor.getInt(39);
			final boolean oldMaxPositiveReps = cursor.getInt(40) == 1;
			final boolean oldMaxForcedReps = cursor.getInt(41) == 1;
			final boolean oldMaxNegativeReps = cursor.getInt(42) == 1;
			final long oldRest = cursor.getLong(43);
			final long oldExecutionTime = cursor.getLong(44);
			final String oldTempo = cursor.getString(46);
			final boolean oldOnTime = cursor.getInt(47) == 1;
			final boolean hasChanges = cursor.getInt(48) == 1;

			// The expand button toggles this row's id in openedKeys and redraws the whole list.
			final boolean detailOpened = openedKeys.contains(repetitionId);
			if (detailOpened) {
				viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openedKeys.remove(repetitionId);
						notifyDataSetChanged();
					}

				});
			} else {
				viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openedKeys.add(repetitionId);
						notifyDataSetChanged();
					}
				});
			}

			viewHolder.primaryTouchTargetView.setOnLongClickListener(null); // default is no listener - it is added below if needed

			boolean firstInGroup = false;
			MarkedSets ms = markedSets.get(repetitionId);
			if (ms != null) {
				firstInGroup = ms.firstInGroup;
				// Group-results mode (key 54 "true", set from the section popup) for this row's
				// group replaces the set number with a link to the results dialog. Completed sets
				// open with their actual values. Others open with planned ones, with rest and
				// execution scaled from seconds to milliseconds.
				if (mLongClickedItemData != null && mActionMode != null && mLongClickedItemData.get(33, "").equals(groupId)
						&& mLongClickedItemData.get(54, "").equals("true")) {
					viewHolder.groupedNumberView.setVisibility(View.GONE);
					viewHolder.extraButton.setVisibility(View.GONE);
					viewHolder.enterGroupResults.setVisibility(View.VISIBLE);
					final boolean finalDone = done;
					final boolean finalOnTime = onTime;
					viewHolder.enterGroupResults.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							FragmentTransaction ft = getFragmentManager().beginTransaction();
							Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editRepetitionResultsDialogFragment");
							if (prev != null) {
								ft.remove(prev);
							}
							ft.addToBackStack(null);

							if (finalDone) {
								EditRepetitionFinishedDialogFragment newFragment = EditRepetitionFinishedDialogFragment.newInstance(repetitionId, weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber, rest, executionTime, finalOnTime, equipmentType, updated, exerciseId, false, mTrainingProgramUnit, setInfo, executionTechnic);
								newFragment.setTargetFragment(SetsListFragment.this, 1);
								newFragment.show(ft, "editRepetitionResultsDialogFragment");
							} else {
								EditRepetitionFinishedDialogFragment newFragment = EditRepetitionFinishedDialogFragment.newInstance(repetitionId, plannedWeight, plannedPositiveRepsNumber, plannedForcedRepsNumber, plannedNegativeRepsNumber, plannedRest * 1000, plannedExecutionTime * 1000, finalOnTime, equipmentType, updated, exerciseId, false, mTrainingProgramUnit, setInfo, executionTechnic);
								newFragment.setTargetFragment(SetsListFragment.this, 1);
								newFragment.show(ft, "editRepetitionResultsDialogFragment");
							}
						}
					});
				} else {
					// Otherwise grouped rows show their number within the group, coloured by the
					// group's marking.
					viewHolder.groupedNumberView.setVisibility(View.VISIBLE);
					viewHolder.extraButton.setVisibility(View.GONE);
					viewHolder.enterGroupResults.setVisibility(View.GONE);
					viewHolder.groupedNumberView.setText(Integer.toString(ms.setScreenNumber));
					if (ms.marked) {
						viewHolder.groupedNumberView.setTextColor(context.getResources().getColor(R.color.cyan_1));
					} else {
						viewHolder.groupedNumberView.setTextColor(context.getResources().getColor(R.color.slate_7));
					}
				}
			} else {
				// Ungrouped rows show the extra-actions button instead of a number.
				viewHolder.groupedNumberView.setVisibility(View.GONE);
				viewHolder.extraButton.setVisibility(View.VISIBLE);
				viewHolder.enterGroupResults.setVisibility(View.GONE);
			}

			SetRepetition setRepetition = new SetRepetition(done,
					repetitionId, exerciseId, plannedWeight, plannedPositiveRepsNumber, plannedForcedRepsNumber, plannedNegativeRepsNumber, weight,
					positiveRepsNumber, forcedRepsNumber, negativeRepsNumber, maxPositiveReps, maxForcedReps, maxNegativeReps, plannedRest, rest, plannedExecutionTime, executionTime, onTime, equipmentType,
					updated, tempo, supportsReps, groupId, firstInGroup, twoHanded, oldWeight, oldPositiveRepsNumber, oldForcedRepsNumber,
					oldNegativeRepsNumber, oldMaxPositiveReps, oldMaxForcedReps, oldMaxNegativeReps, oldRest, oldExecutionTime, oldTempo, oldOnTime, hasChanges, unplanned, setInfo, executionTechnic);

			String groupIdLong = null;
			if (mLongClickedItemData != null) {
				groupIdLong = mLongClickedItemData.get(33);
			}
			String exerciseIdLong = null;
			if (mLongClickedItemData != null) {
				exerciseIdLong = mLongClickedItemData.get(2);
			}
			// Order-weight range of the section under edit, or -1 when nothing is selected.
			long minWeight = -1;
			if (mLongClickedItemData != null) {
				minWeight = Long.valueOf(mLongClickedItemData.get(52, "-1"));
			}
			long maxWeight = -1;
			if (mLongClickedItemData != null) {
				maxWeight = Long.valueOf(mLongClickedItemData.get(53, "-1"));
			}
			boolean longclicked = markedSets.containsKey(repetitionId);
			setRepetition.marked = ms != null ? ms.marked : false;
			// Rows of the section whose action mode is open are drawn selected and lose their set
			// listeners. They match by group id, or by exercise id within the section's
			// order-weight range, because the same exercise can appear in several sections.
			// Example: range 5 to 7 highlights that exercise's weights 5, 6 and 7 but not its
			// later section at 12.
			if (mLongClickedItemData != null && mActionMode != null && !mLongClickedItemData.get(0, "").equals("") &&
					((groupId != null && groupId.equals(groupIdLong)) || (exerciseId.equals(exerciseIdLong) &&
							weightOrderingIndex >= minWeight && weightOrderingIndex <= maxWeight))) {
				initRepetitionItem(getActivity(), viewHolder, setRepetition, mTrainingProgramUnit, detailOpened, repetitionId.equals(mTrainingRepetitionId), true, false, setLabels.get(repetitionId), true);
				viewHolder.colorIndicatorButton.setOnClickListener(null);
				viewHolder.primaryTouchTargetView.setOnLongClickListener(null);
			} else {
				// Outside that section, a row is checked only while an action mode is open and its
				// id is in mSelectedSets.
				boolean checked = mActionMode != null ? mSelectedSets.contains(repetitionId) : false;
				initRepetitionItem(getActivity(), viewHolder, setRepetition, mTrainingProgramUnit, detailOpened, repetitionId.equals(mTrainingRepetitionId), checked, checked, setLabels.get(repetitionId), true);
				viewHolder.colorIndicatorButton.setOnClickListener(new SetEditModeOptionsClickListener(setRepetition));
				viewHolder.primaryTouchTargetView.setOnLongClickListener(new SetEditModeOptionsClickListener(setRepetition));
			}

			if (viewHolder.extraButton != null) {
				final boolean finalUnplanned = unplanned;
				final boolean finalDone1 = done;
				final boolean finalOnTime1 = onTime;
				// Unplanned sets get a shorter popup menu. Edit opens the results dialog the same
				// way as the group link, and Train starts the training at this set.
				viewHolder.extraButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PopupMenu popup = new PopupMenu(getActivity(), view);
						MenuInflater inflater = popup.getMenuInflater();
						if (finalUnplanned) {
							inflater.inflate(R.menu.set_extra_button_actions_unplanned, popup.getMenu());
						} else {
							inflater.inflate(R.menu.set_extra_button_actions, popup.getMenu());
						}
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								boolean res = false;
								switch (item.getItemId()) {
									case R.id.action_edit:

										FragmentTransaction ft = getFragmentManager().beginTransaction();
										Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editRepetitionResultsDialogFragment");
										if (prev != null) {
											ft.remove(prev);
										}
										ft.addToBackStack(null);

										if (finalDone1) {
											EditRepetitionFinishedDialogFragment newFragment = EditRepetitionFinishedDialogFragment.newInstance(repetitionId, weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber, rest, executionTime, finalOnTime1, equipmentType, updated, exerciseId, false, mTrainingProgramUnit, setInfo, executionTechnic);
											newFragment.setTargetFragment(SetsListFragment.this, 1);
											newFragment.show(ft, "editRepetitionResultsDialogFragment");
										} else {
											EditRepetitionFinishedDialogFragment newFragment = EditRepetitionFinishedDialogFragment.newInstance(repetitionId, plannedWeight, plannedPositiveRepsNumber, plannedForcedRepsNumber, plannedNegativeRepsNumber, plannedRest * 1000, plannedExecutionTime * 1000, finalOnTime1, equipmentType, updated, exerciseId, false, mTrainingProgramUnit, setInfo, executionTechnic);
											newFragment.setTargetFragment(SetsListFragment.this, 1);
											newFragment.show(ft, "editRepetitionResultsDialogFragment");
										}


										res = true;
										break;
									case R.id.action_train:
										// Check if we can start a training and start it
										String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
										checkAndStartStraining(getActivity(), trainingId, repetitionId);
										res = true;
										break;
									default:
										LogUtils.LOGW(TAG, "Unknown action taken");
										break;
								}
								return res;
							}
						});
						popup.show();
					}
				});
			}
			// Only in selection mode. The first tap activates the row and reports its exercise, a
			// second tap on the same row deactivates it, and a tap on another row moves the
			// activation.
			viewHolder.primaryTouchTargetView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {


					if (mShowSelectedItems) {
						if (viewHolder.primaryTouchTargetView == mSelectedView) {
							// Same view clicked again, deselect it
							UIUtils.setActivatedCompat(viewHolder.primaryTouchTargetView, false);
							mSelectedView = null;
							mSelectedId = null;
							mSetListCallback.onExerciseUnSelected();
						} else {
							if (mSelectedView != null) {
								UIUtils.setActivatedCompat(mSelectedView, false);
							}
							mSelectedView = viewHolder.primaryTouchTargetView;
							mSelectedId = repetitionId;
							UIUtils.setActivatedCompat(viewHolder.primaryTouchTargetView, true);
							mSetListCallback.onExerciseSelected(exerciseId);
						}
					}
				}
			});

		}


		/**
		 * Runs the same action for a click on the colour indicator and a long click on the row. It
		 * toggles the set in mSelectedSets and moves between single-set mode, multiple-set mode
		 * and no mode.
		 */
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
				// With no mode open, the selection starts from empty.
				if (mActionMode == null) {
					mSelectedSets.clear();
				}
				// Measured before the toggle. Example: selecting A opens single mode with A's
				// data. Selecting B (size 2, was 1) replaces it with multiple mode. Selecting C
				// (was 2) only changes the title. Deselecting back to one set while multiple mode
				// is open keeps multiple mode.
				boolean multipleModeIsRunning = mSelectedSets.size() > 1;
				if (mSelectedSets.contains(mSetRepetition.repetitionId)) {
					mSelectedSets.remove(mSetRepetition.repetitionId);
				} else {
					mSelectedSets.add(mSetRepetition.repetitionId);
				}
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
					mLongClickedItemData.put(51, Boolean.toString(false));
					mLongClickedItemData.put(49, mSetRepetition.setInfo);
					mLongClickedItemData.put(50, mSetRepetition.executionTechnic);
					mActionMode = ((ActionBarActivity) getActivity())
							.startSupportActionMode(new RepetitionsActionModeCallback(
								mSetRepetition.unplanned, mSetRepetition.hasChanges,
								mSetRepetition.groupId, mSetRepetition.repetitionId));
					mActionMode.setTitle(getString(R.string.set_action_mode_title));
					// The first selected set also has its details expanded.
					openedKeys.add(mSetRepetition.repetitionId);
				} else if (mSelectedSets.size() == 0) {
					// Deselecting the last set ends the mode, and its onDestroyActionMode clears
					// mActionMode.
					mActionMode.finish();
				} else if (!multipleModeIsRunning) {
					mLongClickedItemData = null;
					mActionMode = ((ActionBarActivity) getActivity())
							.startSupportActionMode(new MultipleSetsActionModeCallback());
					mActionMode.setTitle(String.format(
						getResources()
								.getQuantityString(R.plurals.sets_selected,
									mSelectedSets.size()), Integer.toString(mSelectedSets.size())));
				} else {
					mActionMode.setTitle(String.format(
						getResources()
								.getQuantityString(R.plurals.sets_selected,
									mSelectedSets.size()), Integer.toString(mSelectedSets.size())));
				}
				// Redraws the list so the checked rows update.
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Action mode for two or more checked sets. Its only action groups them.
	 */
	private class MultipleSetsActionModeCallback implements ActionMode.Callback {

		public MultipleSetsActionModeCallback() {
			super();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.multiple_sets_action_mode, menu);
			hideFab();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;

			switch (item.getItemId()) {
				// Collapses the selected rows, then groups a copy of the selection, because the
				// set itself is reused by later selections while the task runs.
				case R.id.archive_menu_item:
					for (String key : mSelectedSets) {
						mRepetitionsAdapter.getOpenedKeys().remove(key);
					}
					new GroupExercisesTask(TrainerContract.Trainings.getTrainingId(mSetsUri),
							new HashSet<String>(mSelectedSets)).execute();
					result = true;
					mActionMode.finish();
					break;
				default:
					LogUtils.LOGW(TAG, "Unknown action taken");
					break;
			}

			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mAdapter.notifyDataSetChanged();
			showHideFab();

		}
	}

	/**
	 * Moves the block (an ungrouped exercise run or a whole group) that contains the given
	 * repetition above the block before it. The moved block keeps its order weights; the previous
	 * block and every row after the moved block are renumbered after it. It returns false only
	 * when there is no match or an exception.
	 */
	private class MoveExerciseUpTask extends AsyncTask<String, Integer, Boolean> {
		private Context mContext;
		private Uri mSelectionUri;
		private String selectionOrderBy;

		public MoveExerciseUpTask(
				Context context, Uri selectionUri, String selectionOrderBy) {
			mContext = context;
			mSelectionUri = selectionUri;
			this.selectionOrderBy = selectionOrderBy;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String exerciseId = params[0];
				String repetitionId = params[1];

				String currentExerciseId;
				String currentGroupId;
				String groupId;
				int cursorPosition;
				long order = 0;
				String currentExecutionTechnic;
				String executionTechnic;

				final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

				final ContentResolver resolver = mContext.getContentResolver();
				String[] EXERCISE_PROJECTION =
						new String[]{"set_repetition_id", "repetition_order_weight",
								"set_exercise_id", "group_id",
								"execution_technic"};
				Cursor cursor = resolver.query(mSelectionUri, EXERCISE_PROJECTION, null, null, selectionOrderBy);

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (repetitionId.equals(cursor.getString(0)) && exerciseId.equals(cursor.getString(2))) {
						groupId = cursor.getString(3);
						executionTechnic = cursor.getString(4);
						List<String> previousExerciseList = new ArrayList<>();
						// Grouped: rewinds to the group's first row, since the given id may be any
						// row of the group.
						if (!TextUtils.isEmpty(groupId)) {
							while (!cursor.isBeforeFirst() && groupId.equals(cursor.getString(3))) {
								cursor.moveToPrevious();
							}

							if (cursor.isBeforeFirst()) {
								cursor.moveToFirst();
							} else {
								cursor.moveToNext();
							}

							cursorPosition = cursor.getPosition();
							// Steps onto the last row of the previous block and collects that
							// block backwards. The block is either a run of one ungrouped exercise
							// and technique, or a whole group.
							cursor.moveToPrevious();

							if (!cursor.isBeforeFirst()) {
								currentExerciseId = cursor.getString(2);
								currentGroupId = cursor.getString(3);
								currentExecutionTechnic = cursor.getString(4);
								if (TextUtils.isEmpty(currentGroupId)) {
									while (!cursor.isBeforeFirst() &&
											cursor.getString(2).equals(currentExerciseId) &&
											TextUtils.isEmpty(cursor.getString(3)) &&
											TextUtils.equals(cursor.getString(4), currentExecutionTechnic)) {
										previousExerciseList.add(cursor.getString(0));
										cursor.moveToPrevious();
									}
								} else {
									while (!cursor.isBeforeFirst() && currentGroupId.equals(cursor.getString(3))) {
										previousExerciseList.add(cursor.getString(0));
										cursor.moveToPrevious();
									}
								}

								cursor.moveToPosition(cursorPosition);

								// order ends as the weight of the moved block's last row.
								while (!cursor.isAfterLast() && groupId.equals(cursor.getString(3))) {
									order = cursor.getLong(1);
									cursor.moveToNext();
								}
							}
						} else {
							// Ungrouped: the given row is taken as the first row of its run. The
							// section action mode passes the section's first repetition.
							cursorPosition = cursor.getPosition();
							cursor.moveToPrevious();

							if (!cursor.isBeforeFirst()) {
								currentExerciseId = cursor.getString(2);
								currentGroupId = cursor.getString(3);
								currentExecutionTechnic = cursor.getString(4);
								if (TextUtils.isEmpty(currentGroupId)) {
									while (!cursor.isBeforeFirst() &&
											cursor.getString(2).equals(currentExerciseId) &&
											TextUtils.isEmpty(cursor.getString(3)) &&
											TextUtils.equals(cursor.getString(4), currentExecutionTechnic)) {
										previousExerciseList.add(cursor.getString(0));
										cursor.moveToPrevious();
									}
								} else {
									while (!cursor.isBeforeFirst() && currentGroupId.equals(cursor.getString(3))) {
										previousExerciseList.add(cursor.getString(0));
										cursor.moveToPrevious();
									}
								}

								cursor.moveToPosition(cursorPosition);

								while (!cursor.isAfterLast() && cursor.getString(2).equals(exerciseId) &&
										(TextUtils.isEmpty(cursor.getString(3)) && TextUtils.equals(cursor.getString(4), executionTechnic))) {
									order = cursor.getLong(1);
									cursor.moveToNext();
								}
							}
						}

						// Writes the previous block in its original order (it was collected
						// backwards), then keeps numbering through the rest. Example: P1 1, P2 2,
						// C1 3, C2 4, N 5 gives P1 5, P2 6, N 7, so C1 and C2 come first. For the
						// first block the cursor is before the first row and nothing is written.
						for (int i = previousExerciseList.size(); i > 0; i--) {
							++order;
							ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
							builder.withValue("repetition_order_weight", order);
							builder.withValue("set_last_update_time", new Date().getTime());
							builder.withSelection("set_repetition_id=?", new String[]{previousExerciseList.get(i - 1)});
							batch.add(builder.build());
						}

						while (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
							++order;
							ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
							builder.withValue("repetition_order_weight", order);
							builder.withValue("set_last_update_time", new Date().getTime());
							builder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
							batch.add(builder.build());
							cursor.moveToNext();
						}

						if (!batch.isEmpty()) {
							resolver.applyBatch("com.aldevia", batch);
						}

						cursor.close();
						return true;
					}

					cursor.moveToNext();
				}

				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Moves the block containing the given repetition below the next block. It finds the weight of
	 * the next block's last row, then numbers the moved block and every later row after it.
	 * Example: C1 1, C2 2, N1 3, N2 4, R 5 gives C1 5, C2 6, R 7.
	 */
	private class MoveExerciseDownTask extends AsyncTask<String, Integer, Boolean> {
		private Context mContext;
		private Uri mSelectionUri;
		private String selectionOrderBy;

		public MoveExerciseDownTask(
				Context context, Uri selectionUri, String selectionOrderBy) {
			mContext = context;
			mSelectionUri = selectionUri;
			this.selectionOrderBy = selectionOrderBy;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String exerciseId = params[0];
				String repetitionId = params[1];

				String currentExerciseId;
				String currentGroupId;
				String groupId;
				long order = 0;
				String currentExecutionTechnic;
				String executionTechnic;

				LogUtils.LOGD(TAG, "Move exercise " + exerciseId + " down");

				final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

				final ContentResolver resolver = mContext.getContentResolver();
				String[] EXERCISE_PROJECTION =
						new String[]{"set_repetition_id", "repetition_order_weight",
								"set_exercise_id", "group_id",
								"execution_technic"};
				Cursor cursor = resolver.query(mSelectionUri, EXERCISE_PROJECTION, null, null, selectionOrderBy);

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (repetitionId.equals(cursor.getString(0)) && exerciseId.equals(cursor.getString(2))) {
						groupId = cursor.getString(3);
						executionTechnic = cursor.getString(4);
						List<String> previousExerciseList = new ArrayList<>();
						boolean nextBlockFound = false;
						// Ungrouped: collects the run forward from the given row until the next
						// block begins, then walks through that block.
						if (TextUtils.isEmpty(groupId)) {
							while (!cursor.isAfterLast()) {
								currentExerciseId = cursor.getString(2);
								currentGroupId = cursor.getString(3);
								currentExecutionTechnic = cursor.getString(4);

								if (currentExerciseId.equals(exerciseId) && TextUtils.isEmpty(currentGroupId) && TextUtils.equals(executionTechnic, currentExecutionTechnic)) {
									previousExerciseList.add(cursor.getString(0));
									cursor.moveToNext();
								} else {
									if (TextUtils.isEmpty(currentGroupId)) {
										while (!cursor.isAfterLast() && currentExerciseId.equals(cursor.getString(2)) &&
												TextUtils.isEmpty(cursor.getString(3)) && TextUtils.equals(currentExecutionTechnic, cursor.getString(4))) {
											order = cursor.getLong(1);
											cursor.moveToNext();
										}
									} else {
										while (!cursor.isAfterLast() && currentGroupId.equals(cursor.getString(3))) {
											order = cursor.getLong(1);
											cursor.moveToNext();
										}
									}
									nextBlockFound = true;
									break;
								}
							}
						} else {
							// Grouped: rewinds to the group's first row and collects the whole
							// group.
							while (!cursor.isBeforeFirst() && groupId.equals(cursor.getString(3))) {
								cursor.moveToPrevious();
							}

							if (cursor.isBeforeFirst()) {
								cursor.moveToFirst();
							} else {
								cursor.moveToNext();
							}

							while (!cursor.isAfterLast()) {
								currentExerciseId = cursor.getString(2);
								currentGroupId = cursor.getString(3);
								currentExecutionTechnic = cursor.getString(4);
								if (!groupId.equals(currentGroupId)) {
									if (TextUtils.isEmpty(currentGroupId)) {
										while (!cursor.isAfterLast() &&
												currentExerciseId.equals(cursor.getString(2)) &&
												TextUtils.isEmpty(cursor.getString(3)) &&
												TextUtils.equals(currentExecutionTechnic, cursor.getString(4))) {
											order = cursor.getLong(1);
											cursor.moveToNext();
										}
									} else {
										while (!cursor.isAfterLast() && currentGroupId.equals(cursor.getString(3))) {
											order = cursor.getLong(1);
											cursor.moveToNext();
										}
									}
									nextBlockFound = true;
									break;
								} else {
									previousExerciseList.add(cursor.getString(0));
									cursor.moveToNext();
								}
							}
						}

						// The last block has nothing below it to pass, so nothing is written.
						if (!nextBlockFound) {
							cursor.close();
							return false;
						}

						for (String repetition : previousExerciseList) {
							++order;
							ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
							builder.withValue("repetition_order_weight", order);
							builder.withValue("set_last_update_time", new Date().getTime());
							builder.withSelection("set_repetition_id=?", new String[]{repetition});
							batch.add(builder.build());
						}

						while (!cursor.isAfterLast()) {
							++order;
							ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
							builder.withValue("repetition_order_weight", order);
							builder.withValue("set_last_update_time", new Date().getTime());
							builder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
							batch.add(builder.build());
							cursor.moveToNext();
						}

						if (!batch.isEmpty()) {
							resolver.applyBatch("com.aldevia", batch);
						}

						cursor.close();
						return true;
					}

					cursor.moveToNext();
				}

				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Moves one set one place up. An ungrouped set jumps over the previous single row or the whole
	 * previous group. A grouped set moves only within its group, and nothing is written when the
	 * previous row belongs elsewhere. The first row returns false.
	 */
	public static class MoveRepetitionUpTask
			extends AsyncTask<String, Integer, Boolean> {
		private Context mContext;
		private Uri mSelectionUri;
		private String selectionOrderBy;

		public MoveRepetitionUpTask(Context context, Uri selectionUri, String selectionOrderBy) {
			mContext = context;
			mSelectionUri = selectionUri;
			this.selectionOrderBy = selectionOrderBy;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String repetitionId = params[0];

				String currentGroupId;
				String lastGroupId;
				long order;
				long lastOrder;
				long updateTime;

				final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

				final ContentResolver resolver = mContext.getContentResolver();
				String[] EXERCISE_PROJECTION =
						new String[]{"set_repetition_id", "repetition_order_weight", "group_id"};
				Cursor cursor = resolver.query(mSelectionUri, EXERCISE_PROJECTION, null, null, selectionOrderBy);

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (repetitionId.equals(cursor.getString(0))) {
						lastGroupId = cursor.getString(2);
						cursor.moveToPrevious();
						if (cursor.isBeforeFirst()) {
							cursor.close();
							return false;
						}

						updateTime = new Date().getTime();
						// The moved set takes the weight of the previous row, or of the previous
						// group's first row. Every row from there on, except the moved one, is
						// shifted by one. Example: r1 1, r2 2, r3 3; moving r3 up gives r3 the
						// weight 2 and r2 the weight 3.
						if (TextUtils.isEmpty(lastGroupId)) {
							currentGroupId = cursor.getString(2);
							lastOrder = cursor.getLong(1);
							if (TextUtils.isEmpty(currentGroupId)) {
								lastOrder = cursor.getLong(1);
							} else {
								while (!cursor.isBeforeFirst() && currentGroupId.equals(cursor.getString(2))) {
									lastOrder = cursor.getLong(1);
									cursor.moveToPrevious();
								}

								cursor.moveToNext();
							}

							order = lastOrder;
							ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
							builder.withValue("repetition_order_weight", order);
							builder.withValue("set_last_update_time", updateTime);
							builder.withSelection("set_repetition_id=?", new String[]{repetitionId});
							batch.add(builder.build());
							while (!cursor.isAfterLast()) {
								if (!repetitionId.equals(cursor.getString(0))) {
									++order;
									ContentProviderOperation.Builder ubuilder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
									ubuilder.withValue("repetition_order_weight", order);
									ubuilder.withValue("set_last_update_time", updateTime);
									ubuilder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
									batch.add(ubuilder.build());
								}
								cursor.moveToNext();
							}
						} else {
							currentGroupId = cursor.getString(2);
							// Inside a group, the set swaps only with the previous row of the same
							// group, taking that row's weight and pushing the rest down.
							if (lastGroupId.equals(currentGroupId)) {
								order = cursor.getLong(1);
								ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
								builder.withValue("repetition_order_weight", order);
								builder.withValue("set_last_update_time", updateTime);
								builder.withSelection("set_repetition_id=?", new String[]{repetitionId});
								batch.add(builder.build());

								while (!cursor.isAfterLast()) {
									if (!repetitionId.equals(cursor.getString(0))) {
										++order;
										builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
										builder.withValue("repetition_order_weight", order);
										builder.withValue("set_last_update_time", updateTime);
										builder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
										batch.add(builder.build());
									}
									cursor.moveToNext();
								}
							}
						}

						if (!batch.isEmpty()) {
							resolver.applyBatch("com.aldevia", batch);
						}

						cursor.close();
						return true;
					}
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Moves one set one place down. An ungrouped set passes the next single row or the whole next
	 * group. A grouped set swaps only with the next row of the same group. The last row writes
	 * nothing.
	 */
	public static class MoveRepetitionDownTask
			extends AsyncTask<String, Integer, Boolean> {
		private Context mContext;
		private Uri mSelectionUri;
		private String selectionOrderBy;

		public MoveRepetitionDownTask(Context context, Uri selectionUri, String selectionOrderBy) {
			mContext = context;
			mSelectionUri = selectionUri;
			this.selectionOrderBy = selectionOrderBy;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String repetitionId = params[0];

				String itemGroupId;
				String nextGroupId;
				long order;
				long updateTime;

				final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

				final ContentResolver resolver = mContext.getContentResolver();
				String[] EXERCISE_PROJECTION =
						new String[]{"set_repetition_id", "repetition_order_weight", "group_id"};
				Cursor cursor = resolver.query(mSelectionUri, EXERCISE_PROJECTION, null, null, selectionOrderBy);

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (repetitionId.equals(cursor.getString(0))) {
						itemGroupId = cursor.getString(2);
						order = cursor.getLong(1);

						updateTime = new Date().getTime();
						// Ungrouped example: r1 1, r2 2, r3 3. Moving r1 down gives it r2's weight
						// plus one (3), and r3 becomes 4, so the order is r2, r1, r3.
						if (TextUtils.isEmpty(itemGroupId)) {
							cursor.moveToNext();
							if (!cursor.isAfterLast()) {
								nextGroupId = cursor.getString(2);
								order = cursor.getLong(1);
								if (TextUtils.isEmpty(nextGroupId)) {
									order = cursor.getLong(1);
									cursor.moveToNext();
								} else {
									while (!cursor.isAfterLast() && nextGroupId.equals(cursor.getString(2))) {
										order = cursor.getLong(1);
										cursor.moveToNext();
									}
								}

								++order;
								ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
								builder.withValue("repetition_order_weight", order);
								builder.withValue("set_last_update_time", updateTime);
								builder.withSelection("set_repetition_id=?", new String[]{repetitionId});
								batch.add(builder.build());

								while (!cursor.isAfterLast()) {
									++order;
									ContentProviderOperation.Builder ubuilder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
									ubuilder.withValue("repetition_order_weight", order);
									ubuilder.withValue("set_last_update_time", updateTime);
									ubuilder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
									batch.add(ubuilder.build());
									cursor.moveToNext();
								}
							}
						} else {
							cursor.moveToNext();
							if (!cursor.isAfterLast()) {
								nextGroupId = cursor.getString(2);
								if (itemGroupId.equals(nextGroupId)) {
									// Place the repetition right after the next one in its group
									order = cursor.getLong(1) + 1;
									ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
									builder.withValue("repetition_order_weight", order);
									builder.withValue("set_last_update_time", updateTime);
									builder.withSelection("set_repetition_id=?", new String[]{repetitionId});
									batch.add(builder.build());

									cursor.moveToNext();
									while (!cursor.isAfterLast()) {
										++order;
										builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
										builder.withValue("repetition_order_weight", order);
										builder.withValue("set_last_update_time", updateTime);
										builder.withSelection("set_repetition_id=?", new String[]{cursor.getString(0)});
										batch.add(builder.build());
										cursor.moveToNext();
									}
								}
							}
						}


						if (!batch.isEmpty()) {
							resolver.applyBatch("com.aldevia", batch);
						}

						cursor.close();
						return true;
					}
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Form for a new planned set. The result goes back to the target SetsListFragment set by
	 * showNewRepetitionDialog. It is dropped when either id is missing or the target has another
	 * type.
	 */
	public static class NewRepetitionDialogFragment extends RepetitionDialogFragment {

		private String mExerciseId;
		private String mTrainingId;

		public NewRepetitionDialogFragment() {
			dialogTitle = R.string.repetition_create_title;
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
			if (getTargetFragment() instanceof SetsListFragment && !TextUtils.isEmpty(mTrainingId)
					&& !TextUtils.isEmpty(mExerciseId)) {
				((SetsListFragment) getTargetFragment()).addNewRepetition(mExerciseId,
					mTrainingId, weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber,
					positiveRepsOnMax, forcedRepsOnMax, negativeRepsOnMax, rest, execution, byTime,
					tempo, setInfo, executionTechnic);
			}
		}
	}

	/**
	 * Soft-deletes (repetition_deleted true) every row of the block that holds the given
	 * repetition and returns their ids, so the undo overlay can restore exactly those rows. It
	 * returns null when there is no match or an exception.
	 */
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
				String exerciseId = params[0];
				String repetitionId = params[1];
				ArrayList<ContentProviderOperation> batch =
						new ArrayList<ContentProviderOperation>();
				ContentResolver cr = mContext.getContentResolver();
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
							if (cursor.isBeforeFirst()) {
								cursor.moveToFirst();
							} else {
								cursor.moveToNext();
							}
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
			return null;
		}

		/**
		 * Runs on the main thread. The overlay's restore button clears the deleted flag on the
		 * returned ids, which may be null.
		 */
		@Override
		protected void onPostExecute(final List<String> result) {
			super.onPostExecute(result);
			showUndeleteOverlay(R.string.exercise_removed, new SefeRemoveListCallback() {

				@Override
				public void onRestoreButtonPressed() {
					if (getActivity() != null) {
						new RestoreRepetitionListTask(getActivity(), result).execute();
					}
				}
			});
		}

	}

	
	/**
	 * Plain holder of one row for initRepetitionItem. rest and executionTime are in milliseconds,
	 * while planned and old rest and execution times are in seconds. bindView sets marked after
	 * construction.
	 */
	public static class SetRepetition {
		public boolean marked = false;
		public boolean compleated;
		public String repetitionId;
		public String exerciseId;
		public float plannedWeight;
		public int plannedPositiveRepsNumber;
		public int plannedForcedRepsNumber;
		public int plannedNegativeRepsNumber;
		public float weight;
		public int positiveRepsNumber;
		public int forcedRepsNumber;
		public int negativeRepsNumber;
		public boolean maxPositiveReps;
		public boolean maxForcedReps;
		public boolean maxNegativeReps;                
		public long plannedRest;     
		public long rest;
		public long plannedExecutionTime;
		public long executionTime;
		public boolean onTime;
		public String equipmentType;
		public long compleatedTime;
		public String tempo;
		public boolean repetitionsSupported;
		public String groupId;
		public boolean firstInGroup;
		public boolean twoHanded;
		public float oldWeight;
		public int oldPositiveRepsNumber;
		public int oldForcedRepsNumber;
		public int oldNegativeRepsNumber;
		public boolean oldMaxPositiveReps;
		public boolean oldMaxForcedReps;
		public boolean oldMaxNegativeReps;  
		public long oldRest;     
		public long oldExecutionTime;
		public String oldTempo;
		public boolean oldOnTime;
		public boolean hasChanges;
		public boolean unplanned;
		public String setInfo;
		public String executionTechnic;
		
		public SetRepetition() {}
		
		public SetRepetition(boolean compleated, String repetitionId,
				String exerciseId, float plannedWeight,
				int plannedPositiveRepsNumber, int plannedForcedRepsNumber,
				int plannedNegativeRepsNumber, float weight,
				int positiveRepsNumber, int forcedRepsNumber,
				int negativeRepsNumber,
				boolean maxPositiveReps, boolean maxForcedReps,
				boolean maxNegativeReps,
				long plannedRest, long rest,
				long plannedExecutionTime, long executionTime, boolean onTime,
				String equipmentType, long compleatedTime, String tempo,
				boolean repetitionsSupported, String groupId,
				boolean firstInGroup, boolean twoHanded, float oldWeight,
				int oldPositiveRepsNumber, int oldForcedRepsNumber,
				int oldNegativeRepsNumber,
				boolean oldMaxPositiveReps, boolean oldMaxForcedReps,
				boolean oldMaxNegativeReps,
				long oldRest, long oldExecutionTime, String oldTempo,
				boolean oldOnTime, boolean hasChanges, boolean unplanned,
				String setInfo, String executionTechnic) {
			super();
			this.compleated = compleated;
			this.repetitionId = repetitionId;
			this.exerciseId = exerciseId;
			this.plannedWeight = plannedWeight;
			this.plannedPositiveRepsNumber = plannedPositiveRepsNumber;
			this.plannedForcedRepsNumber = plannedForcedRepsNumber;
			this.plannedNegativeRepsNumber = plannedNegativeRepsNumber;
			this.weight = weight;
			this.positiveRepsNumber = positiveRepsNumber;
			this.forcedRepsNumber = forcedRepsNumber;
			this.negativeRepsNumber = negativeRepsNumber;
			this.maxPositiveReps = maxPositiveReps;
			this.maxForcedReps = maxForcedReps;
			this.maxNegativeReps = maxNegativeReps;
			this.plannedRest = plannedRest;
			this.rest = rest;
			this.plannedExecutionTime = plannedExecutionTime;
			this.executionTime = executionTime;
			this.onTime = onTime;
			this.equipmentType = equipmentType;
			this.compleatedTime = compleatedTime;
			this.tempo = tempo;
			this.repetitionsSupported = repetitionsSupported;
			this.groupId = groupId;
			this.firstInGroup = firstInGroup;
			this.twoHanded = twoHanded;
			this.oldWeight = oldWeight;
			this.oldPositiveRepsNumber = oldPositiveRepsNumber;
			this.oldForcedRepsNumber = oldForcedRepsNumber;
			this.oldNegativeRepsNumber = oldNegativeRepsNumber;
			this.oldMaxPositiveReps = oldMaxPositiveReps;
			this.oldMaxForcedReps = oldMaxForcedReps;
			this.oldMaxNegativeReps = oldMaxNegativeReps;
			this.oldRest = oldRest;
			this.oldExecutionTime = oldExecutionTime;
			this.oldTempo = oldTempo;
			this.oldOnTime = oldOnTime;
			this.hasChanges = hasChanges;
			this.unplanned = unplanned;
			this.setInfo = setInfo;
			this.executionTechnic = executionTechnic;
		}
	}

	/**
	 * Plain holder for a section header, built in buildUiFromSection. label is the exercise number
	 * shown on the indicator.
	 */
	public static class SetExercise {
		public String exerciseId;
		public String exerciseName;
		public String mainMuscleType;
		public String equipmentType;
		public int rating;
		public String image1;
		public String image2;
		public String groupId;
		public boolean firstInGroup;
		public boolean marked;
		public String firstRepetitionId;
		public String label;
		public String executionTechnic;

		public SetExercise(String exerciseId, String exerciseName,
				String mainMuscleType, String equipmentType, int rating,
				String image1, String image2, String groupId,
				boolean firstInGroup, boolean marked,
				String firstRepetitionId, String label, String executionTechnic) {
			this.exerciseId = exerciseId;
			this.exerciseName = exerciseName;
			this.mainMuscleType = mainMuscleType;
			this.equipmentType = equipmentType;
			this.rating = rating;
			this.image1 = image1;
			this.image2 = image2;
			this.groupId = groupId;
			this.firstInGroup = firstInGroup;
			this.marked = marked;
			this.firstRepetitionId = firstRepetitionId;
			this.label = label;
			this.executionTechnic = executionTechnic;
		}
	}

	/**
	 * Action mode for a single selected set. The constructor flags decide which menu items appear,
	 * and every action reads the set's data from mLongClickedItemData.
	 */
	private class RepetitionsActionModeCallback implements ActionMode.Callback {
		private boolean unplanned = false;
		private boolean hasChanges = false;
		private String groupId;
		private String repetitionId;

		public RepetitionsActionModeCallback(boolean unplanned,
				boolean hasChanges, String groupId, String repetitionId) {
			super();
			this.unplanned = unplanned;
			this.hasChanges = hasChanges;
			this.groupId = groupId;
			this.repetitionId = repetitionId;
		}

	  //Overrides START.
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			// The keys parsed below are the ones SetEditModeOptionsClickListener writes before
			// this mode starts. The valueOf parsers would throw on a missing key, so the mode has
			// to be started from that listener.
			FragmentTransaction ft;
			
			Fragment prev;
			
			// Long clicked item data is keyed by repetition cursor column index.
			
			//Getting id of last clicked exercise.
			String exerciseId = mLongClickedItemData.get(2);
			
			//Getting id of last clicked repetition.
			String repetitionId = mLongClickedItemData.get(1);
			
			//Getting planned weight of last clicked repetition.
			float plannedWeight = Float.valueOf(mLongClickedItemData.get(12));
		   
			//Getting number of planned repetitions with max positive load of last clicked repetition.
			int plannedNumber = Integer.valueOf(mLongClickedItemData.get(13));
		   
			//Getting number of planned repetitions with forced load of last clicked repetition.
			int forcedNumber = Integer.valueOf(mLongClickedItemData.get(14));
		   
			//Getting number of planned repetitions with negative load of last clicked repetition.
			int negativeNumber = Integer.valueOf(mLongClickedItemData.get(15));
		   
			//Getting planned rest time of last clicked repetition.
			long plannedRest = Long.valueOf(mLongClickedItemData.get(16));

			//Getting planned execution time of last clicked repetition.
			long plannedExecutionTime = Long.valueOf(mLongClickedItemData.get(17));
				   
			//Getting "on time" flag of last clicked repetition.
			boolean onTime = Boolean.valueOf(mLongClickedItemData.get(24));
		   
			//Getting repetitionsSupported flag of last clicked repetition.
			boolean repetitionsSupported = Boolean.valueOf(
					mLongClickedItemData.get(29));
		   
			//Getting positive repetitions flag of last clicked repetition.
			boolean positiveRepsOnMax = Boolean.valueOf(
					mLongClickedItemData.get(30));
		   
			//Getting forced repetitions flag of last clicked repetition.
			boolean forcedRepsOnMax = Boolean.valueOf(
					mLongClickedItemData.get(31));
		   
			//Getting negative repetitions flag of last clicked repetition.
			boolean negativeRepsOnMax = Boolean.valueOf(
					mLongClickedItemData.get(32));
		   
			//Rest is never hidden when editing a repetition.
			boolean onlyOnHalfRest = false;
		   
			//Getting equipment type of last clicked exercise.
			String equipmentType = mLongClickedItemData.get(19);
		   
			//Getting tempo type of last clicked repetition.
			String tempo = mLongClickedItemData.get(23);
			
			//Getting set information of last clicked repetition.
			String setInfo = mLongClickedItemData.get(49);
			
			//Getting execution technic of last clicked repetition.
			String executionTechnic = mLongClickedItemData.get(50);
			
			boolean handled = false;
			switch (item.getItemId()) {
				case R.id.action_edit_help:
					showEditHelpDialog();
					handled = true;
					break;
				case R.id.action_repetition_paste_after:
					// Pasting to buffer with two different modes (exercise or set).
					// Initializing variable with possible buffer items to paste.
					int bufferItem = Integer.MAX_VALUE;
					
					// Initializing flag saying that we can paste something.
					boolean itemToPasteFound = false;
					
					// Saving shorter value to which id in buffer has to be assigned.
					String idInBuffer = UIUtils.CopyFunctions.getIdFromBuffer();
					
					if (UIUtils.CopyFunctions.isExerciseInBuffer()
							&& !TextUtils.isEmpty(idInBuffer)) {
						itemToPasteFound = true;
						bufferItem = 0;
					} else {
						if (UIUtils.CopyFunctions.isSetInBuffer()
								&& !TextUtils.isEmpty(idInBuffer)) {
							itemToPasteFound = true;
							bufferItem = 1;
						} else {
							// Since we can not paste something we have to
							// clear the buffer.
							UIUtils.CopyFunctions.clearBuffer();
						}
					}
					
					// Pasting if buffer is not empty.
					if (itemToPasteFound) {
						// Anchored at this set and placed right after it (PUT_AFTER_SINGLE_SET).
						// The exercise mode instead places the copy after the whole exercise.
						String setIdFromExerciseToPutAfter = repetitionId;
						String trainingId = TrainerContract.Trainings.
								getTrainingId(mSetsUri);
						
						//DialogFragment.show() will take care of adding the fragment
						//in a transaction. We also want to remove any currently showing
						//dialog, so make our own transaction and take care of that here.
						ft = getFragmentManager().beginTransaction();
						
						// Removing previous fragment details if needed.
						prev = getActivity()
								.getSupportFragmentManager()
									.findFragmentByTag("copyExerciseDialogFragment");
						if (prev != null) {
							ft.remove(prev);
						}
	
						//*** Launching copy dialog. ***
						ft.addToBackStack(null);
						
						// Create and show the dialog.
						CopyExerciseDialogFragment newFragment = CopyExerciseDialogFragment.newInstance(
								bufferItem,
								trainingId,
								idInBuffer,
								setIdFromExerciseToPutAfter,
								CopyExerciseDialogFragment.PUT_AFTER_SINGLE_SET);
							
						newFragment.show(ft, "copyExerciseDialogFragment");
					}
					handled = true;
					
					//*** Hiding this action mode. ***
					mActionMode.finish(); 
					
					break;
				// Cancel and apply, shown only when there are pending changes, each confirm in a
				// dialog that targets this fragment.
				case R.id.action_ok_cancel:
					if (!TextUtils.isEmpty(repetitionId)) {
						//*** Creating cancel edit load dialog. ***
						ft = getFragmentManager().beginTransaction();
						
						//Removing previous fragment details if needed.
						prev = getActivity().getSupportFragmentManager()
								.findFragmentByTag("cancelEditLoadDialogFragment");
						if (prev != null) {
							ft.remove(prev);
						}
	
						//*** Launching cancel edit load dialog. ***
						ft.addToBackStack(null);
						
						// Create and show the dialog.
						CancelEditLoadDialogFragment dialogFragment = CancelEditLoadDialogFragment.newInstance(repetitionId);
						dialogFragment.setTargetFragment(SetsListFragment.this, 1);
						dialogFragment.show(ft, "cancelEditLoadDialogFragment");
						
						handled = true;
						
						//Hiding this actionMode.
						mActionMode.finish(); 
					}
					break;
				case R.id.action_ok_apply:
					if (!TextUtils.isEmpty(repetitionId)) {
	                	//*** Creating apply edit load dialog. ***
						ft = getFragmentManager().beginTransaction();
						
						//Removing previous fragment details if needed.
						prev = getActivity().getSupportFragmentManager()
								.findFragmentByTag("applyEditLoadDialogFragment");
						if (prev != null) {
							ft.remove(prev);
						}
	
						//*** Launching apply edit load dialog. ***
						ft.addToBackStack(null);
						
						// Create and show the dialog.
						ApplyEditLoadDialogFragment dialogFragment = ApplyEditLoadDialogFragment.newInstance(repetitionId);
						dialogFragment.setTargetFragment(SetsListFragment.this, 1);
						dialogFragment.show(ft, "applyEditLoadDialogFragment");
						
						handled = true;
						
						//Hiding this actionMode.
						mActionMode.finish(); 
					}
					break;
				case R.id.action_repetition_copy:
					// Buffer mode 5 marks a single set; the exercise action mode stores mode 4 for
					// an exercise.
					UIUtils.CopyFunctions.putIdToBuffer(5, repetitionId);
					Toast.makeText(
							getActivity(),
							R.string.item_single_set_copied_to_buffer,
							Toast.LENGTH_SHORT).show();
					handled = true;
					
					//Hiding this actionMode.
					mActionMode.finish(); 
					
					break;
				// Runs MoveRepetitionUpTask, which moves the set one place earlier. The mode stays
				// open, so moves can be repeated.
				case R.id.action_down:
	            	new MoveRepetitionUpTask(getActivity(),
		            		mSetsUri,
		            		"repetition_order_weight ASC").execute(repetitionId);
					
					handled = true;
	            	break;
				case R.id.action_repetition_move_down:
	            	// ORDER BY without a direction sorts ascending in SQL, so this matches the
	            	// other move calls.
	            	new MoveRepetitionDownTask(getActivity(),
		            		mSetsUri,
		            		"repetition_order_weight").execute(repetitionId);
					
					handled = true;
	            	break;
				case R.id.action_edit:
					//*** Creating edit dialog. ***
					ft = getFragmentManager().beginTransaction();
					
					//Removing previous fragment details if needed.
					prev = getActivity().getSupportFragmentManager()
							.findFragmentByTag("editRepetitionDialogFragment");
					if (prev != null) {
						ft.remove(prev);
					}

					//*** Launching edit dialog. ***
					ft.addToBackStack(null);
					
					// Create and show the dialog.
					EditRepetitionDialogFragment newFragment = EditRepetitionDialogFragment.newInstance(
							exerciseId, repetitionId,
							plannedWeight, plannedNumber, forcedNumber,
							negativeNumber, positiveRepsOnMax, forcedRepsOnMax, 
							negativeRepsOnMax, plannedRest, plannedExecutionTime,
							onTime, equipmentType, tempo, repetitionsSupported, 
							onlyOnHalfRest, mTrainingProgramUnit, setInfo, executionTechnic, false);
					newFragment.setTargetFragment(SetsListFragment.this, 1);
					newFragment.show(ft, "editRepetitionDialogFragment");
					
					handled = true;
					
					// Hiding this ActionMode.
					mActionMode.finish(); 
					
					break;
				// The training program id comes from the UP_INTENT extra of the host activity,
				// when there is one. DeletionHelper receives the table URI, the id, flag and time
				// column names, and the undo message.
				case R.id.action_repetition_delete:
					if (repetitionId != null) {
						String trainingProgramId = null;
					
						// Getting origin intent.
						Intent originIntent = getActivity().getIntent();
						Intent upIntent = (Intent) originIntent.getParcelableExtra(
								"com.aldevia.UP_INTENT");
						
						if (upIntent != null) {
							//Getting URI of the cycle.
							Uri trainingsUri = upIntent.getData();
							
							//Getting training program id from its URI.
							trainingProgramId = TrainerContract.TrainingPrograms
									.getTrainingProgramId(trainingsUri);
						}	
						
						//Create a new deletion helper.
						DeletionHelper deletionHelper = new DeletionHelper(
								new DeletedCallback() {
							
							@Override
							public void onDeleted(String repetitionId) {
							}
						});
						
						// Set info about deletion items.
						deletionHelper.prepareToDelete(repetitionId,
								R.string.repetition_deleted,
								TrainerContract.TrainingSets.CONTENT_URI,
								"set_repetition_id",
								"repetition_deleted",
								"set_last_update_time",
								"repetition_removed",
								trainingProgramId);
					}
					
					//Hiding this action mode. 
					mActionMode.finish();
					
					handled = true;
					break;
				// Editing the load requires an access check. Without access, a dialog offers to
				// open the activity that UIUtils.startSubsOpenActivity starts with the current
				// intent data.
				case R.id.action_up:
			        //*** Preparing and launching load editing dialog. ***
			        if (AccountUtils.checkEditLoadAccessGranted(getActivity())) {
	                	//*** Creating edit load dialog. ***
						ft = getFragmentManager().beginTransaction();
						
						//Removing previous fragment details if needed.
						prev = getActivity().getSupportFragmentManager()
								.findFragmentByTag("editLoadDialogFragment");
						if (prev != null) {
							ft.remove(prev);
						}
	
						//*** Launching edit load dialog. ***
						ft.addToBackStack(null);
						
						// Create and show the dialog.
						EditLoadDialogFragment newEditLoadFragment = EditLoadDialogFragment.newInstance(
								exerciseId, repetitionId, plannedWeight, plannedNumber,
								positiveRepsOnMax, plannedRest * 1000L, 
								plannedExecutionTime * 1000L, onTime, equipmentType,
								repetitionsSupported, mTrainingProgramUnit);
						
						newEditLoadFragment.setTargetFragment(SetsListFragment.this, 1);
						newEditLoadFragment.show(ft, "editLoadDialogFragment");
						
						handled = true;
						
						//Hiding this actionMode.
						mActionMode.finish(); 
			        } else {
			        	//*** Showing information dialog. ***
			        	AlertDialog.Builder accessDeniedDialog = new AlertDialog.Builder(getActivity());
			        	accessDeniedDialog.setTitle(getString(R.string.access_denied_title));
			        	accessDeniedDialog.setMessage(getString(R.string.access_denied_dialog_message));
			        	accessDeniedDialog.setPositiveButton(getString(R.string.button_ok),
			        			new DialogInterface.OnClickListener() {
			        		@Override
							public void onClick(DialogInterface dialog, int which) {
								//Creating intent for activity which must be called.
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										getActivity().getIntent().getData());
			                    
			                    /* Starting intent with flag to show repository
			                     * from edit load dialog. */
			                    UIUtils.startSubsOpenActivity(
			                    		getActivity(),
			                    		intent,
			                    		"SHOW_FROM_EDIT_LOAD");
			                    dialog.cancel();
							}
			        	});
			        	accessDeniedDialog.setNegativeButton(getString(R.string.cancel),
			        			new DialogInterface.OnClickListener() {
			        		@Override
							public void onClick(DialogInterface dialog, int which) {
			        			dialog.cancel();
							}
			        	});
			        	
			        	//*** Showing dialog. ***
			        	accessDeniedDialog.show();
			        }
					
					break;
				default:
					LogUtils.LOGW(TAG, "Unknown action taken");
					break;
			}
			return handled;
		}

		/**
		 * Unplanned sets cannot be edited or have their load edited. Cancel and apply appear only
		 * with pending changes. Grouped sets cannot be copied or pasted after, and paste also
		 * hides when the buffer is empty. The help dialog shows once, tracked by a preference
		 * flag.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			mode.getMenuInflater().inflate(R.menu.repetitions_selection_menu, menu);
			
			//*** Hiding "edit" and "edit load" if repetition is not planned ***
			if (unplanned) {
				menu.findItem(R.id.action_edit).setVisible(false);
				menu.findItem(R.id.action_up).setVisible(false);
			}
			
			//*** Hiding "cancel" and "apply" if there are no changes ***
			if (!hasChanges) {
				menu.findItem(R.id.action_ok_cancel).setVisible(false);
				menu.findItem(R.id.action_ok_apply).setVisible(false);
			}
			
			//*** If repetition is from group only...
			if (!TextUtils.isEmpty(groupId)) {
				
				// Hiding copy and paste items from menu.
				menu.findItem(R.id.action_repetition_copy).setVisible(false);
				menu.findItem(R.id.action_repetition_paste_after).setVisible(false);
				
			} else {
				// and there is no anything to paste hiding appropriate menu item. 
				if (!UIUtils.CopyFunctions.isExerciseInBuffer()
						&& !UIUtils.CopyFunctions.isSetInBuffer()) {
					menu.findItem(R.id.action_repetition_paste_after).setVisible(false);
				}
			}
			
			
			//*** Hiding FAB. ***
			hideFab();
			
			//Getting settings.
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences((getActivity()
							.getApplicationContext()));
			
			if (!settings.getBoolean(
					"SETS_LIST_SET_EDIT_HELP_SHOWN", false)) {
				settings.edit()
						.putBoolean(
								"SETS_LIST_SET_EDIT_HELP_SHOWN",
								true).commit();
				showEditHelpDialog();
			}
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mAdapter.notifyDataSetChanged();
			
			//*** Showing FAB. ***
			showHideFab();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	  //Overrides END.
		
		private void showEditHelpDialog(){
			UIUtils.showHelpAlertDialog(getActivity(),
					R.string.edit_repetition_help_title,
					R.string.edit_repetition_message);
		}
	}

	
	/**
	 * Used to restore repetition.
	 */
	private class RestoreRepetitionListTask extends
			AsyncTask<String, Integer, Boolean> {
		private Context mContext;
		private List<String> mRepetitions;

		public RestoreRepetitionListTask(Context context,
				List<String> repetitions) {
			mContext = context;
			mRepetitions = repetitions;
		}

		/**
		 * Clears the deleted flag on each id in one batch. Errors are only logged, and the result
		 * is always null.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<ContentProviderOperation> batch = Lists
						.newArrayList();
				ContentResolver cr = mContext.getContentResolver();
				for (String repetition : mRepetitions) {
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
					builder.withValue(
							"repetition_deleted",
							false);
					builder.withValue(
							"set_last_update_time",
							new Date().getTime());
					builder.withSelection(
							"set_repetition_id=?", new String[] { repetition });
					batch.add(builder.build());
				}
				if (!batch.isEmpty()) {
					cr.applyBatch("com.aldevia", batch);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Column order matters: code throughout reads these columns by index (for example 11 is the
	 * order weight, 33 the group id and 50 the execution technique), and mLongClickedItemData uses
	 * the same indices as keys. Inserting a column would shift every reader.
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
		/**
		 * Position in the sectioned list, set through setSectionedPosition. firstPosition is the
		 * cursor position of the section's first row.
		 */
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

		/**
		 * Order weights of the section's first and last rows. bindView uses them to tell this
		 * section's sets apart from another section of the same exercise.
		 */
		public long minOrderWeight;

		public long maxOrderWeight;

		public boolean marked;

		public String executionTechnic;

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
	 * Child views of one set row, looked up once in newView and stored as the row's tag.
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
	 * Action mode for an exercise section or a superset section. Each action reads the section's
	 * data from mLongClickedItemData, which ExerciseEditModeOptionsClickListener writes just
	 * before the mode starts.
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
			final String groupId = (String) SetsListFragment.this.mLongClickedItemData.get(33);
			String executionTechnic = (String) SetsListFragment.this.mLongClickedItemData.get(50);
			boolean repetitionsSupported = Boolean.valueOf((String) SetsListFragment.this.mLongClickedItemData.get(29));
			boolean handled = false;
			switch (item.getItemId()) {
				case R.id.menu_help:
					if (TextUtils.isEmpty(groupId)) {
						showEditExerciseHelpDialog();
					} else {
						showEditSupersetHelpDialog();
					}
					handled = true;
					break;
				// Pastes after this section's whole exercise, anchored at its first repetition.
				case R.id.paste: {
					boolean shouldCopy = false;
					int copyItems = Integer.MAX_VALUE;
					String idInBuffer = UIUtils.CopyFunctions.getIdFromBuffer();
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
					SetsListFragment.this.mActionMode.finish();
					break;
				}
				case R.id.menu_copy_exercise:
					// Buffer mode 4 holds an exercise, referenced by its first repetition id.
					UIUtils.CopyFunctions.putIdToBuffer(4, repetitionId);
					Toast.makeText(SetsListFragment.this.getActivity(), R.string.item_exercise_copied_to_buffer, Toast.LENGTH_SHORT).show();
					handled = true;
					SetsListFragment.this.mActionMode.finish();
					break;
				case R.id.menu_new_repetition:
					// Opens the new-set form if any one of the three ids is present. The insert
					// itself later also needs the section row id under key 0.
					if (!TextUtils.isEmpty(exerciseId) || !TextUtils.isEmpty(equipmentType)
							|| !TextUtils.isEmpty(trainingId)) {
						SetsListFragment.this.showNewRepetitionDialog(trainingId, exerciseId, equipmentType,
								repetitionsSupported, SetsListFragment.this.mTrainingProgramUnit, executionTechnic);
					}
					handled = true;
					break;
				case R.id.menu_move_exercise_up:
					// The move tasks walk neighbouring rows by cursor position, so the ascending
					// order matters.
					new MoveExerciseUpTask(SetsListFragment.this.getActivity(), SetsListFragment.this.mSetsUri,
							"repetition_order_weight ASC").execute(new String[] { exerciseId, repetitionId });
					handled = true;
					break;
				case R.id.menu_move_exercise_down:
					new MoveExerciseDownTask(SetsListFragment.this.getActivity(), SetsListFragment.this.mSetsUri,
							"repetition_order_weight ASC").execute(new String[] { exerciseId, repetitionId });
					handled = true;
					break;
				case R.id.menu_edit_exercise:
					// Copies the section into the temporary training, then opens the exercise or
					// superset editor with the source ids. The callback opens the editor without
					// checking the copy result. The mode finishes at once, while the copy is still
					// running.
					new CopyExerciseToTempTrainingTask(SetsListFragment.this.getActivity(),
							TrainerContract.Trainings.getTrainingId(SetsListFragment.this.mSetsUri),
							(String) SetsListFragment.this.mLongClickedItemData.get(1),
							new CopyExerciseToTempTrainingTask.CopyExerciseTaskTaskCallback() {
								@Override
								public void onExerciseCopied(Boolean success) {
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
				case R.id.menu_remove_exercise:
					new RemoveExerciseTask(SetsListFragment.this.getActivity(), SetsListFragment.this.mSetsUri)
							.execute(new String[] { exerciseId, repetitionId });
					handled = true;
					SetsListFragment.this.mActionMode.finish();
					break;
				case R.id.menu_ungroup_superset: {
					// ungroup the superset
					ContentValues values = new ContentValues();
					// Clears group_id on every row of this group in the training, so its sets
					// become plain exercise runs.
					values.putNull("group_id");
					values.put("set_last_update_time", Long.valueOf(new Date().getTime()));
					AsyncQueryHandler handler = new AsyncQueryHandler(SetsListFragment.this.getActivity()
							.getContentResolver()) {};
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

		/**
		 * Clears the set selection, hides ungroup for plain exercises and new-set for groups,
		 * hides paste when the buffer is empty, and shows the matching help the first time.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			SetsListFragment.this.mSelectedSets.clear();
			mode.getMenuInflater().inflate(R.menu.exercise_action_mode, menu);
			if (TextUtils.isEmpty(groupId)) {
				menu.findItem(R.id.menu_ungroup_superset).setVisible(false);
			} else {
				menu.findItem(R.id.menu_new_repetition).setVisible(false);
			}
			if (!UIUtils.CopyFunctions.isExerciseInBuffer() && !UIUtils.CopyFunctions.isSetInBuffer()) {
				menu.findItem(R.id.paste).setVisible(false);
			}
			SetsListFragment.this.hideFab();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SetsListFragment.this.getActivity()
					.getApplicationContext());
			// show the help dialog only the first time
			if (TextUtils.isEmpty(groupId) && !settings.getBoolean("SETS_LIST_EXERCISE_EDIT_HELP_SHOWN", false)) {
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
			SetsListFragment.this.mActionMode = null;
			SetsListFragment.this.mAdapter.notifyDataSetChanged();
			SetsListFragment.this.showHideFab();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		private void showEditExerciseHelpDialog() {
			UIUtils.showHelpAlertDialog(SetsListFragment.this.getActivity(), R.string.sets_list_exercise_edit_help_title, R.string.sets_list_exercise_edit_help);
		}

		private void showEditSupersetHelpDialog() {
			UIUtils.showHelpAlertDialog(SetsListFragment.this.getActivity(), R.string.sets_list_superset_edit_help_title, R.string.sets_list_superset_edit_help);
		}
	}

	/**
	 * Marker mode with no menu. While it is open and key 54 is "true", bindView replaces grouped
	 * set numbers with result-entry links; closing it restores the list.
	 */
	private class EnterGroupResultsActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Hide buttons
			mAdapter.notifyDataSetChanged();
			hideFab();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mAdapter.notifyDataSetChanged();
			showHideFab();
		}

	}


	/**
	 * Wraps the row adapter and draws one header per SetSection through buildUiFromSection.
	 * Headers, like rows, are not enabled list items.
	 */
	private class SetsSectionedListAdapter extends BaseSectionedListAdapter {
		private LayoutInflater mLayoutInflater;

		public SetsSectionedListAdapter(Context context, ListAdapter baseAdapter) {
			super(baseAdapter);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Images come from a comma-separated list, the female list when the user is female, and
		 * only the first two entries are used. Example: "a.png,b.png,c.png" shows a.png and b.png,
		 * while a single entry leaves image2 null.
		 */
		@Override
		public View buildUiFromSection(Section section, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_exercise_editor, parent, false);
			}

			String images;
			if (mGenderFemale) {
				images = ((SetSection) section).imagesSmall2;
			} else {
				images = ((SetSection) section).imagesSmall;
			}
			String image1 = null;
			String image2 = null;

			if (!TextUtils.isEmpty(images)) {
				String[] imageList = images.split(",");
				image1 = imageList[0];

				if (imageList.length > 1) {
					image2 = imageList[1];
				}
			}

			String equipmentType = ((SetSection) section).equipmentType;
			boolean optionsEnabled = ((SetSection) section).repetitionsSupported;
			String muscleTargeted = ((SetSection) section).muscleTargeted;
			int rating = ((SetSection) section).rating;

			// Get the views
			ImageView extraButton = (ImageView) convertView.findViewById(R.id.button_exercise_details);
			convertView.setOnLongClickListener(null);

			// get the values for the current section
			String sectionId = ((SetSection) section).sectionId;
			String exerciseId = ((SetSection) section).exerciseId;
			final String firstRepetitionId = ((SetSection) section).firstRepetitionId;
			final String groupId = ((SetSection) section).groupId;
			boolean firstInGroup = ((SetSection) section).firstInGroup;
			boolean marked = ((SetSection) section).marked;
			long minOrderWeight = ((SetSection) section).minOrderWeight;
			long maxOrderWeight = ((SetSection) section).maxOrderWeight;
			String label = ((SetSection) section).sectionLabel;
			String executionTechnic = ((SetSection) section).executionTechnic;

			// Populate the SetExercise with the info
			final SetExercise setExercise = new SetExercise(exerciseId,
					((SetSection) section).getTitle().toString(),
					muscleTargeted, equipmentType, rating, image1, image2,
					groupId, firstInGroup, marked, firstRepetitionId, label, executionTechnic);

			// Get the big button for top extra options button
			final View topExtraButtonView = convertView.findViewById(R.id.touchTarget);
			topExtraButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// This button will display a popup menu with the set actions
					PopupMenu popup = new PopupMenu(getActivity(), topExtraButtonView);
					// Inflate the context menu from menu resource file
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.popup_set_action_buttons, popup.getMenu());
					// Redo set opens group-results mode only when no action mode is open.
					// Substitute starts the training at the section's first repetition.
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.menu_redo_set:
									if (mActionMode == null) {
										// We save options for the selected item
										mLongClickedItemData = new SparseArray<String>();
										mLongClickedItemData.put(33, groupId);
										mLongClickedItemData.put(54, "true");
										// Start the CAB
										mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(
												new EnterGroupResultsActionModeCallback());
										return true;
									}
									break;
								case R.id.menu_substitute_exercise:
									String trainingId = TrainerContract.Trainings.getTrainingId(mSetsUri);
									checkAndStartStraining(getActivity(), trainingId, firstRepetitionId);
									return true;
								default:
									LogUtils.LOGW(TAG, "Unknown action taken");
									break;
							}

							return false;
						}

					});

					popup.show();
				}

			});


			// Check if we are entering sets results and we clicked the item we are entering results
			// for, this requires that we are on an action mode and the id of the item clicked
			// matches the sectionid or the groupid on the current item
			String clickedGroupId = null;
			if (mLongClickedItemData != null) {
				clickedGroupId = (String) mLongClickedItemData.get(33);
			}
			// Get the button views that will redirect to the contextual action bar
			View mColorIndicator1 = convertView.findViewById(R.id.top_color_indicator);
			View mColorIndicator2 = convertView.findViewById(R.id.colorIndicator);

			// if we were awaiting for this results we need to populate this view.
			// Don't use normal ViewHolder stuff, always populate the view.
			if (mLongClickedItemData != null && mActionMode != null
					&& (((String) mLongClickedItemData.get(0, "")).equals(sectionId)
					|| (groupId != null && groupId.equals(clickedGroupId)
					&& !((String) mLongClickedItemData.get(54, "")).equals("true")))
					) {

				// Highlighted header: tapping either indicator closes the open mode.
				initExerciseItem(getActivity(), convertView, setExercise, true, mTrainingRepetitionId);

				mColorIndicator1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mActionMode != null) {
							mActionMode.finish();
						}
					}
				});
				mColorIndicator2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mActionMode != null) {
							mActionMode.finish();
						}
					}
				});
			} else {
				// Other headers start the section action mode from either indicator or from a long
				// click on the header.
				initExerciseItem(getActivity(), convertView, setExercise, false, mTrainingRepetitionId);

				// Set the listener for the contextual action bar
				mColorIndicator1.setOnClickListener(new ExerciseEditModeOptionsClickListener(
						(SetSection) section));
				mColorIndicator2.setOnClickListener(new ExerciseEditModeOptionsClickListener(
						(SetSection) section));
			}

			// Set the click listener to redirect to exercise details
			extraButton.setOnClickListener(new ShowExerciseDetailClickListener(setExercise.exerciseId));


			// A long click on the item starts the contextual action bar
			convertView.setOnLongClickListener(new ExerciseEditModeOptionsClickListener(
					(SetSection) section));

			return convertView;
		}


		/**
		 * Starts the Contextual Action Bar for current exercise section
		 */
		private class ExerciseEditModeOptionsClickListener implements View.OnClickListener,
				View.OnLongClickListener {
			private SetSection mSetSection;

			public ExerciseEditModeOptionsClickListener(SetSection setSection) {
				mSetSection = setSection;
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

			/**
			 * Replaces mLongClickedItemData with this section's data on every call, then starts a
			 * new section mode and titles it as a plain exercise, a key dropset or a superset.
			 */
			private void doAction(View v) {
				// We save options for the selected item
				mLongClickedItemData = new SparseArray<String>();
				mLongClickedItemData.put(2,
						mSetSection.exerciseId);
				mLongClickedItemData.put(0,
						mSetSection.sectionId);
				mLongClickedItemData.put(19,
						mSetSection.equipmentType);
				mLongClickedItemData.put(1,
						mSetSection.firstRepetitionId);
				mLongClickedItemData.put(29,
						Boolean.toString(mSetSection.repetitionsSupported));
				// Key 33 is stored only for grouped sections, so an empty key 33 later means a
				// plain exercise.
				if (!TextUtils.isEmpty(mSetSection.groupId)) {
					mLongClickedItemData.put(33,
							mSetSection.groupId);
				}
				mLongClickedItemData.put(52,
						Long.toString(mSetSection.minOrderWeight));
				mLongClickedItemData.put(53,
						Long.toString(mSetSection.maxOrderWeight));
				mLongClickedItemData.put(50,
						mSetSection.executionTechnic);

				// Start the CAB
				mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(
						new SetsActionModeCallback(mSetSection.groupId));

				if (TextUtils.isEmpty(mSetSection.groupId)) {
					// Set the Title of the Action Bar
					mActionMode.setTitle(getString(R.string.exercise_options_solo));
				} else if (TrainerContract.Exercises.isKeyDropsetKey(mSetSection.groupId)) {
					mActionMode.setTitle(getString(R.string.exercise_options_keydropset));
				} else {
					mActionMode.setTitle(getString(R.string.exercise_options_superset));
				}

				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Opens the details of the given exercise
	 */
	private class ShowExerciseDetailClickListener implements View.OnClickListener {

		private String exerciseId;

		public ShowExerciseDetailClickListener(String exerciseId) {
			this.exerciseId = exerciseId;
		}

		/**
		 * Requires mSetListCallback; the host shows the exercise for this id.
		 */
		@Override
		public void onClick(View v) {
			mSetListCallback.onExerciseSelected(exerciseId);
		}
	}
}
