/*
 * Plots the stored results of the selected exercises as a time chart, with one line per exercise.
 * Exercise ids come from the fragment arguments in onCreate, onActivityCreated starts loader 0,
 * and onCreateLoader queries the Stats URI for rows with those ids. onLoadFinished walks the
 * cursor twice from the oldest row to the newest: the first pass finds result improvements per
 * exercise, and the second builds one TimeSeries per exercise. It then puts a newly built chart
 * view in place of the old one inside the same parent. While the fragment is resumed, mObserver
 * watches the Exercises and Stats URIs and forces loader 0 to reload.
 */
package com.aldevia.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aldevia.provider.TrainerContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class StatsChartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Exercise ids bound, in set iteration order, to the placeholders of the loader's IN clause.
     */
    private Set<String> mSelectedExercises = new HashSet<String>();
    /**
     * Latest improvement per exercise id, rebuilt on each load; a series shows its point values
     * only if its exercise has an entry here.
     */
    private Map<String, RecordData> mRecords = new HashMap<String, RecordData>();

    private GraphicalView mChartView;
    /**
     * The dataset and renderer are empty until the first load, and onLoadFinished replaces both
     * with new objects rather than filling these ones.
     */
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

    /**
     * Series palettes for the default and the grey background; getColor cycles through the one
     * matching the background by series index.
     */
    private int[] mColors = {0xff00ff00, 0xffff0000, 0xffffff00, 0xff0000ff, 0xff00ffff};
    private int[] mColorsGreyBack = {0xff444444, 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff000000};

    /**
     * Stores the ids and the background option as fragment arguments, so they survive re-creation;
     * onCreate and onLoadFinished read them back.
     */
    public static StatsChartFragment newInstance(ArrayList<String> selectedExercises, String backgroudColor) {

        final Bundle args = new Bundle();
        args.putStringArrayList("SELECTED_EXERCISES", selectedExercises);
        args.putString("com.aldevia.extra.EXTRA_CHART_BACKGROUND_COLOR", backgroudColor);

        StatsChartFragment mStatChartFragment = new StatsChartFragment();

        mStatChartFragment.setArguments(args);

        return mStatChartFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mSelectedExercises = new HashSet<String>(intent.getStringArrayListExtra("SELECTED_EXERCISES"));

        // These settings reach only the initial renderer, because onLoadFinished builds a new
        // renderer and sets the zoom buttons on it again.
        mRenderer.setZoomButtonsVisible(true);
        mRenderer.setShowGrid(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty line chart serves as the initial view; onLoadFinished needs it attached so it
        // can find the parent to swap the time chart into.
        mChartView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mRenderer.setClickEnabled(true);
        mRenderer.setSelectableBuffer(10);

        return mChartView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the loader for the stats of the selected exercises.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observe the relevant content URIs and refresh the chart when they change.
        getActivity().getContentResolver().registerContentObserver(TrainerContract.Exercises.CONTENT_URI,
                true, mObserver);
        getActivity().getContentResolver().registerContentObserver(TrainerContract.Stats.CONTENT_URI,
                true, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    private interface Query {
        String[] PROJECTION = {
                "_id",
                "for_exercise_id",
                "best_results",
                "stats_date",
                "exercise_name_localized",
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Builds one placeholder per id, so three ids give for_exercise_id in (?,?,?), with the
        // ids passed as arguments in set iteration order.
        final String[] args = new String[mSelectedExercises.size()];
        String exercisesStr = "";
        if (mSelectedExercises.size() > 0) {
            exercisesStr = "?";
            for (int i = 1; i < mSelectedExercises.size(); i++) {
                exercisesStr += ",?";
            }
        }
        // Rows arrive newest first by date, so onLoadFinished walks the cursor backwards to handle
        // them oldest first.
        return new CursorLoader(getActivity(), TrainerContract.Stats.CONTENT_URI, Query.PROJECTION,
                "for_exercise_id in (" + exercisesStr + ")", mSelectedExercises.toArray(args),
                "stats_date DESC, for_exercise_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The load can finish after the fragment is detached, and without an activity there is no
        // context or resources to build the chart with.
        if (getActivity() == null) {
            return;
        }

        cursor.moveToLast();

        // Compute record improvements in a separate map. Records are mapped to exercise id.
        mRecords.clear();
        Map<String, RecordData> tempRecords = new HashMap<String, RecordData>();

        // tempRecords keeps the best result so far per exercise. A row that beats it stores the
        // gain and the elapsed milliseconds in mRecords and then becomes the new best. For results
        // 10, 8, 12 in date order, 8 changes nothing and 12 records a gain of 2, measured from the
        // date of 10.
        while (!cursor.isBeforeFirst()) {

            String curEx = cursor.getString(1);

            if (tempRecords.containsKey(curEx)) {
                RecordData currentRecord = tempRecords.get(curEx);

                float curRes = cursor.getFloat(2);

                if (curRes > currentRecord.record) {

                    RecordData newRecord =
                            new RecordData(curRes - currentRecord.record,
                                    cursor.getLong(3) - currentRecord.time);
                    mRecords.put(curEx, newRecord);

                    tempRecords.remove(curEx);
                    tempRecords.put(curEx, new RecordData(curRes, cursor.getLong(3)));

                }
            } else {
                tempRecords.put(cursor.getString(1), new RecordData(cursor.getFloat(2), cursor.getLong(3)));
            }
            cursor.moveToPrevious();
        }

        cursor.moveToLast();

        // One TimeSeries per exercise id, named by the localized name on its oldest row; points
        // are added in date order.
        Map<String, TimeSeries> datasetMap = new HashMap<String, TimeSeries>();

        while (!cursor.isBeforeFirst()) {

            String exerciseId = cursor.getString(1);
            Double value = cursor.getDouble(2);
            Date date = new Date(cursor.getLong(3));

            if (datasetMap.containsKey(exerciseId)) {

                TimeSeries ts = datasetMap.get(exerciseId);
                ts.add(date, value);

            } else {

                TimeSeries ts = new TimeSeries(cursor.getString(4));
                ts.add(date, value);

                datasetMap.put(exerciseId, ts);

            }

            cursor.moveToPrevious();
        }

        mDataset = new XYMultipleSeriesDataset();
        mRenderer = new XYMultipleSeriesRenderer();

        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());

        mRenderer.setApplyBackgroundColor(true);

        // Only the exact string GREY_BACKGROUND selects the light background with black axes and
        // labels and the grey-background palette; any other value, including null, gives a black
        // background.
        boolean greyBackground = "GREY_BACKGROUND".equals(
                intent.getStringExtra("com.aldevia.extra.EXTRA_CHART_BACKGROUND_COLOR"));

        if (greyBackground) {
            mRenderer.setBackgroundColor(Color.parseColor("#dddddd"));
            mRenderer.setMarginsColor(Color.parseColor("#dddddd"));
            mRenderer.setAxesColor(getResources().getColor(android.R.color.black));
            mRenderer.setLabelsColor(getResources().getColor(android.R.color.black));
            mRenderer.setXLabelsColor(getResources().getColor(android.R.color.black));
            mRenderer.setYLabelsColor(0, getResources().getColor(android.R.color.black));
        } else {
            mRenderer.setBackgroundColor(getResources().getColor(android.R.color.black));
            mRenderer.setMarginsColor(getResources().getColor(android.R.color.black));
        }

        mRenderer.setZoomButtonsVisible(true);

        // The series index picks the colour, so colours follow the HashMap iteration order of the
        // exercise ids.
        int i = 0;

        for (String key : datasetMap.keySet()) {

            mDataset.addSeries(datasetMap.get(key));

            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(getColor(i, greyBackground));
            r.setPointStyle(PointStyle.DIAMOND);

            if (mRecords.containsKey(key)) {
                r.setDisplayChartValues(true);
            } else {
                r.setDisplayChartValues(false);
            }

            mRenderer.addSeriesRenderer(r);
            i++;
        }

        // A new time chart view is built for the new dataset and renderer and added where the old
        // view was; the cast requires that parent to be a FrameLayout.
        FrameLayout parent = (FrameLayout) mChartView.getParent();
        parent.removeView(mChartView);
        mChartView = ChartFactory.getTimeChartView(getActivity(), mDataset, mRenderer, "MM/dd/yyyy");
        parent.addView(mChartView);
        mChartView.repaint();

    }

    /**
     * Get the color for the series at the given index from the palette matching the background.
     */
    private int getColor(int exercise, boolean greyBackground) {
        // The modulo wraps the index: with five colours, the sixth series (index 5) reuses the
        // first colour.
        if (greyBackground) {
            return mColorsGreyBack[exercise % mColorsGreyBack.length];
        } else {
            return mColors[exercise % mColors.length];
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // We don't hold a reference to the old data.
    }

    /**
     * In mRecords it holds a gain and the milliseconds since the previous best; in tempRecords it
     * holds the best result and its date.
     */
    private class RecordData {
        float record;
        long time;

        public RecordData(float record, long time) {
            this.record = record;
            this.time = time;
        }
    }

    /**
     * This listener is used to reload the chart whenever exercises or stats data change.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        // Delivered through the Handler created when the fragment was constructed, so the reload
        // is requested on that thread.
        @Override
        public void onChange(boolean selfChange) {
            // A change can arrive after detachment, hence the activity check; the loader is null
            // until initLoader has run, and forceLoad reruns the query into onLoadFinished.
            if (getActivity() != null) {
                // Reload to get fresh data.
                final Loader<Cursor> loader = getLoaderManager().getLoader(0);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };
}
