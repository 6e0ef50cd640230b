/*
 * Loads tonnage rows for the URI in the fragment arguments with CursorLoader 1 and plots two time
 * series from them: one from actual_value and one from planned_value, each point dated by
 * tonnage_created_time. While the fragment is resumed, a content observer on the Tonnages content
 * URI forces that loader to reload. The first view is an empty line chart. Each finished load
 * rebuilds the dataset and renderer, and a time chart swapped into the same parent replaces that
 * chart. An argument extra picks a grey or black background and with it the colour palette used
 * for the series.
 */
package com.aldevia.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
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

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TonnageChartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Data URI of the intent rebuilt from the fragment arguments, and the query URI for the
	 * loader; it can be null.
	 */
	private Uri mUri;
	private GraphicalView mChartView;
	/**
	 * Both palettes are filled in onActivityCreated, so getColor works only after that has run.
	 */
	private int colors[];
	private int colorsGreyBack[];
	/**
	 * Used only by the placeholder chart from onCreateView; onLoadFinished replaces both objects
	 * on every load.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	/**
	 * The Handler is created along with the fragment, so onChange runs on that thread's looper. It
	 * forces loader 1 to reload and does nothing once the fragment is detached.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() == null) {
				return;
			}
			Loader<Cursor> loader = getLoaderManager().getLoader(1);
			if (loader != null) {
				loader.forceLoad();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 Intent intent =	 BaseActivity.fragmentArgumentsToIntent(getArguments());
		mUri = intent.getData();
		// These settings go to the renderer the placeholder chart uses, which onLoadFinished later
		// discards.
		if (mUri != null) {
			mRenderer.setZoomButtonsVisible(true);
			mRenderer.setShowGrid(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Placeholder view. onLoadFinished casts its parent to FrameLayout and swaps it out, so
		// the fragment has to sit in a FrameLayout.
		mChartView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);

		mRenderer.setClickEnabled(true);
		mRenderer.setSelectableBuffer(10);
		return mChartView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		colors = new int[] { new Integer(0xFF888888), new Integer(0xFF00FF00)};
		colorsGreyBack = new int[] {new Integer(0xFF444444), getResources().getColor(R.color.chart_red)};
		// Id 1 must match the id the observer looks up with getLoader(1).
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing true also reports changes to URIs below the Tonnages URI. Registering here and
		// unregistering in onPause means changes made while paused trigger no reload.
		getActivity().getContentResolver().registerContentObserver(TrainerContract.Tonnages.CONTENT_URI, true, mObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// Rows come newest first, so onLoadFinished reads them backwards to plot oldest to newest.
		return new CursorLoader(getActivity(), mUri, Query.PROJECTION, null, null, "tonnage_created_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (getActivity() == null) {
			return;
		}

		// Walk from the oldest entry to the newest so the series are built in time order
		cursor.moveToLast();
		
		
		// Never read afterwards; the colour index is reset before use further down.
		int i = 0;
        Map<String, TimeSeries> mCurrentSeries = new HashMap<String, TimeSeries>();  
        
        // For an empty cursor, moveToLast leaves it before the first row, so this loop is skipped
        // and the chart ends up with no series. Otherwise each row adds one point to each of the
        // two series.
        while (!cursor.isBeforeFirst()){
        	// Column indexes follow Query.PROJECTION: 2 is actual_value, 1 is planned_value and 3
        	// is the creation time in milliseconds.
        	Double r = cursor.getDouble(2);
        	Date newDate = new Date(cursor.getLong(3));
        	// Key "0" holds the actual series and "1" the planned one. The first row creates each
        	// series with its title and every later row appends to it.
        	if(mCurrentSeries.containsKey("0"))
        		mCurrentSeries.get("0").add(newDate, r);
        	else {
        		TimeSeries newSeries = new TimeSeries("\u0424\u0430\u043a\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0442\u043e\u043d\u043d\u0430\u0436");
        		newSeries.add(newDate, r);
        		mCurrentSeries.put("0", newSeries);
        	}
        	    	
        	Double p = cursor.getDouble(1);
        	newDate = new Date(cursor.getLong(3));
        	if(mCurrentSeries.containsKey("1"))
        		mCurrentSeries.get("1").add(newDate, p);
        	else {
        		TimeSeries newSeries = new TimeSeries("\u041f\u043b\u0430\u043d\u043e\u0432\u044b\u0439 \u0442\u043e\u043d\u043d\u0430\u0436");
        		newSeries.add(newDate, p);
        		mCurrentSeries.put("1", newSeries);
        	}
        	
        	cursor.moveToPrevious();
        }
        
		
		// Fresh objects stop points from earlier loads piling up. Only the settings made from here
		// on apply to the new chart.
		mDataset = new XYMultipleSeriesDataset();
		mRenderer = new XYMultipleSeriesRenderer();
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		
		mRenderer.setApplyBackgroundColor(true);
		// Only the exact value GREY_BACKGROUND selects the light grey scheme with black axes and
		// labels. A missing or different extra gives a black background.
		boolean clearBackground = "GREY_BACKGROUND".equals(intent.getStringExtra("com.aldevia.extra.EXTRA_CHART_BACKGROUND_COLOR"));
		if(clearBackground){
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
		
		i = 0;
		// HashMap key order, not the key itself, decides which series gets palette entry 0 and
		// which gets entry 1.
		for (String k : mCurrentSeries.keySet()) {
			mDataset.addSeries(mCurrentSeries.get(k));
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(getColor(i, clearBackground));
			r.setPointStyle(PointStyle.DIAMOND);
			r.setDisplayChartValues(true);


			mRenderer.addSeriesRenderer(r);
			i++;
		}
		
		// The time chart replaces the current chart view in the same parent, and
		// mChartView then refers to the new view.
		FrameLayout view = (FrameLayout) mChartView.getParent();
		view.removeView(mChartView);
		mChartView = ChartFactory.getTimeChartView(getActivity(), mDataset, mRenderer, "MM/dd/yyyy");
		view.addView(mChartView);
		// Forces a redraw of the newly attached chart view.
		mChartView.repaint();
	}
	
	 /**
	  * With the two series built above, i is 0 or 1 and picks that entry from the two-entry
	  * palette. clearBackground chooses colorsGreyBack over colors.
	  */
	 private int getColor(int i, boolean clearBackground){
	    	int color;
	    	if(clearBackground)
		    	if(i > colorsGreyBack.length)
		    		color = colorsGreyBack[i - i % colorsGreyBack.length];
		    	else
		    		color = colorsGreyBack[i];
	    	else
		    	if(i > colors.length)
		    		color = colors[i - i % colors.length];
		    	else
		    		color = colors[i];
	    	
	    	return color;
	    }

	/**
	 * Nothing is kept from the cursor, so the chart simply keeps its last dataset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}	

	/**
	 * The order here fixes the column indexes used above: 0 _id, 1 planned_value, 2 actual_value,
	 * 3 tonnage_created_time.
	 */
	private interface Query {
		String[] PROJECTION = { 
			"_id", 
			"planned_value", 
			"actual_value", 
			"tonnage_created_time" 
		};
	}

}
