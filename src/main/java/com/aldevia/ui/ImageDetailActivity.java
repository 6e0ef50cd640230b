/*
 * Shows exercise images full screen in a swipeable pager, one ImageDetailFragment per name in a
 * comma-separated intent extra. A tap on an image reaches onClick, which toggles the low-profile
 * system UI flag. A visibility listener then hides or shows the action bar to match. Up navigation
 * reuses an intent passed in by the caller only when it resolves to this app's own package, and
 * strips its URI grant flags first. Otherwise it falls back to the parent activity. The current
 * page survives recreation through the saved state.
 */
package com.aldevia.ui;

import static com.aldevia.util.LogUtils.LOGD;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.aldevia.R;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

/**
 * Simple FragmentActivity to hold the main {@link ImageDetailFragment} and not much else.
 */
public class ImageDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LogUtils.makeLogTag(ImageDetailActivity.class);

    private String mExerciseImages;
    private ViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private int mCurrentItem;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExerciseImages = getIntent().getStringExtra("com.aldevia.extra.EXERCISE_IMAGES");
        // With no images the method returns before setContentView, so mPager stays null.
        // onSaveInstanceState checks for exactly that case.
        if (TextUtils.isEmpty(mExerciseImages)) {
            return;
        }

        // With no extras mCurrentItem stays 0. With extras but no image key it becomes -1, and the
        // pager keeps its default page.
        if (getIntent().getExtras() != null) {
            mCurrentItem = getIntent().getIntExtra("com.aldevia.extra.EXTRA_IMAGE", -1);
        }

        // Runs after the intent check, so a restored page wins over the requested one.
        if (savedInstanceState != null) {
            mCurrentItem = savedInstanceState.getInt("com.aldevia.extra.EXTRA_IMAGE");
        }

        setContentView(R.layout.image_detail_pager);

        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps two pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Hide and show the ActionBar as the visibility changes
        if (UIUtils.hasHoneycomb()) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The bar follows the low-profile bit. It is hidden while the bit is set and shown
            // once it clears, so each toggle in onClick also moves the bar.
            mPager.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int vis) {
                        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                            actionBar.hide();
                        } else {
                            actionBar.show();
                        }
                    }
                }
            );
            // Starts in low profile and hides the bar directly, so the first screen matches
            // without waiting for the callback.
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            actionBar.hide();
        }

        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
                mExerciseImages.split(","));
        mPager.setAdapter(mAdapter);
        if (mCurrentItem != -1) {
            mPager.setCurrentItem(mCurrentItem);
        }

    }

    /**
     * ImageDetailFragment registers this activity as each image's click listener on Honeycomb and
     * later.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onClick(View v) {
        final int vis = mPager.getSystemUiVisibility();
        // If the low-profile bit is set, writing 0 clears every flag and the listener shows the
        // bar. Otherwise the bit is set again and the bar hides.
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(0);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPager != null) {
            outState.putInt("com.aldevia.extra.EXTRA_IMAGE", mPager.getCurrentItem());
        }
        LOGD(TAG, "State saved");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // A caller may pass its own up intent. It is used only after isOwnActivityIntent
                // confirms that it targets this package.
                if (getIntent().hasExtra("com.aldevia.UP_INTENT")) {
                    final Intent upIntent = getIntent().getParcelableExtra("com.aldevia.UP_INTENT");
                    if (isOwnActivityIntent(upIntent)) {
                        // Clears the read and write URI grant bits, so starting the forwarded
                        // intent hands on no URI permissions.
                        upIntent.setFlags(upIntent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        startActivity(upIntent);
                    } else {
                        NavUtils.navigateUpFromSameTask(this);
                    }
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                // Home is consumed on every branch. All other items go to the superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isOwnActivityIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // resolveActivity gives null when no activity matches, and that counts as not our own.
        final ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    private static class ImagePagerAdapter extends FragmentStatePagerAdapter {

        protected String[]  mImages;
        protected boolean   mDataValid = false;

        public ImagePagerAdapter(FragmentManager fm, String[] images) {
            super(fm);
            mImages = images;
            // split on a non-empty extra always yields at least one entry. For "a.jpg,b.jpg",
            // getCount returns 2.
            mDataValid = images != null && images.length > 0;
        }

        @Override
        public int getCount() {
            return mDataValid ? mImages.length : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Each position maps to the image name at the same index in the split extra.
            return mDataValid ? ImageDetailFragment.newInstance(mImages[position]) : null;
        }

    }
}
