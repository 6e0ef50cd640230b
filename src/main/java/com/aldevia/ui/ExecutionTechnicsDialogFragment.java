/*
 * Shows a dialog listing the execution technics stored for one exercise. From the dialog the user
 * can add a technic, soft-delete one, or pick one to hand back. newInstance stores the exercise id
 * in the arguments, and onCreateDialog reads it, keeps the inflated views in fields and calls
 * recreateTechnicsList, which fills the list from an asynchronous provider query. Each finished
 * insert or update calls recreateTechnicsList again, so the shown list is rebuilt from the
 * provider instead of being edited in place. A picked name goes to the target fragment when it
 * implements ExecutionTechnicsDialogFragmentCallback, and the dialog is then cancelled.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

import java.util.Date;

public class ExecutionTechnicsDialogFragment extends DialogFragment {

	/**
	 * These views come from the layout inflated in onCreateDialog and stay null until then, so
	 * recreateTechnicsList cannot run any earlier.
	 */
	private View mAddNewTechnicView;
	private LinearLayout mTechnicsListView;
	private TextView mNewTechnicTextView;
	/**
	 * Exercise whose technics are listed; when it is null or empty, recreateTechnicsList does
	 * nothing.
	 */
	private String mExerciseId;
	
	/**
	 * Stores the id under the exercise_id argument key, which onCreateDialog reads back.
	 */
	public static ExecutionTechnicsDialogFragment newInstance(String exerciseId) {
		ExecutionTechnicsDialogFragment dialogFragment = new ExecutionTechnicsDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("exercise_id", exerciseId);
		dialogFragment.setArguments(arguments);
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments mExerciseId stays null, and the list is never loaded.
		if (getArguments() != null) {
			mExerciseId = getArguments().getString("exercise_id");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_execution_technics);
		LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_execution_technics, null);
        mAddNewTechnicView = view.findViewById(R.id.execution_technics_add_view);
        mTechnicsListView = (LinearLayout) view.findViewById(R.id.execution_technics_layout);
        mNewTechnicTextView = (TextView) view.findViewById(R.id.execution_technic_edit_text);
        
        // The only button is the negative one labelled ok, and it just cancels the dialog.
        builder.setView(view)
               .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   getDialog().cancel();
                   }
               });
		AlertDialog result = builder.create();
		// Only starts the asynchronous load; the rows are added later, when the query returns,
		// into the views already held in the fields.
		recreateTechnicsList();
		return result;
	}

	/**
	 * Rebuilds the whole list: it rewires the add control, then queries the non-deleted technics
	 * of mExerciseId, highest used count first.
	 */
	private void recreateTechnicsList() {
		if (!TextUtils.isEmpty(mExerciseId) && getActivity() != null) {
			
			// This is set again on every rebuild, replacing the previous listener.
			mAddNewTechnicView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String newTechnicName = mNewTechnicTextView.getText().toString();
					if (!TextUtils.isEmpty(newTechnicName)) {
						// The same millisecond string becomes both the new row id and its last
						// update time.
						String time = Long.toString(new Date().getTime());
						ContentValues values = new ContentValues();
						values.put("execution_technic_id", time);
						values.put("execution_technic_exercise_id", mExerciseId);
						values.put("execution_technic_name", newTechnicName);
						values.put("execution_technic_used_count", 0);
						values.put("execution_technic_deleted", false);
						values.put("execution_technic_last_update_time", time);
						
				        // Rebuilds the list once the insert has finished, so the new technic
				        // appears in used count order.
				        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
				            @Override
				            protected void onInsertComplete(int token, Object cookie, Uri uri) {
				                super.onInsertComplete(token, cookie, uri);
				                recreateTechnicsList();
				            }
				        };
				        handler.startInsert(-1, null, TrainerContract.ExecutionTechnics.CONTENT_URI, values);
					}
				}
			});
			
	        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
	            @Override
	            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	                super.onQueryComplete(token, cookie, cursor);
	                // The query may finish after the fragment is detached; the views are then left
	                // alone, but the cursor is still closed below.
	                if (getActivity() != null) {
		            	mTechnicsListView.removeAllViews();
		            	// An empty result makes the name field visible so that a first technic can
		            	// be typed; a non-empty result leaves the field's visibility as it was.
		            	if (!cursor.moveToFirst()) {
		            		mNewTechnicTextView.setVisibility(View.VISIBLE);
		            	}
						LayoutInflater inflater = getActivity().getLayoutInflater();
						// Rows are numbered from 1 in query order, giving labels such as 1., 2.,
						// 3.
						int number = 1;
						while(!cursor.isAfterLast()) {
							View technicItem = inflater.inflate(R.layout.greenwood_list_item_option_delete, null);
							TextView numberTextView = (TextView) technicItem.findViewById(R.id.greenwood_list_item_number);
							final TextView nameTextView = (TextView) technicItem.findViewById(R.id.greenwood_list_item_name);
							final View deleteIconView = technicItem.findViewById(R.id.greenwood_list_item_delete);
							final View upDividerView = technicItem.findViewById(R.id.greenwood_list_item_up_divider);
							final View downDividerView = technicItem.findViewById(R.id.greenwood_list_item_down_divider);
							// The delete icon and dividers start hidden, and only a long press on
							// the name reveals them.
							deleteIconView.setVisibility(View.GONE);
							upDividerView.setVisibility(View.GONE);
							downDividerView.setVisibility(View.GONE);
							// Column 0 is the name and column 1 the id, following the projection
							// order passed to startQuery.
							final String name = cursor.getString(0);
							final String id = cursor.getString(1);
							numberTextView.setText(Integer.toString(number)+".");
							nameTextView.setText(name);
							nameTextView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The choice reaches the target fragment only if it implements
									// the callback; the dialog closes either way.
									if (getTargetFragment() instanceof ExecutionTechnicsDialogFragmentCallback) {
										((ExecutionTechnicsDialogFragmentCallback)getTargetFragment()).onTechnicSelected(name);
									}
									getDialog().cancel();
								}
							});
							nameTextView.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									deleteIconView.setVisibility(View.VISIBLE);
									upDividerView.setVisibility(View.VISIBLE);
									downDividerView.setVisibility(View.VISIBLE);
									// Returning true consumes the long press, so the plain click
									// does not fire as well.
									return true;
								}
							});
							
							deleteIconView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Deletion is soft: the row is flagged deleted with a fresh
									// update time, and the execution_technic_deleted=0 filter then
									// leaves it out.
									String time = Long.toString(new Date().getTime());
									ContentValues values = new ContentValues();
									values.put("execution_technic_deleted", true);
									values.put("execution_technic_last_update_time", time);
									
									AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
										@Override
										protected void onUpdateComplete(int token, Object cookie, int result) {
											recreateTechnicsList();
										}
									};
									// The URI points at the single technic by id, so no selection
									// is passed to the update.
									Uri insertUri = TrainerContract.ExecutionTechnics.buildExecutionTechnicsUri(id);
									handler.startUpdate(-1, null, insertUri, values, null, null);
								}
							});
							
							mTechnicsListView.addView(technicItem);
							number++;
							cursor.moveToNext();
						}
	                }
	                if (cursor != null) {
	                	cursor.close();
	                }
	            }
	        };
	        // The projection order fixes the column indexes read above, and the selection argument
	        // binds mExerciseId to the placeholder.
	        handler.startQuery(-1, null, TrainerContract.ExecutionTechnics.CONTENT_URI, new String[] {"execution_technic_name", "execution_technic_id", "execution_technic_used_count"}, 
	        		"execution_technic_deleted=0 AND execution_technic_exercise_id=?", new String[] {mExerciseId}, "execution_technic_used_count DESC");
		}
	}
	
	/**
	 * Implemented by the target fragment to receive the picked technic name.
	 */
	public interface ExecutionTechnicsDialogFragmentCallback {
		public void onTechnicSelected(String technic);
	}
}
