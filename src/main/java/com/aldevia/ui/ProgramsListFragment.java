package com.aldevia.ui;

import static com.aldevia.util.LogUtils.LOGD;
import static com.aldevia.util.LogUtils.LOGW;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.personal.FitTrainer;
import com.aldevia.personal.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.provider.TrainerContract.BodyStats;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingProgramsTemplates;
import com.aldevia.provider.TrainerContract.TrainingProgramsUnited;
import com.aldevia.provider.TrainerContract.Trainings;
import com.aldevia.ui.BodyStatsFragment.Measurement;
import com.aldevia.ui.BodyStatsListFragment.BodyStatsViewHolder;
import com.aldevia.ui.BodyStatsListFragment.StatsItem;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.CopyProgramTask;
import com.aldevia.util.LogUtils;
import com.aldevia.util.RemoveContentsFromDbTask;
import com.aldevia.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment holding the list; it implements the preference listener so that a change of the running
 * training, stored under PLAYER_TRAINING, triggers a reload while the listener is registered
 * between onResume and onPause.
 */
public class ProgramsListFragment extends SafeRemoveListFragment implements OnSharedPreferenceChangeListener{
    private static final String TAG = LogUtils.makeLogTag(ProgramsListFragment.class);
    /**
     * Non-null only while the program action mode is open: set in
     * ProgramEditModeOptionsClickListener.doAction and cleared in onDestroyActionMode. showHideFab
     * and bindView test it to decide button visibility and row highlighting.
     */
    private ActionMode mActionMode;
    /**
     * Data of the program the action mode acts on, keyed by small integers: 1 the id, 2 the name,
     * 4 the info, 5 the category. It is replaced on every doAction and kept after the mode ends,
     * so bindView also checks mActionMode before highlighting a row.
     */
    private SparseArray<String> mLongClickedItemData;
    private String mSelectedProgramId;
    /**
     * Id of the program the running training belongs to, found by the query in onResume, or null
     * when no training runs or the lookup finds no row. bindView compares against it for the
     * running status and blue marker, and setData can scroll to it.
     */
    private String mStartedProgramId;
    /**
     * Id of the running training read from the PLAYER_TRAINING preference; null when none is
     * stored.
     */
    private String mStartedTrainingId;
    /**
     * Read from the HIDE_MENU extra; when true onCreateOptionsMenu inflates nothing, so
     * addMenuItem stays null and the floating button is the only add control.
     */
    private boolean mHideMenu;
    private boolean mShowSelectedItems;

    /**
     * Host activity when it implements ProgramsListCallback, set in onActivityCreated; the
     * show-trainings and template-info click handlers call through it, so the host activity is
     * expected to implement the interface.
     */
    private ProgramsListCallback mProgramsListCallback;
    /**
     * The add item from the options menu, null until onCreateOptionsMenu inflates it and never
     * assigned when mHideMenu is set; its visibility is kept opposite to fabView.
     */
    private MenuItem addMenuItem;
    /**
     * Floating add button inflated in generateLayout; it starts gone and is shown by showHideFab
     * when no training runs and no action mode is open.
     */
    private View fabView;
    /**
     * Id of the item setData should scroll to on its next scrolling pass; set to the new program's
     * id by addNewProgram and to the running program's id by the onResume lookup, and cleared once
     * setData has run a scroll.
     */
    private String mScrollToId;
    private MyProgramsAdapter mAdapter;
    /**
     * Most recently started load; onPostExecute clears it and onPause cancels the task held here.
     * Each trigger replaces the reference with a new task.
     */
    private DataLoadTask mDataLoadTask;

    /**
     * Implemented by the host activity to open a program's trainings or a template's details;
     * called from the click listeners set in bindView.
     */
    public interface ProgramsListCallback {
        void onProgramExtraSelected(String programId, String programName);
        void onProgramTemplateSelected(String templateId);
    }

    /**
     * Edit dialog for an existing program; on confirm it forwards the new texts to editProgram of
     * its target fragment.
     */
    public static class EditProgramDialogFragment extends ProgramDialogFragment{

        private String mProgramId;
        {
            // Instance initializer: runs at construction, before newInstance fills the fields, so
            // the base dialog is built with the edit title.
            dialogTitle = R.string.edit_program;
        }

        /**
         * Name, info and category are written straight into the inherited text fields, while only
         * the program id goes into the arguments Bundle, which onCreateDialog reads back into
         * mProgramId before the base class builds the dialog.
         */
        public static EditProgramDialogFragment newInstance(String name, String info, String category, String programId) {
            EditProgramDialogFragment f = new EditProgramDialogFragment();
            f.nameText = name;
            f.infoText = info;
            f.categoryText = category;
            Bundle args = new Bundle();
            args.putString("program_id", programId);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() != null) {
                mProgramId = getArguments().getString("program_id");
            }
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        protected void onPositiveButtonClicked(String nameText, String infoText, String categoryText) {
            // Forwards only when the target set by the caller is this list fragment and an id was
            // read from the arguments; otherwise the confirm does nothing.
            if (getTargetFragment() instanceof ProgramsListFragment && mProgramId != null){
                ((ProgramsListFragment)getTargetFragment()).editProgram(mProgramId, nameText, infoText, categoryText);
            }
        }
    }

    /**
     * Dialog for a new program; its confirm hands the texts to addNewProgram of the target
     * fragment, which showAddProgramDialog sets.
     */
    public static class NewProgramDialogFragment extends ProgramDialogFragment {
        {
            dialogTitle = R.string.new_program;
        }

        public static NewProgramDialogFragment newInstance() {
            NewProgramDialogFragment f = new NewProgramDialogFragment();
            return f;
        }

        @Override
        protected void onPositiveButtonClicked(String nameText, String infoText, String categoryText) {
            if (getTargetFragment() instanceof ProgramsListFragment ){
                ((ProgramsListFragment)getTargetFragment()).addNewProgram(nameText, infoText, categoryText);
            }
        }
    }

    /**
     * Copy dialog for a program; it adjusts which options the base dialog shows from two provider
     * queries and starts CopyProgramTask when confirmed.
     */
    public static class CopyProgramDialogFragment extends CopyItemDialogFragment {

        private String programToCopyId;

        public static CopyProgramDialogFragment newInstance(String programToCopyId) {
            CopyProgramDialogFragment f = new CopyProgramDialogFragment();
            Bundle args = new Bundle();
            args.putString("parent_program_id", programToCopyId);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Stays null when the fragment has no arguments, so the dialog is only built when
            // newInstance supplied the program id.
            Dialog dialog =  null;
            if (getArguments() != null) {
                programToCopyId = getArguments().getString("parent_program_id");

                setDialogTitle(R.string.program_copy);
                setNoNameText(R.string.no_new_program_name_selected);

                // Queries the program's own row; when it yields any row the use-scratch option is
                // hidden. The cursor is closed in the callback because AsyncQueryHandler hands it
                // to onQueryComplete for the receiver to close.
                AsyncQueryHandler retrieveTemplatesForProgramIdHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        super.onQueryComplete(token, cookie, cursor);

                        if (cursor.getCount() > 0){
                            setUseScratchVisible(false);
                        }

                        cursor.close();

                    }
                };
                // Token -1 and a null cookie are passed since the callback tells no queries apart;
                // only the name column is requested, as just the row count matters.
                retrieveTemplatesForProgramIdHandler.startQuery(-1, null, TrainerContract.TrainingPrograms.buildTrainingProgramUri(programToCopyId),
                                            new String[]{"program_name"},
                                            null, null, null);

                // Queries repetition data filtered by program_id; a zero count hides the
                // take-unplanned option.
                AsyncQueryHandler retrieveUnplannedTrainingForProgramId = new AsyncQueryHandler(getActivity().getContentResolver()) {
                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        super.onQueryComplete(token, cookie, cursor);

                        if (cursor.getCount() == 0){
                            setTakeUnplannedVisible(false);
                        }
                        cursor.close();
                    }
                };
                retrieveUnplannedTrainingForProgramId.startQuery(-1, null, TrainerContract.TrainingSets.buildRepetitonAllDataUri(),
                        new String[]{"unplanned"},
                        "program_id=?", new String[]{programToCopyId}, null);

                // Both queries run asynchronously, so their visibility changes may arrive after
                // the base class has built the dialog here.
                dialog = super.onCreateDialog(savedInstanceState);
                hidePutCopyToView();
            }
            return dialog;
        }

        @Override
        public void onPositiveButtonClicked(String nameText, int copyMode, int getDataFrom, int unplanned) {
            // The copy runs in CopyProgramTask with the data-source and unplanned choices from the
            // dialog; its input array is the source program id followed by the new name.
            new CopyProgramTask(getDataFrom, unplanned)
            .execute(new String[]{programToCopyId, nameText});
        }


    }

    /**
     * One program row with its status counts and, when found, the body stats from the end and
     * start of its run; built by DataLoadTask and drawn by bindView.
     */
    private static class ProgramItem{
        public String programId;
        public String programName;
        /**
         * Stored completion time from the cursor; for a running program it keeps the stored value
         * even though DataLoadTask uses the current time as the end of its body-stats window.
         */
        public long programCompleatedTime;
        public long programStartedTime;
        public long programCreatedTime;
        public boolean programCompleated;
        public String itemType;
        public String programInfo;
        /**
         * Percentage of non-deleted trainings completed, as a string without the percent sign,
         * which bindView appends.
         */
        public String programExecutionProgress;
        /**
         * Text of the form completed/total, e.g. 2/5; trainingsStatus follows the same form.
         */
        public String cyclesStatus;
        public String trainingsStatus;
        public String programCategory;
        /**
         * Null unless a body-stats record falls inside the program's run window.
         */
        public BodyStatsListFragment.StatsItem stats;
        /**
         * Measures that changed between the start and finish records; stays the empty list unless
         * both records are found.
         */
        public List<BodyStatsFragment.Measurement> bodyStatsList = new ArrayList<BodyStatsFragment.Measurement>();
    }

    /**
     * A template row of the united view, shown with the template layout.
     */
    private static class ProgramTemplateItem{
        public String templateId;
        public String itemType;
        public String programName;
        public String skuId;
        public String promoPic;
        /**
         * True only when column 12 of the united cursor is 1.
         */
        public boolean bought;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns the fragment arguments back into an Intent so the extras can be read with the same
        // keys as from an activity intent.
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mHideMenu = intent.getBooleanExtra("com.aldevia.extra.HIDE_MENU", false);
        mShowSelectedItems = intent.getBooleanExtra("com.aldevia.extra.SHOW_SELECTED_ITEMS", false);

        // Needed for onCreateOptionsMenu to be called, which inflates the add item and sets the
        // first button visibility.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mSelectedProgramId = savedInstanceState.getString("SELECTED_PROGRAM_ID");
        }

        // The running training id is read here so the adapter is created knowing whether to scroll
        // on its first data set; onResume reads it again.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mStartedTrainingId =  settings.getString(  "PLAYER_TRAINING", null);
        // A stored training id arms the adapter's first scroll, which then targets mScrollToId or,
        // failing that, mStartedProgramId.
        mAdapter = new MyProgramsAdapter(getActivity(), !TextUtils.isEmpty(mStartedTrainingId));
        setListAdapter(mAdapter);
    }

    /**
     * Used when an action mode opens: hides the floating button and shows the menu add item
     * instead. It dereferences fabView directly, so it relies on generateLayout having run first.
     */
    private void hideFab(){
        fabView.setVisibility(View.GONE);
        if (addMenuItem != null) {
            addMenuItem.setVisible(true);
        }
    }

    /**
     * Shows the floating button and hides the menu add item when no training runs and no action
     * mode is open, and the reverse otherwise. Both views are null-checked because this runs from
     * setData and onCreateOptionsMenu, which can come before the other view exists.
     */
    private void showHideFab(){
        if (!UIUtils.isTrainingRunning(getActivity()) && mActionMode == null){
            if (fabView != null){
                fabView.setVisibility(View.VISIBLE);
            }
            if (addMenuItem != null){
                addMenuItem.setVisible(false);
            }
        }else{
            if (fabView != null){
                fabView.setVisibility(View.GONE);
            }
            if (addMenuItem != null){
                addMenuItem.setVisible(true);
            }
        }
    }

    @Override
    protected View generateLayout(LayoutInflater inflater){
        View view = inflater.inflate(R.layout.fragment_programs_list, null);

        fabView = (View) view.findViewById(R.id.fab);
        // Hidden at first; it only appears after showHideFab runs from setData or
        // onCreateOptionsMenu.
        fabView.setVisibility(View.GONE);
        fabView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddProgramDialog();
            }
        });
        return view;
    }

    /**
     * Removes any dialog already shown under the same tag in the same transaction before showing
     * the new one, so repeated taps don't stack dialogs, and the back-stack entry lets Back
     * dismiss it. The target fragment is how NewProgramDialogFragment reaches addNewProgram.
     */
    private void showAddProgramDialog(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("newProgramDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        NewProgramDialogFragment newFragment = NewProgramDialogFragment.newInstance();
        newFragment.setTargetFragment(ProgramsListFragment.this, 1);
        newFragment.show(ft, "newProgramDialogFragment");
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Use a transparent selector for the list items
        getListView().setSelector(android.R.color.transparent);

        // Without this the show-trainings and template-info clicks have no callback to call.
        if (getActivity() instanceof ProgramsListCallback) {
            mProgramsListCallback = ((ProgramsListCallback)getActivity());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the running-training key triggers a reload, and the activity check avoids starting
        // a load after detaching. mStartedProgramId is not looked up again here; only onResume
        // derives it.
        if ("PLAYER_TRAINING".equals(key) && getActivity() != null ){
            mStartedTrainingId =  sharedPreferences.getString(  "PLAYER_TRAINING", null);
            mDataLoadTask = new DataLoadTask();
            mDataLoadTask.execute();
        }
    };

    /**
     * Created with a Handler on the thread that constructs the fragment, so onChange is delivered
     * there and the task is started from that thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        // Any change under the five URIs registered in onResume, including descendants, reloads
        // the whole list; the activity check skips changes that arrive after the fragment is
        // detached.
        public void onChange(boolean selfChange) {

            if (getActivity() != null){
                mDataLoadTask = new DataLoadTask();
                mDataLoadTask.execute();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();


        // Registered on every resume and unregistered in onPause, so changes made while paused are
        // not observed; the load started below picks them up instead.
        getActivity().getContentResolver().registerContentObserver(TrainingPrograms.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(TrainingProgramsTemplates.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(TrainingCycles.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(Trainings.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(BodyStats.CONTENT_URI, true, mObserver);

        // Paired with the unregister call in onPause.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).  registerOnSharedPreferenceChangeListener(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mStartedTrainingId =  settings.getString(  "PLAYER_TRAINING", null);

        // Finds which program the running training belongs to; the result arrives on the main
        // thread, and only then does the list load start, so bindView and setData see the current
        // mStartedProgramId.
        AsyncQueryHandler trainingProgramIdHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
           @Override
           protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
           	super.onQueryComplete(token, cookie, cursor);

           	// The first row's program_id is taken; no row leaves mStartedProgramId null.
           	if (cursor.moveToFirst()){
					mStartedProgramId = cursor.getString(0);
					// Also makes the running program the target of the next scrolling setData.
					mScrollToId = mStartedProgramId;
				}else{
					mStartedProgramId = null;
				}

           	cursor.close();
           	// Loads like the branch below, so onPause cancels it; after a pause the next resume
           	// looks up and loads again.
           	if (isResumed()) {
           		mDataLoadTask = new DataLoadTask();
           		mDataLoadTask.execute();
           	}
           }
        };


        // With a running training the load waits for the program lookup; without one it starts
        // right away.
        if (mStartedTrainingId != null){
        	trainingProgramIdHandler.startQuery(-1, null, Trainings.buildTrainingsAllDataUri(), new String[]{"program_id"}, "training_id=?", new String[]{mStartedTrainingId}, null);
        }else{
        	mStartedProgramId = null;
           mDataLoadTask = new DataLoadTask();
           mDataLoadTask.execute();
        }

        // The help dialog is shown on the first resume only; the flag is committed synchronously
        // before the dialog is shown.
        if (!settings.getBoolean("PROGRAMS_LIST_HELP_SHOWN", false)){
        	settings.edit().putBoolean("PROGRAMS_LIST_HELP_SHOWN", true).commit();
        	showHelpDialog();
        }


    }


    /**
     * Builds the list items on a background thread and delivers them to the adapter in
     * onPostExecute. It uses the application context rather than the fragment's activity, so the
     * background work does not depend on the fragment still being attached.
     */
    private class DataLoadTask extends AsyncTask<String, String, List>{

        @Override
        protected List doInBackground(String... params) {
            List dataList = new ArrayList();
            final Context context = FitTrainer.getApplicationContextStatic();
            ContentResolver cr = context.getContentResolver();
            final Uri programsUri = TrainingProgramsUnited.CONTENT_URI;

            // The united view is queried with a null projection, so the column indexes read below
            // (1 id, 2 name, 4 info, 5 category, 6 completed flag, 7 type, 8 to 10 created,
            // started and completed times, 11 sku, 12 bought, 14 promo picture) depend on the
            // view's column order.
            final Cursor cursor = cr.query(programsUri, null, null, null, null);

            // Fetched once and rewound for every program; sorted newest first, which the start and
            // finish search below depends on. Columns: 0 id, 1 date, 2 images, 3 imperial weight,
            // 4 metric weight, 5 fat percentage.
            final Cursor bodyStatsCursor = cr.query(BodyStats.CONTENT_URI,
                    new String[]{"body_stats_id",
                        "body_stats_date",
                        "body_stats_images",
                        "weight_imperial", "weight_metric",
                        "fat_percentage"}, "body_stats_deleted=0", null, "body_stats_date DESC");

            try {

                // An empty united view yields an empty list, which still reaches the adapter.
                if (cursor.moveToFirst()) {

                    // Chooses whether weights are read from the imperial or the metric column.
                    final boolean imperialMeasurements = AccountUtils.isLbMassSet(context);

                    while (!cursor.isAfterLast()) {

                        // Rows whose type is neither program nor template add nothing to the list.
                        final String type = cursor.getString(7);
                        final String programId = cursor.getString(1);

                        if ("program".equals(type)) {
                            final ProgramItem program = new ProgramItem();
                            program.programId = programId;
                            program.programName = cursor.getString(2);
                            program.itemType = type;
                            program.programInfo = cursor.getString(4);
                            program.programCategory = cursor.getString(5);
                            program.programCreatedTime = cursor.getLong(8);
                            // Completion is stored as an integer; only 1 counts as completed.
                            final boolean programCompleated = (cursor.getInt(6) == 1) ? true : false;
                            final long programStartedTime = cursor.getLong(9);
                            // Not final: it is replaced with the current time for a running
                            // program before the body-stats search.
                            long programCompleatedTime = cursor.getLong(10);

                            program.programCompleated = programCompleated;
                            program.programStartedTime = programStartedTime;
                            program.programCompleatedTime = programCompleatedTime;

                            int totalTrainingsCount = 0;
                            int compleatedTrainingsCount = 0;
                            int totalCyclesCount = 0;
                            int compleatedCyclesCount = 0;
                            // Rows come sorted by cycle order then training order, which keeps
                            // each cycle's rows next to each other for the cycle count.
                            final Uri trainingsForProgramUri = TrainingPrograms.buildTrainingsUri(programId);
                            final Cursor trainingCursor = cr.query(trainingsForProgramUri,
                                    new String[] { "cycle_id",
                                        "cycle_compleated",
                                        "training_id",
                                        "training_compleated",
                                        "training_deleted" },
                                        null, null,
                                        "cycle_order_weight ASC, training_order_weight ASC");

                            if (trainingCursor.moveToFirst()) {
                                String previousCycle = null;
                                while (!trainingCursor.isAfterLast()) {

                                    final String cycleId = trainingCursor.getString(0);

                                    // A cycle is counted when its id differs from the previous
                                    // row's, and its completed flag is read from that first row;
                                    // rows with an empty cycle id count no cycle. Example: rows
                                    // with cycle ids A, A, B give two cycles.
                                    if (!TextUtils.isEmpty(cycleId)
                                            && !cycleId.equals(previousCycle)) {
                                        totalCyclesCount++;
                                        previousCycle = cycleId;
                                        if (trainingCursor.getInt(1) == 1) {
                                            compleatedCyclesCount++;
                                        }
                                    }

                                    // Deleted trainings are left out of both training counts,
                                    // though their rows still count toward cycles above. Example:
                                    // 7 non-deleted trainings with 3 completed give
                                    // trainingsStatus 3/7.
                                    final int trainingDeleted = trainingCursor.getInt(4);
                                    if (trainingDeleted == 0) {
                                        totalTrainingsCount++;
                                        if (trainingCursor.getInt(3) == 1) {
                                            compleatedTrainingsCount++;
                                        }
                                    }

                                    trainingCursor.moveToNext();
                                }
                            }
                            trainingCursor.close();

                            program.cyclesStatus = new StringBuilder().append(compleatedCyclesCount).append("/").append(totalCyclesCount).toString();
                            program.trainingsStatus = new StringBuilder().append(compleatedTrainingsCount).append("/").append(totalTrainingsCount).toString();
                            // Rounded percentage, with zero trainings giving "0" instead of
                            // dividing by zero. Example: 3 of 7 gives 3/7*100 = 42.86, rounded to
                            // 43.
                            program.programExecutionProgress = totalTrainingsCount == 0 ? "0" : Integer.toString(Math.round((float) compleatedTrainingsCount / totalTrainingsCount * 100.0F));


                            // A running program is compared against the current time
                            if (programStartedTime > 0 && programCompleated == false){
                                programCompleatedTime = new Date().getTime();
                            }

                            // Start and finish records of the program's run; the ids stay null
                            // when no record is found and the floats stay 0.
                            String bodyStatsOnStartId = null;
                            String bodyStatsImagesOnStart = null;
                            float bodyWeightOnStart = 0f;
                            float fatPercentageOnStart = 0f;

                            String bodyStatsOnFinishId = null;
                            String bodyStatsImagesOnFinish = null;
                            float bodyWeightOnFinish = 0f;
                            float fatPercentageOnFinish = 0f;
                            long bodyStatsTimeOnFinish = 0;

                            // Walks records newest first against the open window between the
                            // started time and the completed time. The first record inside the
                            // window becomes the finish; each later record inside it overwrites
                            // the start, so the oldest one inside wins. If only the finish lies
                            // inside, the newest record at or before the started time becomes the
                            // start and the loop stops.
                            if (bodyStatsCursor.moveToFirst()){
                                while (!bodyStatsCursor.isAfterLast()){
                                    final String bodyStatsId = bodyStatsCursor.getString(0);
                                    final long bodyStatsTime = bodyStatsCursor.getLong(1);

                                    if (TextUtils.isEmpty(bodyStatsOnFinishId) && bodyStatsTime < programCompleatedTime && bodyStatsTime > programStartedTime){
                                        bodyStatsOnFinishId = bodyStatsId;
                                        bodyStatsTimeOnFinish = bodyStatsTime;
                                        bodyStatsImagesOnFinish = bodyStatsCursor.getString(2);
                                        if (imperialMeasurements){
                                            bodyWeightOnFinish = bodyStatsCursor.getFloat(3);
                                        }else{
                                            bodyWeightOnFinish = bodyStatsCursor.getFloat(4);
                                        }
                                        fatPercentageOnFinish = bodyStatsCursor.getFloat(5);
                                        bodyStatsCursor.moveToNext();
                                        continue;
                                    }

                                    // Example: started at 100, completed at 500, records at 600,
                                    // 400, 300, 50: 600 is skipped, 400 becomes the finish, 300
                                    // the start, and 50 matches no branch because the start is
                                    // already set.
                                    if (!TextUtils.isEmpty(bodyStatsOnFinishId) && bodyStatsTime < programCompleatedTime && bodyStatsTime > programStartedTime){
                                        bodyStatsOnStartId = bodyStatsId;
                                        bodyStatsImagesOnStart = bodyStatsCursor.getString(2);
                                        if (imperialMeasurements){
                                            bodyWeightOnStart = bodyStatsCursor.getFloat(3);
                                        }else{
                                            bodyWeightOnStart = bodyStatsCursor.getFloat(4);
                                        }
                                        fatPercentageOnStart = bodyStatsCursor.getFloat(5);
                                        bodyStatsCursor.moveToNext();
                                        continue;
                                    }

                                    // Example: with records at 400 and 50 only and the same
                                    // window, 400 is the finish and 50, outside the window,
                                    // becomes the start here.
                                    if (!TextUtils.isEmpty(bodyStatsOnFinishId) && TextUtils.isEmpty(bodyStatsOnStartId) && bodyStatsTime < programCompleatedTime){
                                        bodyStatsOnStartId = bodyStatsId;
                                        bodyStatsImagesOnStart = bodyStatsCursor.getString(2);
                                        if (imperialMeasurements){
                                            bodyWeightOnStart = bodyStatsCursor.getFloat(3);
                                        }else{
                                            bodyWeightOnStart = bodyStatsCursor.getFloat(4);
                                        }
                                        fatPercentageOnStart = bodyStatsCursor.getFloat(5);
                                        break;
                                    }
                                    bodyStatsCursor.moveToNext();
                                }

                                // Stats are attached only when a finish record exists; the start
                                // id may still be null and is passed to StatsItem as is.
                                if (!TextUtils.isEmpty(bodyStatsOnFinishId)){

                                    // The finish record's images, time and id come first, then the
                                    // start id; weights and fat percentages are passed finish
                                    // before start, and the last two arguments are null and 0.
                                    final StatsItem stats = new BodyStatsListFragment.StatsItem(
                                            UIUtils.parseComaSeparatedString(bodyStatsImagesOnFinish),
                                            bodyStatsTimeOnFinish,
                                            bodyStatsOnFinishId,
                                            bodyStatsOnStartId,
                                            bodyWeightOnFinish,
                                            bodyWeightOnStart,
                                            fatPercentageOnFinish,
                                            fatPercentageOnStart, null, 0);

                                    program.stats = stats;

                                    if (!TextUtils.isEmpty(bodyStatsOnFinishId) && !TextUtils.isEmpty(bodyStatsOnStartId)){
                                        final List<BodyStatsFragment.Measurement> bodyStatsList = new ArrayList<BodyStatsFragment.Measurement>();

                                        // The finish cursor supplies the full measurement with
                                        // localized names, the start cursor only measure, unit and
                                        // value for comparison; both exclude deleted measurements
                                        // and are ordered by measure order.
                                        final Cursor measurementCursorOnFinish = cr.query(BodyStats.buildBodyStatsMeasuresUri(bodyStatsOnFinishId)
                                                , new String[]{"measurement_id",
                                                        "measurement_measure_id",
                                                        "measurement_unit_id",
                                                        "measurement_value",
                                                        "measure_name_localized",
                                                        "unit_name_localized"},
                                                        "measurement_deleted=0", null, "measure_order_weight ASC");

                                        final Cursor measurementCursorOnStart = cr.query(BodyStats.buildBodyStatsMeasuresUri(bodyStatsOnStartId)
                                                , new String[]{"measurement_measure_id",
                                                        "measurement_unit_id",
                                                        "measurement_value"},
                                                        "measurement_deleted=0", null, "measure_order_weight ASC");

                                        if (measurementCursorOnFinish.moveToFirst()){

                                            while (!measurementCursorOnFinish.isAfterLast()){
                                                final String measureId = measurementCursorOnFinish.getString(1);
                                                final String unitId = measurementCursorOnFinish.getString(2);

                                                // The start cursor is rewound for each finish
                                                // measurement, a nested scan; finish measurements
                                                // with an empty measure or unit id are skipped.
                                                if (measurementCursorOnStart.moveToFirst() && !TextUtils.isEmpty(measureId) && !TextUtils.isEmpty(unitId)){
                                                    while (!measurementCursorOnStart.isAfterLast()){
                                                        // A pair matches only when both measure and unit ids
                                                        // are equal, so the same measure in a different unit
                                                        // is not compared; the first match ends the scan.
                                                        if (measureId.equals(measurementCursorOnStart.getString(0)) && unitId.equals(measurementCursorOnStart.getString(1))){
                                                            final Measurement measurement = new Measurement(measurementCursorOnFinish.getString(0),
                                                                    measureId,
                                                                    unitId,
                                                                    measurementCursorOnFinish.getString(3),
                                                                    measurementCursorOnFinish.getString(4),
                                                                    measurementCursorOnFinish.getString(5));
                                                            measurement.controlMeasureValue = measurementCursorOnStart.getString(2);
                                                            // Values are compared as strings, so only a textual
                                                            // difference adds the measurement; equal values are
                                                            // left out of bodyStatsList.
                                                            if (!measurement.measureValue.equals(measurement.controlMeasureValue)){
                                                                bodyStatsList.add(measurement);
                                                            }
                                                            break;
                                                        }
                                                        measurementCursorOnStart.moveToNext();
                                                    }
                                                }
                                                measurementCursorOnFinish.moveToNext();
                                            }

                                        }
                                        measurementCursorOnFinish.close();
                                        measurementCursorOnStart.close();
                                        program.bodyStatsList = bodyStatsList;
                                    }
                                }
                            }
                            // Items are added in cursor order, so the list follows the united
                            // view's own sort.
                            dataList.add(program);
                        } else if ("template".equals(type)) {
                            final ProgramTemplateItem template = new ProgramTemplateItem();
                            template.templateId = programId;
                            template.itemType = type;
                            template.programName = cursor.getString(2);
                            template.skuId = cursor.getString(11);
                            template.promoPic = cursor.getString(14);
                            template.bought = cursor.getInt(12) == 1;
                            dataList.add(template);
                        }
                        cursor.moveToNext();
                    }

                }

            } catch (Exception e) {
                // return the items loaded so far
            } finally {
                cursor.close();
                bodyStatsCursor.close();
            }

            return dataList;
        }

        @Override
        protected void onPostExecute(List result) {
        	// Runs on the main thread and is skipped for a cancelled task, so a load cancelled in
        	// onPause never reaches the adapter.
        	mAdapter.setData(result);
            // Clearing the reference leaves onPause nothing to cancel once the load has been
            // delivered.
            mDataLoadTask = null;
            super.onPostExecute(result);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).  unregisterOnSharedPreferenceChangeListener(this);
        if (mDataLoadTask != null){
            // cancel(true) may interrupt the background thread; the partly built list is then
            // dropped because onPostExecute is not called.
            mDataLoadTask.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("SELECTED_PROGRAM_ID", mSelectedProgramId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If not being told to hide the menu, then inflate & control visibility of the add item
        if (!mHideMenu) {
            inflater.inflate(R.menu.trainings, menu);
            // The add item is found by menu_create_template, the same id onOptionsItemSelected
            // maps to showAddProgramDialog; its first visibility is then set from the training and
            // action-mode state.
            addMenuItem = menu.findItem(R.id.menu_create_template);
            showHideFab();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void showHelpDialog(){
    	UIUtils.showHelpAlertDialog(getActivity()
    			, R.string.programs_list_help_title, R.string.programs_list_help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as handled so the two known items return true; any other item is decided by the
        // base class.
        boolean handled = true;

        switch (item.getItemId()) {
        	case R.id.menu_create_template :
        		showAddProgramDialog();
        	break;
        	case R.id.menu_training_help:
        		showHelpDialog();
        		break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }



    /**
     * Inserts a new user program asynchronously and marks it as the scroll target; the list itself
     * updates when the content observer reloads. A null name shows a toast instead.
     */
    public void addNewProgram(String programName, String programInfo, String programCategory){
        final Uri programUri = TrainerContract.TrainingPrograms.CONTENT_URI;
        if (programName != null){
            LOGD(TAG, "adding new program uri = " + programUri + " programName = " + programName + ", programInfo = " + programInfo + ", programCategory = " + programCategory);
            long createdTime = new Date().getTime();
            final ContentValues values = new ContentValues();
            // The id is the name followed by the creation time in milliseconds, e.g. name Legs at
            // time 1000 gives Legs1000; the same string is rebuilt below as the scroll target, so
            // both use the same createdTime.
            values.put("program_id", new StringBuilder().append(programName).append(createdTime).toString());
            values.put("program_name", programName);
            values.put("program_author_id", "user");
            values.put("chengeable", true);
            values.put("program_info", programInfo);
            values.put("program_category", programCategory);
            // The weight unit is fixed at creation from the account's current mass setting.
            final Boolean imperialMeasurements = AccountUtils.isLbMassSet(getActivity());
            if (imperialMeasurements){
                values.put("program_weight_unit", "imperial");
            }else{
                values.put("program_weight_unit", "metric");
            }
            values.put("program_order_weight", -1);
            values.put("deleted", false);
            values.put("compleated", false);
            values.put("created_time", createdTime);
            values.put("program_last_update_time", createdTime);

            // The insert is not awaited: the completion override only calls the base method, so no
            // result is handled here.
            new AsyncQueryHandler(getActivity().getContentResolver()) {

                @Override
                protected void onInsertComplete(int token, Object cookie, Uri uri) {
                    super.onInsertComplete(token, cookie, uri);
                }

            }.startInsert(-1, null, programUri, values);
            mScrollToId = new StringBuilder().append(programName).append(createdTime).toString();
            // Arms the one-shot scroll in setData so the reload that follows this insert scrolls
            // to the new program.
            mAdapter.shouldScrollListView = true;
            AnalyticsUtils.sendTrainingProgramGeneratedFromScratchEvent(getActivity());
        }else{
            Toast.makeText(getActivity(), R.string.no_new_program_name_selected, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates name, info, category and last-update time of one program row asynchronously; a null
     * id or name shows the same toast as adding. The observer reload then shows the new texts.
     */
    public void editProgram(String programId, String programName, String programInfo, String programCategory){
        final Uri programUri = TrainerContract.TrainingPrograms.buildTrainingProgramUri(programId);
        if (programId != null && programName != null){

            final ContentValues values = new ContentValues();
            values.put("program_name", programName);
            values.put("program_info", programInfo);
            values.put("program_category", programCategory);
            values.put("program_last_update_time", new Date().getTime());

            final AsyncQueryHandler queryHandler1 = new AsyncQueryHandler(getActivity().getContentResolver()) {

            };

            // No selection is passed since the URI already names the single program.
            queryHandler1.startUpdate(-1, null, programUri, values, null, null);
            AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(), "program_edited", programId);

        }else{
            Toast.makeText(getActivity(), R.string.no_new_program_name_selected, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Adapter over a mixed list of ProgramItem and ProgramTemplateItem objects, with one layout
     * per type and the expanded state of each program.
     */
    private class MyProgramsAdapter extends BaseAdapter{

        private List mAdapterData = new ArrayList();
        private Context mContext;
        /**
         * Ids of programs whose detail section is expanded; keyed by id rather than position so
         * the state survives reloads and reordering, for as long as the adapter lives.
         */
        Set<String> openedKeys = new HashSet<String>();
        /**
         * True until the next setData runs the scroll: set on creation when a training runs, and
         * again when a program is added.
         */
        public boolean shouldScrollListView = false;

        public MyProgramsAdapter(Context context, boolean shouldScrollToView){
        	this.mContext = context;
        	shouldScrollListView = shouldScrollToView;
        }

        /**
         * Replaces the data and redraws; when a scroll is armed it selects the first program whose
         * id equals mScrollToId, or, with mScrollToId empty, the running program, then disarms. It
         * also refreshes the add-button visibility, since a training may have started or stopped.
         */
        public void setData(List items){
            mAdapterData = items;
            notifyDataSetChanged();

            if (shouldScrollListView) {
				for (int i = 0; i < items.size(); i++) {
					int currentProgramPosition = i;
					Object item = items.get(i);
					if (item instanceof ProgramItem) {
						ProgramItem program = (ProgramItem) item;
						// A match on mScrollToId ends the search at once.
						if (program.programId.equals(mScrollToId)) {
							getListView().setSelectionFromTop(currentProgramPosition, 0);
							break;
						}

						// Falls back to the running program only when no explicit target is set.
						if (TextUtils.isEmpty(mScrollToId) && program.programId.equals(mStartedProgramId)) {
							getListView().setSelectionFromTop(currentProgramPosition, 0);
							break;
						}

					}else if (item instanceof ProgramTemplateItem){

						ProgramTemplateItem program = (ProgramTemplateItem) item;

						// Templates are matched by their template id.
						if (program.templateId.equals(mScrollToId)) {
							getListView().setSelectionFromTop(i, 0);
						}
					}
				}
				// Disarmed even when nothing matched, so later reloads don't scroll until the flag
				// is set again.
				shouldScrollListView = false;
				mScrollToId = null;
			}

            showHideFab();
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
            // Positions serve as ids, so rows are not identified across data changes.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the list recycle a program row only into another program row and
            // a template row only into a template row, which the holder casts in bindView rely on.
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is selectable as a whole; all interaction goes through the listeners bindView
            // sets on child views, and onActivityCreated makes the list selector transparent.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return (mAdapterData.get(position) instanceof ProgramItem) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
		  View v;
		  // Recycled views are reused as they are and fully rebound, so bindView has to reset
		  // every view it may change.
		  if (convertView == null) {
		      v = newView(mContext, mAdapterData.get(position), parent);
		   } else {
		      v = convertView;
		   }
		  bindView(v, mContext, mAdapterData.get(position));
		  return v;
		}

        /**
         * Inflates the layout for the item's type and caches its child views in a holder stored as
         * the view's tag, so bindView avoids repeated lookups.
         */
        private View newView(Context context, Object data, ViewGroup parent) {
            LayoutInflater li = LayoutInflater.from(context);
            View view;
            if (data instanceof ProgramItem){
                view = li.inflate(R.layout.list_item_program, parent, false);
                ProgramViewHolder holder = new ProgramViewHolder();

                BodyStatsViewHolder bodyStatsViewHolder = new BodyStatsViewHolder();
                bodyStatsViewHolder.imageView1 = (ImageView) view.findViewById(R.id.imageView1);
                bodyStatsViewHolder.imageView2 = (ImageView) view.findViewById(R.id.imageView2);
                bodyStatsViewHolder.imageView3 = (ImageView) view.findViewById(R.id.imageView3);
                bodyStatsViewHolder.imageView4 = (ImageView) view.findViewById(R.id.imageView4);
                // Images start empty so a fresh row shows none until initBodyStatsView fills them.
                bodyStatsViewHolder.imageView1.setImageDrawable(null);
                bodyStatsViewHolder.imageView2.setImageDrawable(null);
                bodyStatsViewHolder.imageView3.setImageDrawable(null);
                bodyStatsViewHolder.imageView4.setImageDrawable(null);
                bodyStatsViewHolder.weightTitleView = (TextView) view.findViewById(R.id.weight_text_title);
                bodyStatsViewHolder.weightTextView = (TextView) view.findViewById(R.id.weight_text);
                bodyStatsViewHolder.weightDiffView = (TextView) view.findViewById(R.id.weight_diff_text);
                bodyStatsViewHolder.fatTextView = (TextView) view.findViewById(R.id.fat_text);
                bodyStatsViewHolder.fatDiffView = (TextView) view.findViewById(R.id.fat_diff_text);
                bodyStatsViewHolder.imagesContainer = view.findViewById(R.id.images_container);

                bodyStatsViewHolder.additioanlImagesContainer = view.findViewById(R.id.additional_images_frame);
                bodyStatsViewHolder.bodyStatsContainer = view.findViewById(R.id.body_stats_container);
                bodyStatsViewHolder.bodyStatsDateView = (TextView) view.findViewById(R.id.date_text);
                bodyStatsViewHolder.measurementsContainer = (LinearLayout) view.findViewById(R.id.measurements_container);
                bodyStatsViewHolder.showMeasurementsView = view.findViewById(R.id.measurements_show);

                holder.bodyStatsViewHolder = bodyStatsViewHolder;

                 holder.rootFrameView = view.findViewById(R.id.frame_root);
                 holder.programNameView = (TextView) view.findViewById(R.id.program_name);
                 holder.colorIndicatorImageView = (ImageView) view.findViewById(R.id.select_marker_img);
                 holder.colorIndicatorButton = view.findViewById(R.id.select_marker_container);
                 holder.createdTimeView = (TextView) view.findViewById(R.id.created_text);
                 holder.startedTimeView = (TextView) view.findViewById(R.id.started_text);
                 holder.compleatedTimeView = (TextView) view.findViewById(R.id.compleated_text);
                 holder.moreButtonView = view.findViewById(R.id.more_button);
                 holder.moreContainerView = view.findViewById(R.id.more_container);
                 holder.moreButtonContainer = view.findViewById(R.id.more_button_container);
                 holder.lessButton = view.findViewById(R.id.less_button);
                 holder.showTrainingsView = view.findViewById(R.id.show_trainings_button);
                 holder.programInfoButton = view.findViewById(R.id.program_info_button);
                 holder.durationView = (TextView) view.findViewById(R.id.duration_text);
                 holder.statusView = (TextView) view.findViewById(R.id.status_text);
                 holder.cyclesStatusView = (TextView) view.findViewById(R.id.cycles_compleated_status_text);
                 holder.trainingsStatusView = (TextView) view.findViewById(R.id.trainings_compleated_status_text);
                 holder.progressView = (TextView) view.findViewById(R.id.progress_text);
                 holder.startedContainer = view.findViewById(R.id.started_container);
                 holder.compleatedContainer = view.findViewById(R.id.compleated_container);
                 holder.durationContainer = view.findViewById(R.id.duration_container);
                 view.setTag(holder);

            }else{
                view = li.inflate(R.layout.fragment_template_list_item, parent, false);
                TemplateViewHolder holder = new TemplateViewHolder();
                holder.infoView = (TextView) view.findViewById(R.id.info_text);
                holder.buyBlock = view.findViewById(R.id.buy_block);
                holder.createProgramBlock = view.findViewById(R.id.create_program_block);
                holder.promoPicView = (ImageView) view.findViewById(R.id.left_part_image_view);
                holder.infoBlockView = view.findViewById(R.id.info_block);
                view.setTag(holder);
            }
            return view;
        }

        private class ProgramViewHolder{
        	View rootFrameView;
        	TextView programNameView;
        	ImageView colorIndicatorImageView;
        	View colorIndicatorButton;
        	TextView createdTimeView;
        	TextView startedTimeView;
        	TextView compleatedTimeView;
            TextView durationView;
        	View moreButtonContainer;
        	View moreButtonView;
        	View moreContainerView;
            View durationContainer;
            View compleatedContainer;
            View startedContainer;
        	View lessButton;
        	View showTrainingsView;
            View programInfoButton;
        	BodyStatsViewHolder bodyStatsViewHolder;
            TextView statusView;
            TextView cyclesStatusView;
            TextView trainingsStatusView;
            TextView progressView;
        }

        private class TemplateViewHolder{
            public TextView infoView;
            public View buyBlock;
            public View createProgramBlock;
            public ImageView promoPicView;
            public View infoBlockView;
        }

        /**
         * Splits a millisecond duration into whole months and remaining days and formats both.
         * Example: 45 days is 3,888,000,000 ms, giving 1 month and 45 - 30 = 15 days; anything
         * under one day shows as 1 day.
         */
        public String getProgramDuration(long duration, Context ctx){
            int daysInDuration;
            int monthsInDuration;

            // A month is counted as 30 days
            monthsInDuration = (int) (duration / 2592000000L);
            daysInDuration = (int) (duration / 86400000L) - 30*monthsInDuration;
            if (daysInDuration < 1){
                daysInDuration = 1;
            }

            // The plural form is picked by the day count and the same count is formatted into it;
            // the months part is prefixed only when at least one month has passed.
            String durationString = String.format(ctx.getResources().getQuantityString(R.plurals.date_diff_template, (int) daysInDuration), (int) daysInDuration);
            if (monthsInDuration > 0){
                durationString = new StringBuilder().append(monthsInDuration).append(" ").append(ctx.getString(R.string.months)).append(" ").append(durationString).toString();
            }
            return durationString;
        }
        /**
         * Rebinds a possibly recycled row for one item; every listener is recreated with the
         * current item captured, because the same view may have shown another item before.
         */
        public void bindView(View view, Context context, Object data) {
        	if (data instanceof  ProgramItem) {
        		final ProgramItem program = ((ProgramItem) data);

        		final ProgramViewHolder viewHolder = (ProgramViewHolder)view.getTag();

        		// Decides whether the detail section and measurements show; the more and less
        		// buttons add and remove the id and redraw the whole list.
        		boolean detailOpened = openedKeys.contains(program.programId);

                viewHolder.moreButtonView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openedKeys.add(program.programId);
						MyProgramsAdapter.this.notifyDataSetChanged();
					}
				});

                viewHolder.lessButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openedKeys.remove(program.programId);
						MyProgramsAdapter.this.notifyDataSetChanged();
					}
				});

                // Expanded rows show the detail container and hide the more button; collapsed rows
                // do the reverse.
                if (detailOpened){
                	viewHolder.moreContainerView.setVisibility(View.VISIBLE);
                	viewHolder.moreButtonContainer.setVisibility(View.GONE);
                }else{
                	viewHolder.moreContainerView.setVisibility(View.GONE);
                	viewHolder.moreButtonContainer.setVisibility(View.VISIBLE);
                }

                // Clears the long-click listener left from the previous binding; one for this
                // program is set at the end.
                viewHolder.rootFrameView.setOnLongClickListener(null);

                viewHolder.programNameView.setText(program.programName);
                viewHolder.createdTimeView.setText(DateFormat.format("dd MMMM yyyy", program.programCreatedTime).toString());
                final String startedTime = DateFormat.format("dd MMMM yyyy", program.programStartedTime).toString();
                // A started time of 0 means not started: the started and duration rows are hidden
                // and the status shows created in grey.
                if (program.programStartedTime > 0){
                	viewHolder.startedContainer.setVisibility(View.VISIBLE);
                	viewHolder.startedTimeView.setText(startedTime);
                    viewHolder.durationContainer.setVisibility(View.VISIBLE);

                    long duration;
                    // A completed program's duration runs to its stored completion time, an
                    // unfinished one to now. Example: started 10 days ago and unfinished gives 10
                    // days.
                    if (program.programCompleated){
                        duration = program.programCompleatedTime - program.programStartedTime;
                    }else{
                        duration =  new Date().getTime() - program.programStartedTime;
                    }

                    viewHolder.durationView.setText(getProgramDuration(duration, getActivity()));

                    // Status order: completed first, then running when the id equals
                    // mStartedProgramId, otherwise paused.
                    if (program.programCompleated){
                        viewHolder.statusView.setText(R.string.stats_compleated);
                        viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_green_color));
                    }else if (program.programId.equals(mStartedProgramId)){
                        viewHolder.statusView.setText(R.string.stats_run);
                        viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_blue_color));
                    }else{
                        viewHolder.statusView.setText(R.string.stats_paused);
                        viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_green_color));
                    }

                }else{
                	viewHolder.startedContainer.setVisibility(View.GONE);
                    viewHolder.durationContainer.setVisibility(View.GONE);
                    viewHolder.statusView.setText(R.string.stats_created);
                    viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.general_grey_color));
                }

                final String compleatedTime = DateFormat.format("dd MMMM yyyy", program.programCompleatedTime).toString();
                // The completion row is shown only for completed programs.
                if (program.programCompleated){
                	viewHolder.compleatedContainer.setVisibility(View.VISIBLE);
                	viewHolder.compleatedTimeView.setText(compleatedTime);
                }else{
                	viewHolder.compleatedContainer.setVisibility(View.GONE);
                }

                viewHolder.cyclesStatusView.setText(program.cyclesStatus);
                viewHolder.trainingsStatusView.setText(program.trainingsStatus);
                // Progress is shown with a percent sign appended, e.g. 43%.
                viewHolder.progressView.setText(new StringBuilder().append(program.programExecutionProgress).append("%").toString());

                // Body stats are drawn by the shared helper from BodyStatsListFragment, with the
                // expanded flag deciding whether measurements show.
                BodyStatsListFragment.initBodyStatsView(viewHolder.bodyStatsViewHolder, program.stats, program.bodyStatsList, detailOpened, getActivity());

                viewHolder.programInfoButton.setOnClickListener(new OnClickListener()
            	{
                    @Override
                    public void onClick(View v)
                    {
                        // Opens the program with a view intent on its URI and passes the current
                        // activity's intent under UP_INTENT.
                        Uri programUri = TrainingPrograms.buildTrainingProgramUri(program.programId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, programUri);
                        intent.putExtra("com.aldevia.UP_INTENT", getActivity().getIntent());
                        startActivity(intent);

                    }
                });


                // This row is the action-mode subject: its marker uses the selector variant of its
                // color and a check icon, a tap on it finishes the mode, and the row gets the
                // activated background. The empty-string default lets the comparison run when key
                // 1 is missing.
                if (( mLongClickedItemData != null ) && ( mActionMode != null ) && mLongClickedItemData.get(1, "").equals(program.programId)) {
                    if (program.programId.equals(mStartedProgramId)){
                        viewHolder.colorIndicatorImageView.setBackgroundResource(R.drawable.programs_list_color_blue_selector);
                    }else if (program.programCompleated){
                        viewHolder.colorIndicatorImageView.setBackgroundResource(R.drawable.programs_list_color_green_selector);
                    }else{
                        viewHolder.colorIndicatorImageView.setBackgroundResource(R.drawable.programs_list_color_default_selector);
                    }
                    viewHolder.colorIndicatorImageView.setImageResource(R.drawable.ic_check_white);
                    viewHolder.colorIndicatorButton.setOnClickListener(new OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            if (mActionMode != null){
                                mActionMode.finish();
                            }
                        }
                    });
                    viewHolder.rootFrameView.setBackgroundResource(R.color.list_item_activated_background);
                } else {
                    // Marker color: blue for the running program, green for completed, default
                    // otherwise; tapping the marker opens the action mode for this program.
                    if (program.programId.equals(mStartedProgramId)){
                        viewHolder.colorIndicatorImageView.setBackgroundResource(R.drawable.programs_list_color_blue_active);
                    }else if (program.programCompleated){
                        viewHolder.colorIndicatorImageView.setBackgroundResource(R.drawable.programs_list_color_green_active);
                    }else{
                        viewHolder.colorIndicatorImageView.setBackgroundResource(R.drawable.programs_list_color_default_active);
                    }
                	viewHolder.colorIndicatorImageView.setImageDrawable(null);
                	viewHolder.colorIndicatorButton.setOnClickListener(new ProgramEditModeOptionsClickListener(program));
                	viewHolder.rootFrameView.setBackgroundResource(android.R.color.white);
                }

                // if the users wants to show trainings
                viewHolder.showTrainingsView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Calls the host callback directly, so this click needs the activity to
                        // implement ProgramsListCallback.
                        mProgramsListCallback.onProgramExtraSelected(program.programId, program.programName);
                    }
                });


            	 // A long press anywhere on the row opens the same action mode as tapping the
            	 // marker.
            	 viewHolder.rootFrameView.setOnLongClickListener(new ProgramEditModeOptionsClickListener(program));
			}
            else {
                final ProgramTemplateItem template = ((ProgramTemplateItem) data);
                final TemplateViewHolder viewHolder = (TemplateViewHolder)view.getTag();

                viewHolder.infoView.setText(template.programName);
                // The promo picture loads asynchronously, with the same placeholder for the
                // loading and the failed state.
                UIUtils.startLoadingImage(getActivity(),
                        viewHolder.promoPicView,
                        template.promoPic,
                        R.drawable.general_loading_placeholder,
                        R.drawable.general_loading_placeholder, mRootWidth, 0);

                // Buy and create blocks are hidden for every template bound here; tapping the info
                // block opens the template through the host callback.
                viewHolder.buyBlock.setVisibility(View.GONE);
                viewHolder.createProgramBlock.setVisibility(View.GONE);

                viewHolder.infoBlockView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mProgramsListCallback.onProgramTemplateSelected(template.templateId);
                    }
                });

                viewHolder.buyBlock.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String userData = "";
                        // Starts the purchase for the template's sku with request code 10001
                        // through the host BaseActivity's helper and listener, only when that
                        // helper exists.
                        if (getActivity() instanceof BaseActivity
                                && ((BaseActivity)getActivity()).mHelper != null){
                            ((BaseActivity)getActivity()).mHelper
                            .launchPurchaseFlow(getActivity(),template.skuId, 10001,
                                    ((BaseActivity)getActivity()).mPurchaseFinishedListener, userData);
                        }
                    }
                });

                viewHolder.createProgramBlock.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens ProgramGenerationActivity with the template id as an extra.
                        final Intent intent = new Intent(getActivity(), ProgramGenerationActivity.class);
                        intent.putExtra("com.aldevia.extra.PROGRAM_TEMPLATE_ID", template.templateId);
                        startActivity(intent);
                    }
                });

            }
		}
        /**
         * Shared by the marker tap and the row long press; both start the action mode for the
         * captured program.
         */
        private class ProgramEditModeOptionsClickListener implements OnClickListener, OnLongClickListener{
        	ProgramItem program;

        	public ProgramEditModeOptionsClickListener(ProgramItem program){
        		this.program = program;
        	}

        	@Override
            public boolean onLongClick(View v) {
        		doAction(v);
        		// Returns true so the long press is consumed and no click follows.
        		return true;
            }

        	@Override
			public void onClick(View v) {
        		doAction(v);
			}
        	/**
        	 * Stores the program's data for the action items, opens the action mode with the
        	 * started and completed flags that decide whether finish is offered, and redraws so
        	 * bindView highlights this row. The cast requires the host to be an ActionBarActivity.
        	 */
        	private void doAction(View v) {
        		mLongClickedItemData = new SparseArray<String>();
				mLongClickedItemData.put(1, program.programId);
                mLongClickedItemData.put(4, program.programInfo);
                mLongClickedItemData.put(2, program.programName);
				mLongClickedItemData.put(5, program.programCategory);

                mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ProgramsActionModeCallback(program.programStartedTime > 0, program.programCompleated));
                mActionMode.setTitle(getString(R.string.title_action_mode));
                mAdapter.notifyDataSetChanged();
			}
        }

    }


    /**
     * Menu actions for the selected program; every action reads the program from
     * mLongClickedItemData, filled before the mode started.
     */
    private class ProgramsActionModeCallback implements ActionMode.Callback {

        final boolean programStarted;
        final boolean programFinished;
        public ProgramsActionModeCallback(boolean programStarted, boolean finished){
            this.programStarted = programStarted;
            this.programFinished = finished;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.trainings_action_mode, menu);

            // A program that wasn't started or is already finished can't be finished
            if (!programStarted || programFinished){
                menu.findItem(R.id.menu_finish_selected_program).setVisible(false);
            }

            // The floating button is hidden while the mode is open; onDestroyActionMode restores
            // it through showHideFab.
            hideFab();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Edit help appears the first time an action mode opens, with the flag committed
            // before the dialog is shown.
            if (!settings.getBoolean("PROGRAMS_LIST_EDIT_HELP_SHOWN", false)){
            	settings.edit().putBoolean("PROGRAMS_LIST_EDIT_HELP_SHOWN", true).commit();
            	showEditHelpDialog();
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false since the menu is fully set up in onCreateActionMode and nothing is
            // changed while the mode is open.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            switch (item.getItemId()){
            	case R.id.menu_delete_selected_program:
            		final String programIdToDelete = mLongClickedItemData.get(1);

            		// DeletionHelper receives the id, the message to show, the programs URI and
            		// the column and key names it works with; once it reports the deletion,
            		// RemoveContentsFromDbTask removes the program's stored contents.
            		DeletionHelper deletionHelper = new DeletionHelper(new DeletedCallback(){

						@Override
						public void onDeleted(String contentId) {
							final RemoveContentsFromDbTask removeLocalContentTask = new RemoveContentsFromDbTask(0);
					        removeLocalContentTask.execute(new String[]{contentId});
						}

            		});
                    deletionHelper.prepareToDelete(programIdToDelete,
                            R.string.program_deleted,
                            TrainingPrograms.CONTENT_URI,
                            "program_id",
                            "deleted",
                            "program_last_update_time",
                            "program_removed",
                            programIdToDelete);
                    handled = true;
            		break;
            	case R.id.menu_finish_selected_program:
            		// Marks the program completed at the current time, written also as the last
            		// update time; the observer reload then shows the completed status.
            		final String programIdToFinish = mLongClickedItemData.get(1);

            		final long currentTime = new Date().getTime();

                    final ContentValues values = new ContentValues();
                    values.put("compleated", true);
                    values.put("compleated_time", currentTime);
                    values.put("program_last_update_time", currentTime);

                    final AsyncQueryHandler queryHandler1 = new AsyncQueryHandler(getActivity().getContentResolver()) {

                    };

                    queryHandler1.startUpdate(-1, null, TrainingPrograms.buildTrainingProgramUri(programIdToFinish), values, null, null);

                    handled = true;

            		break;
                case R.id.menu_edit_selected_program:
                    // The dialog is prefilled with the stored name, info and category; its confirm
                    // reaches editProgram through the target fragment.
                    String editProgramId = mLongClickedItemData.get(1);
                    String editProgramName = mLongClickedItemData.get(2);
                    String editProgramInfo = mLongClickedItemData.get(4);
                    String editProgramCategory = mLongClickedItemData.get(5);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("editProgramDialogFragment");
                      if (prev != null) {
                          ft.remove(prev);
                      }
                      ft.addToBackStack(null);

                      EditProgramDialogFragment newFragment = EditProgramDialogFragment.newInstance(editProgramName, editProgramInfo, editProgramCategory, editProgramId);
                      newFragment.setTargetFragment(ProgramsListFragment.this, 1);
                      newFragment.show(ft, "editProgramDialogFragment");
                    handled = true;

                    break;
                case R.id.menu_copy_selected_program:
                    // The copy dialog gets no target fragment; it starts CopyProgramTask itself on
                    // confirm.
                    final String copyProgramId = mLongClickedItemData.get(1);

                    FragmentTransaction ft1 = getFragmentManager().beginTransaction();
                    Fragment prev1 = getActivity().getSupportFragmentManager().findFragmentByTag("copyProgramDialogFragment");
                      if (prev1 != null) {
                          ft1.remove(prev1);
                      }
                      ft1.addToBackStack(null);
                      CopyProgramDialogFragment.newInstance(copyProgramId).show(ft1, "copyProgramDialogFragment");
                      handled = true;
                    break;

                case R.id.menu_training_help:
                    showEditHelpDialog();
                    handled = true;
                    break;
                default:
                    // Unknown items leave handled false, but the mode is still finished below.
                    LOGW(TAG, "Unknown action taken");
                    break;
            }
            // After performing actions finish action mode
            mActionMode.finish();
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the mode first makes the redraw below drop the row highlight and lets
            // showHideFab show the floating button again.
            mActionMode = null;
            mAdapter.notifyDataSetChanged();
            showHideFab();
        }

        private void showEditHelpDialog(){
        	UIUtils.showHelpAlertDialog(getActivity()
        			, R.string.programs_list_edit_help_title, R.string.programs_list_edit_help);
        }
    }
}
