/*
 * Loads one training cycle from the URI in its arguments and shows its name, plus its description
 * as HTML or an empty-state view. A CursorLoader supplies the row, and a content observer
 * registered between onResume and onPause forces that loader to reload whenever cycle content
 * changes. The options menu opens an edit dialog seeded with the cached row values, and its
 * editCycle callback writes the changes back through an asynchronous update. Without a URI,
 * neither the menu nor the loader is set up.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.LogUtils;

import java.util.Date;

/**
 * Shows the name and description of a training cycle.
 */
public class CycleDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, EditCycleDialogFragment.EditCycleCallback {
	private static final String TAG = LogUtils.makeLogTag(CycleDetailFragment.class);

    private Uri mUri;

    private String mCycleId;
    private String mCycleName;
    private String mInfo;
    private String mDifficulty;
    
    private TextView mNameView;
    private WebView mDescView;
    private View mInfoEmptyView;

    /**
     * Forces the detail loader to query again on any change under the cycles URI, and does nothing
     * once the fragment has left its activity.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            Loader<Cursor> loader = getLoaderManager().getLoader(Query._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * The column indexes below must follow the order of PROJECTION, and _TOKEN is also the loader
     * id the observer looks up.
     */
    private interface Query {
        int _TOKEN = 1;

        String[] PROJECTION = {
                "cycle_id",
                "cycle_name",
                "cycle_function_text",
                "cycle_function_flag"
        };

        int CYCLE_ID = 0;
        int CYCLE_NAME = 1;
        int CYCLE_INFO = 2;
        int CYCLE_DIFFICULTY = 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        // A null URI leaves the fragment blank, with no options menu here and no loader in
        // onActivityCreated.
        mUri = intent.getData();
        if(mUri != null) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mUri != null) {
            getLoaderManager().initLoader(Query._TOKEN, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cycle_detail, null);
        mNameView = (TextView) rootView.findViewById(R.id.cycle_name);
        mDescView = (WebView) rootView.findViewById(R.id.cycle_info);
     // Transparent background for the description WebView.
        mDescView.setBackgroundColor(0);
        mInfoEmptyView = rootView.findViewById(R.id.cycle_info_empty);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with descendants included, so a change to any single cycle URI under
        // CONTENT_URI also triggers a reload; onPause removes the observer again.
        getActivity().getContentResolver().registerContentObserver(
                        TrainerContract.TrainingCycles.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cycles, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_edit_cycle:
        	// Removes an already open edit dialog first so only one is shown, and the back stack
        	// entry lets back dismiss the new one.
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().
                    findFragmentByTag("editCycleDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // The stored difficulty code is turned into its display string because the dialog
            // selects the spinner entry whose text equals it. mCycleName and the other cached
            // fields stay null until a row has loaded.
            EditCycleDialogFragment newFragment = EditCycleDialogFragment.newInstance(
            		mCycleName,
            		mInfo,
            		getResources().getString(TrainerContract.DifficultyFlags.getDifficultyResource(mDifficulty)),
            		mCycleId);
            // Making this fragment the target lets the dialog's positive button reach editCycle
            // below.
            newFragment.setTargetFragment(this, 1);
            newFragment.show(ft, "editCycleDialogFragment");
            break;
        default:
            LogUtils.LOGW(TAG, "Unknown action taken");
            return super.onOptionsItemSelected(item);
        		
        }
        return true;
    }

    
    public void buildUiFromCursor(Cursor cursor) {
        // Returns early when detached or when the cursor has no rows, leaving the previous values
        // and views in place.
        if (getActivity() == null || !cursor.moveToFirst()) {
            return;
        }
        
        // These values are cached so the edit dialog can be seeded without another query.
        mCycleId = cursor.getString(Query.CYCLE_ID);
        mCycleName = cursor.getString(Query.CYCLE_NAME);
        mInfo = cursor.getString(Query.CYCLE_INFO);
        mDifficulty = cursor.getString(Query.CYCLE_DIFFICULTY);
        
        mNameView.setText(mCycleName);
        // Null or empty info shows the placeholder and hides the WebView; otherwise the reverse
        // happens.
        if (TextUtils.isEmpty(mInfo)) {
        	mInfoEmptyView.setVisibility(View.VISIBLE);
        	mDescView.setVisibility(View.GONE);
        } else {
        	mInfoEmptyView.setVisibility(View.GONE);
        	mDescView.setVisibility(View.VISIBLE);
            mDescView.loadDataWithBaseURL(null, mInfo, "text/html", "utf-8", "");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // There is no selection or sort order, because the URI alone picks the cycle row.
        return new CursorLoader(
                getActivity(),
                mUri,
                Query.PROJECTION,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        buildUiFromCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {
    }

	@Override
	public void editCycle(String cycleId, String cycleName, String cycleInfo, String cycleDifficulty) {
		Uri cycleUpdateUri = TrainerContract.TrainingCycles.buildTrainingCycleUri(cycleId);
		// Both id and name must be non-null; otherwise only a toast is shown and nothing is
		// written.
		if(cycleId != null && cycleName != null) {
			ContentValues cycleContentValues = new ContentValues();
	    	cycleContentValues.put("cycle_name", cycleName);
	    	// Converts the difficulty display string back to the stored code, the reverse of the
	    	// mapping used when the dialog was opened.
	    	cycleContentValues.put("cycle_function_flag",
	    			TrainerContract.DifficultyFlags.getDifficultyCode(getResources(), cycleDifficulty));
	    	cycleContentValues.put("cycle_function_text", cycleInfo);
	    	cycleContentValues.put("cycle_last_update_time", (new Date()).getTime());
	        // A bare handler with no overrides, so the update runs off the main thread and its
	        // completion is not acted on.
	        AsyncQueryHandler cycleUpdateHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
	        };
	        cycleUpdateHandler.startUpdate(-1, null, cycleUpdateUri, cycleContentValues, null, null);
		} else {
			Toast.makeText(getActivity(), R.string.edit_cycles_name_empty, Toast.LENGTH_LONG).show();
		}
		
	}

}
