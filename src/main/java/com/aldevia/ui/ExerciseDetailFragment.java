/*
 * Shows one exercise read from the content URI passed in the fragment arguments and lets the user
 * edit it. A CursorLoader with id 1 queries the ExerciseQuery columns, and each finished load
 * calls buildUiFromCursor. That method fills the name, notes, images, category labels, step scale,
 * description asset, two-handed flag and rating icon, and stores the values that the click
 * handlers and menu actions use later. Edits go through AsyncQueryHandler updates on the content
 * resolver. The ContentObserver registered in onResume then forces loader 1 to reload, so the
 * screen redraws after each write. The YouTube thumbnail is set up by a callback posted 200 ms
 * after the view is created, and the fragmentResumed flag, true only between onResume and onPause,
 * gates every YouTube step.
 */
package com.aldevia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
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
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment that shows detail information for a particular exercise.
 */
public class ExerciseDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
				, YouTubeThumbnailView.OnInitializedListener{

	/**
	 * Log tag used by the LogUtils.LOGD calls in onCreateView and onDestroyView.
	 */
	private static final String TAG = LogUtils.makeLogTag(ExerciseDetailFragment.class);
	private TextView mExerciseNameView;
	private TextView mOrignalExerciseNameView;
	private View mOrignalExerciseContainer;
	private TextView mStepScaleCaptionView;
	private TextView mStepScaleView;
	/**
	 * Shows the HTML description asset; buildUiFromCursor hides it when the asset cannot be
	 * opened.
	 */
	private WebView mDesc;	
	private YouTubeThumbnailView mThumbnailView;
    private YouTubeThumbnailLoader mThumbnailLoader;
	private FrameLayout mThumbnailContainer;
	private View mVideoAndImagesContainer;
    private LinearLayout mImagesContainer;
    /**
     * Height of the images container, measured on its first layout pass. It stays 0 until then and
     * is passed to UIUtils.startLoadingImage as the target height.
     */
    private int mImageHeight = 0;
    private TextView mMuscleTargetedView;
    private TextView mEquipmentTypeView;
    private TextView mMechanicsTypeView;
    private TextView mForceTypeView;
    private TextView mDifficultyView;
    private View mTwoHandedContainer;
    private ImageView mRateButton;
    private View mUserNotesContainer;
    private TextView mUserNotesView;

	/**
	 * Kept so that a second recoverable YouTube error does not open another dialog while one is
	 * already showing.
	 */
	private Dialog errorDialog;

	/**
	 * True between onResume and onPause. The delayed thumbnail setup, the thumbnail callbacks and
	 * the error dialog all check it, so nothing YouTube-related runs while the fragment is paused.
	 */
	private boolean fragmentResumed;
	/**
	 * Video id taken from the cursor. A later load only overwrites it when the new video column is
	 * non-empty.
	 */
	private String mVideoId;
	/**
	 * Exercise row URI from the arguments. The loader, the content observer, the rating, reset and
	 * delete updates, and Exercises.getExerciseId all use it.
	 */
	private Uri mExerciseUri;
	/**
	 * Raw category codes from the cursor, cached for the filter click handlers and for building
	 * the edit dialog.
	 */
	private String mMuscleTargeted;
	private String mEquipmentType; 
	private String mMechanicsType; 
	private String mForceType; 
	private String mDifficulty;
	private String mExerciseName;
	private String mUserNotes;
	/**
	 * User-chosen name; when non-empty it is shown instead of the localized name.
	 */
	private String mUserExerciseName;	
	private boolean mTwoHanded;	
	/**
	 * True when the trainer_id column (index 1) is empty. This flag decides which fields can be
	 * edited and whether the exercise can be deleted.
	 */
	private boolean mSystemExercise;
	
	/**
	 * Chooses the second video and image columns (indices 4 and 6) instead of indices 3 and 5.
	 */
	private boolean mGenderFemale = false;
	/**
	 * Chooses lb or kg for the caption and the imperial or metric step scale column.
	 */
	private boolean mImperialMeasurements = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check if we were passed an uri to show
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		// Null when the arguments carry no data URI. In that case no options menu is requested,
		// because every menu action reads this URI.
		mExerciseUri = intent.getData();
		if (mExerciseUri != null) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (mExerciseUri == null) {
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { 
		// Loader id 1 must match the id the content observer looks up with getLoader(1).
		// initLoader reuses an existing loader with that id and hands back its last result instead
		// of querying again.
		getLoaderManager().initLoader(1, null, this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_exercise_detail, null);

		mExerciseNameView = (TextView) rootView.findViewById(R.id.exercise_name);
		mOrignalExerciseNameView = (TextView) rootView.findViewById(R.id.user_changed_exercise_name);
		mOrignalExerciseContainer = rootView.findViewById(R.id.user_changed_name_container);
        mDesc = ((WebView) rootView.findViewById(R.id.exercise_description));
        // Transparent so the description blends with the layout background behind the WebView.
        mDesc.setBackgroundColor(Color.TRANSPARENT);

		mUserNotesView = (TextView) rootView.findViewById(R.id.user_notes_text);;
		mUserNotesContainer = rootView.findViewById(R.id.user_notes_container);

		// This listener is replaced by the one set further down before the view is returned.
		rootView.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mVideoAndImagesContainer = rootView.findViewById(R.id.video_and_images_container);
        mImagesContainer = (LinearLayout) rootView.findViewById(R.id.images_container);
        // The height is only known after layout, so the listener records it once and then removes
        // itself. If a load finishes before this first layout pass, its images are requested with
        // a height of 0.
        mImagesContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	mImageHeight = mImagesContainer.getHeight();
            	System.err.println("Height " + mImageHeight); 
                UIUtils.removeOnGlobalLayoutListener(mImagesContainer, this);
            }
        });

        mThumbnailView = (YouTubeThumbnailView) rootView.findViewById(R.id.youtube_thumbnail);
		mThumbnailContainer = (FrameLayout) rootView.findViewById(R.id.thumbnail_container);
		// The thumbnail area stays hidden until ThumbnailListener reports a loaded thumbnail.
		if (mThumbnailContainer != null) {
			mThumbnailContainer.setVisibility(View.GONE);
		}
		// Handler on the main thread. The runnable checks its conditions only when it fires, 200
		// ms after posting. By then the first load may have set mVideoId. If no video id is known
		// at that moment, or the fragment is not resumed, initialization is not attempted again by
		// any code here.
		Handler h = new Handler();
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (UIUtils.hasFroyo() && !TextUtils.isEmpty(mVideoId) && mThumbnailView != null && fragmentResumed) {
					mThumbnailView.initialize("YOUR_YOUTUBE_API_KEY", ExerciseDetailFragment.this);
				}
			}
		};
		mStepScaleCaptionView = (TextView) rootView.findViewById(R.id.step_scale_caption);
		mStepScaleView = (TextView) rootView.findViewById(R.id.step_scale);
        View stepScaleInfo = rootView.findViewById(R.id.step_scale_help_button);
        // Shows a help dialog with plain styling. The message view is looked up after show(),
        // because the AlertDialog builds its content views only once it is shown.
        stepScaleInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setTitle(R.string.body_measurement_guide);
	            builder.setMessage(R.string.body_measurement_help);
	            builder.setCancelable(true);
	            builder.setPositiveButton(android.R.string.ok, 
	                    new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	                }
	            });
	            AlertDialog alert = builder.create();
	            alert.show();
	            TextView message = (TextView)alert.findViewById(android.R.id.message);
	            message.setBackgroundColor(getResources().getColor(android.R.color.white));
	            message.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
			}
        });

        mMuscleTargetedView = (TextView) rootView.findViewById(R.id.muscle_targeted);
        mEquipmentTypeView = (TextView) rootView.findViewById(R.id.equipment_type);
        mMechanicsTypeView = (TextView) rootView.findViewById(R.id.mechanics_type);
        mForceTypeView = (TextView) rootView.findViewById(R.id.force_type);
        mDifficultyView = (TextView) rootView.findViewById(R.id.difficulty);

        mTwoHandedContainer = rootView.findViewById(R.id.two_handed_container);
        // Hidden until buildUiFromCursor reads a two_handed value of 1.
        mTwoHandedContainer.setVisibility(View.GONE);
        
        UIUtils.addHelpAlertDialog(getActivity(), 
				rootView.findViewById(R.id.detail_help_button),
				R.string.details_help_title, R.string.details_help_msg);

        // Starts the 200 ms delay for the thumbnail check defined above.
        h.postDelayed(run, 200L);

        // For system exercises, edit clears user_exercise_name, so the next reload shows the
        // localized name again and hides the original-name row. For user exercises the click does
        // nothing.
        rootView.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSystemExercise) {
					ContentValues values=new ContentValues();
					values.putNull("user_exercise_name");
					values.put("exercise_last_update_time",
							new Date().getTime());
					// AsyncQueryHandler is abstract, so an empty anonymous subclass is created.
					// Token -1 and a null cookie are used because no completion callback is
					// handled, and no selection is given because the URI already names the row.
					AsyncQueryHandler qh=new AsyncQueryHandler(getActivity().getContentResolver()) {};
					qh.startUpdate(-1, null, mExerciseUri, values, null, null);
					AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(),
							"exercise_edited",
							null);
				}
			}
		});

		mRateButton = ((ImageView) rootView.findViewById(R.id.rate_exercise));

		LogUtils.LOGD(TAG, "Schedule initialize ThumbnailView in 200ms");
		return rootView;
	}

    /**
     * Column order is fixed because buildUiFromCursor reads by index: 0 name, 1 trainer_id, 2
     * description, 3 and 4 videos, 5 and 6 images, 7 muscle, 8 equipment, 9 mechanics, 10 rating,
     * 11 force, 12 difficulty, 13 metric and 14 imperial step scale, 15 two_handed, 16 user name,
     * 17 user notes. Inserting or reordering a column shifts every index below it.
     */
    private interface ExerciseQuery {
        String[] PROJECTION = {
        		"exercise_name_localized",
        		"trainer_id",
        		"description_localized",
        		"video_url_localized",
        		"video_url_2_localized",
        		"images_localized",
        		"images_2_localized",
        		"main_muscle_type",
        		"equipment_type",
        		"mechanics_type",
        		"exercise_rating",
        		"force_type",
        		"difficulty",
        		"step_scale_metric",
        		"step_scale_imperial",
        		"two_handed",
        		"user_exercise_name",
        		"user_notes",
        };
        
    }

    @SuppressLint("InlinedApi")
    public void buildUiFromCursor(final Cursor cursor) {
        // An empty cursor, or a load that arrives after the fragment is detached, leaves the
        // screen as it was.
        if (getActivity() == null || !cursor.moveToFirst()) {
            return;
        }
        // Each reload rebuilds the images, so old ImageViews are removed first. The loop runs
        // backwards so removals do not shift the indices still to be visited, and children that
        // are not ImageViews are kept.
        for (int i = mImagesContainer.getChildCount() - 1; i >= 0; i--) {
        	View view = mImagesContainer.getChildAt(i);
        	if (view instanceof ImageView) {
            	ImageView iv = (ImageView) view;
                mImagesContainer.removeView(iv);        		
        	}
        }

        // The gender setting is re-read on every load, so a change shows up on the next reload.
        if (UIUtils.isGenderFemale(getActivity())) { 
        	mGenderFemale = true;
        } else {
        	mGenderFemale = false;
        }

        // An empty or null trainer_id marks a system exercise; any non-empty value marks a user
        // exercise.
        mSystemExercise = TextUtils.isEmpty(cursor.getString(1));
        mExerciseName = cursor.getString(0);
        mUserExerciseName = cursor.getString(16);
        // A system exercise with a user name shows that name and reveals the original localized
        // name below it. A user exercise shows its user name, or the localized name when the user
        // name is empty, and never shows the original-name row.
        if (mSystemExercise) {
        	if (TextUtils.isEmpty(mUserExerciseName)) {
	            mExerciseNameView.setText(mExerciseName);
	            mOrignalExerciseContainer.setVisibility(View.GONE);
        	} else {
        		mExerciseNameView.setText(mUserExerciseName);
	            mOrignalExerciseNameView.setText(mExerciseName);
	            mOrignalExerciseContainer.setVisibility(View.VISIBLE);
        	}
        } else {
        	// user exercise case
        	if (TextUtils.isEmpty(mUserExerciseName)) {
	        	mExerciseNameView.setText(mExerciseName);
        	} else {
        		mExerciseNameView.setText(mUserExerciseName);
        	}
        	mOrignalExerciseContainer.setVisibility(View.GONE);
        }
        String desc = cursor.getString(2);
        mUserNotes = cursor.getString(17);
        // Notes for a system exercise show only when non-empty. A user exercise falls back to the
        // description column in the notes area. For example, empty notes and description "Keep
        // back straight" shows that text; empty notes and an empty description hide the area.
        if (mSystemExercise) {
        	if (TextUtils.isEmpty(mUserNotes)) {
        		mUserNotesContainer.setVisibility(View.GONE);
        	} else {
                mUserNotesContainer.setVisibility(View.VISIBLE);
                mUserNotesView.setText(mUserNotes);
        	}
        } else {
        	if (!TextUtils.isEmpty(mUserNotes)) {
                mUserNotesContainer.setVisibility(View.VISIBLE);
                mUserNotesView.setText(mUserNotes);
        	} else if (TextUtils.isEmpty(desc)) {
                mUserNotesContainer.setVisibility(View.GONE);
        	} else {
                mUserNotesContainer.setVisibility(View.VISIBLE);
                mUserNotesView.setText(desc);
        	}
        }

        String videoUrl;
		if (mGenderFemale) {
			videoUrl = cursor.getString(4);
		} else {
	        videoUrl = cursor.getString(3);
		}
		// The video column is used only when non-empty and on Froyo or later; otherwise mVideoId
		// keeps its previous value.
		if (UIUtils.hasFroyo()) {
	        if (!TextUtils.isEmpty(videoUrl)) {
	        	mVideoId = videoUrl;
	        }
		}
        String images;
		if (mGenderFemale) {
			images = cursor.getString(6);
		} else {
	        images = cursor.getString(5);
		}
        // The images column is a comma-separated list, and each entry becomes one ImageView. For
        // example, "a.jpg,b.jpg" gives two views tagged 0 and 1. The first view gets no left
        // margin only when there is no video, so that a thumbnail shown before it gets spacing.
        if (!TextUtils.isEmpty(images)) {
            mVideoAndImagesContainer.setVisibility(View.VISIBLE);
			String[] imagesMass = images.split(",");
			for (int i = 0; i < imagesMass.length; i++) {
	            final ImageView imageView = new ImageView(getActivity());
	            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	                    ViewGroup.LayoutParams.MATCH_PARENT);
	            if (i == 0 && TextUtils.isEmpty(mVideoId)) {
		            lParams.setMargins(0, 0, 0, 0);	            	
	            } else {
		            lParams.setMargins((int) getResources().getDimension(R.dimen.color_swatch_margin), 0, 0, 0);
	            }
				imageView.setLayoutParams(lParams);
	            imageView.setAdjustViewBounds(true);
	            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);  
	            // Loads the image scaled to the measured container height.
	            UIUtils.startLoadingImage(getActivity(), imageView, imagesMass[i], 0, 0, 0, mImageHeight);
	            
	            // Set tag to zero-based position
	            imageView.setTag(Integer.valueOf(i));
	            // The whole comma list and the tapped index go to ImageDetailActivity, with an up
	            // intent that views the data URI of the hosting activity's intent.
	            final String s = images;
	            imageView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
	                    intent.putExtra("com.aldevia.extra.EXERCISE_IMAGES", s);
	                    intent.putExtra("com.aldevia.extra.EXTRA_IMAGE", (Integer) v.getTag());
	                    intent.putExtra("com.aldevia.UP_INTENT", new Intent(Intent.ACTION_VIEW,
	                            getActivity().getIntent().getData()));
	                    startActivity(intent);
	                }
	            });
	            mImagesContainer.addView(imageView);
			}
        } else {
            mVideoAndImagesContainer.setVisibility(View.GONE);
        }

        mMuscleTargeted = cursor.getString(7);
        mEquipmentType = cursor.getString(8);
        mMechanicsType = cursor.getString(9);
        mForceType = cursor.getString(11);
        mDifficulty = cursor.getString(12);

        // Raw codes are turned into string resources for display; the raw codes stay cached for
        // the filters and the edit dialog.
        mMuscleTargetedView.setText(Exercises.getMainMuscleResource(mMuscleTargeted));
        mEquipmentTypeView.setText(Exercises.getEquipmentTypeResource(mEquipmentType));
        mMechanicsTypeView.setText(Exercises.getMechanicsTypeResource(mMechanicsType));
        mForceTypeView.setText(Exercises.getForceTypeResource(mForceType));
        mDifficultyView.setText(Exercises.getLevelTypeResource(mDifficulty));
        
        // Both unit values are captured as finals so the step scale dialog receives both, while
        // only the one for the current unit is displayed.
        final String stepScaleImperial = cursor.getString(14);
        final String stepScaleMetric = cursor.getString(13);
        mImperialMeasurements = AccountUtils.isLbMassSet(getActivity());
        String units;
        if (mImperialMeasurements) {
        	units = getString(R.string.lb_suffix);
        } else {
        	units = getString(R.string.kg_suffix);
        }

	    final String stepScale;
	    if (mImperialMeasurements) {
	    	stepScale = stepScaleImperial;
	    } else {
	        stepScale = stepScaleMetric;
	    }
	    mStepScaleCaptionView.setText(String.format(getString(R.string.step_scale_caption), units));
	    mStepScaleView.setText(stepScale);
	    // Removes any existing step scale dialog with the same tag before showing a new one, and
	    // adds the transaction to the back stack so Back dismisses it.
	    mStepScaleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("EDIT_STEP_SCALE_FRAGMENT_TAG");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				StepScaleEditDialogFragment editStepScaleFragment = StepScaleEditDialogFragment.newInstance(
						mEquipmentType, Exercises.getExerciseId(mExerciseUri), stepScaleMetric, stepScaleImperial
				);
				editStepScaleFragment.show(ft, "EDIT_STEP_SCALE_FRAGMENT_TAG");
				
			}
		});

	    // Tapping a category first clears all list filters, then sets a filter holding only this
	    // exercise's code, then opens the exercise list. The result is a list narrowed to the one
	    // tapped value.
	    mMuscleTargetedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExerciseFiltersFragment.applyDeSelectAllFilter(getActivity());
				Set<String> newValues=new HashSet<String>();
				Collections.addAll(newValues, new String[]{mMuscleTargeted});
				ExerciseFiltersFragment.applyMainMuscleFilter(newValues, getActivity());
				
				Uri exercisesUri=Exercises.CONTENT_URI;
				Intent intent=new Intent(Intent.ACTION_VIEW, exercisesUri);
				startActivity(intent);
			}
		});

	    // Same clear-then-filter flow as the muscle label, applied to the equipment code.
	    mEquipmentTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExerciseFiltersFragment.applyDeSelectAllFilter(getActivity());
				Set<String> newValues=new HashSet<String>();
				Collections.addAll(newValues, new String[]{mEquipmentType});
				ExerciseFiltersFragment.applyEquipmentTypeFilter(newValues, getActivity());
				
				Uri exercisesUri=Exercises.CONTENT_URI;
				Intent intent=new Intent(Intent.ACTION_VIEW, exercisesUri);
				startActivity(intent);
			}
		});

	    // Same clear-then-filter flow, applied to the mechanics code.
	    mMechanicsTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExerciseFiltersFragment.applyDeSelectAllFilter(getActivity());
				Set<String> newValues=new HashSet<String>();
				Collections.addAll(newValues, new String[]{mMechanicsType});
				ExerciseFiltersFragment.applyMechanicsTypeFilter(newValues, getActivity());
				
				Uri exercisesUri=Exercises.CONTENT_URI;
				Intent intent=new Intent(Intent.ACTION_VIEW, exercisesUri);
				startActivity(intent);
			}
		});

	    // Same clear-then-filter flow, applied to the force code.
	    mForceTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExerciseFiltersFragment.applyDeSelectAllFilter(getActivity());
				Set<String> newValues=new HashSet<String>();
				Collections.addAll(newValues, new String[]{mForceType});
				ExerciseFiltersFragment.applyForceTypeFilter(newValues, getActivity());
				
				Uri exercisesUri=Exercises.CONTENT_URI;
				Intent intent=new Intent(Intent.ACTION_VIEW, exercisesUri);
				startActivity(intent);
			}
		});

	    // Same clear-then-filter flow, applied to the difficulty code.
	    mDifficultyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExerciseFiltersFragment.applyDeSelectAllFilter(getActivity());
				Set<String> newValues=new HashSet<String>();
				Collections.addAll(newValues, new String[]{mDifficulty});
				ExerciseFiltersFragment.applyLevelTypeFilter(newValues, getActivity());
				
				Uri exercisesUri=Exercises.CONTENT_URI;
				Intent intent=new Intent(Intent.ACTION_VIEW, exercisesUri);
				startActivity(intent);
			}
		});

        // Column 2 is treated as a file name under the exercises asset folder. Opening and closing
        // the asset checks that it exists, and an IOException hides the WebView instead of loading
        // a missing file.
        try {
        	// only show the description when the asset exists
        	getActivity().getAssets().open("exercises/" + cursor.getString(2)).close();

			mDesc.loadUrl("file:///android_asset/exercises/" + cursor.getString(2));
			mDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			mDesc.setVisibility(View.VISIBLE);
			
		} catch (IOException ex) {
			mDesc.setVisibility(View.GONE);
		}
        

        // Only the value 1 counts as two-handed; any other value hides the row.
        mTwoHanded = cursor.getInt(15) == 1;
        if (mTwoHanded) {
        	mTwoHandedContainer.setVisibility(View.VISIBLE);
        } else {
        	mTwoHandedContainer.setVisibility(View.GONE);
        }

        final int rating = cursor.getInt(10);
        // Ratings 0, 1 and 2 pick the undecided, dislike and like icons. Any other value leaves
        // whatever icon the button already had.
        switch (rating) {
        case 0:
        	mRateButton.setImageResource(R.drawable.undecides_rating_icon);
        	break;
        case 1:
        	mRateButton.setImageResource(R.drawable.dislike_icon);
        	break;
        case 2:
        	mRateButton.setImageResource(R.drawable.like_icon);
        	break;
        default:
        	break;
        }
        // Each tap moves the rating one step through the cycle 0→1→2→0, and any other stored value
        // goes to 0. For example, a stored 1 writes 2. The update marks rating_changed, and the
        // observer reload then rebuilds this listener with the new value captured.
        mRateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int requestedRating = 0;
				if (rating == 0) {
					requestedRating = 1;
				} else if (1 == rating) {
					requestedRating = 2;
				}
				ContentValues values=new ContentValues();
				values.put("exercise_rating", requestedRating);
				values.put("rating_changed", true);
				values.put("exercise_last_update_time",
						new Date().getTime());
				AsyncQueryHandler handler=new AsyncQueryHandler(getActivity().getContentResolver()) {};
				handler.startUpdate(-1, null, mExerciseUri, values, null, null);
			}
		});
    }

 
    /**
     * Ignored while paused. Otherwise the loader is stored so ThumbnailListener can release it,
     * and a thumbnail is requested for the current video id.
     */
    @Override
	public void onInitializationSuccess(YouTubeThumbnailView thumbnailView,
			YouTubeThumbnailLoader thumbnailLoader) {
    	System.out.println("Success");
	    if (fragmentResumed) {
	        mThumbnailLoader = thumbnailLoader;
	        thumbnailLoader.setOnThumbnailLoadedListener(new ThumbnailListener());
	        thumbnailLoader.setVideo(mVideoId);
	    }
	}

	/**
	 * After a thumbnail loads, it reveals the container and makes the thumbnail open the
	 * standalone YouTube player. The loader is released after this first load.
	 */
	private final class ThumbnailListener implements
	        YouTubeThumbnailLoader.OnThumbnailLoadedListener {

		@Override
	    public void onThumbnailLoaded(YouTubeThumbnailView thumbnail, String videoId) {
	        if (fragmentResumed) {
	            if (thumbnail != null) {
	            	mThumbnailContainer.setVisibility(View.VISIBLE);
	                mThumbnailView.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                    	// Request code 1 matches the check in onActivityResult. When no
	                    	// activity can handle the player intent, the service-missing dialog is
	                    	// shown instead.
	                    	Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(),
	                    			"YOUR_YOUTUBE_API_KEY", mVideoId);
	                    	if (intent != null) {
		                    	if (canResolveIntent(intent)) {
		                    	    startActivityForResult(intent, 1);
		                    	} else {
		                            // Could not resolve the intent - must need to install or update the YouTube API service.
		                            YouTubeInitializationResult.SERVICE_MISSING
		                                    .getErrorDialog(getActivity(), 2).show();                    		
		                    	} 
	                    	}

	                    }
	                });
	            }

	            if (mThumbnailLoader != null) {
	            	mThumbnailLoader.release();
	            }
	            
	        }
		}

		/**
		 * Errors leave the thumbnail container hidden.
		 */
		@Override
		public void onThumbnailError(YouTubeThumbnailView thumbnail,
				YouTubeThumbnailLoader.ErrorReason errorReason) {
	    }
	}

	@Override
	public void onInitializationFailure(YouTubeThumbnailView thumbnailView,
	    YouTubeInitializationResult errorReason) {
		    // Only user-recoverable failures are shown, at most one dialog at a time; other
		    // failures leave the thumbnail hidden.
		    if (fragmentResumed) {
		    	if (errorReason.isUserRecoverableError()) {
		            if (errorDialog == null || !errorDialog.isShowing()) {
		                errorDialog = errorReason.getErrorDialog(getActivity(), 1);
		                errorDialog.show();
		            }
		    	}
		    }
	}

	  @Override
	  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        inflater.inflate(R.menu.exercise_detail_menu, menu);
	        super.onCreateOptionsMenu(menu, inflater);
	  }

	  /**
	   * Shared by the help menu item and the first-run check in onResume.
	   */
	  private void showHelpDialog() {
	        UIUtils.showHelpAlertDialog(getActivity(), R.string.exercise_details_help_title, R.string.exercise_details_help_msg);
	  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The id is derived before the switch because the edit and stats actions both need it.
    	String exerciseId = Exercises.getExerciseId(mExerciseUri);
    	switch (item.getItemId()) {
      	case R.id.menu_help:
      		showHelpDialog();
      		return true;
      	case R.id.menu_exersize_edit:
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("EDIT_EXERCISE_DIALOG_FRAGMENT_TAG");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// The dialog gets the name currently displayed, either the user name or the localized
			// one. Category codes are converted to display strings, which the dialog converts back
			// to database codes when saving. Setting the target fragment with request code 1 links
			// the dialog back to this fragment.
			EditExerciseDialogFragment editExerciseFragment = EditExerciseDialogFragment.newInstance(
					TextUtils.isEmpty(mUserExerciseName) ? mExerciseName : mUserExerciseName,
							mUserNotes,
							getString(Exercises.getMainMuscleResource(mMuscleTargeted)),
							getString(Exercises.getEquipmentTypeResource(mEquipmentType)),
							getString(Exercises.getMechanicsTypeResource(mMechanicsType)),
							getString(Exercises.getForceTypeResource(mForceType)), 
							getString(Exercises.getLevelTypeResource(mDifficulty)),
							exerciseId,
							mTwoHanded,
							mSystemExercise
			);
			editExerciseFragment.setTargetFragment(ExerciseDetailFragment.this, 1);
			editExerciseFragment.show(ft, "EDIT_EXERCISE_DIALOG_FRAGMENT_TAG");
			return true;
		case R.id.menu_stats:
			Intent intent = new Intent(getActivity(), StatsActivity.class);
      		// Stats are opened for this exercise id only.
      		intent.putExtra("com.aldevia.extra.EXTRA_EXERCISE_ID", exerciseId);
      		startActivity(intent);
	    	return true;
		case R.id.menu_delete_exercise:
			// only user exercises may be deleted
			if (!mSystemExercise) {
            	AlertDialog.Builder accessDeniedDialog = new AlertDialog.Builder(getActivity());
            	accessDeniedDialog.setTitle(getResources().getString(R.string.delete_exercise));
            	accessDeniedDialog.setMessage(getResources().getString(R.string.delete_exercise_message));
            	accessDeniedDialog.setPositiveButton(getResources().getString(R.string.delete_button), 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
						// Deletion sets a deleted flag and touches the update time rather than
						// removing the row, then closes the hosting activity.
						ContentValues values=new ContentValues();
						values.put("deleted", true);
						values.put("exercise_last_update_time",
								new Date().getTime());
						AsyncQueryHandler handler=new AsyncQueryHandler(getActivity().getContentResolver()) {};
						handler.startUpdate(-1, null, mExerciseUri, values, null, null);
						AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(),
								"exercise_edited",
								null);
                        dialog.cancel();
                        getActivity().finish();
                    }
                });
                accessDeniedDialog.setNegativeButton(getResources().getString(R.string.cancel_button), 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                accessDeniedDialog.show();
			} else {
            	Toast.makeText(getActivity(), R.string.system_exercise_delete_not_allowed, 
            			Toast.LENGTH_LONG).show();
			}
			return true;
      	default:
      		// Other items, such as parent navigation, go to the base implementation.
      		return super.onOptionsItemSelected(item);
    	}
    }


    // reloads the exercise when its data changes
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
        	if ((getActivity() != null)) {
        	    Loader<Cursor> loader = getLoaderManager().getLoader(1);
        	    if (loader != null) loader.forceLoad();
        	}
        }
    };

	@Override
	public void onResume() {
		// Set before the super call so callbacks arriving during resume already see the fragment
		// as resumed.
		fragmentResumed = true;
		super.onResume();

        // Start listening for changes of the shown exercise.
        getActivity().getContentResolver().registerContentObserver(
                mExerciseUri, true, mObserver);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The flag is committed before the dialog opens, so the first-run help appears only once
        // per install even if the dialog is not dismissed.
        if (!settings.getBoolean("EXERCISE_DETAILS_HELP_SHOWN", false)) {
        	settings.edit().putBoolean("EXERCISE_DETAILS_HELP_SHOWN", true).commit();
        	showHelpDialog();
        }
	}

	@Override
	public void onPause() {
		// Cleared first so YouTube callbacks already in flight are ignored; the observer stops
		// until the next onResume.
		fragmentResumed = false;
		super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // The loader id is not checked, because only loader 1 is created; it queries the exercise
        // URI with the fixed projection.
        return new CursorLoader(getActivity(), mExerciseUri,
        		ExerciseQuery.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Every load, including reloads forced by the observer, redraws the whole screen.
		buildUiFromCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    try {
	    // Request code 1 comes from the standalone player. A non-OK result shows the
	    // recoverable-error dialog when possible, or otherwise a toast that includes the error
	    // reason.
	    if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
	        YouTubeInitializationResult errorReason = YouTubeStandalonePlayer.getReturnedInitializationResult(intent);
	        if (errorReason.isUserRecoverableError()) {
	            errorReason.getErrorDialog(getActivity(), 0).show();
	        } else {
	            String errorMessage = String.format(getString(R.string.youtube_error), errorReason.toString());
	            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
	        }
	    }
	    } catch (Exception e) {
	    }
	}

    /**
     * True when at least one installed activity can handle the intent, which keeps
     * startActivityForResult from being called with no target.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = 
                        
getActivity().getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the WebView content when the view goes away.
		if (mDesc != null) {
			mDesc.clearView();
		}
		// drop the image click listeners so they no longer hold on to this fragment
		if (mImagesContainer != null) {
			// Image views are about to be discarded, so each ImageView's click listener, which
			// refers to this fragment, is set to null.
			for (int i = 0; i < mImagesContainer.getChildCount(); i++) {
				View child = mImagesContainer.getChildAt(i);
				if (child instanceof ImageView) {
					((ImageView) child).setOnClickListener(null);
				}
			}
		}
		LogUtils.LOGD(TAG, "view destroyed");
	}

    
    /**
     * Edit dialog whose layout and form handling come from ExerciseDialogFragment. This class
     * supplies the title, carries the exercise id and original values in its arguments, and saves
     * changes through the content resolver.
     */
    public static class EditExerciseDialogFragment extends ExerciseDialogFragment {
    	private String mExerciseId;
    	private boolean mSystemExercise;
    	private String mUserExerciseName;
    	private String mUserNotes;

        public EditExerciseDialogFragment() {
        	// The title resource is set in the constructor so it is in place before the base class
        	// builds the dialog.
        	dialogTitle = R.string.edit_exercise_fragment_caption;
        }

        public static EditExerciseDialogFragment newInstance(String userExerciseName, String userNotes,
        		String mainMuscleTargeted, String equipmentType,
        		String mechanicsType, String forceType,
        		String levelType, String exerciseId,
        		boolean twoHanded, boolean systemExercise) {
        	// Values travel in the arguments bundle so they survive recreation of the dialog
        	// fragment; onCreateDialog reads them back.
        	EditExerciseDialogFragment f = new EditExerciseDialogFragment();

            // Supply exerciseId as an argument.
            Bundle args = new Bundle();
    		args.putString("user_exercise_name", userExerciseName);
    		args.putString("user_notes", userNotes);
    		args.putString("exercise_id", exerciseId);
    		args.putString("main_muscle_type", mainMuscleTargeted);
    		args.putString("equipment_type", equipmentType);
    		args.putString("mechanics_type", mechanicsType);
    		args.putString("force_type", forceType);
    		args.putString("difficulty", levelType);
    		args.putBoolean("two_handed", twoHanded);
    		args.putBoolean("two_handed", twoHanded);
    		args.putBoolean(SYSTEM_EXERCISE, systemExercise);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The original name and notes are kept to compare against the submitted values; the
            // system flag decides which columns may be written.
            if (getArguments() != null) {
                mExerciseId = getArguments().getString("exercise_id");
                mSystemExercise = getArguments().getBoolean(SYSTEM_EXERCISE);
                mUserExerciseName = getArguments().getString("user_exercise_name");
                mUserNotes = getArguments().getString("user_notes");
            }

            return super.onCreateDialog(savedInstanceState);
        }

		protected void onPositiveButtonClicked(String userExerciseName, String userNotes, 
			final String mainMuscleTargeted, String equipmentType,
			String mechanicsType, String forceType, String levelType,
			boolean twoHanded) {
			
			// The stored exercise id is added because the form itself does not carry it.
			editExercise(userExerciseName, userNotes, mainMuscleTargeted, equipmentType,
				mechanicsType, forceType, levelType, mExerciseId, twoHanded);
		}

		private void editExercise(String userExerciseName, String userNotes, final String mainMuscleTargeted, String equipmentType,
			String mechanicsType, String forceType, String levelType, String exerciseId,
			boolean twoHanded) {
			// validate that all fields are valid
			if (TextUtils.isEmpty(userExerciseName)
			    || TextUtils.isEmpty(mainMuscleTargeted)
			    || TextUtils.isEmpty(equipmentType)
			    || TextUtils.isEmpty(mechanicsType)
			    || TextUtils.isEmpty(forceType)
			    || TextUtils.isEmpty(levelType)
			    || TextUtils.isEmpty(exerciseId)) {
			    
			    return;
			}

			Uri uri = Exercises.buildExerciseUri(exerciseId);
			
			ContentValues values = new ContentValues();
			boolean needUpdate = false;
			// For a system exercise, only name and notes are written, and only when they differ
			// from the originals. TextUtils.equals treats null and "" as different, so null
			// original notes and submitted "" still count as a change. A user exercise always
			// writes every field, with display strings turned back into database codes.
			if (mSystemExercise) {
				if (!TextUtils.equals(mUserExerciseName, userExerciseName)) {
					needUpdate = true;
					values.put("user_exercise_name", userExerciseName);
				}
				if (!TextUtils.equals(mUserNotes, userNotes)) {
					needUpdate = true;
					values.put("user_notes", userNotes);
				}
			} else {
				needUpdate = true;
				values.put("user_exercise_name", userExerciseName);
				values.put("user_notes", userNotes);
				values.put("main_muscle_type", Exercises.getMainMuscleDBcode(getResources(),mainMuscleTargeted));
				values.put("equipment_type", Exercises.getEquipmentTypeDBcode(getResources(),equipmentType));
				values.put("mechanics_type", Exercises.getMechanicsTypeDBcode(getResources(),mechanicsType));
				values.put("force_type", Exercises.getForceTypeDBcode(getResources(),forceType));
				values.put("difficulty", Exercises.getLevelTypeDBcode(getResources(),levelType));
				values.put("two_handed", twoHanded);
			}
			// The update time is added every time but reaches the database only when needUpdate is
			// true.
			values.put("exercise_last_update_time", new Date().getTime());
			if (needUpdate) {
				AsyncQueryHandler qh=new AsyncQueryHandler(getActivity().getContentResolver()) {};
				qh.startUpdate(-1, null, uri, values, null, null);
				AnalyticsUtils.sendTrainingProgramEditEvent(getActivity(),
						"exercise_edited",
						null);
			}			 
		}
    }    

    /**
     * Dialog that edits the step scale of one exercise, or of every exercise sharing its equipment
     * type. The value is written to the metric or imperial column according to the user's unit
     * setting.
     */
    public static class StepScaleEditDialogFragment extends DialogFragment {
        String mEquipmentType;
        String mExerciseId;
        private TextView stepScaleCaptionView;
        EditText stepScaleView;
        CheckBox setToAllCheckBox;
        private TextView equipmentTypeView;
        boolean mImperialMeasurements = false;

        private String mStepScaleMetric;
        private String mStepScaleImperial;

        public StepScaleEditDialogFragment() {
	    }

        /**
         * Create a new instance of the step scale dialog for the given exercise.
         */
        public static StepScaleEditDialogFragment newInstance(String equipmentType, String exerciseId, String stepScaleMetric, String stepScaleImperial) {
        	StepScaleEditDialogFragment f = new StepScaleEditDialogFragment();

            // Supply exerciseId as an argument.
            Bundle args = new Bundle();
    		// Arguments carry the equipment code, exercise id and both unit values so a recreated
    		// dialog can refill itself.
    		args.putString("equipment_type", equipmentType);
    		args.putString("exercise_id", exerciseId);
    		args.putString("step_scale_metric", stepScaleMetric);
    		args.putString("step_scale_imperial", stepScaleImperial);
            f.setArguments(args);

            return f;
        }

		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The unit setting is read when the dialog is created, and it decides both the
			// prefilled value and the column that is saved.
			mImperialMeasurements = AccountUtils.isLbMassSet(getActivity());
	        final String units;
	        if (mImperialMeasurements) {
	        	units = getString(R.string.lb_suffix);
	        } else {
	        	units = getString(R.string.kg_suffix);
	        }

            if (getArguments() != null) {
            	mEquipmentType = getArguments().getString("equipment_type");
            	mExerciseId = getArguments().getString("exercise_id");
            	mStepScaleMetric = getArguments().getString("step_scale_metric");
            	mStepScaleImperial = getArguments().getString("step_scale_imperial");
            }

	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.step_scale_prompt));

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View root = inflater.inflate(R.layout.dialog_step_scale, null);
	        stepScaleView = (EditText) root.findViewById(R.id.step_scale);
	        stepScaleCaptionView = (TextView) root.findViewById(R.id.step_scale_caption);
	        equipmentTypeView = (TextView) root.findViewById(R.id.step_scale_equipment_type);
	        setToAllCheckBox = (CheckBox) root.findViewById(R.id.set_step_scale_to_all);

		    final String stepScale;
		    if (mImperialMeasurements) {
		    	stepScale = mStepScaleImperial;
		    } else {
		        stepScale = mStepScaleMetric;
		    }

		    stepScaleView.setText(stepScale);
			// Puts the cursor at the end of a non-empty prefill so the user can edit from there.
			if (!TextUtils.isEmpty(stepScale)) {
		        stepScaleView.setSelection(stepScale.length());
	        }
			stepScaleCaptionView.setText(String.format(getString(R.string.step_scale_caption), units));
			// Names the equipment type, in its display form, that the apply-to-all checkbox
			// affects.
			equipmentTypeView.setText(String.format(getString(R.string.equipment_all_caption),
				getString(Exercises.getEquipmentTypeResource(mEquipmentType))));

	        builder.setView(root)
	        // Add action buttons
	               .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Nothing is saved without an exercise id. The value must parse as a float
						// greater than 0, so "0", "-1" or an empty field show the warning toast
						// and nothing is written.
						if (!TextUtils.isEmpty(mExerciseId)) {
							try {
								String stepScale = stepScaleView.getText().toString();
		
								if (TextUtils.isEmpty(stepScale)
										 || Float.parseFloat(stepScale) <= 0f) {
									Toast.makeText(getActivity(), R.string.enter_step_scale_warning, Toast.LENGTH_LONG).show();
									return;
								}
								// With the checkbox ticked, one update on the whole exercises URI
								// with the selection equipment_type=? sets the value on every row
								// of that type. With an empty equipment code nothing is written.
								if (setToAllCheckBox.isChecked()) {
									if (!TextUtils.isEmpty(mEquipmentType)) {
									    // update all exercises of the same equipment type
									    Uri uri = Exercises.CONTENT_URI;
 
									    ContentValues values = new ContentValues();
										if (mImperialMeasurements) {
											values.put("step_scale_imperial", stepScale);
										} else {
											values.put("step_scale_metric", stepScale);
										}
										// step_scale_edited marks the value as user-set, and only
										// the column for the current unit changes.
										values.put("step_scale_edited", true);
										values.put("exercise_last_update_time", new Date().getTime());
									    AsyncQueryHandler qh=new AsyncQueryHandler(getActivity().getContentResolver()) {};
									    qh.startUpdate(-1, null, uri, values, "equipment_type=?",
					    		    	new String[] {mEquipmentType});
									}
								} else {
								    // Without the checkbox, only this exercise's row is updated.
								    Uri uri = Exercises.buildExerciseUri(mExerciseId);
								    ContentValues values = new ContentValues();
									if (mImperialMeasurements) {
										values.put("step_scale_imperial", stepScale);
									} else {
										values.put("step_scale_metric", stepScale);
									}
									values.put("step_scale_edited", true);
									values.put("exercise_last_update_time", new Date().getTime());
									AsyncQueryHandler qh=new AsyncQueryHandler(getActivity().getContentResolver()) {};
									qh.startUpdate(-1, null, uri, values, null, null);
								}
							} catch (NumberFormatException e) {
								Toast.makeText(getActivity(), R.string.enter_step_scale_warning, Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
	               })
	               .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // Cancel closes the dialog without writing anything.
	                       getDialog().cancel();
	                   }
	               });

	           // Create the AlertDialog object and return it
	        return builder.create();
	    }

    }

}
