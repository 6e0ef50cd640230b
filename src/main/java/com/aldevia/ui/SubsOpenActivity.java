/*
 * Shows the store screen for four premium features and a bundle, where the user sees each
 * feature's trial state, extends an expired trial once, or buys through the in-app billing helper.
 * initViews sets up every feature section through initStoreItem. initStoreItem reads trial
 * timestamps from the default shared preferences, starts the first trial on first view, and
 * chooses which radio button and action button are shown. Purchase and extension handlers write to
 * those same preferences and then call initViews again, so the whole screen is redrawn from stored
 * state. onPurchaseSetup starts a background task that fetches store prices and replaces the
 * hard-coded price texts.
 */
package com.aldevia.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.LogUtils;
import com.aldevia.util.billing.IabHelper;
import com.aldevia.util.billing.IabResult;
import com.aldevia.util.billing.Inventory;
import com.aldevia.util.billing.Purchase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubsOpenActivity extends BaseActivity {

	private static final String TAG = LogUtils.makeLogTag(SubsOpenActivity.class);
	
	/**
	 * Kept as fields rather than locals so that GettingPurchasePriceTask can replace their price
	 * text after the store query returns.
	 */
	private RadioButton mBuyTimerRadioButton;
	private RadioButton mBuyEditLoadRadioButton;
	private RadioButton mBuyMeasurementRadioButton;
	private RadioButton mBuyExerciseCreationRadioButton;
	private RadioButton mBuyPackage1RadioButton;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is consumed in every case, but the activity only finishes when it was opened with
		// the UP_INTENT extra; otherwise the press does nothing.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (getIntent().hasExtra("com.aldevia.UP_INTENT")) {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_layout);
		ActionBar actionBar = getSupportActionBar();
		// Up and home are hidden in the action bar, so the home item above is normally reached
		// only if a subclass or theme shows it again.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		
		initViews();
		final ScrollView containerView = (ScrollView) findViewById(R.id.scroll_view);
		// SHOW_FROM picks one section to scroll to; the four values are distinct, so at most one
		// of the branches below runs.
		String showFrom = getIntent().getStringExtra("SHOW_FROM");
		if ("SHOW_FROM_TIMER".equals(showFrom)) {
        	final View container = findViewById(R.id.timer_container);
            // Posted with a 50 ms delay so layout has run and getTop returns the real offset; the
            // 20 pixel margin leaves some space above the section, e.g. top 480 scrolls to 460,
            // while a top of 20 or less gives no scroll.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int top = container.getTop() - 20;
                    if(top > 0) {
                    	containerView.smoothScrollTo(0, top);
                    }
                }
            }, 50);
		}
		if ("SHOW_FROM_EDIT_LOAD".equals(showFrom)) {
        	final View container = findViewById(R.id.edit_load_container);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int top = container.getTop() - 20;
                    if(top > 0) {
                    	containerView.smoothScrollTo(0, top);
                    }
                }
            }, 50);
		} else if ("SHOW_FROM_MEASUREMENT".equals(showFrom)) {
        	final View container = findViewById(R.id.measurement_container);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int top = container.getTop() - 20;
                    if(top > 0) {
                    	containerView.smoothScrollTo(0, top);
                    }
                }
            }, 50);
		} else if ("SHOW_FROM_EXERCISE_CREATION".equals(showFrom)) {
        	final View container = findViewById(R.id.exercise_creation_container);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int top = container.getTop() - 20;
                    if(top > 0) {
                    	containerView.smoothScrollTo(0, top);
                    }
                }
            }, 50);
		}
	}

	private void initViews() {
		// The "why premium" label opens the explanatory article, which showWhyPremiumArticle
		// supplies.
		findViewById(R.id.why_premium_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWhyPremiumArticle();
			}
		});
		
		// timer (start)
		mBuyTimerRadioButton = (RadioButton) findViewById(R.id.buy_timer_radio);
		RadioButton extendTimerRadioButton = (RadioButton) findViewById(R.id.extend_timer_radio);
		View timerRadioView = findViewById(R.id.timer_radio_container);
		View timerExpireView = findViewById(R.id.timer_expire_container);
		TextView timerTrialExpireDateView = (TextView) findViewById(R.id.timer_trial_expire_date);
		TextView timerTrialExpireLabelView = (TextView) findViewById(R.id.timer_trial_expire_label);
		View buyTimerButton = findViewById(R.id.buy_timer_button);
		View extendTimerTrialButton = findViewById(R.id.extend_timer_button);
		View timerBoughtLabelView = findViewById(R.id.timer_bought_label);
		// This hard-coded price is only a placeholder; onPostExecute overwrites it when the store
		// returns a price for the "timer" SKU.
		mBuyTimerRadioButton.setText(String.format(getString(R.string.buy_purchase_text),  "5$"));
		// Timer gets a 7-day first trial and a 14-day extension; "tlct" is the last-checked key,
		// and all four features share it.
		initStoreItem(mBuyTimerRadioButton, extendTimerRadioButton, timerRadioView, timerExpireView, timerTrialExpireDateView, timerTrialExpireLabelView, buyTimerButton, extendTimerTrialButton, timerBoughtLabelView, "pttat", "ptetat", "tlct", "ptb", 7, 14, "timer", AccountUtils.isPremiumTimerBought(this));
		// timer (stop)
		
		// Edit Load (start)
		mBuyEditLoadRadioButton = (RadioButton) findViewById(R.id.buy_edit_load_radio);
		RadioButton extendEditLoadRadioButton = (RadioButton) findViewById(R.id.extend_edit_load_radio);
		View editLoadRadioView = findViewById(R.id.edit_load_radio_container);
		View editLoadExpireView = findViewById(R.id.edit_load_expire_container);
		TextView editLoadTrialExpireDateView = (TextView) findViewById(R.id.edit_load_trial_expire_date);
		TextView editLoadTrialExpireLabelView = (TextView) findViewById(R.id.edit_load_trial_expire_label);
		View buyEditLoadButton = findViewById(R.id.buy_edit_load_button);
		View extendEditLoadTrialButton = findViewById(R.id.extend_edit_load_button);
		View editLoadBoughtLabelView = findViewById(R.id.edit_load_bought_label);
		mBuyEditLoadRadioButton.setText(String.format(getString(R.string.buy_purchase_text),  "5$"));
		initStoreItem(mBuyEditLoadRadioButton, extendEditLoadRadioButton, editLoadRadioView, editLoadExpireView, editLoadTrialExpireDateView, editLoadTrialExpireLabelView, buyEditLoadButton, extendEditLoadTrialButton, editLoadBoughtLabelView, "peltat", "peletat", "tlct", "pelb", 7, 14, "edit_load", AccountUtils.isPremiumEditLoadBought(this));
		// Edit Load (stop)
		
		// Measurement (start)
		mBuyMeasurementRadioButton = (RadioButton) findViewById(R.id.buy_measurement_radio);
		RadioButton extendMeasurementRadioButton = (RadioButton) findViewById(R.id.extend_measurement_radio);
		View measurementRadioView = findViewById(R.id.measurement_radio_container);
		View measurementExpireView = findViewById(R.id.measurement_expire_container);
		TextView measurementTrialExpireDateView = (TextView) findViewById(R.id.measurement_trial_expire_date);
		TextView measurementTrialExpireLabelView = (TextView) findViewById(R.id.measurement_trial_expire_label);
		View buyMeasurementButton = findViewById(R.id.buy_measurement_button);
		View extendMeasurementTrialButton = findViewById(R.id.extend_measurement_button);
		View measurementBoughtLabelView = findViewById(R.id.measurement_bought_label);
		mBuyMeasurementRadioButton.setText(String.format(getString(R.string.buy_purchase_text),  "7$"));
		// Measurements use 7 days for both the first trial and the extension, unlike timer and
		// edit load, which extend for 14.
		initStoreItem(mBuyMeasurementRadioButton, extendMeasurementRadioButton, measurementRadioView, measurementExpireView, measurementTrialExpireDateView, measurementTrialExpireLabelView, buyMeasurementButton, extendMeasurementTrialButton, measurementBoughtLabelView, "pmtat", "pmetat", "tlct", "pmb", 7, 7, "measurements", AccountUtils.isPremiumMeasurementBought(this));
		// Measurement (stop)
		
		// Exercise creation (start)
		mBuyExerciseCreationRadioButton = (RadioButton) findViewById(R.id.buy_exercise_creation_radio);
		RadioButton extendExerciseCreationRadioButton = (RadioButton) findViewById(R.id.extend_exercise_creation_radio);
		View exerciseCreationRadioView = findViewById(R.id.exercise_creation_radio_container);
		View exerciseCreationExpireView = findViewById(R.id.exercise_creation_expire_container);
		TextView exerciseCreationTrialExpireDateView = (TextView) findViewById(R.id.exercise_creation_trial_expire_date);
		TextView exerciseCreationTrialExpireLabelView = (TextView) findViewById(R.id.exercise_creation_trial_expire_label);
		View buyExerciseCreationButton = findViewById(R.id.buy_exercise_creation_button);
		View extendExerciseCreationTrialButton = findViewById(R.id.extend_exercise_creation_button);
		View exerciseCreationBoughtLabelView = findViewById(R.id.exercise_creation_bought_label);
		mBuyExerciseCreationRadioButton.setText(String.format(getString(R.string.buy_purchase_text),  "3$"));
		initStoreItem(mBuyExerciseCreationRadioButton, extendExerciseCreationRadioButton, exerciseCreationRadioView, exerciseCreationExpireView, exerciseCreationTrialExpireDateView, exerciseCreationTrialExpireLabelView, buyExerciseCreationButton, extendExerciseCreationTrialButton, exerciseCreationBoughtLabelView, "pectat", "pecetat", "tlct", "pecb", 7, 7, "exercise_creation", AccountUtils.isPremiumExerciseCreationBought(this));
		// Exercise creation (stop)
		
		// Package 1 (Start)
		mBuyPackage1RadioButton = (RadioButton) findViewById(R.id.package1_radio);
		mBuyPackage1RadioButton.setText(String.format(getString(R.string.buy_purchase_text),  "16$"));
		// Offer the package only if it was not bought and not every feature in it was bought separately
		if (AccountUtils.isPremiumPackage1Bought(this) || (AccountUtils.isPremiumTimerBought(this) && AccountUtils.isPremiumEditLoadBought(this) && AccountUtils.isPremiumMeasurementBought(this) && AccountUtils.isPremiumExerciseCreationBought(this))) {
			// When the bundle is bought, or all four features are owned separately, only the label
			// is hidden here; the click listener is attached only in the else branch.
			findViewById(R.id.package1_bought_label).setVisibility(View.GONE);
		} else {
			findViewById(R.id.package1_bought_label).setVisibility(View.VISIBLE);
			View buyPackage1Button = findViewById(R.id.buy_package1_button);
			buyPackage1Button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The empty payload is passed to the flow, and the result is then checked by
					// verifyDeveloperPayload.
					String payload = "";
					// Without a billing helper no purchase can start, so the user gets a toast
					// instead.
					if (mHelper != null) {
						mHelper.launchPurchaseFlow(SubsOpenActivity.this, "package1", 10001,
								new IabHelper.OnIabPurchaseFinishedListener() {
									@Override
									public void onIabPurchaseFinished(IabResult result,
											Purchase purchase) {
										LogUtils.LOGD(TAG, "Purchase subscription finished: " + result + ", purchase: " + purchase);
										// The helper can be gone by the time the flow returns, so
										// nothing is stored then.
										if (mHelper == null) {
											return;
										}
										if (result.isFailure()) {
											return;
										}

										if (!verifyDeveloperPayload(purchase)) {
											return;
										}

										// Purchase successful
										SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SubsOpenActivity.this);
										// commit writes synchronously, so the bought flag is
										// already saved when initViews rebuilds the screen.
										sp.edit().putBoolean("pp1b", true).commit();
										initViews();
									}
								}, payload);
					} else {
						Toast.makeText(SubsOpenActivity.this, getString(R.string.no_google_play_store_connection_error),
								Toast.LENGTH_LONG).show();
					}
				}
				
			});
		}
		// Package 1 (Stop)
	}

	/**
	 * Sets up one feature section: it shows the bought state, an active or expired trial, and an
	 * extension that can be used once. It also attaches listeners that write the given preference
	 * keys and redraw the screen. premiumTrialTime and premiumExtendedTrialTime are in days, and
	 * skuKey is the store product id passed to launchPurchaseFlow.
	 */
	private void initStoreItem(final RadioButton buyItemRadioButton, final RadioButton extendItemRadioButton, final View itemRadioView, final View itemExpireView,  final TextView itemTrialExpireDateView, final TextView itemTrialExpireLabelView, final View buyItemButton, final View extendItemTrialButton, final View itemBoughtLabelView, final String trialActivatedTimeKey, final String extendedTrialActivatedTimeKey, final String trialLastCheckedTimeKey, final String itemBoughtKey, final int premiumTrialTime, final int premiumExtendedTrialTime, final String skuKey, boolean premiumItemBought) {
		// One timestamp in epoch milliseconds is taken up front, so every comparison in this call
		// uses the same instant.
		long time = new Date().getTime();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final int ACTIVE_COLOR = getResources().getColor(R.color.theme_accent_1);
		final int INACTIVE_COLOR = Color.parseColor("#333333");
		// An owned item hides all trial and purchase controls and shows only the bought label.
		if (premiumItemBought) {
			itemBoughtLabelView.setVisibility(View.VISIBLE);
			itemExpireView.setVisibility(View.GONE);
			itemRadioView.setVisibility(View.GONE);
			buyItemButton.setVisibility(View.GONE);
			extendItemTrialButton.setVisibility(View.GONE);
		} else {
			itemBoughtLabelView.setVisibility(View.GONE);
			itemExpireView.setVisibility(View.VISIBLE);
			itemRadioView.setVisibility(View.VISIBLE);
			// A value of 0 means the timestamp was never stored.
			long trialActivatedTime = sp.getLong(trialActivatedTimeKey, 0);
			long extendedTrialActivatedTime = sp.getLong(extendedTrialActivatedTimeKey, 0);
			long trialLastTimeChecked = sp.getLong(trialLastCheckedTimeKey, 0);
			// Checking if the extended trial expired
			extendItemRadioButton.setText(String.format(getString(R.string.premium_trial_extended_radio_title), Integer.toString(premiumExtendedTrialTime)));
			// A non-zero extension time means the single extension was already used, so whatever
			// its state, only buying is offered afterwards.
			if (extendedTrialActivatedTime > 0) {
				// <= and >= as in the first trial's check: the extend button stores both times and
				// redraws within the same millisecond
				if (extendedTrialActivatedTime <= time && extendedTrialActivatedTime <= trialLastTimeChecked && time >= trialLastTimeChecked && time < ((premiumExtendedTrialTime * 24 * 60 * 60 * 1000L) + extendedTrialActivatedTime)) {
					itemTrialExpireLabelView.setText(R.string.premium_trial_expire_label);
					// Expiry is activation plus days in milliseconds, e.g. 14 days adds
					// 14*24*60*60*1000 = 1,209,600,000 ms, shown as day and month only.
					String expireTime = DateFormat.format("dd MMMM", (premiumExtendedTrialTime * 24 * 60 * 60 * 1000L) + extendedTrialActivatedTime).toString();
					itemTrialExpireDateView.setText(expireTime);
					itemTrialExpireDateView.setVisibility(View.VISIBLE);
				} else {
					itemTrialExpireLabelView.setText(R.string.premium_trial_expired_label);
					itemTrialExpireDateView.setVisibility(View.GONE);
				}
				// User already tried all trial options, so he must buy it
				extendItemRadioButton.setEnabled(false);
				extendItemRadioButton.setTextColor(INACTIVE_COLOR);
				buyItemRadioButton.setChecked(true);
				buyItemButton.setVisibility(View.VISIBLE);
				extendItemTrialButton.setVisibility(View.GONE);
			} else {
				// On the first view the trial starts now and the last-checked time is stamped too,
				// so the check below treats the trial as active.
				if (trialActivatedTime == 0) {
					sp.edit().putLong(trialActivatedTimeKey, time).putLong(trialLastCheckedTimeKey, time).commit();
					trialActivatedTime = time;
					trialLastTimeChecked = time;
				}
				System.err.println("1 " + time + " 2 " + trialActivatedTime + " 3 " + trialLastTimeChecked);
				// Checking the first trial
				if (trialActivatedTime <= time && trialActivatedTime <= trialLastTimeChecked && time >= trialLastTimeChecked && time < ((premiumTrialTime * 24 * 60 * 60 * 1000L) + trialActivatedTime)) { // If the trial has not expired yet
					itemTrialExpireLabelView.setText(R.string.premium_trial_expire_label);
					// For example, a 7-day trial started at T expires at T + 604,800,000 ms.
					String expireTime = DateFormat.format("dd MMMM", (premiumTrialTime * 24 * 60 * 60 * 1000L) + trialActivatedTime).toString();
					itemTrialExpireDateView.setText(expireTime);
					itemTrialExpireDateView.setVisibility(View.VISIBLE);
					extendItemRadioButton.setEnabled(false);
					extendItemRadioButton.setTextColor(INACTIVE_COLOR);
					buyItemRadioButton.setChecked(true);
					buyItemButton.setVisibility(View.VISIBLE);
					extendItemTrialButton.setVisibility(View.GONE);
				} else { // The trial has expired so only make the user to extend the trial or buy
					itemTrialExpireLabelView.setText(R.string.premium_trial_expired_label);
					itemTrialExpireDateView.setVisibility(View.GONE);
					// The extension is offered and preselected, so the extend button replaces the
					// buy button.
					extendItemRadioButton.setEnabled(true);
					extendItemRadioButton.setTextColor(ACTIVE_COLOR);
					extendItemRadioButton.setChecked(true);
					buyItemButton.setVisibility(View.GONE);
					extendItemTrialButton.setVisibility(View.VISIBLE);
				}
			}
			
			// The two radio buttons only swap which action button is visible; they store nothing.
			buyItemRadioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buyItemButton.setVisibility(View.VISIBLE);
					extendItemTrialButton.setVisibility(View.GONE);
				}
			});
			
			extendItemRadioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buyItemButton.setVisibility(View.GONE);
					extendItemTrialButton.setVisibility(View.VISIBLE);
				}
			});
			
			// setOnClickListener replaces the listener, so calling initViews again does not stack
			// duplicate handlers.
			buyItemButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String payload = "";
					if (mHelper != null) {
						mHelper.launchPurchaseFlow(SubsOpenActivity.this, skuKey, 10001,
								new IabHelper.OnIabPurchaseFinishedListener() {
									@Override
									public void onIabPurchaseFinished(IabResult result,
											Purchase purchase) {
										LogUtils.LOGD(TAG, "Purchase subscription finished: " + result + ", purchase: " + purchase);
										if (mHelper == null) {
											return;
										}
										if (result.isFailure()) {
											return;
										}

										if (!verifyDeveloperPayload(purchase)) {
											return;
										}

										// Purchase successful
										SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SubsOpenActivity.this);
										// Stores the feature's own bought key, then initViews
										// redraws every section, including the bundle.
										sp.edit().putBoolean(itemBoughtKey, true).commit();
										initViews();
									}
								}, payload);
					} else {
						Toast.makeText(SubsOpenActivity.this, getString(R.string.no_google_play_store_connection_error),
								Toast.LENGTH_LONG).show();
					}
				}
			});

			// Stamps the extension start and the shared last-checked time together. Because "tlct"
			// is shared, this also moves the last check forward for the other features. The redraw
			// then takes the extension branch above.
			extendItemTrialButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long time = new Date().getTime();
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SubsOpenActivity.this);
					sp.edit().putLong(extendedTrialActivatedTimeKey, time).putLong(trialLastCheckedTimeKey, time).commit();
					initViews();
				}
			});
		}
	}
	
	@Override
	public void onPurchaseSetup() {
		// Runs the price query on a background task with the activity's current helper.
		new GettingPurchasePriceTask(mHelper).execute();
	}

	/**
	 * Queries the store for the five SKUs off the UI thread, then applies any prices found to the
	 * radio buttons on the UI thread.
	 */
	private class GettingPurchasePriceTask extends
			AsyncTask<String, Integer, Boolean> {

		/**
		 * This shadows the activity's mHelper; the task uses the helper it was given at
		 * construction.
		 */
		private IabHelper mHelper;

		/**
		 * Each price stays null unless the store returned details for that SKU.
		 */
		private String premiumTimerPrice;
		private String premiumEditLoadPrice;
		private String premiumMeasurementPrice;
		private String premiumExerciseCreationPrice;
		private String premiumPackage1Price;

		public GettingPurchasePriceTask(IabHelper helper) {
			mHelper = helper;
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				List<String> moreSkus = new ArrayList<String>();
				moreSkus.add("timer");
				moreSkus.add("edit_load");
				moreSkus.add("measurements");
				moreSkus.add("exercise_creation");
				moreSkus.add("package1");
				// Passing true asks for SKU details as well as owned purchases; this blocking call
				// is why the work runs in doInBackground.
				Inventory inventory = mHelper.queryInventory(true, moreSkus);
				if (inventory.getSkuDetails("timer") != null)
					premiumTimerPrice = inventory.getSkuDetails("timer")
							.getPrice();
				if (inventory.getSkuDetails("edit_load") != null)
					premiumEditLoadPrice = inventory.getSkuDetails("edit_load")
							.getPrice();
				if (inventory.getSkuDetails("measurements") != null)
					premiumMeasurementPrice = inventory.getSkuDetails("measurements")
							.getPrice();
				if (inventory.getSkuDetails("exercise_creation") != null)
					premiumExerciseCreationPrice = inventory.getSkuDetails("exercise_creation")
							.getPrice();
				if (inventory.getSkuDetails("package1") != null)
					premiumPackage1Price = inventory.getSkuDetails("package1")
							.getPrice();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is always false, and onPostExecute does not use it.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Only SKUs with a known price replace the placeholder; the others stay unchanged.
			if (premiumTimerPrice != null)
				mBuyTimerRadioButton.setText(String.format(getString(R.string.buy_purchase_text), premiumTimerPrice));
			if (premiumEditLoadPrice != null)
				mBuyEditLoadRadioButton.setText(String.format(getString(R.string.buy_purchase_text), premiumEditLoadPrice));
			if (premiumMeasurementPrice != null)
				mBuyMeasurementRadioButton.setText(String.format(getString(R.string.buy_purchase_text), premiumMeasurementPrice));
			if (premiumExerciseCreationPrice != null)
				mBuyExerciseCreationRadioButton.setText(String.format(getString(R.string.buy_purchase_text), premiumExerciseCreationPrice));
			if (premiumPackage1Price != null)
				mBuyPackage1RadioButton.setText(String.format(getString(R.string.buy_purchase_text), premiumPackage1Price));
		}
	}
}
