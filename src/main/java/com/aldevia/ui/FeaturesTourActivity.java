/*
 * Runs a localized feature tour as a swipeable pager of image-and-description pages, and records a
 * finished subscription purchase. onCreate picks Russian or English asset lists and splits them
 * into parallel arrays for ImagePagerAdapter. It then restores the visible page from saved state
 * or from the launching intent. onSaveInstanceState writes the page index back under the same key.
 * The purchase listener marks the account premium only after the result succeeds and its payload
 * check passes.
 */
package com.aldevia.ui;

import static com.aldevia.util.LogUtils.LOGD;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.aldevia.R;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;
import com.aldevia.util.billing.IabHelper;
import com.aldevia.util.billing.IabResult;
import com.aldevia.util.billing.Purchase;

public class FeaturesTourActivity extends BaseNavigationDrawerActivity {

    private static final String TAG = LogUtils.makeLogTag(FeaturesTourActivity.class);

    private ViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private String mIntroDescriptions;
    private String mIntroImages;
    private static final String EXTRA_FRAGMENT = "com.aldevia.extra.EXTRA_FRAGMENT";
    private int mCurrentItem;

    /**
     * Supplies the tour pager layout, inflated without a parent, instead of the view passed in.
     */
    @Override
    protected View generateLayout(View v) {
        return LayoutInflater.from(this).inflate(R.layout.image_detail_pager, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String language = getString(R.string.current_locale);
        // A locale that is unavailable is replaced by "en". Only "ru" selects the Russian lists,
        // and every other locale gets the English ones.
        if (!UIUtils.checkLocaleAvailable(language)) {
            language = "en";
        }

        if ("ru".equals(language)) {
            // Keep both lists in the same order and count. Page i pairs image i with description
            // i, and the page count comes from the images alone, so a shorter description list
            // would fail on its last pages.
            mIntroImages = "tour0ru.jpg,tour1ru.jpg,tour2ru.jpg,tour3ru.jpg";
            mIntroDescriptions = "intro0ru.html,intro1ru.html,intro2ru.html,intro3ru.html";
        } else {
            mIntroImages = "tour0en.jpg,tour1en.jpg,tour2en.jpg,tour3en.jpg";
            mIntroDescriptions = "intro0en.html,intro1en.html,intro2en.html,intro3en.html";
        }

        // With no extras mCurrentItem stays 0. With extras but no page key it becomes -1, which
        // leaves the pager on its default page.
        if (getIntent().getExtras() != null) {
            mCurrentItem = getIntent().getIntExtra(EXTRA_FRAGMENT, -1);
        }

        // Runs after the intent check, so a saved page overrides the intent's page.
        if (savedInstanceState != null) {
            mCurrentItem = savedInstanceState.getInt(EXTRA_FRAGMENT);
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps one neighbouring page on each side alive while swiping.
        mPager.setOffscreenPageLimit(1);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
                mIntroImages.split(","), mIntroDescriptions.split(","));
        mPager.setAdapter(mAdapter);
        if (mCurrentItem != -1) {
            mPager.setCurrentItem(mCurrentItem);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_FRAGMENT, mPager.getCurrentItem());
        LOGD(TAG, "State saved");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.gc();
    }

    private static class ImagePagerAdapter extends FragmentStatePagerAdapter {

        protected String[]  mImages;
        protected String[]  mDescriptions;
        protected boolean   mDataValid = false;

        public ImagePagerAdapter(FragmentManager fm, String[] images, String[] descriptions) {
            super(fm);

            mImages = images;
            mDescriptions = descriptions;
            // A null or empty array on either side makes the adapter report zero pages. With the
            // four-file lists above, getCount returns 4.
            mDataValid = (images != null && images.length > 0) &&
                    (descriptions != null && descriptions.length > 0);
        }

        @Override
        public int getCount() {
            return mDataValid ? mImages.length : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 2, for example, gets a fixed base address plus the third image name, together
            // with the third description file.
            return mDataValid ? TourFragment.newInstance(
                    "http://app.tour.example/images/" + mImages[position], mDescriptions[position]) : null;
        }
    }

    public IabHelper.OnIabPurchaseFinishedListener mPurchaseSubscriptionFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LOGD(TAG, "Purchase subscription finished: " + result
                    + ", purchase: " + purchase);

            // Quit if the billing helper is gone.
            if (mHelper == null) return;

            // A failure or an unverified payload shows an error and returns before the premium
            // flag is set, so the tour stays open.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            // Both checks have passed, so the account is marked premium before the tour closes.
            AccountUtils.setPremium(FeaturesTourActivity.this, true);
            finish();
        }
    };

}
