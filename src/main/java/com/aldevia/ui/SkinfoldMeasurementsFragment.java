/*
 * Collects age and three skinfold thicknesses in a list of editable question rows and turns them
 * into a body fat percentage returned to the calling activity. initData reads gender and unit mode
 * from preferences, builds the matching question set and hands it to QuestionsAdapter. The
 * adapter's text watchers write each entry back into the shared QuestionListItem objects. The
 * action-bar done view reads those same objects, converts and sums the measurements, computes body
 * density and then body fat, and finishes the activity with the result.
 * SkinfoldMeasurementsParameters both holds the question list and maps question ids 0 to 5 to
 * titles, texts, images and units.
 */
package com.aldevia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.UIUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SkinfoldMeasurementsFragment extends ListFragment implements OnSharedPreferenceChangeListener {
	/**
	 * Gender and unit mode are refreshed by initData and read both when rows are bound and when
	 * the result is computed.
	 */
	private boolean mGenderFemale = false;
	private boolean mImperialMeasurements = false;
	private QuestionsAdapter mQuestionsAdapter;
	/**
	 * The same item objects are shared with the adapter, so text typed into a row is what the done
	 * handler reads.
	 */
	private SkinfoldMeasurementsParameters mQuestions;
	/**
	 * Pixel size of the header image after its first layout; both stay 0 until then, and rows
	 * bound before that load their images at full size.
	 */
	private int mWidth = 0, mHeight = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created empty here so the adapter already exists when onViewCreated attaches it and
		// initData later fills it.
		mQuestionsAdapter = new QuestionsAdapter(getActivity());
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The header reuses the question-row layout with the input part hidden and a dash as step
		// number.
		View listIfHeader = getActivity().getLayoutInflater().inflate(R.layout.body_fat_percentage_list_item, null);
		TextView stepNumberView = (TextView) listIfHeader.findViewById(R.id.step);
		TextView titleView = (TextView) listIfHeader.findViewById(R.id.title);
		TextView qustionTextView = (TextView) listIfHeader.findViewById(R.id.question_text);
		final ImageView imageView = (ImageView) listIfHeader.findViewById(R.id.image);
		listIfHeader.findViewById(R.id.measure_parameter_item).setVisibility(View.GONE);
		
		stepNumberView.setText("-");
		titleView.setText(R.string.body_fat_percentage_skinfold_header_title);
		qustionTextView.setText(R.string.body_fat_percetage_skinfold_header_question_text);
		// The image has no size until laid out, so the header bitmap is decoded on the first
		// global layout; the listener removes itself so this runs once, and the recorded size is
		// reused to scale every row image.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {				
				UIUtils.removeOnGlobalLayoutListener(imageView, this);
				mWidth = imageView.getWidth();
				mHeight = imageView.getHeight();
				(new UIUtils.BitmapWorkerResourceTask(imageView, getResources())).execute(R.drawable.skinfold_header, mWidth, mHeight);
			}			
		});
		
		// Header and footer are added before setListAdapter, which older ListView versions
		// require.
		getListView().addHeaderView(listIfHeader);
		
		View paddingView = new View(getActivity());
		// A 20 dp empty footer, converted to pixels for the screen density, leaves a gap below the
		// last question.
		paddingView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics())));
		getListView().addFooterView(paddingView);
		
		getListView().setOnScrollListener(new FixScrollingBugScrollListener());
		
		setListAdapter(mQuestionsAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be an ActionBarActivity; the title and home icon are hidden and the custom
		// done view takes their place.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		
		LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_done, null);
		actionBar.setCustomView(v);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				boolean allAnswered = true;
				
				// answeredItem becomes true only through NumberTextWatcher, so a row never filled
				// in blocks the calculation.
				for (QuestionListItem item: mQuestions) {					
					if (!(item.answeredItem)) {
						allAnswered = false;
						break;
					}
				}
							
				if (allAnswered) {
					try {
						
						double bodyDensity;
						float bodyFatPercentage;
						float chest = 0, abdominal = 0, thigh = 0, tricepst = 0, suprailiac = 0;
						float ageValue = 0;
						float skinfoldSum = 0;
						float measureValue = 0;
						final double MEN_DENSITY_CONST = 1.10938, MEN_SKINFOLD_CONST = 0.0008267, MEN_SKINFOLD_SQUARED_CONST = 0.0000016, MEN_AGE_CONST = 0.0002574; 
						final double WOMEN_DENSITY_CONST = 1.0994921, WOMEN_SKINFOLD_CONST = 0.0009929, WOMEN_SKINFOLD_SQUARED_CONST = 0.0000023, WOMEN_AGE_CONST = 0.0001392;
								
						// Measurements for ids absent from the current question set stay 0, and
						// the gender branch below sums only the ids that set contains.
						for (QuestionListItem item: mQuestions) {
							// imperial values are entered in inches and converted to millimetres
							if (mImperialMeasurements) {
								measureValue = Float.parseFloat(item.userValue) * 25.4f;
							} else {
								measureValue = Float.parseFloat(item.userValue);
							}
								                                 
							switch (item.questionId) {
							case 0:{
									// Age is parsed from the raw text, so the inch conversion
									// never applies to it.
									ageValue = Float.parseFloat(item.userValue);
									break;
								}
							case 1:{
									chest = measureValue;
									break;
								}
							case 2:{
									abdominal = measureValue;
									break;
								}
							case 3:{
									thigh = measureValue;
									break;
								}
							case 4:{
									tricepst = measureValue;
									break;
								}
							case 5:{
									suprailiac = measureValue;
									break;
								}
							default:
								break;
							}	                           
						}
						
						// body density from the sum of three skinfolds and the age
						
						if (mGenderFemale) {
							skinfoldSum = tricepst + suprailiac + thigh;
							bodyDensity = WOMEN_DENSITY_CONST - (WOMEN_SKINFOLD_CONST * skinfoldSum) + (WOMEN_SKINFOLD_SQUARED_CONST * skinfoldSum * skinfoldSum) - (WOMEN_AGE_CONST * ageValue);
						} else {
							skinfoldSum = chest + abdominal + thigh;
							// Example for a man aged 30 with a 60 mm sum: 1.10938 - 0.049602 +
							// 0.00576 - 0.007722 gives a density of about 1.057816.
							bodyDensity = MEN_DENSITY_CONST - (MEN_SKINFOLD_CONST * skinfoldSum) + (MEN_SKINFOLD_SQUARED_CONST * skinfoldSum * skinfoldSum) - (MEN_AGE_CONST * ageValue);	
						}
						
						// convert body density to body fat percentage, truncated to one decimal place
						bodyFatPercentage = new BigDecimal(100.0*(4.570/bodyDensity - 4.142)).setScale(1, RoundingMode.DOWN).floatValue();
						
						// return the value to the caller
						Intent data = new Intent();	
						// Continuing the example, 100 * (4.570 / 1.057816 - 4.142) is about 17.82,
						// and RoundingMode.DOWN cuts it to 17.8; negative values are cut toward
						// zero as well.
						data.putExtra("com.aldevia.extra.BODY_FAT_PERCENTAGE", bodyFatPercentage);
						data.putExtra("repetitions_suported", bodyFatPercentage);
						// RESULT_OK with the intent carries the percentage back to whoever started
						// the activity, and finish closes this screen.
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					} catch (NumberFormatException e) {
						// Raised by Float.parseFloat when any entry is not a number, for example
						// "12,5" or a lone ".".
						Toast.makeText(getActivity(), R.string.strength_radar_entered_wrong_data_message, Toast.LENGTH_LONG).show();
					}	
				} else {
					Toast.makeText(getActivity(), R.string.body_fat_percetage_skinfold_not_all_data_entered_message, Toast.LENGTH_LONG).show();
				}				
			}
		});
		// Rows report themselves disabled, so letting descendants and items take focus is what
		// lets the EditTexts inside them accept input.
		getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		getListView().setItemsCanFocus(true);
		// Called last, after the action bar and list are set up, so the first question set is
		// bound to a ready list.
		initData();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any preference change rebuilds the question set from scratch, discarding values already
		// typed in.
		initData();
	}

	private void initData() {
		mGenderFemale = UIUtils.isGenderFemale(getActivity());
		mImperialMeasurements = AccountUtils.isLbMassSet(getActivity());
		// Method 0 is the only one that produces questions.
		mQuestions = mGenderFemale ? SkinfoldMeasurementsParameters.newInstanceForWomen(0) : SkinfoldMeasurementsParameters.newInstanceForMan(0);
		mQuestionsAdapter.setQuestions(mQuestions);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Registered here and removed in onPause, so preference changes made while the fragment is
		// paused do not reach onSharedPreferenceChanged.
		settings.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * When the user starts dragging the list, hides the soft keyboard and clears focus from
	 * whichever view holds it.
	 */
	protected class FixScrollingBugScrollListener implements OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			/*
			 * AbsListView.OnScrollListener.SCROLL_STATE_IDLE The view is not scrolling. AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
			 * The user is scrolling using touch, and his finger is still on the screen AbsListView.OnScrollListener.SCROLL_STATE_FLING The
			 * user had previously been scrolling using touch and had performed a fling.
			 */

			if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
				View currentFocused = getActivity().getCurrentFocus();
				if (currentFocused != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The window token comes from the focused view, and the focus is cleared only
					// after the keyboard is dismissed.
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					currentFocused.clearFocus();
				}
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}
	
	private class QuestionsAdapter extends BaseAdapter {
		private Context mContext;
		private SkinfoldMeasurementsParameters mAdapterQuestions;
		/**
		 * Remembers the watcher currently attached to each EditText so a recycled row can drop its
		 * old watcher before getting a new one.
		 */
		private Map<EditText, TextWatcher> watchers;

		public QuestionsAdapter(Context context) {
			// An empty list keeps getCount at 0 until setQuestions supplies real items.
			mAdapterQuestions = new SkinfoldMeasurementsParameters();
			watchers = new HashMap<EditText, TextWatcher>();
			mContext = context;
		}

		public void setQuestions(SkinfoldMeasurementsParameters questions) {
			mAdapterQuestions = questions;
			// Redraws every row, which also rebinds watchers to the new item objects.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mAdapterQuestions.size();
		}

		@Override
		public Object getItem(int position) {
			return mAdapterQuestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is selectable or clickable; input happens only through the EditText inside
			// it.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled convertView is reused as is; bindView below overwrites all of its content
			// either way.
			if (null == convertView) {
				view = newView(mContext, mAdapterQuestions.get(position), parent);
			} else {
				view = convertView;
			}
			bindView(view, mContext, mAdapterQuestions.get(position));
			return view;
		}

		private View newView(Context context, QuestionListItem question, ViewGroup parent) {
			return (LayoutInflater.from(context)).inflate(R.layout.body_fat_percentage_list_item, parent, false);
		}

		private void bindView(View view, Context context, final QuestionListItem questionListItem) {
				
			try {		
				TextView stepNumberView = (TextView) view.findViewById(R.id.step);
				TextView titleView = (TextView) view.findViewById(R.id.title);
				TextView qustionTextView = (TextView) view.findViewById(R.id.question_text);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				View step = view.findViewById(R.id.point_v);
				TextView parameterNameView = (TextView) view.findViewById(R.id.parameter_name);
				EditText parameterValueView = (EditText) view.findViewById(R.id.parameter_value);
				// Clearing focus keeps a recycled row from carrying the cursor over to the
				// question it now shows.
				parameterValueView.clearFocus();
				TextView parameterUnitView = (TextView) view.findViewById(R.id.parameter_unit);
				int imageResourceId;
				
				NumberTextWatcher watcher = new NumberTextWatcher(questionListItem, step);
				// The watcher is attached before setText, so the restored text runs through
				// onTextChanged and the indicator colour matches the stored answer.
				applyWatcher(parameterValueView, watcher);
				parameterValueView.setText(questionListItem.userValue);
				
				stepNumberView.setText(questionListItem.caption);
				titleView.setText(mAdapterQuestions.getParameterNameResId(questionListItem.questionId));
				qustionTextView.setText(mAdapterQuestions.getParameterTextResId(questionListItem.questionId));
				if (mGenderFemale) {
					imageResourceId = mAdapterQuestions.getParameterImageResIdForWomen(questionListItem.questionId);
				} else {
					imageResourceId = mAdapterQuestions.getParameterImageResIdForMan(questionListItem.questionId);
				}
				((ImageView) imageView).setImageBitmap(null);

				// While the header has not reported a size, the drawable is set directly instead
				// of being decoded to that size in the background.
				if (mWidth != 0 && mHeight != 0) {
					(new UIUtils.BitmapWorkerResourceTask(imageView, getResources())).execute(imageResourceId, mWidth, mHeight);
				} else {
					((ImageView) imageView).setImageResource(imageResourceId);
				}
				parameterNameView.setText(mAdapterQuestions.getParameterNameResId(questionListItem.questionId));
				// The unit label follows the same imperial flag that decides whether the done
				// handler multiplies by 25.4.
				parameterUnitView.setText(mImperialMeasurements ? mAdapterQuestions.getParameterImperialUnitResId(questionListItem.questionId) : mAdapterQuestions.getParameterMetricUnitResId(questionListItem.questionId));
				
				
			} catch (SkinfoldMeasurementsParameters.WrongParameterException e) {
				 // Thrown for ids outside 0 to 5; the row is left only partly bound.
				 e.printStackTrace();
			}
		}

		/**
		 * Mirrors every edit into its QuestionListItem and colours the step indicator grey when
		 * empty, active otherwise.
		 */
		private class NumberTextWatcher implements TextWatcher {

			private QuestionListItem questionListItem;
			private View colorIndicatorView;

			protected NumberTextWatcher(QuestionListItem questionListItem, View colorIndicatorView) {
				this.questionListItem = questionListItem;
				this.colorIndicatorView = colorIndicatorView;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Whitespace counts as an answer here, and is only rejected later when it fails to
				// parse.
				questionListItem.userValue = s.toString();
				if (TextUtils.isEmpty(questionListItem.userValue)) {
					questionListItem.answeredItem = false;
					colorIndicatorView.setBackgroundResource(android.R.color.darker_gray);
				} else {
					questionListItem.answeredItem = true;
					colorIndicatorView.setBackgroundResource(R.color.bf_step_active);
				}
			}
		}

		// recycled views keep their EditText, so the previous watcher is removed first
		private void applyWatcher(EditText editText, TextWatcher watcher) {

			// Lookup uses the EditText instance itself, so only the watcher attached to that same
			// view is removed.
			if (watchers.containsKey(editText)) {
				editText.removeTextChangedListener(watchers.get(editText));
				watchers.remove(editText);
			}

			editText.addTextChangedListener(watcher);
			watchers.put(editText, watcher);
		}
	}

	/**
	 * One question row: caption is the displayed step number, questionId selects texts, images and
	 * units, and userValue holds the raw text.
	 */
	private static class QuestionListItem {
		String caption;
		String userValue;
		boolean answeredItem = false;
		int questionId;

		public QuestionListItem(String caption, int questionId) {
			this.caption = caption;
			this.answeredItem = false;
			this.questionId = questionId;
		}
	}

	/**
	 * The list of questions, plus lookups that map each question id to its resources.
	 */
	public static class SkinfoldMeasurementsParameters extends ArrayList<QuestionListItem> {		
		
		/**
		 * Men answer age, chest, abdominal and thigh; the caption is the 1-based position, so the
		 * rows show steps 1 to 4.
		 */
		public static SkinfoldMeasurementsParameters newInstanceForMan(int method) {
			SkinfoldMeasurementsParameters result = new SkinfoldMeasurementsParameters();

			switch (method) {
			case 0: {
				int[] parameters = { 0, 1, 2, 3 };

				for (int i = 0; i < parameters.length; i++) {
					result.add(new QuestionListItem(Integer.toString(i + 1), parameters[i]));
				}
				break;
			}

			default:
				break;
			}

			return result;
		}
		
		public static SkinfoldMeasurementsParameters newInstanceForWomen(int method) {
			SkinfoldMeasurementsParameters result = new SkinfoldMeasurementsParameters();

			switch (method) {
			case 0: {

				// Women answer age, triceps, suprailiac and thigh, in that order.
				int[] parameters = { 0, 4, 5, 3 };

				for (int i = 0; i < parameters.length; i++) {
					result.add(new QuestionListItem(Integer.toString(i + 1), parameters[i]));
				}
				break;
			}

			default:
				break;
			}

			return result;
		}
		
		/**
		 * Ids 0 to 5 map to a drawable; any other id throws WrongParameterException, as do the
		 * other lookups below.
		 */
		public int getParameterImageResIdForMan(int parameter) throws WrongParameterException {
			int resourceId;
			
			switch (parameter) {
			case 0:{
				resourceId = R.drawable.skinfold_age;
				break;
			}
			case 1:{
				resourceId = R.drawable.skinfold_chest;
				break;
			}
			case 2:{
				resourceId = R.drawable.skinfold_abdominal;
				break;
			}
			case 3:{
				resourceId = R.drawable.skinfold_thigh;
				break;
			}
			case 4: {
				resourceId = R.drawable.skinfold_tricept;
				break;
			}
			case 5: {
				resourceId = R.drawable.skinfold_suprailiac;
				break;
			}
			default: {
				throw new WrongParameterException();
			}
			}
			
			return resourceId;
		}
		
		/**
		 * Differs from the men's lookup only in the age and thigh images.
		 */
		public int getParameterImageResIdForWomen(int parameter) throws WrongParameterException {
			int resourceId;
			
			switch (parameter) {
			case 0:{
				resourceId = R.drawable.skinfold_age_women;
				break;
			}
			case 1:{
				resourceId = R.drawable.skinfold_chest;
				break;
			}
			case 2:{
				resourceId = R.drawable.skinfold_abdominal;
				break;
			}
			case 3:{
				resourceId = R.drawable.skinfold_thigh_women;
				break;
			}
			case 4: {
				resourceId = R.drawable.skinfold_tricept;
				break;
			}
			case 5: {
				resourceId = R.drawable.skinfold_suprailiac;
				break;
			}
			default: {
				throw new WrongParameterException();
			}
			}
			
			return resourceId;
		}
		
		public int getParameterNameResId(int parameter) throws WrongParameterException {
			int resourceId;
  			
			switch (parameter) {
			case 0:{
				resourceId = R.string.skinfold_parameter_age;
				break;
			}
			case 1:{
				resourceId = R.string.skinfold_parameter_chest;
				break;
			}
			case 2:{
				resourceId = R.string.skinfold_parameter_abdominal;
				break;
			}
			case 3:{
				resourceId = R.string.skinfold_parameter_thigh;
				break;
			}
			case 4: {
				resourceId = R.string.skinfold_parameter_tricept;
				break;
			}
			case 5: {
				resourceId = R.string.skinfold_suprailiac;
				break;
			}
			default: {
				throw new WrongParameterException();
			}
			}
			
			return resourceId;
		}
		
		/**
		 * Every measurement id keeps the default unit resource; only age (id 0) is switched to the
		 * age unit.
		 */
		public int getParameterMetricUnitResId(int parameter) throws WrongParameterException {
			int resourceId = R.string.current_weight_kg;
			
			switch (parameter) {
			case 0:{
				resourceId = R.string.skinfold_unit_age;
				break;
			}
			case 1:{
				break;
			}
			case 2:{
				break;
			}
			case 3:{
				break;
			}
			case 4: {
				break;
			}
			case 5: {
				break;
			}
			default: {
				throw new WrongParameterException();
			}
			}
			
			return resourceId;
		}
		
		public int getParameterImperialUnitResId(int parameter) throws WrongParameterException {
			int resourceId = R.string.current_weight_lb;
			
			switch (parameter) {
			case 0:{
				resourceId = R.string.skinfold_unit_age;
				break;
			}
			case 1:{
				break;
			}
			case 2:{
				break;
			}
			case 3:{
				break;
			}
			case 4: {
				break;
			}
			case 5: {
				break;
			}
			default: {
				throw new WrongParameterException();
			}
			}
			
			return resourceId;
		}
		
		public int getParameterTextResId(int parameter) throws WrongParameterException {
			int resourceId;
			
			switch (parameter) {
			case 0:{
				resourceId = R.string.skinfold_parameter_age_text;
				break;
			}
			case 1:{
				resourceId = R.string.skinfold_parameter_chest_text;
				break;
			}
			case 2:{
				resourceId = R.string.skinfold_parameter_abdominal_text;
				break;
			}
			case 3:{
				resourceId = R.string.skinfold_parameter_thigh_text;
				break;
			}
			case 4: {
				resourceId = R.string.skinfold_parameter_tricept_text;
				break;
			}
			case 5: {
				resourceId = R.string.skinfold_suprailiac_text;
				break;
			}
			default: {
				throw new WrongParameterException();
			}
			}
			
			return resourceId;
		}
		
		public class WrongParameterException extends Exception {}
	}
}
