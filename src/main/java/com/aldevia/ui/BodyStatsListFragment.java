/*
 * Shows the user's saved body stats as a scrolling list grouped by month, under a header that sums
 * up the change from the first to the latest entry. On every resume, and on each change reported
 * under the body stats URI, two background tasks start: one builds the flat list of month rows and
 * entry rows, and the other builds the overall header result. Entry rows compare each entry with
 * the next older one, month rows compare a month's newest entry with the newest entry before that
 * month, and the header compares earliest and latest values. The adapter draws all three through
 * the shared static initBodyStatsView, keeps expanded sections in a key set, and runs a contextual
 * action mode that selects one entry and marks it deleted.
 */
package com.aldevia.ui;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevia.personal.FitTrainer;
import com.aldevia.personal.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds at most one reference to each loader task. Each start overwrites the reference, and
 * onPostExecute sets it back to null.
 */
public class BodyStatsListFragment extends SafeRemoveListFragment {

    private static final String TAG = LogUtils.makeLogTag(BodyStatsListFragment.class);
    /**
     * Added to the list as a non-selectable header in onActivityCreated. While any part of it is
     * on screen, the scroll listener leaves the floating month label empty.
     */
    private View mHeaderView;
    private boolean mImperialMeasurements = false;
    /**
     * Created in onCreate so that it exists before generateLayout and onActivityCreated, which
     * both use it.
     */
    private BodyStatsListAdapter mAdapter;
    /**
     * Views of the list header, filled when CalculateOverallResultsTask finishes.
     */
    private BodyStatsTopViewHolder mBodyStatsTopViewHolder;
    /**
     * Floating label above the list that names the month of the first visible row; the scroll
     * listener keeps it up to date.
     */
    private TextView mMonthTopLabel;
    /**
     * Floating add button. It starts hidden, and only showHideFab or hideFab change it afterwards;
     * when both it and addMenuItem exist, one of them is visible and the other is not.
     */
    private View fabView;
    /**
     * Non-null while an entry is selected. showHideFab, bindView and the selected row's done mark
     * read it to switch between normal and selection display.
     */
    private ActionMode mActionMode;
    /**
     * Key 0 holds the bodyStatsId of the entry that started the selection. It is not cleared when
     * the action mode ends, so bindView also checks mActionMode before drawing a row as selected.
     */
    private SparseArray<String> mLongClickedItemData;
    /**
     * The add action from the options menu; it stays null until onCreateOptionsMenu runs.
     */
    private MenuItem addMenuItem;
    /**
     * Only the most recently started task is tracked here; an earlier run is simply replaced.
     */
    private DataLoadTask mDataLoadTask;
    private CalculateOverallResultsTask mCalculateOverallResultsTask;

    /**
     * The Handler is created with the fragment, so onChange runs on the looper of the thread that
     * built the fragment. The observer is registered in onResume and removed in onPause.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Reloads are skipped once the fragment is detached. Both tasks run again because a
            // change can alter the list rows and the overall header.
            if (getActivity() != null) {
                mDataLoadTask = new DataLoadTask();
                mDataLoadTask.execute();
                mCalculateOverallResultsTask = new CalculateOverallResultsTask();
                mCalculateOverallResultsTask.execute();
            }
        }
    };
    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new BodyStatsListAdapter();
        // Needed so onCreateOptionsMenu is called and the add and help actions appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected View generateLayout(LayoutInflater inflater) {

        // Inflated without a parent; onActivityCreated later adds it to the list as the header.
        mHeaderView = inflater.inflate(R.layout.header_body_stats_view, null);

        // The header reuses BodyStatsViewHolder but fills only the weight, fat, container and
        // measurement views. Date, images and the show-measurements view stay null, and
        // initBodyStatsView checks those before use.
        mBodyStatsTopViewHolder = new BodyStatsTopViewHolder();
        BodyStatsViewHolder bodyStatsViewHolder = new BodyStatsViewHolder();
        bodyStatsViewHolder.weightTitleView = (TextView)mHeaderView.findViewById(R.id.weight_title_text_view);
        bodyStatsViewHolder.weightTextView = (TextView)mHeaderView.findViewById(R.id.weight_text_view);
        bodyStatsViewHolder.weightDiffView = (TextView)mHeaderView.findViewById(R.id.weight_diff_text_view);
        bodyStatsViewHolder.fatTextView = (TextView)mHeaderView.findViewById(R.id.fat_text_view);
        bodyStatsViewHolder.fatDiffView = (TextView)mHeaderView.findViewById(R.id.fat_diff_text_view);
        bodyStatsViewHolder.bodyStatsContainer = mHeaderView.findViewById(R.id.body_stats_container);
        bodyStatsViewHolder.measurementsContainer = (LinearLayout)mHeaderView.findViewById(R.id.stats_measurements_layout);
        mBodyStatsTopViewHolder.bodyStatsViewHolder = bodyStatsViewHolder;
        mBodyStatsTopViewHolder.measurementsTimeFrameView = (TextView)mHeaderView.findViewById(R.id.measurements_time_frame);

        mBodyStatsTopViewHolder.moreButtonView = mHeaderView.findViewById(R.id.more_button);
        mBodyStatsTopViewHolder.moreContainerView = mHeaderView.findViewById(R.id.more_container);
        mBodyStatsTopViewHolder.moreButtonContainer = mHeaderView.findViewById(R.id.more_button_container);
        mBodyStatsTopViewHolder.lessButton = mHeaderView.findViewById(R.id.less_button);
        // More and less swap which of the expanded section and the more button is visible. This
        // header state is kept in the views themselves, not in the adapter's key set.
        mBodyStatsTopViewHolder.moreButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBodyStatsTopViewHolder.moreContainerView.setVisibility(View.VISIBLE);
                mBodyStatsTopViewHolder.moreButtonContainer.setVisibility(View.GONE);
            }
        });
        mBodyStatsTopViewHolder.lessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBodyStatsTopViewHolder.moreContainerView.setVisibility(View.GONE);
                mBodyStatsTopViewHolder.moreButtonContainer.setVisibility(View.VISIBLE);
            }
        });

        // The returned root holds the list, the floating month label and the add button, and both
        // of the latter start hidden.
        View rootView = inflater.inflate(R.layout.list_item_fragment, null);
        mMonthTopLabel = (TextView)rootView.findViewById(R.id.month_label);
        mMonthTopLabel.setVisibility(View.GONE);

        fabView = rootView.findViewById(R.id.fab);
        fabView.setVisibility(View.GONE);
        // Takes the same path as the add menu action, including the access check.
        fabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewBodyStatsItem();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header and footer are added before setListAdapter, which older ListView versions
        // require. Passing false as isSelectable keeps both from being clicked or selected.
        getListView().setFooterDividersEnabled(false);
        getListView().addHeaderView(mHeaderView, null, false);
        getListView().addFooterView(mStubView, null, false);
        // Keeps the floating month label in step with whichever row is first on screen.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int i3) {

                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                // firstVisibleItem is a list position: the header takes position 0 and adapter
                // rows start at 1, while getCount counts adapter rows only. When no row qualifies,
                // the label is hidden.
                if((currentVisibleItemCount>0)&&(mAdapter.getCount()>currentFirstVisibleItem)) {
                    Object item = absListView.getItemAtPosition(currentFirstVisibleItem);
                    // While the header shows, the label is made visible but given no text.
                    if(mHeaderView.isShown()) {
                        showMonthTopLabel(null);
                    } else if(item instanceof BodyStatsMonthItem) {
                        showMonthTopLabel(((BodyStatsMonthItem)item).label);
                    } else if(item instanceof BodyStatsItem){
                        showMonthTopLabel(((BodyStatsItem)item).monthLabel);
                    }

                } else {
                    mMonthTopLabel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                isScrollCompleted();
            }

            private void isScrollCompleted() {
            }
        });

        setListAdapter(mAdapter);
    }

    /**
     * Any call makes the label visible; only the else branch of the scroll listener hides it.
     */
    private void showMonthTopLabel(String label) {
        mMonthTopLabel.setText(label);
        mMonthTopLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with notifyForDescendants set to true, so a change to any URI below the body
        // stats URI also triggers a reload.
        getActivity().getContentResolver().registerContentObserver(TrainerContract.BodyStats.CONTENT_URI, true, mObserver);
        // Data loads on every resume, because changes made while paused are not observed.
        mDataLoadTask = new DataLoadTask();
        mDataLoadTask.execute();
        mCalculateOverallResultsTask = new CalculateOverallResultsTask();
        mCalculateOverallResultsTask.execute();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The flag is committed before the dialog opens, so the help appears only on a resume that
        // finds the flag unset, however the dialog is closed.
        if(!settings.getBoolean("BODY_STATS_LIST_HELP_SHOWN", false)) {
            settings.edit().putBoolean("BODY_STATS_LIST_HELP_SHOWN", true).commit();
            showHelpDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add item is looked up here so that showHideFab can toggle it. showHideFab also runs
        // here because the menu can be created after the list data has already arrived.
        inflater.inflate(R.menu.cycle_list_menu, menu);
        addMenuItem = menu.findItem(R.id.add_item);
        showHideFab();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void showHelpDialog() {
        UIUtils.showHelpAlertDialog(getActivity(), R.string.body_stats_list_help_title, R.string.body_stats_list_help_message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both the menu action and the floating button lead to addNewBodyStatsItem.
            case R.id.add_item:
                addNewBodyStatsItem();
                return true;
            case R.id.body_stats_list_help:
                showHelpDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addNewBodyStatsItem() {
        // With access granted, opens the editor for a new entry. Otherwise a dialog offers the
        // subscription screen and hands it the editor intent together with the
        // SHOW_FROM_MEASUREMENT tag.
        if(AccountUtils.checkMeasurementAccessGranted(getActivity())) {
            Intent intent = new Intent(getActivity(), EditBodyStatsActivity.class);
            startActivity(intent);
        } else {
            AlertDialog.Builder accessDeniedDialog = new AlertDialog.Builder(getActivity());
            accessDeniedDialog.setTitle(getString(R.string.purchase_dialog_title));
            accessDeniedDialog.setMessage(getString(R.string.purchase_measurement_dialog_message));
            accessDeniedDialog.setPositiveButton(getString(R.string.purchase_dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UIUtils.startSubsOpenActivity(getActivity(), new Intent(getActivity(), EditBodyStatsActivity.class), "SHOW_FROM_MEASUREMENT");
                    dialog.cancel();
                }
            });
            accessDeniedDialog.setNegativeButton(getString(R.string.purchase_dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            accessDeniedDialog.show();
        }
    }

    /**
     * Called when the action mode opens. The button is hidden and the menu add action shown,
     * whatever the other conditions used by showHideFab.
     */
    private void hideFab() {
        fabView.setVisibility(View.GONE);
        addMenuItem.setVisible(true);
    }

    /**
     * The floating button is shown only when no training is running, no entry is selected and the
     * host was not opened to pick an entry; in every other case the add action moves back to the
     * menu. Both fields are null-checked because this runs from setData and from
     * onCreateOptionsMenu, and either can come first.
     */
    private void showHideFab() {
        if(!UIUtils.isTrainingRunning(getActivity()) && (mActionMode == null) && !isBodyStatsPickMode()) {
            if(fabView != null)
                fabView.setVisibility(View.VISIBLE);
            if(addMenuItem != null)
                addMenuItem.setVisible(false);
        } else  {
            if(fabView != null)
                fabView.setVisibility(View.GONE);
            if(addMenuItem != null)
                addMenuItem.setVisible(true);
        }
    }

    /**
     * Pick mode follows the host activity's intent action. In this mode each entry row shows a
     * pick button that returns the chosen entry to the caller.
     */
    private boolean isBodyStatsPickMode() {
        return Intent.ACTION_PICK.equals(getActivity().getIntent().getAction());
    }

    /**
     * Cursor projection for body stats.
     */
    private interface Query {
        /**
         * The order of these columns defines the index constants below, so both must change
         * together.
         */
        String[] PROJECTION = {
                "body_stats_id",
                "body_stats_date",
                "body_stats_images",
                "weight_metric",
                "weight_imperial",
                "fat_percentage",
        };

        int BODY_STATS_ID = 0;
        int BODY_STATS_DATE = 1;
        int BODY_STATS_IMAGES = 2;
        int WEIGHT_METRIC = 3;
        int WEIGHT_IMPERIAL = 4;
        int FAT_PERCENTAGE = 5;
    }

    /**
     * Builds the list rows off the main thread from entries with body_stats_deleted=0, newest
     * first. The result is a raw list that mixes BodyStatsMonthItem and BodyStatsItem in display
     * order: each month row is followed by the entry rows of that month.
     */
    private class DataLoadTask extends AsyncTask<String, String, List> {
        @Override
        protected List doInBackground(String... strings) {
            List dataList = new ArrayList();
            Cursor cursor;
            // Uses the application context, so the queries do not depend on the fragment still
            // being attached.
            Context context = FitTrainer.getApplicationContextStatic();
            ContentResolver cr = context.getContentResolver();
            String selection = "body_stats_deleted=0";
            cursor = cr.query(TrainerContract.BodyStats.CONTENT_URI, Query.PROJECTION, selection, null, "body_stats_date DESC");
            try {
                // An empty result skips all the work and returns an empty list.
                if (cursor.moveToFirst()) {
                    // Counts every measure; this is the denominator of each entry's measurement
                    // status, as in 5/12.
                    int totalMeasures = calculateTotalMeasuresCount();
                    // The unit preference decides whether weights are read from the imperial
                    // column or the metric column. Values are read as stored and not converted.
                    boolean imperialMeasurements = AccountUtils.isLbMassSet(context);
                    // previous single stats entry, compared with the current one
                    String startedBodyStatsId = null;
                    long startedBodyStatsTime = 0;
                    String imagesStarted = null;
                    float weightStarted = 0;
                    float fatStarted = 0;
                    // The first window is built around the newest entry. Both bounds use day 1 at
                    // local midnight. For an entry on 15 March the window runs from 1 March 00:00
                    // to 1 April 00:00.
                    long monthGoalIntervalEndTime = getMonthEndTime(cursor.getLong(Query.BODY_STATS_DATE));
                    long monthGoalIntervalStartTime = getMonthStartTime(cursor.getLong(Query.BODY_STATS_DATE));
                    // latest entry of the month and the last entry before the month
                    String monthCompleatedBodyStatsId = null;
                    String monthStartedBodyStatsId = null;
                    long monthCompleatedBodyStatsTime = 0;
                    String imagesCompleated = null;
                    float monthWeightStarted = 0;
                    float weightCompleated = 0;
                    float monthFatStarted = 0;
                    float fatCompleated = 0;
                    // The first month row is added before any entry row so that it heads the list.
                    // Its fields are filled in when that month is closed.
                    BodyStatsMonthItem monthItem = new BodyStatsMonthItem();
                    dataList.add(monthItem);
                    // Set when a month closes, so the row that closed it is read a second time for
                    // the new month without producing a second entry row.
                    boolean skipSingleStatsCreation = false;

                    // The cursor advances only at the bottom of the loop, so the continue below
                    // processes the same row again.
                    while(!cursor.isAfterLast()) {
                        String monthLabel;
                        String currentBodyStatsId = cursor.getString(Query.BODY_STATS_ID);
                        long currentBodyStatsTime = cursor.getLong(Query.BODY_STATS_DATE);
                        String currentBodyStatsImages = cursor.getString(Query.BODY_STATS_IMAGES);
                        float currentWeightStarted;
                        float currentWeightCompleated;
                        float currentFatStarted;
                        float currentFatCompleated;
                        // The started and completed copies get the same value. Which copy is used
                        // depends on whether the row ends up as the newer side or the older side
                        // of a comparison.
                        if(imperialMeasurements) {
                            currentWeightStarted = cursor.getFloat(Query.WEIGHT_IMPERIAL);
                            currentWeightCompleated = currentWeightStarted;
                        } else {
                            currentWeightStarted = cursor.getFloat(Query.WEIGHT_METRIC);
                            currentWeightCompleated = currentWeightStarted;
                        }
                        currentFatStarted = cursor.getFloat(Query.FAT_PERCENTAGE);
                        currentFatCompleated = currentFatStarted;
                        // Only the first entry inside the window, which is the newest, becomes the
                        // month's latest entry; the window includes its start and excludes its end.
                        // Once it is set, the next entry older than the window start is taken as the
                        // month's starting point.
                        if(TextUtils.isEmpty(monthCompleatedBodyStatsId) && (currentBodyStatsTime < monthGoalIntervalEndTime) && (currentBodyStatsTime >= monthGoalIntervalStartTime)) {
                            monthCompleatedBodyStatsId = currentBodyStatsId;
                            monthCompleatedBodyStatsTime = currentBodyStatsTime;
                            imagesCompleated = currentBodyStatsImages;
                            weightCompleated = currentWeightCompleated;
                            fatCompleated = currentFatCompleated;
                        } else if(!TextUtils.isEmpty(monthCompleatedBodyStatsId) && (currentBodyStatsTime < monthGoalIntervalStartTime)) {
                            monthStartedBodyStatsId = currentBodyStatsId;
                            monthWeightStarted = currentWeightStarted;
                            monthFatStarted = currentFatStarted;
                        }
                        // Each entry row is emitted one iteration late. When the next older row is
                        // read, the held newer entry is paired with that row as its baseline.
                        if(!skipSingleStatsCreation) {
                            if (!TextUtils.isEmpty(startedBodyStatsId)) {
                                BodyStatsItem trInt = new BodyStatsItem();
                                trInt.label = UIUtils.formatDate1(startedBodyStatsTime).toString();
                                trInt.bodyStatsId = startedBodyStatsId;
                                monthLabel = UIUtils.formatDate2(monthCompleatedBodyStatsTime).toString();
                                trInt.monthLabel = monthLabel;
                                trInt.compleated = true;
                                // The gap in milliseconds between this entry and the older one it
                                // is compared with; entries 7 days apart give 604800000.
                                trInt.bodyStatsTime = startedBodyStatsTime - currentBodyStatsTime;
                                // The held entry supplies the shown values and the current row is
                                // the control, so every difference reads as newer minus older.
                                trInt.stats = new StatsItem(UIUtils.parseComaSeparatedString(imagesStarted),
                                        startedBodyStatsTime, startedBodyStatsId, currentBodyStatsId, weightStarted, currentWeightStarted, fatStarted, currentFatStarted, null, 0);
                                List<BodyStatsFragment.Measurement> triIntList = new ArrayList();
                                trInt.bodyStatsList = triIntList;
                                // Fills the list only with measures whose value changed, but
                                // returns the held entry's full measurement count.
                                int measuresCount = getMeasurementDiffList(startedBodyStatsId, currentBodyStatsId, triIntList);
                                trInt.statsStatus = measuresCount+"/"+totalMeasures;
                                dataList.add(trInt);
                            }
                            // The current row becomes the held entry for the next pairing.
                            startedBodyStatsId = currentBodyStatsId;
                            startedBodyStatsTime = currentBodyStatsTime;
                            imagesStarted = currentBodyStatsImages;
                            weightStarted = currentWeightStarted;
                            fatStarted = currentFatStarted;
                        }
                        skipSingleStatsCreation = false;
                        // The current row's month start. If it is earlier than the window start,
                        // the window's month is complete.
                        long monthStartTime = getMonthStartTime(cursor.getLong(Query.BODY_STATS_DATE));
                        // A month closes when it has a newest entry and a baseline from before it.
                        // The next window runs from the closing row's month start up to the old
                        // window start, so months without entries fold into it. For example, with
                        // a March window and a closing row in January, the next window is 1
                        // January to 1 March.
                        if (!TextUtils.isEmpty(monthCompleatedBodyStatsId) && !TextUtils.isEmpty(monthStartedBodyStatsId) && monthStartTime<monthGoalIntervalStartTime) {
                            monthItem.label = UIUtils.formatDate2(monthCompleatedBodyStatsTime).toString();
                            monthItem.monthStartedTime = monthGoalIntervalStartTime;
                            monthItem.monthCompleatedTime = monthGoalIntervalEndTime;
                            // The month comparison sets the month's newest entry against the
                            // newest entry before that month.
                            monthItem.stats = new StatsItem(UIUtils.parseComaSeparatedString(imagesCompleated),
                                    monthCompleatedBodyStatsTime, monthCompleatedBodyStatsId, monthStartedBodyStatsId, weightCompleated, monthWeightStarted, fatCompleated, monthFatStarted, null, 0);

                            List<BodyStatsFragment.Measurement> triIntList = new ArrayList();
                            monthItem.bodyStatsList = triIntList;
                            getMeasurementDiffList(monthCompleatedBodyStatsId, monthStartedBodyStatsId, triIntList);
                            monthItem = new BodyStatsMonthItem();
                            dataList.add(monthItem);
                            monthGoalIntervalEndTime = monthGoalIntervalStartTime;
                            monthGoalIntervalStartTime = monthStartTime;
                            monthStartedBodyStatsId = null;
                            monthCompleatedBodyStatsId = null;
                            monthWeightStarted = 0;
                            monthFatStarted = 0;
                            monthCompleatedBodyStatsTime = 0;
                            imagesCompleated = null;
                            weightCompleated = 0;
                            fatCompleated = 0;
                            // process the same row again for the next month
                            skipSingleStatsCreation = true;
                            continue;
                        }

                        cursor.moveToNext();
                    }
                    // After the loop the held entry is the oldest one. It has no older row, so it
                    // gets no control values and a gap of 0, and its count comes from
                    // calculateMeasuresCount instead of a diff.
                    BodyStatsItem trInt = new BodyStatsItem();
                    trInt.label = UIUtils.formatDate1(startedBodyStatsTime).toString();
                    trInt.bodyStatsId = startedBodyStatsId;
                    trInt.monthLabel = UIUtils.formatDate2(monthCompleatedBodyStatsTime).toString();
                    trInt.compleated = true;
                    trInt.stats = new StatsItem(UIUtils.parseComaSeparatedString(imagesStarted),
                            startedBodyStatsTime, startedBodyStatsId, null, weightStarted, 0, fatStarted, 0, null, 0);
                    int measuresCount = calculateMeasuresCount(startedBodyStatsId);
                    trInt.statsStatus = measuresCount+"/"+totalMeasures;
                    dataList.add(trInt);
                    // The last open month has no entry before it, so its own oldest entry becomes
                    // the baseline. When that month has a single entry, the entry is compared with
                    // itself and no change shows.
                    if (!TextUtils.isEmpty(monthCompleatedBodyStatsId)) {
                        monthStartedBodyStatsId = startedBodyStatsId;
                        monthWeightStarted = weightStarted;
                        monthFatStarted = fatStarted;
                        monthItem.label = UIUtils.formatDate2(monthCompleatedBodyStatsTime).toString();
                        monthItem.monthStartedTime = monthGoalIntervalStartTime;
                        monthItem.monthCompleatedTime = monthGoalIntervalEndTime;
                        monthItem.stats = new StatsItem(UIUtils.parseComaSeparatedString(imagesCompleated),
                                monthCompleatedBodyStatsTime, monthCompleatedBodyStatsId, monthStartedBodyStatsId, weightCompleated, monthWeightStarted, fatCompleated, monthFatStarted, null, 0);

                        List<BodyStatsFragment.Measurement> triIntList = new ArrayList();
                        monthItem.bodyStatsList = triIntList;
                        getMeasurementDiffList(monthCompleatedBodyStatsId, monthStartedBodyStatsId, triIntList);
                    }
                    // Walks backwards from oldest to newest. Entry numbers start at 1 with the
                    // oldest entry of each month, and each month row receives the count of
                    // completed entries listed under it. For rows M1, A, B, M2, C this gives C=1,
                    // B=1, A=2, M2 "1" and M1 "2".
                    int i = dataList.size()-1;
                    int bodyStatsNumber = 0;
                    int monthBodyStatsCompleatedNumber = 0;
                    while(i>=0) {
                        Object obj = dataList.get(i);
                        if(obj instanceof BodyStatsItem) {
                            bodyStatsNumber++;
                            BodyStatsItem bi = (BodyStatsItem)obj;
                            bi.statsNumber = bodyStatsNumber;
                            if(bi.compleated)
                                monthBodyStatsCompleatedNumber++;
                        } else if(obj instanceof BodyStatsMonthItem) {
                            BodyStatsMonthItem mi = (BodyStatsMonthItem)obj;
                            mi.statsStatus = Integer.toString(monthBodyStatsCompleatedNumber);
                            monthBodyStatsCompleatedNumber = 0;
                            bodyStatsNumber = 0;
                        }
                        i--;
                    }

                }
            } catch (Exception ex) {
                // On any failure the rows built so far are still returned, and the finally block
                // closes the cursor either way.
                ex.printStackTrace();
            } finally {
                cursor.close();
            }

            return dataList;
        }

        /**
         * Counts all rows of the actual measures URI, with no filter.
         */
        private int calculateTotalMeasuresCount() {
            Context context = FitTrainer.getApplicationContextStatic();
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(TrainerContract.Measures.ACTUAL_MEASURES_CONTENT_URI,null,null,null,null);
            int totalMeasures = cursor.getCount();
            cursor.close();
            return totalMeasures;
        }

        /**
         * Counts the non-deleted measurements of one entry. It is used only for the oldest entry,
         * which has nothing to compare with.
         */
        private int calculateMeasuresCount(String bodyStatsId) {
            Context context = FitTrainer.getApplicationContextStatic();
            ContentResolver cr = context.getContentResolver();
            String[] projection = {
                    "measurement_id"
            };
            String selection = "measurement_deleted=0";
            Cursor cursor = cr.query(TrainerContract.BodyStats.buildBodyStatsMeasuresUri(bodyStatsId),projection,selection,null,null);
            int measuresCount = cursor.getCount();
            cursor.close();
            return measuresCount;
        }

        /**
         * Local midnight on the first day of the month. The result is the lower bound of the month
         * window.
         */
        private long getMonthStartTime(long time) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(time);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = 1;
            Calendar monthStartCal = new GregorianCalendar(year,month,day);
            return monthStartCal.getTimeInMillis();
        }

        /**
         * The same first-day rule is applied to the following month, e.g. 1 April 00:00 for any
         * time in March. December wraps to January of the next year, so it gives 1 January 00:00.
         */
        private long getMonthEndTime(long time) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(time);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = 1;
            if(month<11) {
                month++;
            } else {
                month = 0;
                year++;
            }
            Calendar monthStartCal = new GregorianCalendar(year,month,day);
            return monthStartCal.getTimeInMillis();
        }

        /**
         * Adds to triIntList each measurement of bodyStatsIdTo that matches a measurement of
         * bodyStatsIdFrom by measure and unit but has different value text, with the older value
         * as control. Returns the number of non-deleted measurements of bodyStatsIdTo, or 0 when
         * either id is empty. Additions follow the to cursor's measure_order_weight order.
         */
        private int getMeasurementDiffList(String bodyStatsIdTo,  String bodyStatsIdFrom, List<BodyStatsFragment.Measurement> triIntList) {
            int measuresCount = 0;
            Context context = FitTrainer.getApplicationContextStatic();
            ContentResolver cr = context.getContentResolver();
            if (TextUtils.isEmpty(bodyStatsIdTo) || TextUtils.isEmpty(bodyStatsIdFrom))
                return measuresCount;
            String[] projectionTo = {
                    "measurement_id",
                    "measurement_measure_id",
                    "measurement_unit_id",
                    "measurement_value",
                    "measure_name_localized",
                    "unit_name_localized"
            };
            String selection = "measurement_deleted=0";
            Cursor cursorTo = cr.query(TrainerContract.BodyStats.buildBodyStatsMeasuresUri(bodyStatsIdTo),projectionTo,selection,null,"measure_order_weight ASC");
            measuresCount = cursorTo.getCount();
            String[] projectionFrom = {
                    "measurement_measure_id",
                    "measurement_unit_id",
                    "measurement_value",
            };
            Cursor cursorFrom = cr.query(TrainerContract.BodyStats.buildBodyStatsMeasuresUri(bodyStatsIdFrom),projectionFrom,selection,null,"measure_order_weight ASC");
            if(cursorTo.moveToFirst()) {
                while(!cursorTo.isAfterLast()) {
                    // Column indexes follow projectionTo. The from cursor uses projectionFrom,
                    // where the measure id is column 0.
                    String measuresMeasureIdSt = cursorTo.getString(1);
                    String unitIdSt = cursorTo.getString(2);
                    // The from cursor is rewound for each to row, giving a nested scan. To rows
                    // without a measure id or unit id are skipped.
                    if(cursorFrom.moveToFirst() && !TextUtils.isEmpty(measuresMeasureIdSt) && !TextUtils.isEmpty(unitIdSt)) {
                        while(!cursorFrom.isAfterLast()) {
                            // Measure and unit must both match, so a value recorded in a different
                            // unit is never compared.
                            if(measuresMeasureIdSt.equals(cursorFrom.getString(0))&&unitIdSt.equals(cursorFrom.getString(1))) {
                                BodyStatsFragment.Measurement m = new BodyStatsFragment.Measurement(cursorTo.getString(0), measuresMeasureIdSt, unitIdSt,
                                        cursorTo.getString(3), cursorTo.getString(4), cursorTo.getString(5));
                                m.controlMeasureValue = cursorFrom.getString(2);
                                // Values are compared as text, so only a different string counts
                                // as a change.
                                if(!m.measureValue.equals(m.controlMeasureValue))
                                    triIntList.add(m);
                                // Only the first matching from row is used.
                                break;
                            }
                            cursorFrom.moveToNext();
                        }
                    }
                    cursorTo.moveToNext();
                }
            }
            cursorTo.close();
            cursorFrom.close();
            return measuresCount;
        }

        @Override
        protected void onPostExecute(List list) {
            // Data reaches the adapter only while the fragment is attached; the task field is
            // cleared in both cases.
            if (getActivity() != null) {
                mAdapter.setData(list);
            }
            mDataLoadTask = null;
            super.onPostExecute(list);
        }
    }

    /**
     * Builds the header summary by walking all non-deleted entries from oldest to newest. Weight
     * and fat go from the earliest positive value to the latest positive value, and each measure
     * keeps its first value as control and its latest value as current.
     */
    private class CalculateOverallResultsTask extends AsyncTask<String, String, BodyStatsItem> {
        @Override
        protected BodyStatsItem doInBackground(String... strings) {
            BodyStatsItem overalBodyStatsItem = new BodyStatsItem();
            Context context = FitTrainer.getApplicationContextStatic();
            ContentResolver cr = context.getContentResolver();
            String selection = "body_stats_deleted=0";
            Cursor cursor = cr.query(TrainerContract.BodyStats.CONTENT_URI, Query.PROJECTION, selection, null, "body_stats_date DESC");
            try {
                // The cursor is sorted newest first, so moving to the last row and then stepping
                // backwards visits the oldest entry first.
                if (cursor.moveToLast()) {
                    boolean imperialMeasurements = AccountUtils.isLbMassSet(context);
                    // The from time stays at the oldest date, while the to time ends at the newest
                    // date; together they give the whole span.
                    long bodyStatsTimeFrom = cursor.getLong(Query.BODY_STATS_DATE);
                    long bodyStatsTimeTo = bodyStatsTimeFrom;
                    while (!cursor.isBeforeFirst()) {
                        String bodyStatsId = cursor.getString(Query.BODY_STATS_ID);
                        float weight;
                        if (imperialMeasurements) {
                            weight = cursor.getFloat(Query.WEIGHT_IMPERIAL);
                        } else {
                            weight = cursor.getFloat(Query.WEIGHT_METRIC);
                        }
                        float fatPercentage = cursor.getFloat(Query.FAT_PERCENTAGE);
                        bodyStatsTimeTo = cursor.getLong(Query.BODY_STATS_DATE);
                        // The oldest entry fills both current and control. A later positive value
                        // replaces the current one, and also the control if that is still 0.
                        // Oldest-first weights 0, 82, 80 give control 82 and current 80.
                        if(overalBodyStatsItem.stats == null) {
                            overalBodyStatsItem.stats = new StatsItem(weight, weight, fatPercentage, fatPercentage);
                        } else {
                            if(weight>0) {
                                if(overalBodyStatsItem.stats.controlWeight==0)
                                    overalBodyStatsItem.stats.controlWeight = weight;
                                overalBodyStatsItem.stats.weight = weight;
                            }
                            if(fatPercentage>0) {
                                if(overalBodyStatsItem.stats.controlFatPercentage==0)
                                    overalBodyStatsItem.stats.controlFatPercentage = fatPercentage;
                                overalBodyStatsItem. stats.fatPercentage = fatPercentage;
                            }
                        }
                        //** BEGIN: Measurement loader**//
                        String[] projection = {
                                "measurement_id",
                                "measurement_measure_id",
                                "measurement_unit_id",
                                "measurement_value",
                                "measure_name_localized",
                                "unit_name_localized"
                        };
                        selection = "measurement_deleted=0";
                        Cursor measuresCursor = cr.query(TrainerContract.BodyStats.buildBodyStatsMeasuresUri(bodyStatsId), projection, selection, null, "measure_order_weight ASC");
                        if(measuresCursor.moveToFirst()) {
                            while(!measuresCursor.isAfterLast()) {
                                String measurementId = measuresCursor.getString(0);
                                String measureId = measuresCursor.getString(1);
                                String unitId = measuresCursor.getString(2);
                                String measureValue = measuresCursor.getString(3);
                                String measureNameSt = measuresCursor.getString(4);
                                String unitNameSt = measuresCursor.getString(5);
                                List<BodyStatsFragment.Measurement> triIntList = overalBodyStatsItem.bodyStatsList;
                                if(triIntList==null) {
                                    triIntList = new ArrayList();
                                    overalBodyStatsItem.bodyStatsList = triIntList;
                                }
                                // Rows missing any of the six values are ignored.
                                if(!TextUtils.isEmpty(measurementId) && !TextUtils.isEmpty(measureId) && !TextUtils.isEmpty(unitId) && !TextUtils.isEmpty(measureValue) && !TextUtils.isEmpty(measureNameSt) && !TextUtils.isEmpty(unitNameSt)) {
                                    boolean elementFound = false;
                                    // Measurements are merged across entries by measure id.
                                    for(BodyStatsFragment.Measurement m : triIntList) {
                                        if(measureId.equals(m.measureId)) {
                                            // On a unit change the control restarts from the new
                                            // value, so later differences stay within one unit.
                                            if(!unitId.equals(m.unitId)) {
                                                m.unitId = unitId;
                                                m.unitName = unitNameSt;
                                                m.controlMeasureValue = measureValue;
                                            }
                                            // The current value and measurement id always follow
                                            // the newest entry seen so far.
                                            m.measureValue = measureValue;
                                            m.measurementId = measurementId;
                                            elementFound = true;
                                        }
                                    }
                                    // A measure seen for the first time starts with equal current
                                    // and control values, so it shows no difference until a later
                                    // entry changes it.
                                    if(!elementFound) {
                                        BodyStatsFragment.Measurement m = new BodyStatsFragment.Measurement(measurementId, measureId, unitId, measureValue, measureNameSt, unitNameSt);
                                        m.controlMeasureValue = measureValue;
                                        triIntList.add(m);
                                    }
                                }
                                measuresCursor.moveToNext();
                            }
                        }
                        measuresCursor.close();
                        //** END: Measurement loader**//
                        cursor.moveToPrevious();
                    }
                    // The span between the oldest and newest entries in milliseconds; it is 0 when
                    // there is only one entry.
                    overalBodyStatsItem.bodyStatsTime = bodyStatsTimeTo-bodyStatsTimeFrom;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
            return overalBodyStatsItem;
        }

        @Override
        protected void onPostExecute(BodyStatsItem bodyStatsItem) {
            // Also skips the update while the fragment is being removed or is detached. The header
            // is always drawn with details open. With no entries, stats is null and
            // initBodyStatsView hides the stats block.
            if ((getActivity() != null) && !isRemoving() && !isDetached()) {
                mBodyStatsTopViewHolder.measurementsTimeFrameView.setText(getBodyStatsTotalTimeFrameDuration(bodyStatsItem.bodyStatsTime, getActivity()));
                initBodyStatsView(mBodyStatsTopViewHolder.bodyStatsViewHolder, bodyStatsItem.stats, bodyStatsItem.bodyStatsList, true, getActivity());
            }
            mCalculateOverallResultsTask = null;
            super.onPostExecute(bodyStatsItem);
        }

        /**
         * Splits a duration into 30-day months and leftover days, with the day count at least 1.
         * For example, 45 days gives 1 month and 15 days, and 0 ms gives 1 day with no month part.
         */
        public String getBodyStatsTotalTimeFrameDuration(long bodyStatsTime, Context ctx) {
            long bodyStatsTimeMonths = bodyStatsTime/(30L*24*3600*1000);
            long bodyStatsTimeDays = bodyStatsTime/(24*3600*1000)-bodyStatsTimeMonths*30;
            if(bodyStatsTimeDays<1) {
                bodyStatsTimeDays = 1;
            }
            String bodyStatsTimeSt = String.format(ctx.getResources().getQuantityString(R.plurals.an_days_number_literal, (int)bodyStatsTimeDays),(int)bodyStatsTimeDays);
            if(bodyStatsTimeMonths>0) {
                bodyStatsTimeSt = ((int)bodyStatsTimeMonths)+" "+ctx.getString(R.string.months_abbr)+" "+bodyStatsTimeSt;
            }
            return bodyStatsTimeSt;
        }
    }

    /**
     * One month group row. monthStartedTime and monthCompleatedTime are the window bounds that
     * bindView uses to pick a status. statsStatus holds the entry count written by the numbering
     * pass.
     */
    private static class BodyStatsMonthItem {
        public String label;
        public String statsStatus;
        public String statsProgress;
        public long monthStartedTime;
        public long monthCompleatedTime;
        public List<BodyStatsFragment.Measurement> bodyStatsList = new ArrayList<>();
        public StatsItem stats;
    }
    /**
     * One entry row, also used to carry the header summary. stats compares the entry with the next
     * older one. bodyStatsTime is the gap to that entry in milliseconds. statsNumber is the
     * entry's 1-based place in its month, counted from the oldest.
     */
    private static class BodyStatsItem {
        public String label;
        public String bodyStatsId;
        public String statsStatus;
        public String statsProgress;
        public boolean compleated;
        public List<BodyStatsFragment.Measurement> bodyStatsList = new ArrayList<>();
        int statsNumber;
        public long bodyStatsTime;
        public String monthLabel;
        public StatsItem stats;
    }

    private class BodyStatsListAdapter extends BaseAdapter {

        /**
         * Keys of the expanded sections: a month label, an entry's bodyStatsId for its detail
         * section, and bodyStatsId plus "?TOP?" for its top section. setData keeps the set, so
         * open sections stay open after a reload.
         */
        private Set<String> openedKeys = new HashSet();
        /**
         * Raw list of both row types, in display order.
         */
        private List mAdapterData = new ArrayList();
        /**
         * The application context, used for inflating rows and for reading colors while binding.
         */
        private final Context mContext;

        public BodyStatsListAdapter() {

            super();
            mContext = FitTrainer.getApplicationContextStatic();
        }

        /**
         * Replaces the whole list; null or empty input gives an empty list. showHideFab runs so
         * the add controls follow the current state.
         */
        public void setData(List data) {
            showHideFab();
            if ((data == null) || (data.size()==0)) {
                mAdapterData = new ArrayList();
                notifyDataSetChanged();
            } else {
                mAdapterData = data;
                notifyDataSetChanged();
                showHideFab();
            }
        }

        @Override
        public int getCount() {
            return mAdapterData.size();
        }

        @Override
        public Object getItem(int i) {
            return mAdapterData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids do not stay stable across reloads.
            return i;
        }

        @Override
        public int getViewTypeCount() {

            // Two view types matching getItemViewType, so a recycled view always carries the
            // holder type that bindView casts to.
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are never enabled, so the list reports no item clicks. Each row handles clicks
            // through listeners on its child views.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            return false;
        }

        @Override
        public int getItemViewType(int position) {

            return (mAdapterData.get(position) instanceof BodyStatsMonthItem)? 0:1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            // A view is inflated only when there is none to reuse. bindView runs on every call and
            // resets the text, visibility and listeners.
            if (convertView == null) {
                v = newView(mContext, mAdapterData.get(position), parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, mAdapterData.get(position));
            return v;
        }

        /**
         * Splits a gap into whole weeks and leftover days, with the day count raised to at least
         * 1. For example, 10 days gives 1 week and 3 days.
         */
        public String getBodyStatsTimeFrame(long bodyStatsTime, Context ctx) {
            long bodyStatsTimeWeeks = bodyStatsTime/(7*24*3600*1000);
            long bodyStatsTimeDays = bodyStatsTime/(24*3600*1000)- 7*bodyStatsTimeWeeks;
            if(bodyStatsTimeDays<1) {
                bodyStatsTimeDays = 1;
            }
            String bodyStatsTimeSt = String.format(ctx.getResources().getQuantityString(R.plurals.an_days_number_literal, (int)bodyStatsTimeDays),(int)bodyStatsTimeDays);
            if(bodyStatsTimeWeeks>0) {
                bodyStatsTimeSt = String.format(ctx.getResources().getQuantityString(R.plurals.ordinal_weeks, (int)bodyStatsTimeWeeks),(int)bodyStatsTimeWeeks)+" "+bodyStatsTimeSt;
            }
            return bodyStatsTimeSt;
        }

        /**
         * Inflates the month layout or the entry layout and stores a matching holder in the view
         * tag. Image views are cleared at creation. Entry rows also get the indicator,
         * top-section, time-frame and pick views.
         */
        private View newView(Context context, Object data, ViewGroup parent) {

            final LayoutInflater inflater = LayoutInflater.from(context);
            View v;
            if(data instanceof BodyStatsMonthItem) {
                v = inflater.inflate(R.layout.list_item_body_stats_month_view, parent, false);
                final BodyStatsMonthViewHolder holder = new BodyStatsMonthViewHolder();
                holder.nameView = (TextView)v.findViewById(R.id.month_name);
                BodyStatsViewHolder bodyStatsViewHolder = new BodyStatsViewHolder();
                bodyStatsViewHolder.imageView1 = (ImageView)v.findViewById(R.id.image1);
                bodyStatsViewHolder.imageView2 = (ImageView)v.findViewById(R.id.image2);
                bodyStatsViewHolder.imageView3 = (ImageView)v.findViewById(R.id.image3);
                bodyStatsViewHolder.imageView4 = (ImageView)v.findViewById(R.id.image4);
                bodyStatsViewHolder.imageView1.setImageDrawable(null);
                bodyStatsViewHolder.imageView2.setImageDrawable(null);
                bodyStatsViewHolder.imageView3.setImageDrawable(null);
                bodyStatsViewHolder.imageView4.setImageDrawable(null);
                bodyStatsViewHolder.weightTitleView = (TextView)v.findViewById(R.id.weight_title_text_view);
                bodyStatsViewHolder.weightTextView = (TextView)v.findViewById(R.id.weight_text_view);
                bodyStatsViewHolder.weightDiffView = (TextView)v.findViewById(R.id.weight_diff_text_view);
                bodyStatsViewHolder.fatTextView = (TextView)v.findViewById(R.id.fat_text_view);
                bodyStatsViewHolder.fatDiffView = (TextView)v.findViewById(R.id.fat_diff_text_view);
                bodyStatsViewHolder.imagesContainer = v.findViewById(R.id.images_container);
                bodyStatsViewHolder.additioanlImagesContainer = v.findViewById(R.id.additional_images_container);
                bodyStatsViewHolder.bodyStatsContainer = v.findViewById(R.id.body_stats_container);
                bodyStatsViewHolder.measurementsContainer = (LinearLayout)v.findViewById(R.id.stats_measurements_layout);
                bodyStatsViewHolder.showMeasurementsView = v.findViewById(R.id.graphs_view_frame);
                holder.bodyStatsViewHolder = bodyStatsViewHolder;
                holder.moreButtonView = v.findViewById(R.id.more_button);
                holder.moreContainerView = v.findViewById(R.id.more_container);
                holder.moreButtonContainer = v.findViewById(R.id.more_button_container);
                holder.lessButton = v.findViewById(R.id.less_button);
                holder.rootFrame = v.findViewById(R.id.item_root_frame);
                holder.statusView = (TextView)v.findViewById(R.id.bodystats_status);
                holder.measurementsStatusView = (TextView)v.findViewById(R.id.bodystats_measurements_status);
                holder.progressView = (TextView)v.findViewById(R.id.bodystats_progress);
                v.setTag(holder);
            } else {
                v = inflater.inflate(R.layout.list_item_body_stats_view, parent, false);
                final BodyStatsItemViewHolder holder = new BodyStatsItemViewHolder();
                holder.nameView = (TextView)v.findViewById(R.id.item_name);
                BodyStatsViewHolder bodyStatsViewHolder = new BodyStatsViewHolder();
                bodyStatsViewHolder.imageView1 = (ImageView)v.findViewById(R.id.image1);
                bodyStatsViewHolder.imageView2 = (ImageView)v.findViewById(R.id.image2);
                bodyStatsViewHolder.imageView3 = (ImageView)v.findViewById(R.id.image3);
                bodyStatsViewHolder.imageView4 = (ImageView)v.findViewById(R.id.image4);
                bodyStatsViewHolder.imageView1.setImageDrawable(null);
                bodyStatsViewHolder.imageView2.setImageDrawable(null);
                bodyStatsViewHolder.imageView3.setImageDrawable(null);
                bodyStatsViewHolder.imageView4.setImageDrawable(null);
                bodyStatsViewHolder.weightTitleView = (TextView)v.findViewById(R.id.weight_title_text_view);
                bodyStatsViewHolder.weightTextView = (TextView)v.findViewById(R.id.weight_text_view);
                bodyStatsViewHolder.weightDiffView = (TextView)v.findViewById(R.id.weight_diff_text_view);
                bodyStatsViewHolder.fatTextView = (TextView)v.findViewById(R.id.fat_text_view);
                bodyStatsViewHolder.fatDiffView = (TextView)v.findViewById(R.id.fat_diff_text_view);
                bodyStatsViewHolder.imagesContainer = v.findViewById(R.id.images_container);
                bodyStatsViewHolder.additioanlImagesContainer = v.findViewById(R.id.additional_images_container);
                bodyStatsViewHolder.bodyStatsContainer = v.findViewById(R.id.body_stats_container);
                bodyStatsViewHolder.measurementsContainer = (LinearLayout)v.findViewById(R.id.stats_measurements_layout);
                bodyStatsViewHolder.showMeasurementsView = v.findViewById(R.id.graphs_view_frame);
                holder.bodyStatsViewHolder = bodyStatsViewHolder;
                holder.textIndicatorView = (TextView)v.findViewById(R.id.indicator_text_view);
                holder.colorIndicatorView = (ImageView)v.findViewById(R.id.indicator_view);
                holder.colorIndicatorButton = v.findViewById(R.id.indicator_button);
                holder.moreButtonView = v.findViewById(R.id.more_button);
                holder.moreContainerView = v.findViewById(R.id.more_container);
                holder.moreButtonContainer = v.findViewById(R.id.more_button_container);
                holder.lessButton = v.findViewById(R.id.less_button);
                holder.rootFrame = v.findViewById(R.id.item_root_frame);
                holder.topMoreButtonView = (ImageView)v.findViewById(R.id.top_more_button);
                holder.topMoreButtonContainerView = v.findViewById(R.id.top_more_button_container);
                holder.topMoreContainerView = v.findViewById(R.id.top_more_container);
                holder.measurementsTimeFrameView = (TextView)v.findViewById(R.id.measurements_time_frame);
                holder.statusView = (TextView)v.findViewById(R.id.bodystats_status);
                holder.measurementsStatusView = (TextView)v.findViewById(R.id.bodystats_measurements_status);
                holder.progressView = (TextView)v.findViewById(R.id.bodystats_progress);
                holder.pickBodyStatsView = v.findViewById(R.id.pick_body_stats_button);
                v.setTag(holder);
            }
            return v;
        }

        private void bindView(View v, Context context, Object data) {
            if(data instanceof BodyStatsMonthItem) {
                BodyStatsMonthItem item = (BodyStatsMonthItem)data;
                final BodyStatsMonthViewHolder holder = (BodyStatsMonthViewHolder) v.getTag();
                holder.nameView.setText(item.label);
                // The status compares the current time with the window. Strictly inside the window
                // means in progress, past the end means completed, and anything else is pending. A
                // March window viewed on 10 March shows in progress.
                long nowTime = new Date().getTime();
                if((nowTime < item.monthCompleatedTime)&&(nowTime > item.monthStartedTime)) {
                    holder.statusView.setText(R.string.bodystats_status_in_progress);
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.teal_color));
                } else if(nowTime > item.monthCompleatedTime) {
                    holder.statusView.setText(R.string.bodystats_status_completed);
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.text_green_color));
                } else {
                    holder.statusView.setText(R.string.bodystats_status_pending);
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.brown_color));
                }
                holder.measurementsStatusView.setText(item.statsStatus);
                holder.progressView.setText(item.statsProgress+"%");
                // Expansion is keyed by label, so month rows with the same label share one open
                // state.
                final boolean detailOpened = openedKeys.contains(item.label);

                // Listeners are set again on every bind because rows are reused for other items.
                holder.moreButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openedKeys.add(item.label);
                        notifyDataSetChanged();
                    }
                });
                holder.lessButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openedKeys.remove(item.label);
                        notifyDataSetChanged();
                    }
                });

                if(detailOpened) {
                    holder.moreContainerView.setVisibility(View.VISIBLE);
                    holder.moreButtonContainer.setVisibility(View.GONE);
                } else {
                    holder.moreContainerView.setVisibility(View.GONE);
                    holder.moreButtonContainer.setVisibility(View.VISIBLE);
                }

                // Images and measurement rows are drawn only while the row is expanded.
                initBodyStatsView(holder.bodyStatsViewHolder, item.stats, item.bodyStatsList, detailOpened, getActivity());
            } else {
                final BodyStatsItem item = (BodyStatsItem)data;
                final BodyStatsItemViewHolder holder = (BodyStatsItemViewHolder) v.getTag();
                holder.nameView.setText(item.label);
                if(item.compleated) {
                    holder.statusView.setText(R.string.bodystats_status_completed);
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.text_green_color));
                } else {
                    holder.statusView.setText(R.string.bodystats_status_pending);
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.brown_color));
                }
                holder.measurementsStatusView.setText(item.statsStatus);
                holder.progressView.setText(item.statsProgress+"%");
                // Entry rows have two nested sections: a top section toggled by the arrow, and
                // inside it a detail section toggled by more and less.
                final String topDetailKey = item.bodyStatsId+"?TOP?";
                boolean topDetailOpened = openedKeys.contains(topDetailKey);
                // The arrow's listener removes or adds the key according to the state read at bind
                // time, and each click redraws the list through notifyDataSetChanged.
                if(topDetailOpened) {
                    holder.topMoreButtonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openedKeys.remove(topDetailKey);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    holder.topMoreButtonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openedKeys.add(topDetailKey);
                            notifyDataSetChanged();
                        }
                    });
                }
                if(topDetailOpened){
                    holder.topMoreContainerView.setVisibility(View.VISIBLE);
                    holder.topMoreButtonView.setImageResource(R.drawable.arrow_down);
                    final boolean detailOpened = openedKeys.contains(item.bodyStatsId);

                    holder.moreButtonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openedKeys.add(item.bodyStatsId);
                            notifyDataSetChanged();
                        }
                    });
                    holder.lessButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openedKeys.remove(item.bodyStatsId);
                            notifyDataSetChanged();
                        }
                    });

                    if(detailOpened) {
                        holder.moreContainerView.setVisibility(View.VISIBLE);
                        holder.moreButtonContainer.setVisibility(View.GONE);
                    } else {
                        holder.moreContainerView.setVisibility(View.GONE);
                        holder.moreButtonContainer.setVisibility(View.VISIBLE);
                    }

                    // The stats are drawn only while the top section is open.
                    initBodyStatsView(holder.bodyStatsViewHolder, item.stats, item.bodyStatsList, detailOpened, getActivity());
                } else {
                    holder.topMoreContainerView.setVisibility(View.GONE);
                    holder.topMoreButtonView.setImageResource(R.drawable.arrow_right);
                }

                // The oldest entry has a gap of 0 and shows a dash.
                if(item.bodyStatsTime>0) {
                    holder.measurementsTimeFrameView.setText(getBodyStatsTimeFrame(item.bodyStatsTime, getActivity()));
                } else {
                    holder.measurementsTimeFrameView.setText("-");
                }

                // In pick mode the button returns the entry's measures URI to the caller as
                // RESULT_OK and closes the host, and the name no longer opens the entry.
                if(isBodyStatsPickMode()) {
                    holder.pickBodyStatsView.setVisibility(View.VISIBLE);
                    holder.pickBodyStatsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setData(TrainerContract.BodyStats.buildBodyStatsMeasuresUri(item.bodyStatsId));
                            getActivity().setResult(Activity.RESULT_OK,intent);
                            getActivity().finish();
                        }
                    });
                    holder.nameView.setOnClickListener(null);
                } else {
                    holder.pickBodyStatsView.setVisibility(View.GONE);
                    // Outside pick mode, the name opens the entry's measures view. The older
                    // entry's id is added as an extra when there is one.
                    holder.nameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri bodyStatsUri = TrainerContract.BodyStats.buildBodyStatsMeasuresUri(item.bodyStatsId);
                            Intent intent = new Intent(Intent.ACTION_VIEW,bodyStatsUri);
                            if(item.stats != null && !TextUtils.isEmpty(item.stats.controlBodyStatsId)) {
                                intent.putExtra("com.aldevia.extra.EXTRA_CONTROL_BODY_STATS_ID", item.stats.controlBodyStatsId);
                            }
                            startActivity(intent);
                        }
                    });
                }

                // The selected row shows a done mark, and its click ends the action mode. Other
                // rows show their number, green when completed and grey otherwise, and a click on
                // their indicator starts a selection.
                if(!(mLongClickedItemData == null) && !(mActionMode == null) && mLongClickedItemData.get(0,"").equals(item.bodyStatsId)) {
                    holder.colorIndicatorView.setVisibility(View.VISIBLE);
                    holder.colorIndicatorView.setBackgroundResource(R.drawable.indicator_view_selected_bg);
                    holder.colorIndicatorView.setImageResource(R.drawable.ic_action_done);
                    holder.colorIndicatorButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mActionMode != null)
                                mActionMode.finish();
                        }
                    });
                    holder.rootFrame.setBackgroundResource(R.color.list_item_activated_background);
                } else {
                    holder.colorIndicatorView.setVisibility(View.GONE);
                    holder.textIndicatorView.setText(Integer.toString(item.statsNumber));
                    if(item.compleated) {
                        holder.textIndicatorView.setBackgroundResource(R.drawable.indicator_text_view_bg_green);
                    }
                    else {
                        holder.textIndicatorView.setBackgroundResource(R.drawable.indicator_text_view_bg_grey);
                    }
                    holder.rootFrame.setBackgroundResource(android.R.color.white);
                    holder.colorIndicatorButton.setOnClickListener(new BodyStatsEditModeOptionsClickListener(item));
                }
                // A long press on any entry row starts a selection on that entry.
                holder.rootFrame.setOnLongClickListener(new BodyStatsEditModeOptionsClickListener(item));

            }
        }

        /**
         * Starts the selection mode for one entry on a click or a long click. The long click
         * returns true, which consumes the event.
         */
        private class BodyStatsEditModeOptionsClickListener implements View.OnClickListener, View.OnLongClickListener {
            private BodyStatsItem statsItem;

            public BodyStatsEditModeOptionsClickListener(BodyStatsItem item) {

                statsItem = item;
            }

            @Override
            public boolean onLongClick(View view) {

                doAction(view);
                return true;
            }

            @Override
            public void onClick(View view) {

                doAction(view);
            }

            private void doAction(View view) {

                // A new array replaces any earlier selection, so only one entry is selected at a
                // time.
                mLongClickedItemData = new SparseArray<>();
                mLongClickedItemData.put(0, statsItem.bodyStatsId);
                // This cast requires the host to be an ActionBarActivity.
                mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(new StatsActionModeCallback());
                mActionMode.setTitle(getString(R.string.cab_selection_started));
                mAdapter.notifyDataSetChanged(); // update UI to reflect a selection
            }
        }

        private class BodyStatsMonthViewHolder {
            public TextView nameView;
            public TextView statusView;
            public TextView progressView;
            public TextView measurementsStatusView;
            public View moreButtonView;
            public View moreContainerView;
            public View moreButtonContainer;
            public View lessButton;
            public View rootFrame;
            public BodyStatsViewHolder bodyStatsViewHolder;
        }

        private class BodyStatsItemViewHolder {
            public TextView nameView;
            public TextView statusView;
            public TextView progressView;
            public TextView measurementsStatusView;
            public TextView measurementsTimeFrameView;
            public View moreButtonView;
            public View moreContainerView;
            public View topMoreContainerView;
            public View moreButtonContainer;
            public View topMoreButtonContainerView;
            public View lessButton;
            public View rootFrame;
            public TextView textIndicatorView;
            public ImageView colorIndicatorView;
            public View colorIndicatorButton;
            public ImageView topMoreButtonView;
            public BodyStatsViewHolder bodyStatsViewHolder;
            public View pickBodyStatsView;
        }
    }

    /**
     * Callbacks of the selection mode. Its only action marks the selected entry deleted through
     * DeletionHelper.
     */
    private class StatsActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            // Entering the mode moves the add action from the floating button to the menu.
            actionMode.getMenuInflater().inflate(R.menu.cab_edit_bodyparts, menu);
            hideFab();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returns false because the menu does not change after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            boolean handled = false;
            switch (menuItem.getItemId()) {
                case R.id.action_delete:
                    // The id comes from the selection stored when the mode started.
                    String bodyStatsId = mLongClickedItemData.get(0);
                    if(bodyStatsId != null) {
                        // The callback marks the entry deleted instead of removing the row, and
                        // stamps the update time. The list reloads when the provider reports the
                        // change to the observer.
                        DeletionHelper helper = new DeletionHelper(new DeletedCallback() {
                            @Override
                            public void onDeleted(String statsId) {
                                ContentValues values = new ContentValues();
                                values.put("body_stats_deleted", true);
                                values.put("body_stats_last_update_time", new Date().getTime());
                                // AsyncQueryHandler is abstract, so an empty subclass is created
                                // here. It overrides no completion method, and the update runs off
                                // the main thread.
                                AsyncQueryHandler queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                                };
                                queryHandler.startUpdate(
                                        -1,
                                        null,
                                        TrainerContract.BodyStats.CONTENT_URI,
                                        values,
                                        "body_stats_id=?",
                                        new String[]{statsId}
                                );
                            }
                        });
                        helper.prepareToDelete(
                                bodyStatsId,
                                R.string.alert_hide_body_stats_message,
                                TrainerContract.BodyStats.CONTENT_URI,
                                "body_stats_id",
                                "body_stats_deleted",
                                "body_stats_last_update_time",
                                null,
                                null);
                    }
                    // The mode ends right after prepareToDelete returns, whatever the helper does
                    // next.
                    handled = true;
                    // done with this contextual actionmode, continue normal workflow
                    mActionMode.finish();
                    break;
                default:
                    LogUtils.LOGW(TAG, "Unknown action taken");
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // cleanup
            mActionMode = null;
            // mActionMode is cleared first, so this redraw drops the selection mark and
            // showHideFab can bring the button back.
            mAdapter.notifyDataSetChanged(); // update UI
            showHideFab();
        }
    }

    /**
     * Fills one stats block shared by the list header, month rows and entry rows. A null item
     * hides the block. The date title, images and show-measurements link are set only where the
     * holder has those views. Images and measurement rows are drawn only when detailOpened is
     * true, while weight and fat are always drawn.
     */
    public static void initBodyStatsView(BodyStatsViewHolder bodyStatsViewHolder, final StatsItem item, List<BodyStatsFragment.Measurement> bodyStatsList, boolean detailOpened, final Context ctx) {

        // Images are cleared first so that a reused row drops the photos of the entry it showed
        // before.
        if(bodyStatsViewHolder.imagesContainer != null) {
            bodyStatsViewHolder.imageView1.setImageDrawable(null);
            bodyStatsViewHolder.imageView2.setImageDrawable(null);
            bodyStatsViewHolder.imageView3.setImageDrawable(null);
            bodyStatsViewHolder.imageView4.setImageDrawable(null);
        }
        if(item == null) {
            bodyStatsViewHolder.bodyStatsContainer.setVisibility(View.GONE);
        } else {
            bodyStatsViewHolder.bodyStatsContainer.setVisibility(View.VISIBLE);
            // The date is shown as day and full month name, such as 05 March.
            String bodyStatsDateSt = String.format(ctx.getString(R.string.body_stats_date_item_title),DateFormat.format("dd MMMM", item.statsDate).toString());
            if(bodyStatsViewHolder.bodyStatsDateView != null)
                bodyStatsViewHolder.bodyStatsDateView.setText(bodyStatsDateSt);
            if (detailOpened) {
                if(bodyStatsViewHolder.imagesContainer != null) {
                    if (item.images != null && item.images.size() > 0) {

                        // After layout, the heights of all four image views are set to the first
                        // image's width, making them square. The listener removes itself on its
                        // first call.
                        bodyStatsViewHolder.imageView1.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                UIUtils.removeOnGlobalLayoutListener(bodyStatsViewHolder.imageView1,this);
                                int width = bodyStatsViewHolder.imageView1.getWidth();
                                bodyStatsViewHolder.imageView1.getLayoutParams().height = width;
                                bodyStatsViewHolder.imageView2.getLayoutParams().height = width;
                                bodyStatsViewHolder.imageView3.getLayoutParams().height = width;
                                bodyStatsViewHolder.imageView4.getLayoutParams().height = width;
                            }
                        });
                        bodyStatsViewHolder.imagesContainer.setVisibility(View.VISIBLE);
                        // Up to four images load asynchronously. The container for the third and
                        // fourth is shown only when there are more than two.
                        new UIUtils.ApplyBitmapTask(ctx, bodyStatsViewHolder.imageView1, true).execute(Uri.parse(item.images.get(0)));
                        if (item.images.size() > 1) {
                            new UIUtils.ApplyBitmapTask(ctx, bodyStatsViewHolder.imageView2, true).execute(Uri.parse(item.images.get(1)));
                        }
                        if (item.images.size() > 2) {
                            bodyStatsViewHolder.additioanlImagesContainer.setVisibility(View.VISIBLE);
                            new UIUtils.ApplyBitmapTask(ctx, bodyStatsViewHolder.imageView3, true).execute(Uri.parse(item.images.get(2)));
                        } else {
                            bodyStatsViewHolder.additioanlImagesContainer.setVisibility(View.GONE);
                        }
                        if (item.images.size() > 3) {
                            new UIUtils.ApplyBitmapTask(ctx, bodyStatsViewHolder.imageView4, true).execute(Uri.parse(item.images.get(3)));
                        }
                    } else {
                        bodyStatsViewHolder.imagesContainer.setVisibility(View.GONE);
                    }
                }
                //** BEGIN: MEASUREMENTS**//
                if((bodyStatsList != null) && (bodyStatsList.size()>0)) {
                    bodyStatsViewHolder.measurementsContainer.setVisibility(View.VISIBLE);
                    bodyStatsViewHolder.measurementsContainer.removeAllViews();
                    final LayoutInflater li = LayoutInflater.from(ctx);
                    for (BodyStatsFragment.Measurement m : bodyStatsList) {
                        float measureValue = 0f;
                        float measureControlValue = 0f;
                        // A value that does not parse as a number leaves that measurement out
                        // without raising an error.
                        try {
                            if(!TextUtils.isEmpty(m.measureValue))
                                measureValue = Float.parseFloat(m.measureValue);
                            if(!TextUtils.isEmpty(m.controlMeasureValue))
                                measureControlValue = Float.parseFloat(m.controlMeasureValue);
                            if(measureValue > 0) {
                                 View measureView = li.inflate(R.layout.list_item_stats_measurement_value_view, null, false);
                                 TextView measureTitleView = (TextView) measureView.findViewById(R.id.stats_measurement_title_text_view);
                                 TextView measureTextView = (TextView) measureView.findViewById(R.id.stats_measurement_text_view);
                                 TextView measureDiffView = (TextView) measureView.findViewById(R.id.stats_measurement_diff_text_view);
                                 String measureTitleSt = m.measureName+":";
                                 String measureTextSt = m.measureValue+" "+m.unitName;
                                 measureTitleView.setText(measureTitleSt);
                                 measureTextView.setText(measureTextSt);
                                 // The difference is shown only when the control is positive and
                                 // differs from the value. It is red when the change is more than
                                 // 2 units in either direction and green otherwise; 92.0 against
                                 // 89.5 gives +2.5 in red.
                                 if((measureControlValue>0) && (measureControlValue != measureValue)) {
                                     measureDiffView.setVisibility(View.VISIBLE);
                                     float measureDiff = (measureValue - measureControlValue);
                                     if(measureDiff>0f) {
                                         // Rounded to the nearest tenth, so a difference of
                                         // 2.2000008 shows as +2.2 and -1.26 as -1.3.
                                         measureDiffView.setText("+" + Float.toString(new BigDecimal(measureDiff).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " " + m.unitName);
                                     } else {
                                         measureDiffView.setText(Float.toString(new BigDecimal(measureDiff).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " " + m.unitName);
                                     }
                                     if(measureControlValue == measureValue) {
                                         measureDiffView.setTextColor(ctx.getResources().getColorStateList(R.color.text_grey_color));
                                     }
                                     else if(Math.abs(measureDiff)>2f) {
                                         measureDiffView.setTextColor(ctx.getResources().getColorStateList(R.color.text_red_color));
                                     } else {
                                         measureDiffView.setTextColor(ctx.getResources().getColorStateList(R.color.text_green_color));
                                     }
                                 } else {
                                     measureDiffView.setVisibility(View.INVISIBLE);
                                 }
                                 bodyStatsViewHolder.measurementsContainer.addView(measureView);
                            }
                        } catch (NumberFormatException ex) {
                            ;
                        }
                    }
                } else {
                    bodyStatsViewHolder.measurementsContainer.setVisibility(View.GONE);
                }
                //** END: MEASUREMENTS**//
            }

            String weightUnitSt;
            // The unit label follows the current preference, not the data source.
            if(AccountUtils.isLbMassSet(ctx)) {
                weightUnitSt = ctx.getString(R.string.unit_lb);
            } else {
                weightUnitSt = ctx.getString(R.string.unit_kg);
            }
            bodyStatsViewHolder.weightTitleView.setText(String.format(ctx.getString(R.string.weight_fat_column_header),weightUnitSt));
            if(item.weight > 0) {
                // A BigDecimal built from a float keeps the float's exact binary value before
                // rounding half up to one decimal. 80.25 is exact in binary, so it shows as 80.3.
                bodyStatsViewHolder.weightTextView.setText(Float.toString(new BigDecimal(item.weight).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " " + weightUnitSt);
                if(item.controlWeight > 0 && item.controlWeight != item.weight) {
                    bodyStatsViewHolder.weightDiffView.setVisibility(View.VISIBLE);
                    float weightDiff = (item.weight - item.controlWeight);
                    if(weightDiff>0f) {
                        bodyStatsViewHolder.weightDiffView.setText("+" + Float.toString(new BigDecimal(weightDiff).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " " + weightUnitSt);
                    } else {
                        bodyStatsViewHolder.weightDiffView.setText(Float.toString(new BigDecimal(weightDiff).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " " + weightUnitSt);
                    }
                    // When both fat readings exist and differ, the weight change is colored by
                    // lean mass, which is weight times (100 - fat) / 100. 80 at 20% gives 64 and a
                    // control of 82 at 25% gives 61.5, so a loss of 2 shows green because lean
                    // mass rose.
                    if(item.controlFatPercentage>0 && item.controlFatPercentage != item.fatPercentage) {
                        // compare lean body mass
                        float fmWeight = (item.weight *(100 - item.fatPercentage) / 100);
                        float controlFmWeight = (item.controlWeight *(100 - item.controlFatPercentage) / 100);
                        if(fmWeight < controlFmWeight) {
                            bodyStatsViewHolder.weightDiffView.setTextColor(ctx.getResources().getColorStateList(R.color.text_red_color));
                        }  else {
                            bodyStatsViewHolder.weightDiffView.setTextColor(ctx.getResources().getColorStateList(R.color.text_green_color));
                        }
                    } else {
                        // Without a usable fat comparison, the weight change is grey.
                        bodyStatsViewHolder.weightDiffView.setTextColor(ctx.getResources().getColorStateList(R.color.text_grey_color));
                    }
                } else {
                    bodyStatsViewHolder.weightDiffView.setVisibility(View.GONE);
                }
            } else {
                bodyStatsViewHolder.weightTextView.setText("-");
                bodyStatsViewHolder.weightDiffView.setVisibility(View.GONE);

            }

            // A rise in fat is red and a fall is green, with the same one-decimal rounding as the
            // weight.
            if(item.fatPercentage > 0) {
                bodyStatsViewHolder.fatTextView.setText(Float.toString(new BigDecimal(item.fatPercentage).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " %");
                if(item.controlFatPercentage > 0 && item.controlFatPercentage != item.fatPercentage) {
                    bodyStatsViewHolder.fatDiffView.setVisibility(View.VISIBLE);
                    float fatDiff = (item.fatPercentage-item.controlFatPercentage);
                    if(fatDiff>0f) {
                        bodyStatsViewHolder.fatDiffView.setText("+" + Float.toString(new BigDecimal(fatDiff).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " %");
                        bodyStatsViewHolder.fatDiffView.setTextColor(ctx.getResources().getColorStateList(R.color.text_red_color));
                    } else {
                        bodyStatsViewHolder.fatDiffView.setText(Float.toString(new BigDecimal(fatDiff).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " %");
                        bodyStatsViewHolder.fatDiffView.setTextColor(ctx.getResources().getColorStateList(R.color.text_green_color));
                    }
                } else {
                    bodyStatsViewHolder.fatDiffView.setVisibility(View.GONE);
                }
            } else {
                bodyStatsViewHolder.fatTextView.setText("-");
                bodyStatsViewHolder.fatDiffView.setVisibility(View.GONE);
            }

            // Not set in the header holder. In list rows it opens the measures view of
            // item.bodyStatsId, passing its control id as an extra even when that id is null.
            if(bodyStatsViewHolder.showMeasurementsView != null) {
                bodyStatsViewHolder.showMeasurementsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri bodyStatsUri = TrainerContract.BodyStats.buildBodyStatsMeasuresUri(item.bodyStatsId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, bodyStatsUri);
                        intent.putExtra("com.aldevia.extra.EXTRA_CONTROL_BODY_STATS_ID", item.controlBodyStatsId);
                        ctx.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Views of the list header, looked up once in generateLayout.
     */
    private class BodyStatsTopViewHolder {
        public BodyStatsViewHolder bodyStatsViewHolder;
        public TextView measurementsTimeFrameView;
        public View moreButtonView;
        public View moreContainerView;
        public View moreButtonContainer;
        public View lessButton;
    }

    /**
     * View references for one stats block. Any field can be null when a layout has no such view;
     * initBodyStatsView checks the date view, the images container and the show-measurements view
     * before using them.
     */
    public static class BodyStatsViewHolder {
        public TextView bodyStatsDateView;
        public TextView weightTitleView;
        public TextView weightTextView;
        public TextView weightDiffView;
        public TextView fatTextView;
        public TextView fatDiffView;
        public View bodyStatsContainer;
        public View imagesContainer;
        public ImageView imageView1;
        public ImageView imageView2;
        public ImageView imageView3;
        public ImageView imageView4;
        public LinearLayout measurementsContainer;
        public View showMeasurementsView;
        public View additioanlImagesContainer;
    }

    /**
     * Values for one comparison: the current entry's weight, fat, date and images against the
     * control entry's values. A control of 0 means no difference is drawn for that value.
     */
    public static class StatsItem {
        public List<String> images;
        public long statsDate;
        public String bodyStatsId;
        public String controlBodyStatsId;
        public float weight;
        public float controlWeight;
        public float fatPercentage;
        public float controlFatPercentage;
        public String cycleId;
        public int rating;

        public StatsItem(List<String> images, long statsDate, String bodyStatsId, String controlBodyStatsId, float weight, float controlWeight, float fatPercentage, float controlFatPercentage, String cycleId, int rating) {
            this.images = images;
            this.statsDate = statsDate;
            this.bodyStatsId = bodyStatsId;
            this.controlBodyStatsId = controlBodyStatsId;
            this.weight = weight;
            this.controlWeight = controlWeight;
            this.fatPercentage = fatPercentage;
            this.controlFatPercentage = controlFatPercentage;
            this.cycleId = cycleId;
            this.rating = rating;
        }

        /**
         * Used for the header summary. Images, date and ids stay unset, so the list stays null and
         * the numbers keep their zero and null defaults.
         */
        public StatsItem(float weight, float controlWeight, float fatPercentage, float controlFatPercentage) {
            this.weight = weight;
            this.controlWeight = controlWeight;
            this.fatPercentage = fatPercentage;
            this.controlFatPercentage = controlFatPercentage;
        }
    }

}
