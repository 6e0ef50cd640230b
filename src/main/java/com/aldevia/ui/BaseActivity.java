package com.aldevia.ui;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.aldevia.provider.TrainerContract;
import com.aldevia.util.LogUtils;
import com.aldevia.util.billing.IabHelper;
import com.aldevia.util.billing.IabResult;
import com.aldevia.util.billing.Purchase;

/**
 * Base of the app's activities. It moves the launching intent into fragment arguments and back,
 * shows the title passed in "com.aldevia.extra.ACTION_BAR_TITLE", sends Up to the intent passed
 * in "com.aldevia.UP_INTENT", and owns the in-app billing helper that fragments use to buy
 * program templates (request code 10001).
 */
public class BaseActivity extends ActionBarActivity {

    private static final String TAG = LogUtils.makeLogTag(BaseActivity.class);

    /**
     * Purchase flows started through mHelper use this request code; their results go back to
     * mHelper in onActivityResult.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * The app's Play licence key is not part of its sources. The billing stand-in does not
     * verify signatures.
     */
    private static final String BASE64_ENCODED_PUBLIC_KEY = "";

    /**
     * Null until setup succeeds, and again after a failed setup or onDestroy. Callers check it
     * before starting a purchase.
     */
    public IabHelper mHelper;

    /**
     * Purchases of program templates. A verified purchase marks every template with that SKU as
     * bought, which hides its buy block.
     */
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtils.LOGD(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Quit if the billing helper is gone.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            ContentValues values = new ContentValues();
            values.put("program_sku_bought", true);
            AsyncQueryHandler handler = new AsyncQueryHandler(getContentResolver()) {
            };
            handler.startUpdate(-1, null, TrainerContract.TrainingProgramsTemplates.CONTENT_URI, values,
                    "program_sku_id=?", new String[]{purchase.getSku()});
        }
    };

    /**
     * The launching intent's data URI goes under "_uri", its extras are copied as they are. A
     * null intent gives an empty Bundle.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(extras);
        }

        return arguments;
    }

    /**
     * Reverse of intentToFragmentArguments: "_uri" becomes the data, the rest the extras. Null
     * arguments give an empty Intent.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }

        final Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }

        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String title = getIntent().getStringExtra("com.aldevia.extra.ACTION_BAR_TITLE");
        if (title != null) {
            setTitle(title);
        }

        mHelper = new IabHelper(this, BASE64_ENCODED_PUBLIC_KEY);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                LogUtils.LOGD(TAG, "Billing setup finished: " + result);

                if (!result.isSuccess()) {
                    // Purchases are unavailable: callers see a null helper.
                    LogUtils.LOGW(TAG, "Problem setting up in-app billing: " + result);
                    if (mHelper != null) {
                        mHelper.dispose();
                    }
                    mHelper = null;
                    return;
                }

                // The activity may have been destroyed meanwhile.
                if (mHelper == null) return;

                onPurchaseSetup();
            }
        });
    }

    /**
     * Called once billing setup has succeeded and mHelper can be used.
     */
    public void onPurchaseSetup() {
    }

    /**
     * Every purchase is launched with an empty developer payload, so only that payload is
     * accepted.
     */
    public boolean verifyDeveloperPayload(Purchase purchase) {
        if (purchase == null) {
            return false;
        }
        String payload = purchase.getDeveloperPayload();
        return TextUtils.isEmpty(payload);
    }

    /**
     * Logs a billing error and shows it in an alert.
     */
    public void complain(String message) {
        LogUtils.LOGE(TAG, "Billing error: " + message);
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("Error: " + message)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Opens the intro, which leads to creating a program (default, through the survey).
     */
    public void showProgramCreationGuide() {
        startActivity(new Intent(this, InfoActivity.class));
    }

    /**
     * Opens the features tour, which tells what the premium features give.
     */
    public void showWhyPremiumArticle() {
        startActivity(new Intent(this, FeaturesTourActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the intent the caller supplied; without one the event is left to the
        // default handling.
        if (item.getItemId() == android.R.id.home && getIntent().hasExtra("com.aldevia.UP_INTENT")) {
            final Intent upIntent = getIntent().getParcelableExtra("com.aldevia.UP_INTENT");
            if (upIntent != null) {
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go to the billing helper first.
        if (requestCode == PURCHASE_REQUEST_CODE && mHelper != null
                && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
