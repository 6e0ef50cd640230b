/*
 * Shows one training program as a single scrolling list in which each cycle row is followed by its
 * training rows. DataLoadTask builds that list off the main thread from a joined cycle/training
 * query plus body-stats and per-training set queries, and onPostExecute hands it to
 * MyCyclesAdapter.setData. onResume registers a content observer and a preference listener and
 * starts a load; later provider changes or PLAYER_TRAINING changes start fresh loads until onPause
 * unregisters both. Clicking a row's indicator or long-pressing a row opens a support action mode
 * whose callback reads the chosen item from mLongClickedItemData, while the adapter highlights
 * that item for as long as mActionMode is non-null. New, edit and copy dialogs report back through
 * target-fragment methods that write through AsyncQueryHandler, and the observer then reloads the
 * list.
 */
package com.aldevia.ui;

import static com.aldevia.util.LogUtils.LOGD;
import static com.aldevia.util.LogUtils.LOGW;
import static com.aldevia.util.LogUtils.makeLogTag;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.ApplyEditLoadTask;
import com.aldevia.util.CancelEditLoadTask;
import com.aldevia.util.CopyCycleTask;
import com.aldevia.util.CopyTrainingTask;
import com.aldevia.util.RemoveContentsFromDbTask;
import com.aldevia.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host activity must implement CyclesListCallback, or onActivityCreated leaves the list
 * unwired. It must also be an ActionBarActivity, because both edit-mode listeners cast it to start
 * support action modes.
 */
public class CyclesListFragment extends SafeRemoveListFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
	EditCycleDialogFragment.EditCycleCallback, EditTrainingDialogFragment.EditTrainingCallback {
	
	/**
	 * Column names for the query on TrainingPrograms.buildTrainingsUri; each row pairs one
	 * training with its cycle, so a cycle's columns repeat on consecutive rows. The int constants
	 * are positions in PROJECTION and must be kept in step with it.
	 */
	private interface CyclesQuery {
		String[] PROJECTION = {
			"cycle_id",
			"cycle_name",
			"cycle_function_flag",
			"cycle_function_text",
			"cycle_compleated",
			"cycle_started_time",
			"cycle_compleated_time",
			"training_id",
			"training_name",
			"training_function_flag",
			"training_function_text",
			"training_compleated",
			"training_started_time",
			"training_compleated_time",
			"training_deleted",
			"has_set_changes"
		};

		// Column indexes in PROJECTION
		int CYCLE_ID = 0;
		int CYCLE_NAME = 1;
		int CYCLE_FUNCTION_FLAG = 2;
		int CYCLE_FUNCTION_TEXT = 3;
		int CYCLE_COMPLEATED = 4;
		int CYCLE_STARTED_TIME = 5;
		int CYCLE_COMPLEATED_TIME = 6;
		int TRAINING_ID = 7;
		int TRAINING_NAME = 8;
		int TRAINING_FUNCTION_FLAG = 9;
		int TRAINING_FUNCTION_TEXT = 10;
		int TRAINING_COMPLEATED = 11;
		int TRAINING_STARTED_TIME = 12;
		int TRAINING_COMPLEATED_TIME = 13;
		int TRAINING_DELETED = 14;
		/**
		 * Reads the has_set_changes column; a value of 1 becomes TrainingItem.hasChanges, which
		 * shows the changes label and keeps the apply and cancel edit-load items in the training
		 * action mode.
		 */
		int SETS_HAVE_TEMP_CHANGES = 15;
	}

	/**
	 * Keys into mLongClickedItemData that reuse the CyclesQuery index numbers, so cycle and
	 * training fields can share one SparseArray. A cycle selection never stores key 7, and
	 * bindView and setDrawableResources test get(7, "") against "" to tell a cycle selection from
	 * a training selection.
	 */
	static final int KEY_POSITION_TRAINING_ID = 7;
	static final int KEY_POSITION_CYCLE_ID = 0;
	static final int KEY_POSITION_CYCLE_NAME = 1;
	static final int KEY_POSITION_CYCLE_DIFFICULTY = 2;
	static final int KEY_POSITION_CYCLE_INFO = 3;
	static final int KEY_POSITION_TRAINING_NAME = 8;
	static final int KEY_POSITION_TRAINING_INFO = 10;
	static final int KEY_POSITION_TRAINING_DIFFICULTY = 9;
    
	private static final String TAG = makeLogTag(CyclesListFragment.class);
	
	/**
	 * Bundle key under which onSaveInstanceState stores mSelectedId and onCreate restores it.
	 */
	private static final String SELECTED_ID = "SELECTED_ID";
	
	/**
	 * Floating add button; showHideFab shows it only while no training is running and no action
	 * mode is open, and it starts GONE until the first data arrives.
	 */
	private View fabView;
	/**
	 * Stays true until a load returns at least one item; onPostExecute updates it, and
	 * startAddCycleTrainingWorkflow uses it to skip the cycle/training popup when there is nothing
	 * to add a training to.
	 */
	private boolean emptyProgram = true;

	/**
	 * Set in onActivityCreated only when the host implements the interface; click listeners in
	 * bindView and the info/tonnage menu items call it.
	 */
	private CyclesListCallback mCyclesListCallback;

	private TextView mHeaderProgramNameView;

	private View mHeaderView;

	/**
	 * Data URI from the fragment arguments; every query and write derives the program id from it
	 * with getTrainingProgramId.
	 */
	private Uri mCyclesUri;

	private MyCyclesAdapter mAdapter;

    /**
     * From the SHOW_SELECTED_ITEMS extra; when true, row clicks record mSelectedView and
     * mSelectedId, and training clicks also mark the row as activated.
     */
    private boolean mShowSelectedItems;

    private String mSelectedId;

	/**
	 * From the HIDE_MENU extra; when true no menu is inflated, so addMenuItem and pasteMenuItem
	 * stay null and every use of them is guarded.
	 */
	private boolean mHideMenu;

	private View mSelectedView;

	/**
	 * Toolbar counterpart of the FAB; showHideFab makes it visible exactly when the FAB is hidden.
	 */
	private MenuItem addMenuItem;

	/**
	 * Visible only while a cycle sits in the copy buffer; onCreateOptionsMenu sets it and a
	 * COPY_MODE preference change refreshes it.
	 */
	private MenuItem pasteMenuItem;

	/**
	 * Snapshot of the item that opened the current action mode, replaced by each doAction. It is
	 * not cleared when the mode ends, so every highlight check also requires mActionMode to be
	 * non-null.
	 */
	private SparseArray<String> mLongClickedItemData;

	/**
	 * Non-null while an action mode is open; set by doAction and cleared in onDestroyActionMode.
	 * Rows redraw from it on notifyDataSetChanged.
	 */
	private ActionMode mActionMode;

	/**
	 * Sticky label over the list naming the cycle at the top, in the form number/total name.
	 */
	private TextView mCycleNameTopLabel;

	/**
	 * Total cycle count written by DataLoadTask at the end of a successful parse, used as the
	 * denominator in the sticky label.
	 */
	private int mCyclesCount;

	/**
	 * Value of the PLAYER_TRAINING preference. The training with this id is drawn as running in
	 * blue, and it is the default scroll target when no explicit id is pending.
	 */
	private String mStartedTrainingId;

	/**
	 * Most recent load; cancelled in onPause and before an observer-triggered reload, and cleared
	 * in onPostExecute.
	 */
	private DataLoadTask mDataLoadTask;

	
	/**
	 * Nothing is prepared without a data URI: mAdapter stays null and onActivityCreated returns
	 * early, so the list is never bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mCyclesUri = intent.getData();
        if (mCyclesUri != null) {
        	mHideMenu = intent.getBooleanExtra("com.aldevia.extra.HIDE_MENU", false);
        	mShowSelectedItems = intent.getBooleanExtra("com.aldevia.extra.SHOW_SELECTED_ITEMS", false);
        	setHasOptionsMenu(true);
        	if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_ID)) {
        		mSelectedId = savedInstanceState.getString(SELECTED_ID);
        	}
        	
        	// When a training is running the adapter starts with scrolling enabled, so the first
        	// load brings the running training's cycle to the top.
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        	mStartedTrainingId = settings.getString("PLAYER_TRAINING", null);
        	
        	mAdapter = new MyCyclesAdapter(getActivity(), !TextUtils.isEmpty(mStartedTrainingId));
        	// An explicit SELECT_CYCLE_ID extra takes precedence: setShouldScrollToId stores the
        	// id and forces the scroll on the next non-empty load.
        	if (intent.hasExtra("com.aldevia.extra.SELECT_CYCLE_ID")) {
        		mAdapter.setShouldScrollToId(intent.getStringExtra("com.aldevia.extra.SELECT_CYCLE_ID"));
        	}
        }
        
	}
	
	/**
	 * Used when an action mode opens. Unlike showHideFab it checks only the add menu item, which
	 * stays null when the menu is hidden, so the FAB view must already exist.
	 */
	private void hideFab() {
		fabView.setVisibility(View.GONE);
		if (addMenuItem != null) {
			addMenuItem.setVisible(true);
		}
	}
	
	/**
	 * The FAB and the add menu item are alternates. While no training runs and no action mode is
	 * open, the FAB shows and the menu item hides; otherwise the reverse. Either may still be null
	 * before the layout or menu exists, hence the null checks. Called from setData,
	 * onCreateOptionsMenu and onDestroyActionMode.
	 */
	private void showHideFab() {
		if (!UIUtils.isTrainingRunning(getActivity()) && mActionMode == null) {
			if (fabView != null) {
				fabView.setVisibility(View.VISIBLE);
			}
			if (addMenuItem != null) {
				addMenuItem.setVisible(false);
			}
		} else {
			if (fabView != null) {
				fabView.setVisibility(View.GONE);
			}
			if (addMenuItem != null) {
				addMenuItem.setVisible(true);
			}
		}
	}	
	
	/**
	 * The header view is only inflated here; onActivityCreated adds it to the list before the
	 * adapter is set. The top label and FAB start hidden until scrolling or data shows them.
	 */
	@Override
	protected View generateLayout(LayoutInflater inflater) {
		mHeaderView = inflater.inflate(R.layout.cycles_list_header, null);
		mHeaderProgramNameView = (TextView)mHeaderView.findViewById(R.id.program_name);
		
		View view = inflater.inflate(R.layout.fragment_cycles_list, null);
		mCycleNameTopLabel = (TextView)view.findViewById(R.id.cycle_name_top_label);
		mCycleNameTopLabel.setVisibility(View.GONE);
		fabView = view.findViewById(R.id.fab);
		fabView.setVisibility(View.GONE);
		fabView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The FAB itself becomes the anchor of the add popup.
				startAddCycleTrainingWorkflow(fabView);
			}
		});
		return view;
	}
	
	/**
	 * With an empty program only a cycle can be created, so the new-cycle dialog opens directly.
	 * Otherwise a popup anchored at headerView offers a new training, placed in the program's last
	 * cycle, or a new cycle.
	 */
	private void startAddCycleTrainingWorkflow(View headerView) {
		if (emptyProgram) {
			showNewCycleDialog();
		} else {
			PopupMenu popup = new PopupMenu(getActivity(), headerView);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.cycles_list_add_popup, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean result = false;
		        	switch (item.getItemId()) {
		        	case R.id.menu_add_training:
		        		
		        		// Adds the new training to the last cycle of the program
		        		AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {

							@Override
							protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
								// Column 1 is cycle_id. When the program has no undeleted cycle
								// the id comes back empty, and no dialog opens.
								super.onQueryComplete(token, cookie, cursor);
								
								if (cursor.moveToFirst()) {
									String cycleId = cursor.getString(1);
									if (!TextUtils.isEmpty(cycleId)) {
										showNewTrainingDialog(cycleId);
									}
								}
								cursor.close();
							}        			
		        		};
		        		// The projection pairs MAX(cycle_order_weight) with cycle_id, so the
		        		// single result row names the undeleted cycle with the highest order
		        		// weight, which is the last one in list order.
		        		handler.startQuery(-1, null, TrainerContract.TrainingCycles.CONTENT_URI, 
		        				new String[]{"MAX(cycle_order_weight)", "cycle_id"}, 
		        				"parent_program_id=? AND cycle_deleted=?",
		        				new String[]{TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri), "0"}, 
		        				null);
		        		
		                result = true;
		                break;
		                
		        	case R.id.menu_add_cycle:
		        		showNewCycleDialog();
		                result = true;
		                break;
		                
		        	default:
		        		LOGW(TAG, "Unknown action taken");
		        	}	            	
					return result;
				}
			});
			popup.show();
		}
	}

	/**
	 * Returns early when there is no URI or the host lacks CyclesListCallback. In that case no
	 * header, scroll listener or adapter is attached.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mCyclesUri == null || !(getActivity() instanceof CyclesListCallback)) {
			return;
		}
		
		// Our container Activity must implement this interface so we can respond to CyclesList items being clicked
		mCyclesListCallback = (CyclesListCallback)getActivity();
		
		getListView().setFooterDividersEnabled(false);
		// Header and footer are added as non-selectable before setListAdapter, so list positions
		// count the header while adapter positions do not.
		getListView().addHeaderView(mHeaderView, null, false);
		getListView().addFooterView(mStubView, null, false);
        getListView().setOnScrollListener(new OnScrollListener() {
        	
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentTotalItemCount;
            
            
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			      this.currentFirstVisibleItem = firstVisibleItem;
			      this.currentVisibleItemCount = visibleItemCount;
			      this.currentTotalItemCount = totalItemCount;        
			      // List positions include the header, so the header count is subtracted to get an
			      // adapter index, clamped to 0 while the header itself is first. Example: one
			      // header, first visible position 3 gives adapter item 2.
			      int adapterPosition = Math.max(0, this.currentFirstVisibleItem - getListView().getHeaderViewsCount());
			      if(currentVisibleItemCount > 0 && mAdapter.getCount() > adapterPosition) {
			    	  Object item = mAdapter.getItem(adapterPosition);
			    	  // While the header is on screen the label is given null text instead of a
			    	  // cycle name.
			    	  if (mHeaderView.isShown()) {
			    		  showCycleNameTopLabel(null);
			    	  } else if (item instanceof CycleItem) {
			    		  CycleItem cycleItem = (CycleItem)item;
			    		  // Cycle and training rows both carry their cycle's number and name. For
			    		  // example, a training in the third of five cycles named Base shows "3/5
			    		  // Base".
			    		  showCycleNameTopLabel(cycleItem.cycleNumber + "/" + mCyclesCount + " " + cycleItem.cycleName);
			    	  } else if (item instanceof TrainingItem) {
			    		  TrainingItem trainingItem = (TrainingItem)item;
			    		  showCycleNameTopLabel(trainingItem.cycleNumber + "/" + mCyclesCount + " " + trainingItem.cycleName);
			    	  }
			      }
			      else {
			        mCycleNameTopLabel.setVisibility(View.GONE);
			      }
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			    this.currentScrollState = scrollState;
			    this.isScrollCompleted();			
			}
			
			private void isScrollCompleted() {
			}
		});
		
		setListAdapter(mAdapter);
	}
	
	private void showCycleNameTopLabel(String label) {
		mCycleNameTopLabel.setText(label);
		mCycleNameTopLabel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A PLAYER_TRAINING change alters running and paused states, colors and the scroll target, so
	 * the whole list is reloaded. The reload is skipped when the fragment has no activity.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("PLAYER_TRAINING".equals(key)) {
    		if (getActivity() != null) {
    			mStartedTrainingId = sharedPreferences.getString("PLAYER_TRAINING", null);
    			mDataLoadTask = new DataLoadTask();
    			mDataLoadTask.execute(TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri));
    		}
		} else if ("COPY_MODE".equals(key) && pasteMenuItem != null) {
			if (UIUtils.CopyFunctions.isCycleInBuffer()) {
				pasteMenuItem.setVisible(true);
			} else {
				pasteMenuItem.setVisible(false);
			}
		}
	}
	
	/**
	 * Every resume re-registers listeners, reloads the list and fetches the program name for the
	 * header; onPause undoes the registrations.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// notifyForDescendants is true, so a change to any row under these four URIs reloads the
		// list. Body stats are included because cycle rows show body-stat comparisons.
		getActivity().getContentResolver().registerContentObserver(TrainerContract.TrainingCycles.CONTENT_URI, true, mObserver);
		getActivity().getContentResolver().registerContentObserver(TrainerContract.Trainings.CONTENT_URI, true, mObserver);
		getActivity().getContentResolver().registerContentObserver(TrainerContract.BodyStats.CONTENT_URI, true, mObserver);
		getActivity().getContentResolver().registerContentObserver(TrainerContract.TrainingSets.CONTENT_URI, true, mObserver);
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

		final String programId = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Re-read because the preference may have changed while paused, when the listener was not
		// registered.
		mStartedTrainingId = settings.getString("PLAYER_TRAINING", null);
    	AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				
				if (cursor.moveToFirst()) {
					// Column 0 is the program_name requested below.
					mHeaderProgramNameView.setText(cursor.getString(0));
				}
				cursor.close();
			}    		
    	};
    	// With no program id neither the list nor the header name is loaded, so the adapter keeps
    	// its current contents.
    	if (!TextUtils.isEmpty(programId)) {
    		mDataLoadTask = new DataLoadTask();
    		mDataLoadTask.execute(programId);
    		handler.startQuery(-1, null, TrainerContract.TrainingPrograms.buildTrainingProgramUri(programId), 
    				new String[]{"program_name"}, null, null, null);
    	}

		if (!settings.getBoolean("CYCLES_LIST_HELP_SHOWN", false)) {
			// The flag is committed before the dialog is shown, so the help appears once even if
			// the dialog is dismissed without reading.
			settings.edit().putBoolean("CYCLES_LIST_HELP_SHOWN", true).commit();
			showHelpDialog();
		}
		
	}

	
    @Override
	public void onPause() {
		super.onPause();
		// A single unregister call removes mObserver from all four URIs it was registered for.
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		if (mDataLoadTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so a load still running at pause
			// never updates the adapter.
			mDataLoadTask.cancel(true);
		}
	}

	/**
	 * The Handler is created when the fragment is constructed, so onChange runs on that thread.
	 * Each change cancels the load in flight before starting a new one, so a burst of changes lets
	 * only the last load deliver its list.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        	if (getActivity() != null) {
        		if (mDataLoadTask != null) {
        			mDataLoadTask.cancel(true);
        		}
        		mDataLoadTask = new DataLoadTask();
        		mDataLoadTask.execute(TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri));
        	}
        }
    };


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mSelectedId may be null; onCreate restores it only when the key is present.
		outState.putString(SELECTED_ID, mSelectedId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Skipped entirely when mHideMenu is set. Otherwise the paste item starts hidden unless a
	 * cycle is buffered, and showHideFab runs once addMenuItem exists so the FAB and menu item
	 * agree.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!mHideMenu) {
			inflater.inflate(R.menu.cycles_list_menu, menu);

			pasteMenuItem = menu.findItem(R.id.paste);
			if (!UIUtils.CopyFunctions.isCycleInBuffer()) {
				pasteMenuItem.setVisible(false);
			}
			
			addMenuItem = menu.findItem(R.id.add_item);
			showHideFab();
		}
        super.onCreateOptionsMenu(menu, inflater);
	}

	private void showHelpDialog() {
		UIUtils.showHelpAlertDialog(getActivity(), 
				R.string.cycles_list_help_title, 
				R.string.cycles_list_help);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every id handled below returns true; unknown ids go to the superclass.
		boolean result = true;
		final String programId = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);

		switch (item.getItemId()) {
        case R.id.menu_program_info:
            String id = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);
            // A previously selected row is deactivated before the host shows program details or
            // tonnage.
            if (mSelectedView != null) {
            	UIUtils.setActivatedCompat(mSelectedView, false);
            }
            mCyclesListCallback.onProgramInfo(id);
        	break;
        
		case R.id.menu_program_tonnage:
			id = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);
            if (mSelectedView != null) {
            	UIUtils.setActivatedCompat(mSelectedView, false);
            }
			mCyclesListCallback.onTonnageInfo(id);
			break;
			
		case R.id.menu_edit_program:
			System.err.println("Edit program");
			break;

		case R.id.menu_remove_program:
			System.err.println("Remove program");
			break;
			
		// Program-level paste passes null as the cycle to put after, unlike the cycle action mode,
		// which places the copy after the selected cycle. If no cycle is buffered or the buffered
		// id is empty, the buffer is cleared instead.
		case R.id.paste:
			String idInBuffer = UIUtils.CopyFunctions.getIdFromBuffer();
			if (UIUtils.CopyFunctions.isCycleInBuffer() && !TextUtils.isEmpty(idInBuffer)) {
				final String programIdToPutTo = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);
	        	// Any earlier dialog with the same tag is removed in the same transaction, and the
	        	// transaction joins the back stack, so Back dismisses the dialog.
	        	FragmentTransaction ft = getFragmentManager().beginTransaction();
	        	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("copyCycleDialogFragment");
	        	if (prev != null) {
	        	    ft.remove(prev);
	        	}
	        	ft.addToBackStack(null);

	        	// Create and show the dialog.
	        	CopyCycleDialogFragment newFragment = CopyCycleDialogFragment.newInstance(programIdToPutTo, idInBuffer, null);
	        	newFragment.show(ft, "copyCycleDialogFragment");
			} else {
				UIUtils.CopyFunctions.clearBuffer();
			}
			break;
			

        case R.id.add_item:
			// The anchor is the toolbar view of the add item found through the activity.
			startAddCycleTrainingWorkflow(getActivity().findViewById(R.id.add_item));
			break;

		case R.id.menu_help:
			showHelpDialog();
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}



	/**
	 * The target fragment is this list, so the dialog's positive button can call addNewCycle
	 * directly.
	 */
	private void showNewCycleDialog() {
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
    	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("newCycleDialogFragment");
    	if (prev != null) {
    	    ft.remove(prev);
    	}
    	ft.addToBackStack(null);

    	// Create and show the dialog.
    	NewCycleDialogFragment newFragment = NewCycleDialogFragment.newInstance();
    	newFragment.setTargetFragment(this, 1);
    	newFragment.show(ft, "newCycleDialogFragment");
	}


	/**
	 * The title is set in the constructor so it also applies when the system recreates the dialog
	 * through the no-argument constructor. The positive button does nothing unless the target is a
	 * CyclesListFragment.
	 */
	public static class NewCycleDialogFragment extends CycleDialogFragment {

		public NewCycleDialogFragment() {
			super();
	        dialogTitle = R.string.new_cycle;
		}
		
		public static NewCycleDialogFragment newInstance() {
			NewCycleDialogFragment f = new NewCycleDialogFragment();

	        return f;
	    }

		
		@Override
		protected void onPositiveButtonClicked(String nameText, String infoText, String difficultyText) {
			if (getTargetFragment() instanceof CyclesListFragment) {
				((CyclesListFragment)getTargetFragment()).addNewCycle(nameText, infoText, difficultyText);
			}
		}
	}	
	
	/**
	 * Does nothing without a URI or program id, and shows a toast when the name is null. The new
	 * id is the name plus the current time, for example Base at 1700000000000 becomes
	 * Base1700000000000. The same time is the order weight, so the cycle sorts after existing
	 * cycles that kept their creation-time weights.
	 */
	public void addNewCycle(final String cycleName, final String cycleInfo, final String difficulty) {
		if (mCyclesUri != null) {
			final String programId = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);
			if (!TextUtils.isEmpty(programId)) {
				if (cycleName != null) {
					LOGD(TAG, "adding new cycle uri = " + mCyclesUri + " cycleName = " + cycleName + ", cycleInfo = " + cycleInfo + ", programId = " + programId);
					Uri uri = TrainerContract.TrainingCycles.CONTENT_URI;
					final long time = new Date().getTime();
					final String cycleId = cycleName + time;
					ContentValues values = new ContentValues();
					
					values.put("cycle_id", cycleId);
					values.put("cycle_name", cycleName);
					values.put("parent_program_id", programId);
					values.put("cycle_function_flag", TrainerContract.DifficultyFlags.getDifficultyCode(getResources(), difficulty));
					values.put("cycle_function_text", cycleInfo);
					values.put("cycle_order_weight", time);
					values.put("cycle_deleted", false);
					values.put("cycle_compleated", false);
					values.put("cycle_last_update_time", time);

					// AsyncQueryHandler delivers onInsertComplete on the thread that created it,
					// so the Handler built there posts the new-training dialog for the fresh cycle
					// on that same thread 50 ms later.
					AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {

						@Override
						protected void onInsertComplete(int token, Object cookie, Uri uri) {
							super.onInsertComplete(token, cookie, uri);
							
							Handler h = new Handler();
							
							h.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									showNewTrainingDialog(cycleId);
								}								
							}, 50);							
						}
						
					};
					handler.startInsert(-1, null, uri, values);
					// The analytics event is sent when the insert is queued, not when it
					// completes.
					AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(), "new_cycle_created", programId);
				} else {
					Toast.makeText(getActivity(), R.string.edit_cycles_name_empty, Toast.LENGTH_LONG).show();
				}
			} 
		}

	}

	/**
	 * Only name, difficulty, info and update time change. The difficulty arrives as display text
	 * and is mapped back to its stored code through resources. A null id or name shows a toast and
	 * writes nothing.
	 */
	@Override
	public void editCycle(String cycleId, String cycleName, String cycleInfo, String cycleDifficulty) {
		Uri uri = TrainerContract.TrainingCycles.buildTrainingCycleUri(cycleId);
		
		if (cycleId != null && cycleName != null) {
			ContentValues values = new ContentValues();
			
			values.put("cycle_name", cycleName);
			values.put("cycle_function_flag", TrainerContract.DifficultyFlags.getDifficultyCode(getResources(), cycleDifficulty));
			values.put("cycle_function_text", cycleInfo);
			values.put("cycle_last_update_time", new Date().getTime());

			AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {};
			handler.startUpdate(-1, null, uri, values, null, null);
			AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(), "cycle_edited", TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri));
		} else {
			Toast.makeText(getActivity(), R.string.edit_cycles_name_empty, Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * Follows addNewCycle's id and weight scheme. The scroll target is set before the insert
	 * completes, so the reload triggered by the observer scrolls to the new training. An empty
	 * cycle id does nothing; a null name shows a toast.
	 */
	public void addNewTraining(String cycleId, final String trainingName, final String trainingInfo, final String difficulty) {
		if (!TextUtils.isEmpty(cycleId)) {
			if (trainingName != null) {
				LOGD(TAG, "adding new training uri = " + mCyclesUri + " trainingName = " + trainingName + ", trainingInfo = " + trainingInfo + ", cycleId = " + cycleId);
				Uri uri = TrainerContract.Trainings.CONTENT_URI;
				final long time = new Date().getTime();
				ContentValues values = new ContentValues();
				
				final String trainingId = trainingName + time;
				
				values.put("training_id", trainingId);
				values.put("training_name", trainingName);
				values.put("parent_cycle_id", cycleId);
				values.put("training_function_flag", TrainerContract.DifficultyFlags.getDifficultyCode(getResources(), difficulty));
				values.put("training_function_text", trainingInfo);
				values.put("training_order_weight", time);
				values.put("training_deleted", false);
				values.put("training_compleated", false);
				values.put("training_last_update_time", time);

				AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {};
				handler.startInsert(-1, null, uri, values);
				mAdapter.setShouldScrollToId(trainingId);
				AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(), "new_training_created", TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri));
			} else {
				Toast.makeText(getActivity(), R.string.create_traning_rejected, Toast.LENGTH_LONG).show();
			}
		} 
	}

	/**
	 * Mirrors editCycle for trainings: name, difficulty code, info and update time, with a toast
	 * on a null id or name.
	 */
	@Override
	public void editTraining(String trainingId, String trainingName, String trainingInfo, String trainingDifficulty) {
		Uri uri = TrainerContract.Trainings.buildTrainingUri(trainingId);
		
		if (trainingId != null && trainingName != null) {
			ContentValues values = new ContentValues();
			
			values.put("training_name", trainingName);
			values.put("training_function_flag", TrainerContract.DifficultyFlags.getDifficultyCode(getResources(), trainingDifficulty));
			values.put("training_function_text", trainingInfo);
			values.put("training_last_update_time", new Date().getTime());

			AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {};
			handler.startUpdate(-1, null, uri, values, null, null);
			AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(), "training_edited", TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri));
		} else {
			Toast.makeText(getActivity(), R.string.create_traning_rejected, Toast.LENGTH_LONG).show();
		}		
	}
	

	/**
	 * The cycle id travels in the dialog's arguments so it survives recreation; the target
	 * fragment receives addNewTraining.
	 */
	private void showNewTrainingDialog(String cycleId) {
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
    	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("newTrainingDialogFragment");
    	if (prev != null) {
    	    ft.remove(prev);
    	}
    	ft.addToBackStack(null);

    	// Create and show the dialog.
    	NewTrainingDialogFragment newFragment = NewTrainingDialogFragment.newInstance(cycleId);
    	newFragment.setTargetFragment(this, 1);
    	newFragment.show(ft, "newTrainingDialogFragment");
	}

	/**
	 * mCycleId is read from the arguments in onCreateDialog, and the positive button forwards to
	 * addNewTraining only when both the target fragment and the cycle id are present.
	 */
	public static class NewTrainingDialogFragment extends TrainingDialogFragment {

		private String mCycleId;
		
		public NewTrainingDialogFragment() {
			super();
	        dialogTitle = R.string.new_training;
		}
		
		public static NewTrainingDialogFragment newInstance(String cycleId) {
			NewTrainingDialogFragment f = new NewTrainingDialogFragment();
	
	        // Supply the parent cycle id as an argument.
	        Bundle args = new Bundle();
	        args.putString("cycle_id", cycleId);
	        f.setArguments(args);

	        return f;
	    }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (getArguments() != null) {
				mCycleId = getArguments().getString("cycle_id");
			}
			return super.onCreateDialog(savedInstanceState);
		}
		
		@Override
		protected void onPositiveButtonClicked(String nameText, String infoText, String difficultyText) {
			if (getTargetFragment() instanceof CyclesListFragment && mCycleId != null) {
				((CyclesListFragment)getTargetFragment()).addNewTraining(mCycleId, nameText, infoText, difficultyText);
			}
		}
	}
	
	/**
	 * Contract for the host activity. Cycle info buttons call onCycleSelected, training rows and
	 * their sets area call onTrainingExtraSelected, and the options menu calls onProgramInfo and
	 * onTonnageInfo.
	 */
	public interface CyclesListCallback {
		public void onCycleSelected(String cycleId);
        void onTrainingExtraSelected(String trainingId, String trainingName);
        void onProgramInfo(String programId);
		void onTonnageInfo(String programId);
    }
	
	/**
	 * Holds a flat list of CycleItem and TrainingItem objects in display order. Expansion state
	 * lives in openedKeys by item id, so expanded rows stay expanded across reloads. Rows are not
	 * list-selectable; all interaction goes through listeners set in bindView.
	 */
	private class MyCyclesAdapter extends BaseAdapter {

		private List mAdapterData = new ArrayList();
		private Set<String> openedKeys = new HashSet<String>();
		private String mIdToScrollTo;
		private Context mContext;
		/**
		 * One-shot flag consumed by the next non-empty setData; setShouldScrollToId also turns it
		 * on.
		 */
		public boolean shouldScrollListView = false;

		public MyCyclesAdapter(Context context, boolean shouldScrollToView) {
			mContext = context;
			shouldScrollListView = shouldScrollToView;
		}
		
		public void setShouldScrollToId(String idToScrollTo) {
			this.mIdToScrollTo = idToScrollTo;
			shouldScrollListView = true;
		}
		
		/**
		 * Null or empty input leaves an empty list, and any pending scroll request stays pending
		 * because the flag is cleared only in the non-empty branch.
		 */
		public void setData(List items) {
			showHideFab();
			if (items == null || items.size() == 0) {
				mAdapterData = new ArrayList();
				notifyDataSetChanged();
			} else {
				mAdapterData = items;
				notifyDataSetChanged();
				
				// Walks the items, remembering the list position of the latest cycle row (index
				// plus header count). A cycle whose id matches is scrolled to and ends the search.
				// A matching training scrolls to the training itself. With no explicit id, the
				// running training scrolls to its cycle. Example: one header and items
				// C1,T1,T2,C2,T3 with T3 running put C2, list position 4, at the top.
				if (shouldScrollListView) {
					int currentCyclePosition = 0;
					for (int i = 0 ; i < items.size(); i++) {
						Object item = items.get(i);
						if (item instanceof CycleItem) {
							currentCyclePosition = i + getListView().getHeaderViewsCount();
							CycleItem cycle = (CycleItem)item;
							if (cycle.cycleId.equals(mIdToScrollTo)) {
								getListView().setSelectionFromTop(currentCyclePosition, 0);
								break;
							}
						} else if (item instanceof TrainingItem) {
							TrainingItem training = (TrainingItem)item;
							if (training.trainingId.equals(mIdToScrollTo)) {
								getListView().setSelectionFromTop(i + getListView().getHeaderViewsCount(), 0);
							} else if (TextUtils.isEmpty(mIdToScrollTo) && training.trainingId.equals(mStartedTrainingId)) {
								getListView().setSelectionFromTop(currentCyclePosition, 0);
								break;
							}
						}
					}
					// The request is cleared so later reloads keep the user's scroll position.
					shouldScrollListView = false;
					mIdToScrollTo = null;
				}
				
				// Updates the sticky label for the first visible list position. When the header is
				// first, getItemAtPosition returns the header's null data, so neither branch sets
				// the label.
				int firstVisiblePosition = getListView().getFirstVisiblePosition();
				if (mAdapterData.size() > firstVisiblePosition) {
					Object item = getListView().getItemAtPosition(firstVisiblePosition);
					if (item instanceof CycleItem) {
						CycleItem cycleItem = (CycleItem)item;
						showCycleNameTopLabel(cycleItem.cycleNumber + "/" + mCyclesCount + " " + cycleItem.cycleName);
					} else if (item instanceof TrainingItem) {
						TrainingItem trainingItem = (TrainingItem)item;
						showCycleNameTopLabel(trainingItem.cycleNumber + "/" + mCyclesCount + " " + trainingItem.cycleName);
					}
				} else {
					mCycleNameTopLabel.setVisibility(View.GONE);
				}
				showHideFab();
			}
		}

		@Override
		public int getViewTypeCount() {
			// Cycles use view type 0 and trainings type 1, so a recycled convertView is always of
			// the same kind and bindView's holder cast matches.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapterData.get(position) instanceof CycleItem ? 0 : 1;
		}
		
		@Override
		public int getCount() {
			return mAdapterData.size();
		}

		@Override
		public Object getItem(int position) {
			return  mAdapterData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable across reloads.
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// All rows report disabled, so the list itself never clicks or selects them; clicks
			// come from listeners on child views set in bindView.
			return false;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * A recycled view keeps the previous item's texts, visibilities and listeners, so bindView
		 * resets every one of them on each call.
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
         * Looks up every child view once and stores them in a holder set as the view's tag;
         * bindView reads that holder for each later binding. Cycle rows also embed a body-stats
         * holder filled later by BodyStatsListFragment.initBodyStatsView.
         */
        private View newView(Context context, Object object, ViewGroup parent) {
          LayoutInflater li = LayoutInflater.from(context);
          View view;
          if (object instanceof CycleItem) {
              view = li.inflate(R.layout.list_item_cycle, parent, false);
              // Tag the view holder for later updates.
              CycleViewHolder viewHolder = new CycleViewHolder();
              
              viewHolder.nameView = (TextView) view.findViewById(R.id.cycle_name);
              
              BodyStatsListFragment.BodyStatsViewHolder bodyStatsViewHolder = new BodyStatsListFragment.BodyStatsViewHolder();
              bodyStatsViewHolder.imageView1 = (ImageView) view.findViewById(R.id.image1);
              bodyStatsViewHolder.imageView2 = (ImageView) view.findViewById(R.id.image2);
              bodyStatsViewHolder.imageView3 = (ImageView) view.findViewById(R.id.image3);
              bodyStatsViewHolder.imageView4 = (ImageView) view.findViewById(R.id.image4);
              bodyStatsViewHolder.imageView1.setImageDrawable(null);
              bodyStatsViewHolder.imageView2.setImageDrawable(null);
              bodyStatsViewHolder.imageView3.setImageDrawable(null);
              bodyStatsViewHolder.imageView4.setImageDrawable(null);
              
              bodyStatsViewHolder.weightTitleView = (TextView) view.findViewById(R.id.weight_title_text_view);
              bodyStatsViewHolder.weightTextView = (TextView) view.findViewById(R.id.weight_text_view);
              bodyStatsViewHolder.weightDiffView = (TextView) view.findViewById(R.id.weight_diff_text_view);
              bodyStatsViewHolder.fatTextView = (TextView) view.findViewById(R.id.fat_text_view);
              bodyStatsViewHolder.fatDiffView = (TextView) view.findViewById(R.id.fat_diff_text_view);
              bodyStatsViewHolder.imagesContainer = view.findViewById(R.id.images_container);
              bodyStatsViewHolder.additioanlImagesContainer = view.findViewById(R.id.additional_images_container);
              bodyStatsViewHolder.bodyStatsContainer = view.findViewById(R.id.body_stats_container);
              bodyStatsViewHolder.bodyStatsDateView = (TextView) view.findViewById(R.id.date_text);
              bodyStatsViewHolder.measurementsContainer = (LinearLayout) view.findViewById(R.id.stats_measurements_layout);
              bodyStatsViewHolder.showMeasurementsView = view.findViewById(R.id.graphs_view_frame);
              viewHolder.bodyStatsViewHolder = bodyStatsViewHolder;
              
              viewHolder.textIndicatorView = (TextView) view.findViewById(R.id.indicator_text_view);
              viewHolder.colorIndicatorView = (ImageView) view.findViewById(R.id.indicator_view);
              viewHolder.colorIndicatorButton = view.findViewById(R.id.indicator_button);
              viewHolder.moreButtonView = view.findViewById(R.id.more_button);
              viewHolder.moreContainerView = view.findViewById(R.id.more_container);
              viewHolder.moreButtonContainer = view.findViewById(R.id.more_button_container);
              viewHolder.lessButton = view.findViewById(R.id.less_button);
              viewHolder.primaryTouchTargetView = view;
              viewHolder.rootFrame = view.findViewById(R.id.item_root_frame);
              viewHolder.cycleInfoView = view.findViewById(R.id.cycle_info_button);
              
              viewHolder.difficultyView = (TextView) view.findViewById(R.id.difficulty_text);
              
              viewHolder.startedView = (TextView) view.findViewById(R.id.started_text);
              viewHolder.compleatedView = (TextView) view.findViewById(R.id.compleated_text);
              viewHolder.durationView = (TextView) view.findViewById(R.id.duration_text);
              viewHolder.statusView = (TextView) view.findViewById(R.id.status_text);
              
              viewHolder.trainingsStatusView = (TextView) view.findViewById(R.id.trainings_compleated_status_text);
              viewHolder.progressView = (TextView) view.findViewById(R.id.progress_text);
              
              viewHolder.startedContainer = view.findViewById(R.id.started_container);
              viewHolder.compleatedContainer = view.findViewById(R.id.compleated_container);
              viewHolder.durationContainer = view.findViewById(R.id.duration_container);

              view.setTag(viewHolder);
          } else {
              view = li.inflate(R.layout.list_item_training, parent, false);
              // Tag the view holder for later updates.
              TrainingViewHolder viewHolder = new TrainingViewHolder();
              
              viewHolder.primaryTouchTargetView = view.findViewById(R.id.primary_touch_target);
              viewHolder.nameView = (TextView) view.findViewById(R.id.training_name);
              viewHolder.extraButton = (ImageButton) view.findViewById(R.id.extra_button);
              viewHolder.colorIndicatorView = (ImageView) view.findViewById(R.id.indicator_view);
              viewHolder.colorIndicatorButton = view.findViewById(R.id.indicator_button);
              viewHolder.textIndicatorView = (TextView) view.findViewById(R.id.indicator_text_view);
              viewHolder.rootFrame = view.findViewById(R.id.item_root_frame);
              viewHolder.moreButton = (ImageView) view.findViewById(R.id.more_button);
              viewHolder.moreContainer = view.findViewById(R.id.training_more_container);
              
              viewHolder.setsContainer = view.findViewById(R.id.training_sets_container);
              
              viewHolder.changesLabelView = view.findViewById(R.id.changes_label);
              viewHolder.finishedLabelView = view.findViewById(R.id.training_finished_label);
              viewHolder.infoLabelView = view.findViewById(R.id.info_label);
              
              viewHolder.difficultyView = (TextView) view.findViewById(R.id.difficulty_text);
              
              viewHolder.compleatedView = (TextView) view.findViewById(R.id.compleated_text);
              viewHolder.durationView = (TextView) view.findViewById(R.id.duration_text);
              viewHolder.statusView = (TextView) view.findViewById(R.id.status_text);
              viewHolder.setsStatusView = (TextView) view.findViewById(R.id.sets_status_text);
              viewHolder.progressView = (TextView) view.findViewById(R.id.progress_text);
              
              viewHolder.compleatedContainer = view.findViewById(R.id.compleated_container);
              viewHolder.durationContainer = view.findViewById(R.id.duration_container);
              viewHolder.infoContainer = view.findViewById(R.id.training_info_container);
              viewHolder.infoTextView = (TextView) view.findViewById(R.id.training_info_text);

              view.setTag(viewHolder);
          }
          return view;
        }
        
        /**
         * Splits milliseconds into whole weeks and the remaining whole days, with at least one
         * day. Example: 10 days, 864,000,000 ms, gives 1 week and 3 days, formatted through the
         * plural resources with weeks first. Under one day shows 1 day.
         */
        public String getCycleDuration(long duration, Context ctx) {
          long millis = duration;
          
          long weeksInDuration = millis / (1000 * 60 * 60 * 24 * 7);
          long daysInDuration = millis / (1000 * 60 * 60 * 24) - 7 * weeksInDuration;
          String result;
          if (daysInDuration < 1) {
          	daysInDuration = 1;
          }
      	  result = String.format(ctx.getResources().getQuantityString(R.plurals.an_days_number_literal, (int) daysInDuration), (int) daysInDuration);
          if (weeksInDuration > 0) {
        	  result = String.format(ctx.getResources().getQuantityString(R.plurals.ordinal_weeks, (int)weeksInDuration), (int)weeksInDuration) + " " + result;
          }
          return result;
        }

        /**
         * Splits milliseconds into whole hours and remaining whole minutes, with at least one
         * minute. Example: 5,700,000 ms, 95 minutes, gives 1 hour and 35 minutes; under a minute
         * shows 1 minute.
         */
        public String getTrainingDuration(long duration, Context ctx) {
          long millis = duration;
          
          long hoursInDuration = millis / (1000 * 60 * 60);
          long minutesInDuration = millis / (1000 * 60 ) - 60 * hoursInDuration;
          String result;
          if (minutesInDuration < 1) {
          	minutesInDuration = 1;
          }
          result = (int)minutesInDuration + " " + ctx.getString(R.string.minutes_abbr);
          if (hoursInDuration > 0) {
        	  result = String.format(ctx.getResources().getQuantityString(R.plurals.hours, (int)hoursInDuration), (int)hoursInDuration) + " " + result;
          }
          return result;
        }
        

        private void bindView(View view, Context context, Object object) {
        	
        	if (object instanceof CycleItem) {
        		final CycleItem cycle = (CycleItem) object;
                final CycleViewHolder viewHolder = (CycleViewHolder) view.getTag();
                
                viewHolder.nameView.setText(cycle.cycleName);
                viewHolder.difficultyView.setText(TrainerContract.DifficultyFlags.getDifficultyResource(cycle.cycleDifficulty));
                
                // The date is formatted before the check but shown only for started cycles; a
                // start time of 0 means not started.
                final String startedTime = DateFormat.format("dd MMMM yyyy", cycle.cycleStartedTime).toString();
        	    if (cycle.cycleStartedTime > 0) {
        	    	viewHolder.startedContainer.setVisibility(View.VISIBLE);
        	    	viewHolder.startedView.setText(startedTime);
        	    	
        	    	viewHolder.durationContainer.setVisibility(View.VISIBLE);
        			final long duration;
        			// A finished cycle's duration runs from start to completion, while a running
        			// one is measured up to now, so its text grows on each rebind.
        			if (cycle.cycleCompleated) {
        				duration = cycle.cycleCompleatedTime - cycle.cycleStartedTime;
        			} else {
        				duration = (new Date()).getTime() - cycle.cycleStartedTime; 
        			}
        	    	viewHolder.durationView.setText(getCycleDuration(duration, getActivity()));
        	    	
        			if (cycle.cycleCompleated) {
            	    	viewHolder.statusView.setText(R.string.cycle_status_completed);
        				
        			} else {
            	    	viewHolder.statusView.setText(R.string.cycle_status_in_progress);
        			}
        	    	// Started cycles, finished or in progress, use green status text; not-started
        	    	// cycles use grey.
        	    	viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_green_color));
        	    	
        	    } else {
        	    	viewHolder.startedContainer.setVisibility(View.GONE);
        	    	viewHolder.durationContainer.setVisibility(View.GONE);
        	    	viewHolder.statusView.setText(R.string.cycle_status_not_started);
                	viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_grey_color));
        	    }
        	    
        	    final String compleatedTime = DateFormat.format("dd MMMM yyyy", cycle.cycleCompleatedTime).toString();
        	    if (cycle.cycleCompleated) {
                	viewHolder.compleatedContainer.setVisibility(View.VISIBLE);
        	    	viewHolder.compleatedView.setText(compleatedTime);
        	    } else {
        	    	viewHolder.compleatedContainer.setVisibility(View.GONE);
        	    }
        	      	    
        	    viewHolder.trainingsStatusView.setText(cycle.trainingsStatus);
        	    viewHolder.progressView.setText(cycle.cycleExecutionProgress + "%");
        	    
        	    // Expansion is keyed by cycle id. The more button adds the id, the less button
        	    // removes it, and notifyDataSetChanged rebinds to swap the containers.
        	    final boolean detailOpened = openedKeys.contains(cycle.cycleId);
        	    viewHolder.moreButtonView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openedKeys.add(cycle.cycleId);
						notifyDataSetChanged();						
					}
				});
        	    viewHolder.lessButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openedKeys.remove(cycle.cycleId);
						notifyDataSetChanged();						
					}
				});
        	    if (detailOpened) {
        	    	viewHolder.moreContainerView.setVisibility(View.VISIBLE);
        	    	viewHolder.moreButtonContainer.setVisibility(View.GONE);
        	    } else {
        	    	viewHolder.moreContainerView.setVisibility(View.GONE);
        	    	viewHolder.moreButtonContainer.setVisibility(View.VISIBLE);
        	    }
        	    
        	    BodyStatsListFragment.initBodyStatsView(viewHolder.bodyStatsViewHolder, cycle.stats, cycle.bodyStatsList, detailOpened, getActivity());
        	    
        		// The cycle is highlighted only while an action mode is open for this cycle and
        		// not for one of its trainings, since key 7 is empty. The check icon replaces the
        		// number, and tapping it finishes the mode.
        		if (mLongClickedItemData != null && mActionMode != null && mLongClickedItemData.get(0, "").equals(cycle.cycleId)
        				&& mLongClickedItemData.get(7, "").equals("")) {
        			viewHolder.colorIndicatorView.setVisibility(View.VISIBLE);
        			viewHolder.colorIndicatorView.setBackgroundResource(R.drawable.indicator_view_selected_bg);
        			viewHolder.colorIndicatorView.setImageResource(R.drawable.ic_check_white);
        			viewHolder.colorIndicatorButton.setOnClickListener(new View.OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        					if (mActionMode != null) {
        						mActionMode.finish();
        					}
        				}
        			});
        			viewHolder.rootFrame.setBackgroundResource(R.color.list_item_activated_background);
        			
        		} else {
            	    viewHolder.colorIndicatorView.setVisibility(View.GONE);
        			// Outside its action mode a cycle shows its 1-based number on a green badge
        			// when completed and grey otherwise. Tapping the badge or long-pressing the
        			// row opens the cycle action mode.
        			viewHolder.textIndicatorView.setText(Integer.toString(cycle.cycleNumber));
        			if (cycle.cycleCompleated) {
        				viewHolder.textIndicatorView.setBackgroundResource(R.drawable.indicator_text_view_bg_green);
        			} else {
        				viewHolder.textIndicatorView.setBackgroundResource(R.drawable.indicator_text_view_bg_grey);
        			}
		        	viewHolder.rootFrame.setBackgroundResource(android.R.color.white);
        			viewHolder.colorIndicatorButton.setOnClickListener(
        					new CycleEditModeOptionsClickListener(cycle));
        		}
        	    // The info button hands the cycle id to the host; with selection enabled it also
        	    // records the row and id, without changing the activated state.
        	    viewHolder.cycleInfoView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mShowSelectedItems) {
							mSelectedView = viewHolder.primaryTouchTargetView;
					        mSelectedId = cycle.cycleId;
						}
						mCyclesListCallback.onCycleSelected(cycle.cycleId);						
					}
				});
        		viewHolder.primaryTouchTargetView.setOnLongClickListener(
    					new CycleEditModeOptionsClickListener(cycle));

        	} else {
        		final TrainingItem training = (TrainingItem) object;
                final TrainingViewHolder viewHolder = (TrainingViewHolder) view.getTag();

                // hasChanges comes from the has_set_changes column for this training's row.
                if (training.hasChanges) {
                	viewHolder.changesLabelView.setVisibility(View.VISIBLE);
                } else {
                	viewHolder.changesLabelView.setVisibility(View.GONE);
                }
        	    // Finished trainings get a green finished strip and a completion date; others get
        	    // a grey strip and no date.
        	    final String compleatedTime = DateFormat.format("dd MMMM yyyy", training.trainingCompleatedTime).toString();
        	    if (training.trainingCompleated) {
            		viewHolder.finishedLabelView.setBackgroundColor(context.getResources().getColor(R.color.general_green_color));
                	viewHolder.compleatedContainer.setVisibility(View.VISIBLE);
        	    	viewHolder.compleatedView.setText(compleatedTime);
        	    } else {
            		viewHolder.finishedLabelView.setBackgroundColor(context.getResources().getColor(R.color.general_grey_color));
        	    	viewHolder.compleatedContainer.setVisibility(View.GONE);
        	    }
        	    // Empty or null info hides both the info label and its container.
        	    if (TextUtils.isEmpty(training.trainingInfo)) {
        	    	viewHolder.infoLabelView.setVisibility(View.GONE);
        	    	viewHolder.infoContainer.setVisibility(View.GONE);
        	    } else {
        	    	viewHolder.infoLabelView.setVisibility(View.VISIBLE);
        	    	viewHolder.infoContainer.setVisibility(View.VISIBLE);
        	    	viewHolder.infoTextView.setText(training.trainingInfo);
        	    }
        	    
        	    viewHolder.nameView.setText(training.trainingName);
                viewHolder.difficultyView.setText(TrainerContract.DifficultyFlags.getDifficultyResource(training.trainingDifficulty));

        	    String startedTime = DateFormat.format("dd MMMM yyyy", training.trainingStartedTime).toString();
        	    // A start time of 0 means not started. Otherwise the duration runs to completion
        	    // for finished trainings or to now for unfinished ones.
        	    if (training.trainingStartedTime > 0) {
        	    	viewHolder.durationContainer.setVisibility(View.VISIBLE);
        			final long duration;
        			if (training.trainingCompleated) {
        				duration = training.trainingCompleatedTime - training.trainingStartedTime;
        			} else {
        				duration = (new Date()).getTime() - training.trainingStartedTime; 
        			}
        	    	viewHolder.durationView.setText(getTrainingDuration(duration, getActivity()));
        	    	
        			if (training.trainingCompleated) {
            	    	viewHolder.statusView.setText(R.string.training_status_completed);
            	    	viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_green_color));
        			} else {
    					// Among started, unfinished trainings, only the one matching
    					// PLAYER_TRAINING shows as running in blue.
    					if (training.trainingId.equals(mStartedTrainingId)) {
            	    		viewHolder.statusView.setText(R.string.training_status_running);
        					viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_blue_color));
                    	} else {
                    		// Started and left unfinished, as a program row shows it.
                    		viewHolder.statusView.setText(R.string.stats_paused);
                    		viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_green_color));
                    	}
        			}
        	    } else {
        	    	viewHolder.durationContainer.setVisibility(View.GONE);
    	    		viewHolder.statusView.setText(R.string.training_status_not_started);
    	    		viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_grey_color));
        	    }
        	    viewHolder.setsStatusView.setText(training.setsStatus);
        	    viewHolder.progressView.setText(training.trainingExecutionProgress + "%");
        	    
        	    // One button both expands and collapses, so its listener and icon are chosen from
        	    // the current state of openedKeys for this training.
        	    final boolean detailOpened = openedKeys.contains(training.trainingId);
        	    if (detailOpened) {
                    viewHolder.moreButton.setOnClickListener(new OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {
    						openedKeys.remove(training.trainingId);
    						notifyDataSetChanged();						
    					}
    				});
        	    } else {
            	    viewHolder.moreButton.setOnClickListener(new OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {
    						openedKeys.add(training.trainingId);
    						notifyDataSetChanged();						
    					}
    				});
        	    }
        	    
        	    if (detailOpened) {
        	    	viewHolder.moreContainer.setVisibility(View.VISIBLE);
            	    viewHolder.moreButton.setImageResource(R.drawable.img_btn_less);
        	    } else {
                	viewHolder.moreContainer.setVisibility(View.GONE);
            	    viewHolder.moreButton.setImageResource(R.drawable.img_btn_more);
        	    }
        	    // The long-press listener is cleared here; setDrawableResources below installs the
        	    // one fitting the current action-mode state.
        	    viewHolder.primaryTouchTargetView.setVisibility(View.VISIBLE);
        	    viewHolder.primaryTouchTargetView.setOnLongClickListener(null);
                if (viewHolder.extraButton != null) {
                    viewHolder.extraButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        	
                            // The popup starts the training through
                            // SetsListFragment.checkAndStartStraining or adds a calendar event.
                            final PopupMenu popup = new PopupMenu(getActivity(), view);
                        	MenuInflater inflater = popup.getMenuInflater();
                        	inflater.inflate(R.menu.training_extra_button_actions, popup.getMenu());
                        	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        		
                        		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
								@Override
            					public boolean onMenuItemClick(MenuItem item) {
    	                        	boolean result = false;
    	                        	switch (item.getItemId()) {
    	                        	case R.id.menu_start_training:
    	                        		if (!TextUtils.isEmpty(training.trainingId)) {
    	                        			SetsListFragment.checkAndStartStraining(getActivity(), training.trainingId, null);
        	                                result = true;
    	                        		}
        	                            break;
    	                        	case R.id.menu_add_to_calendar:
    	                        		// The calendar insert intent uses CalendarContract,
    	                        		// available from ICS on; on older systems the item returns
    	                        		// false and nothing happens. A toast reports a missing
    	                        		// calendar app.
    	                        		if (UIUtils.hasICS()) {
                                        	Intent intent = new Intent(Intent.ACTION_INSERT)
                                            .setData(Events.CONTENT_URI)
                                            .putExtra(Events.TITLE, getString(R.string.calendar_event_title))
                                            .putExtra(Events.DESCRIPTION, getString(R.string.calendar_event_training_label) + " : " + training.trainingName + "\r\n" + getString(R.string.calendar_event_cycle_label) + " : " + training.cycleName)
                                            .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
                                        	
                                        	try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(getActivity(), R.string.no_calendar_app, Toast.LENGTH_LONG).show();
                                            }
                                        	
                                        	result = true;
    	                        		}
    	                        		break;
    	                        		
    	                        	default:
    	                        		LOGW(TAG, "Unknown action taken");
    	                        	}	                            	
            						return result;
                        		}
                        	});
                        	popup.show();
                        }
                    });
                }
        		// With selection enabled, the previously selected row is deactivated and this one
        		// activated before the host is told which training was chosen.
        		viewHolder.primaryTouchTargetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mShowSelectedItems) {
                        	if (mSelectedView != null) {
                        		UIUtils.setActivatedCompat(mSelectedView, false);
                        	}
                            mSelectedView = viewHolder.primaryTouchTargetView;
                            mSelectedId = training.trainingId;
                            UIUtils.setActivatedCompat(viewHolder.primaryTouchTargetView, true);
                        }
                        mCyclesListCallback.onTrainingExtraSelected(training.trainingId, training.trainingName);
                    }
                });
            	
            	setDrawableResources(viewHolder, training);

                // Tapping the sets area reports the same selection as the row, without changing
                // the selection state.
                viewHolder.setsContainer.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mCyclesListCallback.onTrainingExtraSelected(training.trainingId, training.trainingName);
					}
				});
        	}
        }
    	
    	/**
    	 * Chooses one of three looks. If the open action mode is for this training's parent cycle,
    	 * the row is highlighted and neither tap nor long press opens a training mode. If it is
    	 * for this training, a check icon shows and either gesture finishes the mode. Otherwise
    	 * the number badge shows and either gesture opens the training mode. Badges are blue for
    	 * the running training, green when completed, and default otherwise.
    	 */
    	private void setDrawableResources(TrainingViewHolder viewHolder, TrainingItem training) {
    		// Key 0 equal to the parent cycle id with key 7 empty identifies a cycle selection,
    		// which also highlights that cycle's trainings.
    		if (mLongClickedItemData != null && mActionMode != null && mLongClickedItemData.get(0, "").equals(training.cycleId)
    				&& mLongClickedItemData.get(7, "").equals("")) {
    			viewHolder.colorIndicatorView.setVisibility(View.GONE);
    			
    			viewHolder.textIndicatorView.setText(Integer.toString(training.trainingNumber));
    			if (training.trainingId != null && training.trainingId.equals(mStartedTrainingId)) {
	        		viewHolder.textIndicatorView.setBackgroundResource(R.drawable.programs_list_color_blue_active);
	        	} else if (training.trainingCompleated) {
	        		viewHolder.textIndicatorView.setBackgroundResource(R.drawable.programs_list_color_green_active);
	        	} else {
	        		viewHolder.textIndicatorView.setBackgroundResource(R.drawable.programs_list_color_default_active);
	        	}
    			viewHolder.rootFrame.setBackgroundResource(R.color.list_item_activated_background);
            	viewHolder.colorIndicatorButton.setOnClickListener(null);
            	viewHolder.primaryTouchTargetView.setOnLongClickListener(null);
    		} else if (mLongClickedItemData != null && mActionMode != null && mLongClickedItemData.get(7, "").equals(training.trainingId)) {
    			viewHolder.colorIndicatorView.setVisibility(View.VISIBLE);
    	        	
	        	if (training.trainingId != null && training.trainingId.equals(mStartedTrainingId)) {
	        		viewHolder.colorIndicatorView.setBackgroundResource(R.drawable.programs_list_color_blue_selector);
	        	} else if (training.trainingCompleated) {
	        		viewHolder.colorIndicatorView.setBackgroundResource(R.drawable.programs_list_color_green_selector);
	        	} else {
	        		viewHolder.colorIndicatorView.setBackgroundResource(R.drawable.programs_list_color_default_selector);
	        	}
    			
    			viewHolder.colorIndicatorView.setImageResource(R.drawable.ic_check_white);
    			
    			viewHolder.colorIndicatorButton.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					if (mActionMode != null) {
    						mActionMode.finish();
    					}
    				}
    			});
    			viewHolder.primaryTouchTargetView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if (mActionMode != null) {
							mActionMode.finish();
						}
	                	return true;
					}
				});
		        viewHolder.rootFrame.setBackgroundResource(R.color.list_item_activated_background);
    		} else {
    			viewHolder.colorIndicatorView.setVisibility(View.GONE);
    			viewHolder.textIndicatorView.setText(Integer.toString(training.trainingNumber));
    			if (training.trainingId != null && training.trainingId.equals(mStartedTrainingId)) {
	        		viewHolder.textIndicatorView.setBackgroundResource(R.drawable.programs_list_color_blue_active);
	        	} else if (training.trainingCompleated) {
	        		viewHolder.textIndicatorView.setBackgroundResource(R.drawable.programs_list_color_green_active);
	        	} else {
	        		viewHolder.textIndicatorView.setBackgroundResource(R.drawable.programs_list_color_default_active);
	        	}
    			viewHolder.colorIndicatorButton.setOnClickListener(new TrainingEditModeOptionsClickListener(training));
                viewHolder.primaryTouchTargetView.setOnLongClickListener(
    					new TrainingEditModeOptionsClickListener(training));
                viewHolder.rootFrame.setBackgroundResource(android.R.color.white);
    		}
        }
        
        /**
         * A tap on the badge and a long press on the row both open the training action mode; the
         * long press is consumed by returning true.
         */
        private class TrainingEditModeOptionsClickListener implements View.OnClickListener, View.OnLongClickListener {
        	private TrainingItem training;

			public TrainingEditModeOptionsClickListener(
					TrainingItem training) {
				this.training = training;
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
			 * Stores the training and its parent cycle fields under the KEY_POSITION keys in a
			 * fresh SparseArray, opens the mode, then redraws so the highlight appears. hasChanges
			 * decides whether the apply and cancel edit-load items are offered.
			 */
			private void doAction(View v) {
				mLongClickedItemData = new SparseArray<String>();
				mLongClickedItemData.put(KEY_POSITION_TRAINING_ID, training.trainingId);
				mLongClickedItemData.put(KEY_POSITION_CYCLE_ID, training.cycleId);
				mLongClickedItemData.put(KEY_POSITION_CYCLE_NAME, training.cycleName);
				mLongClickedItemData.put(KEY_POSITION_TRAINING_NAME, training.trainingName);
				mLongClickedItemData.put(KEY_POSITION_TRAINING_INFO, training.trainingInfo);
				mLongClickedItemData.put(KEY_POSITION_TRAINING_DIFFICULTY, training.trainingDifficulty);
				
				mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new TrainingsActionModeCallback(training.hasChanges));
				mActionMode.setTitle(getString(R.string.training_action_mode_title));
				mAdapter.notifyDataSetChanged();
			}
        }
        
        private class CycleEditModeOptionsClickListener implements View.OnClickListener, View.OnLongClickListener {
        	private CycleItem cycle;

			public CycleEditModeOptionsClickListener(
					CycleItem cycle) {
				this.cycle = cycle;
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
			 * Stores only cycle keys, never key 7, which marks this as a cycle selection. The
			 * started and completed state decide whether the complete-cycle item is offered.
			 */
			private void doAction(View v) {
				mLongClickedItemData = new SparseArray<String>();
				mLongClickedItemData.put(KEY_POSITION_CYCLE_ID, cycle.cycleId);
				mLongClickedItemData.put(KEY_POSITION_CYCLE_NAME, cycle.cycleName);
				mLongClickedItemData.put(KEY_POSITION_CYCLE_INFO, cycle.cycleInfo);
				mLongClickedItemData.put(KEY_POSITION_CYCLE_DIFFICULTY, cycle.cycleDifficulty);
				
				mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(
						new CyclesActionModeCallback(cycle.cycleStartedTime > 0, cycle.cycleCompleated));
				mActionMode.setTitle(getString(R.string.cycle_action_mode_title));
				mAdapter.notifyDataSetChanged();
			}
        }
	}
	
	/**
	 * Reads everything from mLongClickedItemData. Most items finish the mode; the move and
	 * edit-load items leave it open.
	 */
	private class TrainingsActionModeCallback implements ActionMode.Callback {

		private final boolean hasChanges;

		public TrainingsActionModeCallback(boolean hasChanges) {
			this.hasChanges = hasChanges;
		}

		/**
		 * Builds the menu once, because onPrepareActionMode returns false. Paste is shown only
		 * while a training is buffered; the edit-load items only when the training has set
		 * changes. It hides the FAB and shows the edit help on first use.
		 */
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        mode.getMenuInflater().inflate(R.menu.training_action_mode, menu);
	        
			if (!UIUtils.CopyFunctions.isTrainingInBuffer()) {
				menu.findItem(R.id.paste).setVisible(false);
			}
	        
	        if (!hasChanges) {
	        	menu.findItem(R.id.menu_cancel_edit_load).setVisible(false);
	        	menu.findItem(R.id.menu_apply_edit_load).setVisible(false);
	        }
	        hideFab();
	        
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	        if (!settings.getBoolean("CYCLES_LIST_TRAINING_EDIT_HELP_SHOWN", false)) {
	        	settings.edit().putBoolean("CYCLES_LIST_TRAINING_EDIT_HELP_SHOWN", true).commit();
	        	showEditHelpDialog();
	        }
	        
	        return true;
	    }
	    
	    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	boolean result = false;
	        switch (item.getItemId()) {
		    case R.id.menu_help:
		    	showEditHelpDialog();
		    	result = true;
		        break;
		        
		    // Pastes the buffered training into the selected training's cycle, after the selected
		    // training. If no training is buffered or the id is empty, the buffer is cleared. The
		    // mode is finished either way.
		    case R.id.paste:
		    	String idInBuffer = UIUtils.CopyFunctions.getIdFromBuffer();
				if (UIUtils.CopyFunctions.isTrainingInBuffer() && !TextUtils.isEmpty(idInBuffer)) {
					String cycleIdToPutTo = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
					String trainingIdToPutAfter = mLongClickedItemData.get(KEY_POSITION_TRAINING_ID);
		        	FragmentTransaction ft = getFragmentManager().beginTransaction();
		        	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("copyTrainingDialogFragment");
		        	if (prev != null) {
		        	    ft.remove(prev);
		        	}
		        	ft.addToBackStack(null);

		        	// Create and show the dialog.
		        	CopyTrainingDialogFragment newFragment = CopyTrainingDialogFragment.newInstance(cycleIdToPutTo, idInBuffer, trainingIdToPutAfter);
		        	newFragment.show(ft, "copyTrainingDialogFragment");
				} else {
					UIUtils.CopyFunctions.clearBuffer();
				}
        		result = true;
		        mActionMode.finish();
		        break;
		        
	        // Uses the names stored at selection time. The mode is finished even before ICS, where
	        // no event is created and false is returned.
	        case R.id.menu_add_to_calendar:
	        	String trainingName = mLongClickedItemData.get(KEY_POSITION_TRAINING_NAME);
	        	String cycleName = mLongClickedItemData.get(KEY_POSITION_CYCLE_NAME);
        		if (UIUtils.hasICS()) {
                	Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(Events.CONTENT_URI)
                    .putExtra(Events.TITLE, getString(R.string.calendar_event_title))
                    .putExtra(Events.DESCRIPTION, getString(R.string.calendar_event_training_label) + " : " + trainingName + "\r\n" + getString(R.string.calendar_event_cycle_label) + " : " + cycleName)
                    .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
                	
                	try {
                		startActivity(intent);
                	} catch (ActivityNotFoundException e) {
                		Toast.makeText(getActivity(), R.string.no_calendar_app, Toast.LENGTH_LONG).show();
                	}
                	
                	result = true;
        		}
        		mActionMode.finish();
                break;
		        
	        // DeletionHelper receives the table URI, the id, flag and update-time column names and
	        // the program id. Once it reports through onDeleted, RemoveContentsFromDbTask runs for
	        // that id with 2, where the cycle case passes 1.
	        case R.id.menu_delete_training:
	        	final String trainingId = mLongClickedItemData.get(KEY_POSITION_TRAINING_ID);
	        	if (trainingId != null) {
	        		DeletionHelper deletionHelper = new DeletionHelper(new DeletedCallback() {
    					
    					@Override
    					public void onDeleted(String trainingId) {
    						new RemoveContentsFromDbTask(2).execute(trainingId);
    					}
    				}); 
    				deletionHelper.prepareToDelete(trainingId, R.string.training_deleted, 
    						TrainerContract.Trainings.CONTENT_URI,
    						"training_id",
    						"training_deleted", 
    						"training_last_update_time", 
    						"training_removed",
    						TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri));
    				result = true;
	        	}
		        mActionMode.finish();
		        break;
		        
	        // The stored difficulty code is turned into its localized label for the dialog, and
	        // editTraining converts the label back to a code.
	        case R.id.action_edit_training:
	        	String trainingIdToEdit = mLongClickedItemData.get(KEY_POSITION_TRAINING_ID);
	        	String name = mLongClickedItemData.get(KEY_POSITION_TRAINING_NAME);
	        	String info = mLongClickedItemData.get(KEY_POSITION_TRAINING_INFO);
	        	String difficulty = mLongClickedItemData.get(KEY_POSITION_TRAINING_DIFFICULTY);
	        	FragmentTransaction ft = getFragmentManager().beginTransaction();
	        	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editTrainingDialogFragment");
	        	if (prev != null) {
	        	    ft.remove(prev);
	        	}
	        	ft.addToBackStack(null);

	        	// Create and show the dialog.
	        	EditTrainingDialogFragment newFragment = EditTrainingDialogFragment.newInstance(name, info, 
	        			getResources().getString(TrainerContract.DifficultyFlags.getDifficultyResource(difficulty)), trainingIdToEdit);
	        	newFragment.setTargetFragment(CyclesListFragment.this, 1);
	        	newFragment.show(ft, "editTrainingDialogFragment");
	        	result = true;
		        mActionMode.finish();
		        break;
		        
	        // Puts the training id into the shared copy buffer with code 3, where cycles use 2;
	        // later paste actions read it from there.
	        case R.id.menu_copy_training:
	        	String idFromLongClick = mLongClickedItemData.get(KEY_POSITION_TRAINING_ID);
				UIUtils.CopyFunctions.putIdToBuffer(3, idFromLongClick);
				Toast.makeText(getActivity(), R.string.item_training_copied_to_buffer, Toast.LENGTH_SHORT).show();
				result = true;
				mActionMode.finish();
				break;
				
	        // Moves within the parent cycle's trainings ordered by training_order_weight. The mode
	        // stays open, so repeated moves keep the same selection, and the observer redraws the
	        // new order.
	        case R.id.menu_move_training_down:
	        	final String trainingIdToMoveDown = mLongClickedItemData.get(KEY_POSITION_TRAINING_ID);
	        	final String parentCycleId = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
				new MoveDownTask(getActivity(), 
						TrainerContract.TrainingCycles.buildTrainingUri(parentCycleId), 
						TrainerContract.Trainings.CONTENT_URI, 
						"training_id", 
						"training_order_weight", 
						"training_last_update_time", 
						"training_order_weight ASC")
				.execute(trainingIdToMoveDown);
				result = true;
				break;
				
	        case R.id.menu_move_training_up:
				final String trainingIdToMoveUp = mLongClickedItemData.get(KEY_POSITION_TRAINING_ID);
				final String parentCycleId2 = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
				new MoveUpTask(getActivity(),
						TrainerContract.TrainingCycles.buildTrainingUri(parentCycleId2), 
						TrainerContract.Trainings.CONTENT_URI, 
						"training_id", 
						"training_order_weight", 
						"training_last_update_time", 
						"training_order_weight ASC")
				.execute(trainingIdToMoveUp);
				result = true;
				break;
	        	
            // Asks for confirmation before running CancelEditLoadTask for the selected training;
            // no dialog opens if the id is empty. The mode stays open.
            case R.id.menu_cancel_edit_load:
            	final String trainingIdToCancelLoad = mLongClickedItemData.get(KEY_POSITION_TRAINING_ID);
				if (!TextUtils.isEmpty(trainingIdToCancelLoad)) {
					
					AlertDialog.Builder cancelEditLoadDialog = new AlertDialog.Builder(getActivity());

					cancelEditLoadDialog.setTitle(getString(R.string.cancel_edit_load_dialog_title));
					cancelEditLoadDialog.setMessage(getString(R.string.cancel_edit_load_dialog_message));
					
					cancelEditLoadDialog.setPositiveButton(getString(R.string.cancel_edit_load_dialog_yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
		                    new CancelEditLoadTask(getActivity(), trainingIdToCancelLoad).execute();
		                    dialog.cancel();
						}
					});
					cancelEditLoadDialog.setNegativeButton(getString(R.string.cancel_edit_load_dialog_no), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					});
					
					cancelEditLoadDialog.show();
					result = true;
				}
				break;
				
            // Same confirmation flow as cancel, but runs ApplyEditLoadTask.
            case R.id.menu_apply_edit_load:
            	final String trainingIdToApplyLoad = mLongClickedItemData.get(KEY_POSITION_TRAINING_ID);
				if (!TextUtils.isEmpty(trainingIdToApplyLoad)) {
					
					AlertDialog.Builder applyEditLoadDialog = new AlertDialog.Builder(getActivity());

					applyEditLoadDialog.setTitle(getString(R.string.apply_edit_load_dialog_title));
					applyEditLoadDialog.setMessage(getString(R.string.apply_edit_load_dialog_message));
					
					applyEditLoadDialog.setPositiveButton(getString(R.string.apply_edit_load_dialog_yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
		                    new ApplyEditLoadTask(getActivity(), trainingIdToApplyLoad).execute();
		                    dialog.cancel();
						}
					});
					applyEditLoadDialog.setNegativeButton(getString(R.string.apply_edit_load_dialog_no), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					});
					
					applyEditLoadDialog.show();
					result = true;
				}
				break;
	        	
	        default:
	        	LOGW(TAG, "Unknown action taken");
	        }
	        return result;
	    }
	
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        // Returning false means the menu built in onCreateActionMode is never refreshed while
	        // the mode is open.
	        return false;
	    }
		
		/**
		 * Clearing mActionMode and rebinding removes the highlight even though
		 * mLongClickedItemData keeps its last contents. The FAB comes back unless a training is
		 * running.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mAdapter.notifyDataSetChanged();
			showHideFab();
		}

		private void showEditHelpDialog() {
			UIUtils.showHelpAlertDialog(getActivity(), 
					R.string.cycles_list_training_edit_help_title, 
					R.string.cycles_list_training_edit_help);
		}
		
	}
	
	/**
	 * Cycle counterpart of TrainingsActionModeCallback, also reading everything from
	 * mLongClickedItemData.
	 */
	private class CyclesActionModeCallback implements ActionMode.Callback {

		final boolean cycleStarted;
		final boolean cycleFinished;
		
		public CyclesActionModeCallback(boolean cycleStarted, boolean cycleFinished) {
			this.cycleStarted = cycleStarted;
			this.cycleFinished = cycleFinished;
		}

		/**
		 * Paste is shown while either a cycle or a training is buffered. Complete cycle is shown
		 * only for a started, unfinished cycle. The menu is built once, as onPrepareActionMode
		 * returns false.
		 */
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        mode.getMenuInflater().inflate(R.menu.cycle_action_mode, menu);
	        
			if (!UIUtils.CopyFunctions.isCycleInBuffer() && !UIUtils.CopyFunctions.isTrainingInBuffer()) {
				menu.findItem(R.id.paste).setVisible(false);
			}
			
	        if (!cycleStarted || cycleFinished) {
	        	menu.findItem(R.id.menu_complete_cycle).setVisible(false);
	        }
	        hideFab();
	        
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	        if (!settings.getBoolean("CYCLES_LIST_CYCLE_EDIT_HELP_SHOWN", false)) {
	        	settings.edit().putBoolean("CYCLES_LIST_CYCLE_EDIT_HELP_SHOWN", true).commit();
	        	showEditHelpDialog();
	        }
	        
	        return true;
	    }
	    
		@Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	boolean result = false;
	        switch (item.getItemId()) {
		    case R.id.menu_help:
		    	showEditHelpDialog();
		    	result = true;
		        break;
		        
		    // A buffered cycle takes precedence and is pasted into this program after the selected
		    // cycle. Otherwise a buffered training is pasted into the selected cycle with no
		    // training to put after. With neither, or an empty id, the buffer is cleared.
		    case R.id.paste:
		    	String idInBuffer = UIUtils.CopyFunctions.getIdFromBuffer();
				if (UIUtils.CopyFunctions.isCycleInBuffer() && !TextUtils.isEmpty(idInBuffer)) {
					
					String cycleIdToPutAfter = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
					String programIdToPutTo = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);
		        	FragmentTransaction ft = getFragmentManager().beginTransaction();
		        	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("copyCycleDialogFragment");
		        	if (prev != null) {
		        	    ft.remove(prev);
		        	}
		        	ft.addToBackStack(null);

		        	// Create and show the dialog.
		        	CopyCycleDialogFragment newFragment = CopyCycleDialogFragment.newInstance(programIdToPutTo, idInBuffer, cycleIdToPutAfter);
		        	newFragment.show(ft, "copyCycleDialogFragment");
				} else if (UIUtils.CopyFunctions.isTrainingInBuffer() && !TextUtils.isEmpty(idInBuffer)) {
					
					String cycleIdToPutTo = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
		        	FragmentTransaction ft = getFragmentManager().beginTransaction();
		        	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("copyTrainingDialogFragment");
		        	if (prev != null) {
		        	    ft.remove(prev);
		        	}
		        	ft.addToBackStack(null);

		        	// Create and show the dialog.
		        	CopyTrainingDialogFragment newFragment = CopyTrainingDialogFragment.newInstance(cycleIdToPutTo, idInBuffer, null);
		        	newFragment.show(ft, "copyTrainingDialogFragment");					
				} else {
					UIUtils.CopyFunctions.clearBuffer();
				}
        		result = true;
		        mActionMode.finish();
		        break;
		        
		    // Marks the cycle completed with the current time as completion and update time. The
		    // observer reloads the list, and the action mode is not finished here.
		    case R.id.menu_complete_cycle:
				final String cycleId = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
				final long time = new Date().getTime();
				ContentValues values = new ContentValues();
				
				values.put("cycle_compleated", true);
				values.put("cycle_compleated_time", time);
				values.put("cycle_last_update_time", time);
				
				AsyncQueryHandler oHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {};
				oHandler.startUpdate(-1, null, TrainerContract.TrainingCycles.buildTrainingCycleUri(cycleId), values, null, null);				
        		result = true;
				break;
		        
	        case R.id.menu_add_training_to_cycle:
	        	String id = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
	        	// Before Honeycomb the mode is finished before the dialog opens; on later versions
	        	// it stays open behind the new-training dialog.
	        	if (!UIUtils.hasHoneycomb()) {
	        		mActionMode.finish();
	        	}
	        	if (id != null) {
		        	showNewTrainingDialog(id);
	        	}
        		result = true;
	        	break;
	        	
	        case R.id.menu_copy_cycle:
	        	String idFromLongClick = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
				UIUtils.CopyFunctions.putIdToBuffer(2, idFromLongClick);
				Toast.makeText(getActivity(), R.string.item_cycle_copied_to_buffer, Toast.LENGTH_SHORT).show();
				result = true;
				mActionMode.finish();
				break;
				
	        // Moves within this program's cycles ordered by cycle_order_weight. The mode stays
	        // open, like the training moves.
	        case R.id.menu_move_cycle_down:
	        	final String cycleIdToMoveDown = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
	        	final String parentProgramIdToMoveDown = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);
				new MoveDownTask(getActivity(), 
						TrainerContract.TrainingPrograms.buildCyclesUri(parentProgramIdToMoveDown), 
						TrainerContract.TrainingCycles.CONTENT_URI, 
						"cycle_id", 
						"cycle_order_weight", 
						"cycle_last_update_time", 
						"cycle_order_weight ASC")
				.execute(cycleIdToMoveDown);
				result = true;
				break;
				
	        case R.id.menu_move_cycle_up:
				final String cycleIdToMoveUp = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
				final String parentProgramIdToMoveUp = TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri);
				new MoveUpTask(getActivity(), 
						TrainerContract.TrainingPrograms.buildCyclesUri(parentProgramIdToMoveUp), 
						TrainerContract.TrainingCycles.CONTENT_URI, 
						"cycle_id", 
						"cycle_order_weight", 
						"cycle_last_update_time", 
						"cycle_order_weight ASC")
				.execute(cycleIdToMoveUp);
				result = true;
				break;

	            // Same DeletionHelper flow as trainings, with cycle columns and
	            // RemoveContentsFromDbTask given 1.
	            case R.id.menu_delete_cycle:
	            	final String cycleIdToDelete = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
	            	
		        	if (cycleIdToDelete != null) {
		        		DeletionHelper deletionHelper = new DeletionHelper(new DeletedCallback() {
        					
        					@Override
        					public void onDeleted(String cycleId) {
        						new RemoveContentsFromDbTask(1).execute(cycleId);
        					}
        				}); 
        				deletionHelper.prepareToDelete(cycleIdToDelete, R.string.cycle_deleted, 
        						TrainerContract.TrainingCycles.CONTENT_URI,
        						"cycle_id",
        						"cycle_deleted", 
        						"cycle_last_update_time", 
        						"cycle_removed",
			            		TrainerContract.TrainingPrograms.getTrainingProgramId(mCyclesUri));
		        	}
		        	result = true;
	                mActionMode.finish();
	                break;
	        	
	        // The stored difficulty code is shown to the dialog as its localized label; editCycle
	        // maps it back.
	        case R.id.menu_edit_cycle:	        	
	        	String cycleIdToEdit = mLongClickedItemData.get(KEY_POSITION_CYCLE_ID);
	        	String name = mLongClickedItemData.get(KEY_POSITION_CYCLE_NAME);
	        	String info = mLongClickedItemData.get(KEY_POSITION_CYCLE_INFO);
	        	String difficulty = mLongClickedItemData.get(KEY_POSITION_CYCLE_DIFFICULTY);
	        	FragmentTransaction ft = getFragmentManager().beginTransaction();
	        	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editCycleDialogFragment");
	        	if (prev != null) {
	        	    ft.remove(prev);
	        	}
	        	ft.addToBackStack(null);
	        	
	        	// Create and show the dialog.
	        	EditCycleDialogFragment newFragment = EditCycleDialogFragment.newInstance(name, info, 
	        			getResources().getString(TrainerContract.DifficultyFlags.getDifficultyResource(difficulty)), cycleIdToEdit);
	        	newFragment.setTargetFragment(CyclesListFragment.this, 1);
	        	newFragment.show(ft, "editCycleDialogFragment");
	        	result = true;
	        	mActionMode.finish();
	        	break;
	        	
	        default:
	        	LOGW(TAG, "Unknown action taken");
	        }
	        return result;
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

		private void showEditHelpDialog() {
			UIUtils.showHelpAlertDialog(getActivity(), 
					R.string.cycles_list_cycle_edit_help_title, 
					R.string.cycles_list_cycle_edit_help);
		}
		
	}
	

	/**
	 * Built by DataLoadTask. cycleNumber is the 1-based position among cycles. trainingsStatus is
	 * completed/total and cycleExecutionProgress a whole percent string. stats stays null when no
	 * body-stats entry falls inside the cycle's time window, and bodyStatsList keeps only
	 * measurements that changed.
	 */
	private static class CycleItem {
	        public String cycleId;
	        public String cycleName;
	        public String cycleDifficulty;
	        public BodyStatsListFragment.StatsItem stats;
	        public List<BodyStatsFragment.Measurement> bodyStatsList = new ArrayList<BodyStatsFragment.Measurement>();
	        public String trainingsStatus;
	        public String cycleInfo;
	        public boolean cycleCompleated;
	        public long cycleStartedTime;
	        public long cycleCompleatedTime;
	        public String cycleExecutionProgress;
	        int cycleNumber;
	 }

	 /**
	  * trainingNumber counts undeleted trainings across the whole program, not per cycle, starting
	  * at 1. cycleId, cycleName and cycleNumber copy the enclosing cycle.
	  */
	 private static class TrainingItem {
	        public String trainingId;
	        public String trainingName;
	        public String trainingDifficulty;
	        public String setsStatus;
	        public String trainingExecutionProgress;
	        public String trainingInfo;
	        public String cycleId;
	        public String cycleName;
	        public boolean trainingCompleated;
	        public long trainingStartedTime;
	        public long trainingCompleatedTime;
	        public boolean hasChanges;
	        int trainingNumber;
	        int cycleNumber;
	 }
	
	 /**
	  * Child views of a cycle row, looked up once in newView and stored as the view's tag.
	  */
	 private class CycleViewHolder {
		 public TextView nameView;
		 public TextView textIndicatorView;
		 public ImageView colorIndicatorView;
		 public View colorIndicatorButton;
		 public View moreButtonView;
		 public View moreContainerView;
		 public View moreButtonContainer;
		 public View lessButton;
		 public View primaryTouchTargetView;
		 public View rootFrame;
		 public View cycleInfoView;
		 
		 public TextView difficultyView;
		 
		 public TextView startedView;
		 public TextView compleatedView;
		 public TextView durationView;
		 public TextView statusView;
		 
		 public TextView trainingsStatusView;
		 public TextView progressView;
		 
		 public View startedContainer;
		 public View compleatedContainer;
		 public View durationContainer;
		 
		 public BodyStatsListFragment.BodyStatsViewHolder bodyStatsViewHolder;
	 }

	 /**
	  * Child views of a training row, looked up once in newView and stored as the view's tag.
	  */
	 private class TrainingViewHolder {
		 public ImageView colorIndicatorView;
		 public View colorIndicatorButton;
		 public View primaryTouchTargetView;
		 public View changesLabelView;
		 public View finishedLabelView;
		 public View infoLabelView;
		 public View rootFrame;
		 public TextView nameView;
		 public TextView textIndicatorView;
		 public ImageButton extraButton;
		 public ImageView moreButton;
		 public View moreContainer;
		 public View setsContainer;
		 
		 public TextView difficultyView;
		 public TextView compleatedView;
		 public TextView durationView;
		 public TextView statusView;
		 public TextView setsStatusView;
		 public TextView progressView;
		 
		 public View compleatedContainer;
		 public View durationContainer;
		 public View infoContainer;
		 public TextView infoTextView;
	 }
	 
	 /**
	  * Arguments hold the source cycle, the target program and an optional cycle to put the copy
	  * after. onCreateDialog builds the base dialog first, then starts two queries whose handlers
	  * fill in the source name and the unplanned-sets choice.
	  */
	 public static class CopyCycleDialogFragment extends CopyItemDialogFragment {
		 /**
		  * Argument key for the cycle after which the copy is placed; the value may be null.
		  */
		 public static String CYCLE_TO_PUT_AFTER = "CYCLE_TO_PUT_AFTER";
	     private String programToCopyToId;
	     private String cycleToCopyId;
		 String cycleToPutAfter;
		 
		 public CopyCycleDialogFragment() {
		 }

		 public static CopyCycleDialogFragment newInstance(String programIdToCopyTo, String cycleToCopyId, String cycleToPutAfter) {
		     CopyCycleDialogFragment f = new CopyCycleDialogFragment();

		     // Supply the copy source and target as arguments.
		     Bundle args = new Bundle();
		     args.putString("cycle_id", cycleToCopyId);
		     args.putString("parent_program_id", programIdToCopyTo);
		     args.putString(CYCLE_TO_PUT_AFTER, cycleToPutAfter);
		     f.setArguments(args);

		     return f;
		 }

		 @Override
		 public Dialog onCreateDialog(Bundle savedInstanceState) {
			 Dialog dialog = null;
			 if (getArguments() != null) {
				 programToCopyToId = getArguments().getString("parent_program_id");
				 cycleToCopyId = getArguments().getString("cycle_id");
				 cycleToPutAfter = getArguments().getString(CYCLE_TO_PUT_AFTER);
			        setDialogTitle(R.string.cycle_copy);
			        setCopyItemToTitle(R.string.copy_cycle_to_title);
			        setNoNameText(R.string.edit_cycles_name_empty);
		        	// The dialog's views are built first: the name and unplanned handlers fill them.
		        	dialog = super.onCreateDialog(savedInstanceState);
					
					AsyncQueryHandler handler = new CopyCycleNameHandler(this, getActivity().getContentResolver());
					handler.startQuery(-1, null, TrainerContract.TrainingCycles.buildTrainingCycleUri(cycleToCopyId), 
							new String[]{"cycle_name"}, null, null, null);
					
					AsyncQueryHandler hadSetsChanges = new CopyCycleUnplannedHandler(this, getActivity().getContentResolver());
					// Every returned row counts: only unplanned, none or mixed (CopyCycleUnplannedHandler).
					hadSetsChanges.startQuery(-1, null, TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
							new String[]{"unplanned"}, 
							"cycle_id=?", 
							new String[]{cycleToCopyId}, null);
			  }
		      return dialog;
		 }
		 
			/**
			 * Hands CopyCycleTask the target program, source cycle, new name and put-after cycle,
			 * in that order.
			 */
			@Override
			public void onPositiveButtonClicked(String nameText, int copyMode, int getDataFrom, int unplanned) {
				new CopyCycleTask(copyMode, getDataFrom, unplanned).execute(new String[]{
						programToCopyToId, 
						cycleToCopyId, 
						nameText, 
						cycleToPutAfter
				});
			}

	 }
	 
	 /**
	  * Training counterpart of CopyCycleDialogFragment; its unplanned query reads the source
	  * training's sets URI, not a cycle_id selection.
	  */
	 public static class CopyTrainingDialogFragment extends CopyItemDialogFragment {
		 public static String TRAINING_TO_PUT_AFTER = "TRAINING_TO_PUT_AFTER";
	     private String cycleToCopyToId;
	     private String trainingToCopyId;
		 String trainingToPutAfter;
		 
		 public CopyTrainingDialogFragment() {
		 }

		 public static CopyTrainingDialogFragment newInstance(String cycleToCopyToId, String trainingId, String trainingToPutAfterId) {
		     CopyTrainingDialogFragment f = new CopyTrainingDialogFragment();

		     // Supply the copy source and target as arguments.
		     Bundle args = new Bundle();
		     args.putString("parent_cycle_id", cycleToCopyToId);
		     args.putString("training_id", trainingId);
		     args.putString(TRAINING_TO_PUT_AFTER, trainingToPutAfterId);
		     f.setArguments(args);

		     return f;
		 }

		 @Override
		 public Dialog onCreateDialog(Bundle savedInstanceState) {
			 Dialog dialog = null;
			 if (getArguments() != null) {
				 trainingToCopyId = getArguments().getString("training_id");
				 cycleToCopyToId = getArguments().getString("parent_cycle_id");
				 trainingToPutAfter = getArguments().getString(TRAINING_TO_PUT_AFTER);
			        setDialogTitle(R.string.training_copy);
			        setCopyItemToTitle(R.string.copy_training_to_title);
			        setNoNameText(R.string.create_traning_rejected);
		        	dialog = super.onCreateDialog(savedInstanceState);

					AsyncQueryHandler handler = new CopyTrainingNameHandler(this, getActivity().getContentResolver());
					handler.startQuery(-1, null, TrainerContract.Trainings.buildTrainingUri(trainingToCopyId), 
							new String[]{"training_name"}, null, null, null);
					
					AsyncQueryHandler hadSetsChanges = new CopyTrainingUnplannedHandler(this, getActivity().getContentResolver());
					hadSetsChanges.startQuery(-1, null, TrainerContract.Trainings.buildTrainingSetsUri(trainingToCopyId), 
							new String[]{"unplanned"}, null, null, null);
			  }
		      return dialog;
		 }
		 
			/**
			 * The array order differs from the cycle copy: source training, new name, target
			 * cycle, then the training to put after.
			 */
			@Override
			public void onPositiveButtonClicked(String nameText, int copyMode, int getDataFrom, int unplanned) {
				new CopyTrainingTask(copyMode, getDataFrom, unplanned).execute(new String[]{
						trainingToCopyId, 
						nameText, 
						cycleToCopyToId, 
						trainingToPutAfter
				});
			}

	 }

	 /**
	  * Runs all queries on a background thread with the application context, so it needs no
	  * attached activity. It returns a flat display-ordered list of cycle and training items.
	  */
	 private class DataLoadTask extends AsyncTask<String, String, List> {

			@Override
			protected List doInBackground(String... params) {
				// The single parameter is the program id; an empty id yields an empty list, which
				// onPostExecute treats as an empty program.
				String programIdToWorkWith = params[0];
				final List dataList = new ArrayList();
				if (!TextUtils.isEmpty(programIdToWorkWith)) {

					Context context = FitTrainer.getApplicationContextStatic();

					ContentResolver cr = context.getContentResolver();

					String previousCycle = null;
			        final Uri trainingsUri =
				        	  TrainerContract.TrainingPrograms.buildTrainingsUri(programIdToWorkWith);
			        // Rows are ordered by cycle weight, then training weight, so each cycle's rows
			        // are contiguous. A row with an empty training_id contributes only its cycle.
			        Cursor cursor = cr.query(trainingsUri, CyclesQuery.PROJECTION, 
			        		null, null,
					        "cycle_order_weight ASC, training_order_weight ASC");
			        
			        // Body stats are read once, newest first, and rewound for every cycle instead
			        // of being queried again per cycle.
			        Cursor bodyStatsCursor = cr.query(
			        		TrainerContract.BodyStats.CONTENT_URI, 
			        		new String[] {
			                		"body_stats_id",
			                		"body_stats_date",
			                		"body_stats_images",
			                		"weight_imperial",
			                		"weight_metric",
			                		"fat_percentage"
			        				},
			        				"body_stats_deleted=0", 
			        				null, 
			        				"body_stats_date DESC");
			        
			        try {
			        	if (cursor.moveToFirst()) {
			        		CycleItem cycle = null;
			        		TrainingItem training;
			        		
			        		String currentCycleId;
			        		String currentCycleName;
			        		String currentCycleInfo;
			        		boolean currentCycleCompleated;
			        		long currentCycleStartedTime;
			        		long currentCycleCompleatedTime;
			        		int compleatedCycleTrainingsCount = 0;
			        		int totalCycleTrainingsCount = 0;
			        		int totalCycleCount = 0;
			        		
			        		String currentTrainingId;
			        		String currentTrainingName;
			        		String currentTrainingDifficulty;
			        		String currentTrainingInfo;
			        		boolean currentTrainingCompleated;
			        		long currentTrainingStartedTime;
			        		long currentTrainingCompleatedTime;
			                int totalTrainingsCount = 0;
			                
			                boolean currentTrainingHasChanges;
			        		
			        		boolean imperialMeasurements = AccountUtils.isLbMassSet(context);
			        		
			              while (!cursor.isAfterLast()) {
			            	  	currentCycleId = cursor.getString(CyclesQuery.CYCLE_ID);
				        		currentCycleName = cursor.getString(CyclesQuery.CYCLE_NAME);
				        		currentCycleInfo = cursor.getString(CyclesQuery.CYCLE_FUNCTION_TEXT);
				        		currentCycleCompleated = cursor.getInt(CyclesQuery.CYCLE_COMPLEATED) == 1;
				        		currentCycleStartedTime = cursor.getLong(CyclesQuery.CYCLE_STARTED_TIME);
				        		currentCycleCompleatedTime = cursor.getLong(CyclesQuery.CYCLE_COMPLEATED_TIME);
				        		
								// A new cycle starts when the id differs from the previous row's.
								// A repeated id only adds the row's training to the current cycle.
								if (!TextUtils.isEmpty(currentCycleId) && 
										!currentCycleId.equals(previousCycle)) {
									
									cycle = new CycleItem();
									compleatedCycleTrainingsCount = 0;
									totalCycleTrainingsCount = 0;
									
									totalCycleCount++;
									
									cycle.cycleId = currentCycleId;
									cycle.cycleName = currentCycleName;
									cycle.cycleDifficulty = cursor.getString(CyclesQuery.CYCLE_FUNCTION_FLAG);
									cycle.cycleInfo = currentCycleInfo;
									cycle.cycleCompleated = currentCycleCompleated;
									cycle.cycleStartedTime = currentCycleStartedTime;
									cycle.cycleCompleatedTime = currentCycleCompleatedTime;
									// Cycles are numbered in order of appearance, so the third
									// distinct cycle gets 3.
									cycle.cycleNumber = totalCycleCount;
									
									// A running cycle collects body stats up to now
									if (currentCycleStartedTime > 0 && !currentCycleCompleated) {
										// Only the local window end changes; the item keeps its
										// stored completion time for display.
										currentCycleCompleatedTime = new Date().getTime();
									}
									
									String currentCycleBodyStatsIdOnFinish = null;
									String currentCycleBodyStatsIdOnStart = null;
					        		float previousFinishBodyStats = 0;
					        		float startBodyStatsForPreviousFinish = 0;
					        		float previousFinishFatPercentage = 0;
					        		float startFatPercentageForPreviousFinish = 0;
					        		long finishBodyStatsDate = 0;
					        		String finishBodyStatsImages = null;
					        		String startBodyStatsImages = null;
									
									if (bodyStatsCursor.moveToFirst()) {
										// Body stats are sorted newest first: the first one inside the cycle
										// is the finish, the oldest one inside (or the first before) is the start
										while (!bodyStatsCursor.isAfterLast()) {
											// The three branches scan newest to oldest. With a
											// window of 100 to 500 and entries at 450, 300, 200
											// and 50, 450 becomes the finish and 300 the first
											// start. 200 then replaces the start as an older entry
											// inside the window, and 50 is skipped. With only 450
											// and 50, the start is 50, the first entry before the
											// window.
											String bodyStatsId = bodyStatsCursor.getString(0);
											final long bodyStatsTime = bodyStatsCursor.getLong(1);
											if (TextUtils.isEmpty(currentCycleBodyStatsIdOnFinish) 
													&& bodyStatsTime < currentCycleCompleatedTime 
													&& bodyStatsTime > currentCycleStartedTime) {
												
												currentCycleBodyStatsIdOnFinish = bodyStatsId;
												finishBodyStatsDate = bodyStatsTime;
												finishBodyStatsImages = bodyStatsCursor.getString(2);
												if (imperialMeasurements) {
													previousFinishBodyStats = bodyStatsCursor.getFloat(3);
												} else {
													previousFinishBodyStats = bodyStatsCursor.getFloat(4);
												}
												previousFinishFatPercentage = bodyStatsCursor.getFloat(5);
												bodyStatsCursor.moveToNext();
											} else if (!TextUtils.isEmpty(currentCycleBodyStatsIdOnFinish) 
													&& !TextUtils.isEmpty(currentCycleBodyStatsIdOnStart)
												&& bodyStatsTime < currentCycleCompleatedTime 
												&& bodyStatsTime > currentCycleStartedTime) {
												
												currentCycleBodyStatsIdOnStart = bodyStatsId;
												startBodyStatsImages = bodyStatsCursor.getString(2);
												if (imperialMeasurements) {
													startBodyStatsForPreviousFinish = bodyStatsCursor.getFloat(3);
												} else {
													startBodyStatsForPreviousFinish = bodyStatsCursor.getFloat(4);
												}
												startFatPercentageForPreviousFinish = bodyStatsCursor.getFloat(5);
												bodyStatsCursor.moveToNext();
											} else if (!TextUtils.isEmpty(currentCycleBodyStatsIdOnFinish) 
												&& TextUtils.isEmpty(currentCycleBodyStatsIdOnStart)
												&& bodyStatsTime < currentCycleCompleatedTime) {
												
												currentCycleBodyStatsIdOnStart = bodyStatsId;
												startBodyStatsImages = bodyStatsCursor.getString(2);
												if (imperialMeasurements) {
													startBodyStatsForPreviousFinish = bodyStatsCursor.getFloat(3);
												} else {
													startBodyStatsForPreviousFinish = bodyStatsCursor.getFloat(4);
												}
												startFatPercentageForPreviousFinish = bodyStatsCursor.getFloat(5);
												bodyStatsCursor.moveToNext();
											} else {
												bodyStatsCursor.moveToNext();
											}
										}
										
										// Summary stats need only a finish entry; the
										// per-measurement comparison also needs a start entry.
										if (!TextUtils.isEmpty(currentCycleBodyStatsIdOnFinish)) {
											cycle.stats = new BodyStatsListFragment.StatsItem(UIUtils.parseComaSeparatedString(finishBodyStatsImages), 
													finishBodyStatsDate, currentCycleBodyStatsIdOnFinish, currentCycleBodyStatsIdOnStart, 
													previousFinishBodyStats, startBodyStatsForPreviousFinish, 
													previousFinishFatPercentage, startFatPercentageForPreviousFinish, null, 0);
											
											if (!TextUtils.isEmpty(currentCycleBodyStatsIdOnFinish)
												&& !TextUtils.isEmpty(currentCycleBodyStatsIdOnStart)) {
												final List<BodyStatsFragment.Measurement> bodyStatsList = new ArrayList<BodyStatsFragment.Measurement>();
												
												Cursor bodyStatsOnFinishCursor = cr.query(
												        	  TrainerContract.BodyStats.buildBodyStatsMeasuresUri(currentCycleBodyStatsIdOnFinish),
												        	  new String[] {
												                		"measurement_id",
												                		"measurement_measure_id",
												                		"measurement_unit_id",
												                		"measurement_value",
												                		"measure_name_localized",
												                		"unit_name_localized"
												        				},
												        				"measurement_deleted=0", 
												        				null, 
												        				"measure_order_weight ASC");
												Cursor bodyStatsOnStartCursor = cr.query(
												        	  TrainerContract.BodyStats.buildBodyStatsMeasuresUri(currentCycleBodyStatsIdOnStart),
												        	  new String[] {
												        			"measurement_measure_id",
												                	"measurement_unit_id",
												                	"measurement_value"
												        				},
												        				"measurement_deleted=0", 
												        				null, 
												        				"measure_order_weight ASC");
												
												// Keep only the measurements that changed between start and finish
												if (bodyStatsOnFinishCursor.moveToFirst()) {
													// For each finish measurement the start cursor is
													// rescanned from the top for the same measure and
													// unit ids. The first match is compared, and finish
													// measurements without a start counterpart are
													// dropped.
													while (!bodyStatsOnFinishCursor.isAfterLast()) {
														String measureId = bodyStatsOnFinishCursor.getString(1);
														String unitId = bodyStatsOnFinishCursor.getString(2);
														if (bodyStatsOnStartCursor.moveToFirst() && 
																!TextUtils.isEmpty(measureId) && !TextUtils.isEmpty(unitId)) {
															while (!bodyStatsOnStartCursor.isAfterLast()) {
																if (measureId.equals(bodyStatsOnStartCursor.getString(0)) && 
																		unitId.equals(bodyStatsOnStartCursor.getString(1))) {
																	
																	BodyStatsFragment.Measurement measurement = new BodyStatsFragment.Measurement(
																			bodyStatsOnFinishCursor.getString(0), 
																			measureId,	
																			unitId,
																			bodyStatsOnFinishCursor.getString(3),
																			bodyStatsOnFinishCursor.getString(4),
																			bodyStatsOnFinishCursor.getString(5));

																	measurement.controlMeasureValue = bodyStatsOnStartCursor.getString(2);
																	
																	// Values are compared as text with equals, so only
																	// differing strings are kept.
																	if (!measurement.measureValue.equals(measurement.controlMeasureValue)) {
																		bodyStatsList.add(measurement);
																	}
																	
																	break;
																}
																bodyStatsOnStartCursor.moveToNext();
															}
														}
														
														bodyStatsOnFinishCursor.moveToNext();
													}
												}
												bodyStatsOnFinishCursor.close();
												bodyStatsOnStartCursor.close();
												
												cycle.bodyStatsList = bodyStatsList;
											}
										}

									}
									
									// Set at creation from zeroed counters as 0/0 and "0", then
									// rewritten after each of the cycle's trainings below.
									cycle.trainingsStatus = compleatedCycleTrainingsCount + "/" + totalCycleTrainingsCount;
									cycle.cycleExecutionProgress = totalCycleTrainingsCount == 0 ? "0" : 
										Integer.toString(Math.round((float)compleatedCycleTrainingsCount/(float)totalCycleTrainingsCount*100));
									dataList.add(cycle);
								}
								
								previousCycle = currentCycleId;
								
			        			currentTrainingId = cursor.getString(CyclesQuery.TRAINING_ID);
			        			
			        			// Deleted trainings and empty ids are skipped entirely, so they
			        			// take no number and do not count toward their cycle's totals.
			        			if (!TextUtils.isEmpty(currentTrainingId) && cursor.getInt(CyclesQuery.TRAINING_DELETED) == 0) {
			        				totalTrainingsCount++;
			        				
				        			training = new TrainingItem();
				        			currentTrainingCompleated = cursor.getInt(CyclesQuery.TRAINING_COMPLEATED) == 1;
					        		currentTrainingName = cursor.getString(CyclesQuery.TRAINING_NAME);
					        		currentTrainingDifficulty = cursor.getString(CyclesQuery.TRAINING_FUNCTION_FLAG);
					        		currentTrainingInfo = cursor.getString(CyclesQuery.TRAINING_FUNCTION_TEXT);
					        		currentTrainingStartedTime = cursor.getLong(CyclesQuery.TRAINING_STARTED_TIME);
					        		currentTrainingCompleatedTime = cursor.getLong(CyclesQuery.TRAINING_COMPLEATED_TIME);
					        		
					        		currentTrainingHasChanges = cursor.getInt(CyclesQuery.SETS_HAVE_TEMP_CHANGES) == 1;
					        		
				        			training.trainingId = currentTrainingId;
				        			training.trainingName = currentTrainingName;
				        			training.trainingDifficulty = currentTrainingDifficulty;
				        			training.trainingInfo = currentTrainingInfo;
				        			training.trainingCompleated = currentTrainingCompleated;
				        			training.trainingStartedTime = currentTrainingStartedTime;
				        			training.trainingCompleatedTime = currentTrainingCompleatedTime;
				        			training.hasChanges = currentTrainingHasChanges;
				        			training.trainingNumber = totalTrainingsCount;
					        		
					        		Uri trainingSetsUri = TrainerContract.Trainings.buildTrainingSetsUri(currentTrainingId);
					        		
					        		int compleatedSetsCount = 0;
					        		int totalSetsCount = 0;
					                // One sets query runs per training, counting rows whose
					                // repetition_compleated is 1.
					                Cursor setsCursor = cr.query(trainingSetsUri, 
						                	new String[] {
						                			"repetition_compleated"
						                			}, 
							                null, null, "repetition_order_weight ASC");
					                
						        	if (setsCursor.moveToFirst()) {
										while (!setsCursor.isAfterLast()) {
											if (setsCursor.getInt(0) == 1) {
												compleatedSetsCount++;
											}
											totalSetsCount++;
											setsCursor.moveToNext();
										}
						        	}
						        	setsCursor.close();
									training.setsStatus = compleatedSetsCount + "/" + totalSetsCount;
									// For example 3 of 4 sets completed gives 3/4 and "75"; a
									// training without sets shows 0/0 and "0".
									training.trainingExecutionProgress = totalSetsCount == 0 ? "0" : 
										Integer.toString(Math.round((float)compleatedSetsCount/(float)totalSetsCount*100));
									
							        if (currentTrainingCompleated) {
							        	compleatedCycleTrainingsCount++;
							        }
							        totalCycleTrainingsCount++;
				        			
						        	// A training row is linked to the latest cycle item, which
						        	// exists once a row with a non-empty cycle id has been read.
						        	if (cycle != null) {
						        		cycle.trainingsStatus = compleatedCycleTrainingsCount + "/" + totalCycleTrainingsCount;
						        		cycle.cycleExecutionProgress = totalCycleTrainingsCount == 0 ? "0" : 
						        			Integer.toString(Math.round((float)compleatedCycleTrainingsCount/(float)totalCycleTrainingsCount*100));
						        		
						        		training.cycleId = cycle.cycleId;
						        		training.cycleName = cycle.cycleName;
						        		training.cycleNumber = cycle.cycleNumber;
					        		}
				        			dataList.add(training);
			            		}

			                cursor.moveToNext();
			              }
			              
			              // Reached only when the whole cursor was read without an exception.
			              mCyclesCount = totalCycleCount;
			        	}
					} catch (Exception e) {
						// The items loaded before the failure are still shown
					} finally {
						// Both cursors are closed whether parsing finished or failed.
						cursor.close();
						bodyStatsCursor.close();
					}
				}
				
				return dataList;
			}

			/**
			 * Runs on the main thread with the list, which is never null. emptyProgram follows it,
			 * and clearing mDataLoadTask means onPause has nothing left to cancel.
			 */
			@Override
			protected void onPostExecute(List result) {
				mAdapter.setData(result);
				if (result.isEmpty()) {
					emptyProgram = true;
				} else {
					emptyProgram = false;
				}
				mDataLoadTask = null;
				
				super.onPostExecute(result);
			}		
	 }
}
