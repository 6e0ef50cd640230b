package com.aldevia.ui;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SetsListFragment extends SafeRemoveListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils
            .makeLogTag(SetsListFragment.class);

    private ActionMode mActionMode;
    private Uri mSetsUri;
    /**
     * Keyed by repetition cursor column index. It must be filled before the action mode opens,
     * because every action reads it.
     */
    private SparseArray<String> mLongClickedItemData;
    private SetsSectionedListAdapter mAdapter;

    /**
     * Null until set. The edit dialogs get it as it is, null included.
     */
    private String mTrainingProgramUnit = null;

    public interface SetListCallback {
        public void onExerciseSelected(String exerciseId);

        public void onExerciseUnSelected();
    }
    
    /**
     * Each old* field holds a second copy of the matching load value, alongside the hasChanges and
     * unplanned flags.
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
        
        /**
         * Leaves numbers at 0, flags at false and strings at null.
         */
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
            // marked is not a parameter, so every instance built here starts unmarked.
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
     * Holds one exercise row. groupId and firstInGroup link exercises that belong to the same
     * group.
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
     * Visibility flags are fixed at construction. A new callback and mode are needed to reflect a
     * different repetition.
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
            
        	// Every value above is parsed before the switch, so even the help action needs them. A
        	// missing entry makes Float.valueOf throw NullPointerException and Integer.valueOf or
        	// Long.valueOf throw NumberFormatException, while Boolean.valueOf just yields false.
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
                	
                	// The exercise check comes first, so if both kinds are flagged the exercise
                	// wins (0) over the set (1). An empty buffer id counts as nothing to paste and
                	// clears the buffer.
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
                		// The long-clicked repetition is the anchor, and the copied item is
                		// inserted after it in PUT_AFTER_SINGLE_SET mode.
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
                        	
                        // show() commits the transaction, so the removal of the old dialog and the
                        // back stack entry both take effect here.
                        newFragment.show(ft, "copyExerciseDialogFragment");
                	}
                	// The action counts as handled and the mode closes even when nothing was found
                	// to paste.
                	handled = true;
                    
                    //*** Hiding this action mode. ***
                    mActionMode.finish(); 
                    
                    break;
                case R.id.action_ok_cancel:
                	// With an empty repetition id nothing happens: handled stays false and the
                	// action mode stays open.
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
                    	// Request code 1 is shared by every dialog started from this mode, so the
                    	// result cannot be told apart by code alone.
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
                    	// Same request code 1 as the cancel dialog; the two differ only in
                    	// fragment class and tag.
                    	dialogFragment.setTargetFragment(SetsListFragment.this, 1);
                        dialogFragment.show(ft, "applyEditLoadDialogFragment");
                        
                        handled = true;
                        
                        //Hiding this actionMode.
                        mActionMode.finish(); 
                	}
                    break;
                case R.id.action_repetition_copy:
                    // The mode closes right after copying. Paste visibility is only worked out
                    // when a new mode is created, so it reflects the buffer at that moment.
                    UIUtils.CopyFunctions.putIdToBuffer(5, repetitionId);
                	Toast.makeText(
                			getActivity(),
                			R.string.item_single_set_copied_to_buffer,
                			Toast.LENGTH_SHORT).show();
                	handled = true;
                	
                	//Hiding this actionMode.
                    mActionMode.finish(); 
                    
                    break;
                case R.id.action_down:
	            	// Unlike the other actions, the move tasks leave the action mode open, so the
	            	// same row can be moved again without another long click.
	            	new MoveRepetitionUpTask(getActivity(),
		            		mSetsUri,
		            		"repetition_order_weight ASC").execute(repetitionId);
                    
                    handled = true;
	            	break;
                // Handled exactly like action_down but with the other task and no sort direction
                // in the order string.
                case 2131428184:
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
                	// The edit dialog gets planned rest and execution time unscaled and
                	// onlyOnHalfRest always false.
                	newFragment.setTargetFragment(SetsListFragment.this, 1);
                    newFragment.show(ft, "editRepetitionDialogFragment");
                    
                    handled = true;
                    
                    // Hiding this ActionMode.
                    mActionMode.finish(); 
                    
                    break;
                case R.id.action_repetition_delete:
                    // Only null is checked here, not an empty string. The mode closes and the
                    // action counts as handled whether or not a deletion was prepared.
                    if (repetitionId != null) {
                    	String trainingProgramId = null;
                	
                		// Getting origin intent.
                        Intent originIntent = getActivity().getIntent();
                        // trainingProgramId stays null when the activity was started without a
                        // UP_INTENT extra.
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
                        	
                        	// Nothing extra is done after the deletion itself.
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
        	                    // The dialog is dismissed after the other activity has been
        	                    // started.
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
                	// Unknown items return false so the menu system can try other handlers.
                	LogUtils.LOGW(TAG, "Unknown action taken");
                    break;
            }
            // False means the click was not consumed. This happens for skipped cancel/apply,
            // denied access and unknown items.
            return handled;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	
            mode.getMenuInflater().inflate(R.menu.repetitions_selection_menu, menu);
            
            //*** Hiding "edit" and "edit load" if repetition is not planned ***
            if (unplanned) {
            	// Unplanned repetitions have no planned load, so both edit entries are hidden.
            	menu.findItem(R.id.action_edit).setVisible(false);
            	menu.findItem(R.id.action_up).setVisible(false);
            }
            
            //*** Hiding "cancel" and "apply" if there are no changes ***
            if (!hasChanges) {
            	// Cancel and apply only make sense when the repetition has pending changes.
            	menu.findItem(R.id.action_ok_cancel).setVisible(false);
            	menu.findItem(R.id.action_ok_apply).setVisible(false);
            }
            
            //*** If repetition is from group only...
            if (!TextUtils.isEmpty(groupId)) {
            	
            	// Hiding copy and paste items from menu.
            	menu.findItem(R.id.action_repetition_copy).setVisible(false);
            	// Grouped repetitions cannot be copied or pasted after, whatever is in the buffer.
            	menu.findItem(R.id.action_repetition_paste_after).setVisible(false);
            	
            } else {
            	// and there is no anything to paste hiding appropriate menu item. 
            	if (!UIUtils.CopyFunctions.isExerciseInBuffer()
            			&& !UIUtils.CopyFunctions.isSetInBuffer()) {
            		// Paste stays visible if either an exercise or a set is flagged, even with an
            		// empty id. Pressing it then clears the buffer.
            		menu.findItem(R.id.action_repetition_paste_after).setVisible(false);
            	}
            }
            
            
            //*** Hiding FAB. ***
            hideFab();
            
            //Getting settings.
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences((getActivity()
                            .getApplicationContext()));
            
            // The help opens automatically only once per preference store. The flag is saved with
            // commit() before the dialog is shown, so the help does not reopen even if it is
            // closed at once.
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
            // The field is cleared first so later code sees no active mode, then the list rebinds.
            mActionMode = null;
            mAdapter.notifyDataSetChanged();
            
            //*** Showing FAB. ***
            showHideFab();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means invalidate() never changes the menu. Item visibility is fixed
            // in onCreateActionMode.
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
        /**
         * Used only from doInBackground. The context provides the content resolver.
         */
        private Context mContext;
        private List<String> mRepetitions;

        public RestoreRepetitionListTask(Context context,
                List<String> repetitions) {
            mContext = context;
            mRepetitions = repetitions;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                ArrayList<ContentProviderOperation> batch = Lists
                        .newArrayList();
                ContentResolver cr = mContext.getContentResolver();
                // One update per id. Duplicate ids give duplicate operations on the same rows.
                for (String repetition : mRepetitions) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                    builder.withValue(
                            "repetition_deleted",
                            false);
                    // The time is read again for each operation, so rows in one batch can differ
                    // by a few milliseconds.
                    builder.withValue(
                            "set_last_update_time",
                            new Date().getTime());
                    // Every row with this repetition id is restored, not just one.
                    builder.withSelection(
                            "set_repetition_id=?", new String[] { repetition });
                    batch.add(builder.build());
                }
                // An empty list skips applyBatch altogether.
                if (!batch.isEmpty()) {
                    cr.applyBatch("com.aldevia", batch);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always null, whether or not the batch succeeded.
            return null;
        }
    }
}
