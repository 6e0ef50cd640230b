/*
 * Runs an intro pager of two text pages followed by a final page where the user picks a weight
 * unit and chooses how to get a first training program. onCreate builds the pager, wires three
 * indicator buttons to jump to pages, and highlights the matching indicator view as pages change.
 * The start page comes from the launching intent or from saved state, which onSaveInstanceState
 * writes. The final page's create button runs GenerateDefaultProgram, which inserts a program, a
 * cycle and a training in one provider batch and then opens the new program.
 */
package com.aldevia.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * onCreate expects the view from generateLayout to be in place and the indicator fields filled
 * once super.onCreate returns, since it looks up the pager and attaches click listeners right
 * after.
 */
public class InfoActivity extends BaseNavigationDrawerActivity {

	private static final String TAG = LogUtils.makeLogTag(InfoActivity.class);

	private ViewPager mPager;
	private ImagePagerAdapter mAdapter;
	/**
	 * Page to show on start; -1 means the intent asked for no particular page and the pager keeps
	 * its default.
	 */
	private int mCurrentItem;
	/**
	 * The three indicator views only show which page is selected; the three indicator buttons
	 * below are the clickable targets that change it.
	 */
	private View mColorIndicatorView1;
	private View mColorIndicatorView2;
	private View mColorIndicatorView3;
	private View mColorIndicatorButton1;
	private View mColorIndicatorButton2;
	private View mColorIndicatorButton3;

	@Override
	protected View generateLayout(View rootView) {
		// The rootView argument is not used; the layout is inflated with no parent and returned as
		// is.
		View root = LayoutInflater.from(this).inflate(R.layout.activity_info, null);
		mColorIndicatorView1 = root.findViewById(R.id.color_indicator_view1);
		mColorIndicatorView2 = root.findViewById(R.id.color_indicator_view2);
		mColorIndicatorView3 = root.findViewById(R.id.color_indicator_view3);
		mColorIndicatorButton1 = root.findViewById(R.id.info_color_indicator1);
		mColorIndicatorButton2 = root.findViewById(R.id.info_color_indicator2);
		mColorIndicatorButton3 = root.findViewById(R.id.info_color_indicator3);
		return root;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With extras present but no page key this yields -1, so the pager is left alone; with no
		// extras at all the field stays 0.
		if(getIntent().getExtras()!=null)
			mCurrentItem = getIntent().getIntExtra("com.aldevia.extra.EXTRA_FRAGMENT", -1);
		// Saved state is read after the intent so it wins, keeping the page the user was on across
		// recreation.
		if (savedInstanceState != null)
			mCurrentItem = savedInstanceState.getInt("com.aldevia.extra.EXTRA_FRAGMENT");
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOffscreenPageLimit(1);
		// Two labels and two texts give an adapter count of 3, so indices 0 and 1 are intro pages
		// and index 2 is the final page.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), new int[] { R.string.intro1_label,
				R.string.intro2_label }, new int[] { R.string.intro1_text, R.string.intro2_text });
		mPager.setAdapter(mAdapter);

		// Buttons 1, 2 and 3 map to pages 0, 1 and 2, the same indices onPageSelected highlights.
		mColorIndicatorButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);

			}
		});

		mColorIndicatorButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);

			}
		});

		mColorIndicatorButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(2);
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int selectedPageIndex) {
				// Index 0 highlights the first view, 1 the second, and any other index, which here
				// can only be 2, the third.
				if (selectedPageIndex == 0) {
					mColorIndicatorView1.setBackgroundResource(R.drawable.color_selected_indicator_background);
					mColorIndicatorView2.setBackgroundResource(R.drawable.color_indicator_background);
					mColorIndicatorView3.setBackgroundResource(R.drawable.color_indicator_background);
				} else {
					if (selectedPageIndex == 1) {
						mColorIndicatorView1.setBackgroundResource(R.drawable.color_indicator_background);
						mColorIndicatorView2.setBackgroundResource(R.drawable.color_selected_indicator_background);
						mColorIndicatorView3.setBackgroundResource(R.drawable.color_indicator_background);
					} else {
						mColorIndicatorView1.setBackgroundResource(R.drawable.color_indicator_background);
						mColorIndicatorView2.setBackgroundResource(R.drawable.color_indicator_background);
						mColorIndicatorView3.setBackgroundResource(R.drawable.color_selected_indicator_background);
					}
				}

			}

			// Only selection matters for the indicators, so scroll callbacks do nothing.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
		// Placed after the listener is attached so that a jump to another page can reach
		// onPageSelected and update the indicators.
		if (mCurrentItem != -1) {
			mPager.setCurrentItem(mCurrentItem);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the page actually on screen, which onCreate reads back under the same key.
		outState.putInt("com.aldevia.extra.EXTRA_FRAGMENT", mPager.getCurrentItem());
		LogUtils.LOGD(TAG, "State saved");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Serves one IntroFragment per description and one FinalIntroFragment after them; with 2
	 * descriptions getCount is 3.
	 */
	private static class ImagePagerAdapter extends FragmentStatePagerAdapter {
		protected boolean mDataValid = false;
		protected int[] mLabels;
		protected int[] mDescriptions;

		public ImagePagerAdapter(FragmentManager fm, int[] labels, int[] descriptions) {
			super(fm);
			mLabels = labels;
			mDescriptions = descriptions;
			// Validity rests on descriptions alone, so labels must be at least as long, or getItem
			// fails on a missing label index.
			mDataValid = (descriptions != null) && (descriptions.length > 0);
		}

		@Override
		public int getCount() {
			// Invalid or empty descriptions give an empty pager rather than a lone final page.
			return mDataValid ? (mDescriptions.length + 1) : 0;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			if (mDataValid) {
				// Positions below the description count pair the label and text at the same index;
				// the one position equal to the count gets the final page, and invalid data yields
				// null.
				if (position < mDescriptions.length) {
					final int description;
					final int label;
					label = mLabels[position];
					description = mDescriptions[position];
					f = IntroFragment.newInstance(label, description);
				} else
					f = new FinalIntroFragment();
			}
			return f;
		}
	}

	public static class FinalIntroFragment extends Fragment {

		private RadioButton radioKg;
		private RadioButton radioLb;

		public FinalIntroFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_final_intro, container, false);
			radioKg = (RadioButton) rootView.findViewById(R.id.radio_kg);
			radioLb = (RadioButton) rootView.findViewById(R.id.radio_lb);
			rootView.findViewById(R.id.create_training_program_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The host activity is the task's context and later starts the view of the new
					// program.
					new GenerateDefaultProgram(getActivity()).execute();
				}
			});
			rootView.findViewById(R.id.create_training_program_by_surwey_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), SurveyActivity.class);
							// SurveyActivity is told by this extra to skip creating a program.
							intent.putExtra("com.aldevia.extra.SKIP_PROGRAM_CREATION", true);
							startActivity(intent);
						}
					});
			rootView.findViewById(R.id.show_demo_program_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts a fresh InfoActivity with no extras, so it opens on page 0.
					Intent intent = new Intent(getActivity(), InfoActivity.class);
					startActivity(intent);
				}
			});

			// Both radios route to applyMassMeasure, which reads which one is checked rather than
			// which was clicked.
			rootView.findViewById(R.id.radio_kg).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					applyMassMeasure();
				}
			});

			rootView.findViewById(R.id.radio_lb).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					applyMassMeasure();
				}
			});
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Syncs the radios with the stored unit each time the page resumes; toggle on a
			// RadioButton only checks it, and it does not fire the click listeners, so the stored
			// unit is not rewritten.
			if (AccountUtils.isLbMassSet(getActivity()))
				radioLb.toggle();
			else
				radioKg.toggle();
		}

		/**
		 * Kg checked stores the kg setting, otherwise the lb setting; both calls pass true.
		 */
		final void applyMassMeasure() {
			if (radioKg.isChecked())
				AccountUtils.setKgMass(getActivity(), true);
			else
				AccountUtils.setLbMass(getActivity(), true);
		}
	}

	/**
	 * A fragment to display a label and text within an {@link android.app.Activity}.
	 */
	public static class IntroFragment extends Fragment {

		/**
		 * Resource ids go into the arguments bundle so the fragment can rebuild its text when the
		 * state adapter recreates it.
		 */
		public static IntroFragment newInstance(int descriptionLabel, int descritionText) {
			IntroFragment f = new IntroFragment();
			Bundle args = new Bundle();
			args.putInt("com.aldevia.extra.DESCRIPTION_LABEL_EXTRA", descriptionLabel);
			args.putInt("com.aldevia.extra.DESCRIPTION_DATA_EXTRA", descritionText);
			f.setArguments(args);
			return f;
		}

		public IntroFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_intro, container, false);
			final int label;
			final int description;
			// Without both keys the label and description keep whatever the layout defines.
			if (getArguments() != null && getArguments().containsKey("com.aldevia.extra.DESCRIPTION_LABEL_EXTRA")
					&& getArguments().containsKey("com.aldevia.extra.DESCRIPTION_DATA_EXTRA")) {
				label = getArguments().getInt("com.aldevia.extra.DESCRIPTION_LABEL_EXTRA");
				description = getArguments().getInt("com.aldevia.extra.DESCRIPTION_DATA_EXTRA");

				((TextView) rootView.findViewById(R.id.intro_label)).setText(label);
				((TextView) rootView.findViewById(R.id.intro_description)).setText(description);
			}
			return rootView;
		}

	}
	
	/**
	 * Inserts a default program, cycle and training on a background thread, then opens the program
	 * on success.
	 */
	public static class GenerateDefaultProgram extends AsyncTask<String, Integer, Boolean> {
		
		private Context mContext;
		private String defaultProgramId;
		private String defaultProgramName;
		public GenerateDefaultProgram(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				final ContentResolver cr = mContext.getContentResolver();
				final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
				final long time = (new Date()).getTime();
				defaultProgramName = mContext.getString(R.string.default_program);
				final String defaultCycleName = mContext.getString(R.string.default_cycle);
				final String defaultTrainingName = mContext.getString(R.string.default_training);
				// Ids append the millisecond time to the localized name: a name N at time 12345
				// gives N12345, and the cycle and training ids follow the same rule with the same
				// time.
				defaultProgramId = defaultProgramName + time;
				final String defaultCycleId = defaultCycleName + time;
				final String defaultTrainingId = defaultTrainingName + time;
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(TrainerContract.TrainingPrograms.CONTENT_URI);
				builder.withValue("program_id", defaultProgramId);
				builder.withValue("program_name",defaultProgramName);
				builder.withValue("program_author_id", "user");
				builder.withValue("chengeable", true);
				// The program's weight unit follows the stored lb setting: imperial when set,
				// metric otherwise.
				Boolean imperialMeasurements = AccountUtils.isLbMassSet(mContext);
				if (imperialMeasurements)
					builder.withValue("program_weight_unit", "imperial");
				else
					builder.withValue("program_weight_unit", "metric");
				builder.withValue("program_order_weight", -1);
				builder.withValue("deleted", false);
				builder.withValue("compleated", false);
				builder.withValue("created_time", time);
				builder.withValue("program_last_update_time", time);
				batch.add(builder.build());
				builder = ContentProviderOperation.newInsert(TrainerContract.TrainingCycles.CONTENT_URI);
				builder.withValue("cycle_id", defaultCycleId);
				builder.withValue("cycle_name", defaultCycleName);
				// Links the cycle to the program inserted just before it by id.
				builder.withValue("parent_program_id", defaultProgramId);
				builder.withValue("cycle_function_flag", "normal");
				builder.withValue("cycle_order_weight", 0);
				builder.withValue("cycle_deleted", false);
				builder.withValue("cycle_compleated", false);
				builder.withValue("cycle_last_update_time", time);
				batch.add(builder.build());
				builder = ContentProviderOperation.newInsert(TrainerContract.Trainings.CONTENT_URI);
				builder.withValue("training_id", defaultTrainingId);
				builder.withValue("training_name", defaultTrainingName);
				// Links the training to the cycle by id, completing the program, cycle and
				// training chain.
				builder.withValue("parent_cycle_id", defaultCycleId);
				builder.withValue("training_function_flag", "normal");
				builder.withValue("training_order_weight", 0);
				builder.withValue("training_deleted", false);
				builder.withValue("training_compleated", false);
				builder.withValue("training_last_update_time", time);
				batch.add(builder.build());
				// The analytics event is sent before the batch is applied, so it goes out even
				// when the insert fails.
				AnalyticsUtils.sendTrainingProgramGeneratedFromInitialEvent(mContext);
				// The batch always holds three operations here, so this branch is always taken.
				if (!batch.isEmpty()) {
					// All three inserts go to the provider authority in one applyBatch call; any
					// exception skips the true result.
					cr.applyBatch("com.aldevia", batch);
					return true;
				}
			} catch (Exception e) {
				// Every failure is printed and ends in false, which makes onPostExecute return
				// without opening anything.
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread. It reads the id and name fields that doInBackground set, and
			// opens the program only when the insert succeeded.
			if (!result)
				return;
			Uri trainingsUri = TrainerContract.TrainingPrograms.buildTrainingsUri(defaultProgramId);
			Intent intent = new Intent(Intent.ACTION_VIEW, trainingsUri);
			intent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", defaultProgramName);
			mContext.startActivity(intent);
		}
		
	}

}
