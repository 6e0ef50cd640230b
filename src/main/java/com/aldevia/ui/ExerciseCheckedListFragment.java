/*
 * Lists each exercise from the distinct-stats-exercises URI as a checkable row, grouped under
 * equipment type headings, and keeps the set of checked exercise ids. The starting selection comes
 * from the SELECTED_EXERCISES argument. A CursorLoader feeds rows into CheckedExerciseListAdapter,
 * which SimpleSectionedListAdapter wraps to add the headings. Loading starts only when the host
 * activity implements ExerciseCheckedListCallback, and every toggle reports the set to that
 * activity. While the fragment is resumed, changes under the exercises or stats URIs force the
 * loader to reload.
 */
package com.aldevia.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.widget.SimpleSectionedListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExerciseCheckedListFragment extends ListFragment 
implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private SimpleSectionedListAdapter mAdapter;
	private CheckedExerciseListAdapter mExercisesListAdapter;
	private ExerciseCheckedListCallback callback;
	/**
	 * Ids of the checked exercises; the same instance goes to the callback on every toggle, so the
	 * receiver also sees later changes.
	 */
	private Set<String> mSelectedExercises = new HashSet<String>();
	
	public static ExerciseCheckedListFragment newInstance(ArrayList<String> selectedExercises) {
		Bundle arguments = new Bundle();
		arguments.putStringArrayList("SELECTED_EXERCISES", selectedExercises);
		ExerciseCheckedListFragment fragment = new ExerciseCheckedListFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("SELECTED_EXERCISES")) {
			// A copy of the argument list, so duplicate ids collapse and toggles leave the
			// argument bundle untouched.
			mSelectedExercises = new HashSet<String>(arguments.getStringArrayList("SELECTED_EXERCISES"));
		}
		mExercisesListAdapter = new CheckedExerciseListAdapter(getActivity());
		// The sectioned adapter wraps the cursor adapter and inserts heading rows at the section
		// positions set in onLoadFinished.
		mAdapter = new SimpleSectionedListAdapter(getActivity(), R.layout.simple_section_list_item_1, mExercisesListAdapter);
		setListAdapter(mAdapter);
	}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exercises_checked_list, null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without the callback no loader starts, so no rows load, and onItemClick, which needs
		// callback, is never wired up.
		if (getActivity() instanceof ExerciseCheckedListCallback) {
			callback = (ExerciseCheckedListCallback) getActivity();
			getLoaderManager().initLoader(0, null, this);
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();

        // Passing true also delivers changes for URIs below these roots.
        getActivity().getContentResolver().registerContentObserver(
                TrainerContract.Exercises.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(
                TrainerContract.Stats.CONTENT_URI, true, mObserver);
        
    }
    
    @Override
	public void onPause() {
		super.onPause();
		// One call removes the observer from both URIs.
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}
    
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }

            // Loader 0 exists only if onActivityCreated started it, hence the null check.
            Loader<Cursor> loader = getLoaderManager().getLoader(0);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Loader<Cursor> result = new CursorLoader(getActivity(), TrainerContract.AllDistinctStatsExercises.buildAllDistinctExerciseUri(), 
				null, null, null, null);
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (getActivity() != null) {
			List<SimpleSectionedListAdapter.Section> sections = new ArrayList<SimpleSectionedListAdapter.Section>();
			// Walks the cursor once to place headings. A section starts at any row whose equipment
			// type (column 3) is non-null, non-empty and differs from the previous row, so types
			// A, A, B, empty, B start sections at positions 0, 2 and 4, and B appears twice.
			cursor.moveToFirst();
			String previousEquipmentType = null;
			while (! cursor.isAfterLast()) {
				String equipmentType = cursor.getString(3);
				if (equipmentType != null && !equipmentType.equals(previousEquipmentType)
						&& !equipmentType.equals("")) {
					sections.add(new SimpleSectionedListAdapter.Section(cursor.getPosition(), getString(TrainerContract.Exercises.getEquipmentTypeResource(equipmentType))));
				}
				previousEquipmentType = equipmentType;
				cursor.moveToNext();
			}
			// changeCursor closes the previous cursor; the walk above leaves this one past its
			// last row, which is fine because the adapter moves to each position itself.
			mExercisesListAdapter.changeCursor(cursor);
			SimpleSectionedListAdapter.Section[] dummy = new  SimpleSectionedListAdapter.Section[sections.size()];
			mAdapter.setSections(sections.toArray(dummy));
			// The click listener is attached only after data has arrived.
			getListView().setOnItemClickListener(this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	/**
	 * Binds each row to a CheckedTextView, with column 2 as the shown name and column 1 as the
	 * exercise id.
	 */
	private class CheckedExerciseListAdapter extends 
	CursorAdapter {
		private Context mContext;
		public CheckedExerciseListAdapter(Context context) {
			// Starts with no cursor and without auto-requery; data arrives only through
			// changeCursor.
			super(context, null, false);
			mContext = context;
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			 View result = inflater.inflate(R.layout.greenwood_checked_text_view, parent, false);
			 return result;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			CheckedTextView checkedTextView = (CheckedTextView) view;
			checkedTextView.setText(cursor.getString(2));
			String exerciseId = cursor.getString(1);
			// The id is kept as a view tag so onItemClick can read it without the cursor.
			view.setTag(R.id.exercise_id, exerciseId);
			// Both states are set because row views are reused for other exercises.
			if (mSelectedExercises.contains(exerciseId)) {
				checkedTextView.setChecked(true);
			} else {
				checkedTextView.setChecked(false);
			}
		}
	}
	
	/**
	 * Toggles the tapped row and the selection set together, then reports the whole set.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		CheckedTextView exerciseView = (CheckedTextView) view;
		String exerciseId = (String) view.getTag(R.id.exercise_id);
		if (exerciseView.isChecked()) {
			exerciseView.setChecked(false);
			mSelectedExercises.remove(exerciseId);
			callback.onSelectedExercisesChanged(mSelectedExercises);
		} else {
			exerciseView.setChecked(true);
			mSelectedExercises.add(exerciseId);
			callback.onSelectedExercisesChanged(mSelectedExercises);
		}
	}

	/**
	 * Implemented by the host activity to learn the current set of checked exercise ids.
	 */
	public interface ExerciseCheckedListCallback {
		public void onSelectedExercisesChanged(Set<String> selectedExercises);
	}
}
