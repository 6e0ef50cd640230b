package com.aldevia.ui;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.widget.BaseSectionedListAdapter;
import com.aldevia.util.LogUtils;

public class SetsListFragment extends SafeRemoveListFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LogUtils.makeLogTag(SetsListFragment.class);

    private SetsSectionedListAdapter mAdapter;

    private SetListCallback mSetListCallback;

    /**
     * Uri of the sets displayed by this fragment
     */
    private Uri mSetsUri;

    private ActionMode mActionMode;

    private boolean mGenderFemale = false;

    /**
     * Array that contains the data clicked when using LongClick
     */
    private SparseArray<String> mLongClickedItemData;

    /**
     * TrainingRepetitionId of current session
     */
    private String mTrainingRepetitionId;

    private class EnterGroupResultsActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every action item click is consumed here without further handling.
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
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before the refresh so that the rebound rows fail the action-mode check and
            // return to their normal form.
            mActionMode = null;
            mAdapter.notifyDataSetChanged();
            showHideFab();
        }

    }


    private class SetsSectionedListAdapter extends BaseSectionedListAdapter {
        private LayoutInflater mLayoutInflater;

        public SetsSectionedListAdapter(Context context, ListAdapter baseAdapter) {
            super(baseAdapter);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public boolean isEnabled(int position) {
            // Rows never take list item clicks. All interaction goes through the listeners set on
            // the row's own views.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View buildUiFromSection(Section section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_exercise_editor, parent, false);
            }

            String images;
            // The female setting selects the second small-image list.
            if (mGenderFemale) {
                images = ((SetSection) section).imagesSmall2;
            } else {
                images = ((SetSection) section).imagesSmall;
            }
            String image1 = null;
            String image2 = null;

            if (!TextUtils.isEmpty(images)) {
                String[] imageList = images.split(",");
                // Only the first two comma-separated entries are used. For "a,b,c", image1 is "a",
                // image2 is "b", and "c" is ignored. A single entry leaves image2 null.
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
            // The convertView may be recycled from another section, so its listeners are replaced
            // on every bind. The long-click listener is set again below.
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
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_redo_set:
                                    // A redo starts only when no action mode is active. Otherwise
                                    // the item falls through and the click is reported as not
                                    // handled.
                                    if (mActionMode == null) {
                                        // We save options for the selected item
                                        mLongClickedItemData = new SparseArray<String>();
                                        // Key 54 is set to "true" here, so the group clause of the
                                        // results-form check in buildUiFromSection never matches
                                        // rows for this selection.
                                        mLongClickedItemData.put(33, groupId);
                                        mLongClickedItemData.put(54, "true");
                                        // Start the CAB
                                        mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(
                                                new EnterGroupResultsActionModeCallback());
                                        return true;
                                    }
                                    break;
                                case R.id.menu_substitute_exercise:
                                    // The training id is read from the URI this fragment displays,
                                    // so mSetsUri must be set before this menu is used.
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

                initExerciseItem(getActivity(), convertView, setExercise, true, mTrainingRepetitionId);

                // Either colour indicator on the open row ends the action mode instead of starting
                // a new one.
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

                // This runs straight after startSupportActionMode and assumes the returned mode is
                // non-null. The title reflects the group kind: no group id, a key-dropset key, or
                // any other group.
                if (TextUtils.isEmpty(mSetSection.groupId)) {
                    // Set the Title of the Action Bar
                    mActionMode.setTitle(getString(R.string.exercise_options_solo));
                } else if (TrainerContract.Exercises.isKeyDropsetKey(mSetSection.groupId)) {
                    mActionMode.setTitle(getString(R.string.exercise_options_keydropset));
                } else {
                    mActionMode.setTitle(getString(R.string.exercise_options_superset));
                }

                // Rebinds all rows so the selected section, and its group if any, show their
                // action-mode state.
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

        @Override
        public void onClick(View v) {
            // mSetListCallback must be assigned before any row can be clicked.
            mSetListCallback.onExerciseSelected(exerciseId);
        }
    }
}
