/*
 * Shows a comma-separated list of image URI strings, passed in an intent extra, as a full-screen
 * swipeable pager with one fragment per image, and lets the user share or delete the shown image.
 * onCreate splits the extra and builds ImagePagerAdapter, whose pages are ImageDetailFragment
 * instances made by newInstance; each loads its bitmap after layout. The starting page comes from
 * the intent, is overridden by saved state, and is saved again in onSaveInstanceState. Page
 * changes and menu creation both refresh the share intent for the current image. Taps on an image
 * reach onClick, which toggles low-profile mode, and that toggle hides or shows the action bar.
 * Deleting returns the shortened list as the activity result.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.aldevia.personal.FitTrainer;
import com.aldevia.personal.R;
import com.aldevia.util.FileUtils;
import com.aldevia.util.UIUtils;
import com.aldevia.util.UIUtils.ApplyBitmapTask;

import java.util.Set;

import static com.aldevia.util.LogUtils.LOGD;
import static com.aldevia.util.LogUtils.makeLogTag;
import static com.aldevia.util.UIUtils.removeOnGlobalLayoutListener;

/**
 * Implements View.OnClickListener so each page fragment can hand image taps to onClick.
 */
public class BodyStatsImageDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = makeLogTag(BodyStatsImageDetailActivity.class);

    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Raw list as received, kept unsplit so a delete can rebuild the result from it.
     */
    private String mExerciseImages;
    /**
     * Page to open; -1 means no page was requested, and the pager then stays on its first page.
     */
    private int mCurrentItem;
    /**
     * Null until onCreateOptionsMenu runs and stays null for the edit menu, so setShareIntent does
     * nothing in those cases.
     */
    private ShareActionProvider mShareActionProvider;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();

        // Hide title
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        //Set images
        mExerciseImages = getIntent().getStringExtra("com.aldevia.extra.EXERCISE_IMAGES");
        // With no images nothing is inflated and mPager and mAdapter stay null, which is why the
        // menu and save-state code check them.
        if (!TextUtils.isEmpty(mExerciseImages)) {
            if (getIntent().getExtras() != null) {
                // Defaults to -1 when the extra is absent; the saved-state value read next takes
                // priority, so after recreation the pager keeps the page the user swiped to.
                mCurrentItem = getIntent().getIntExtra("com.aldevia.extra.EXTRA_IMAGE", -1);
            }
            if (savedInstanceState != null) {
                mCurrentItem = savedInstanceState.getInt("com.aldevia.extra.EXTRA_IMAGE");
            }

            setContentView(R.layout.image_detail_pager);

            mPager = (ViewPager) findViewById(R.id.pager);
            // Keeps two pages on each side alive, so neighbouring images are already loaded when
            // swiped to.
            mPager.setOffscreenPageLimit(2);

            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
                    mExerciseImages.split(","));
            mPager.setAdapter(mAdapter);
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int pageNum) {
                    // Keeps the share button pointing at the image now on screen.
                    setShareIntent(mAdapter.getImageUriString(pageNum));
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            // Set up activity to go full screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Enable some additional newer visibility and ActionBar features to create a more
            // immersive photo viewing experience
            if (UIUtils.hasHoneycomb()) {
                // Hide and show the ActionBar as the visibility changes
                mPager.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int vis) {
                                // Low profile hides the action bar and any other state shows it,
                                // so onClick only needs to toggle the flag.
                                if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                                    actionBar.hide();
                                } else {
                                    actionBar.show();
                                }
                            }
                        });

                // Start low profile mode and hide ActionBar
                mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                actionBar.hide();
            }

            // Set the current item based on the extra passed in to this activity
            if (mCurrentItem != -1) {
                // Called after setAdapter, because the pager can only move to a page the adapter
                // reports.
                mPager.setCurrentItem(mCurrentItem);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The edit action gets the menu with delete and no share provider; any other launch gets
        // the share menu.
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            inflater.inflate(R.menu.image_preview_edit, menu);
        } else {
            inflater.inflate(R.menu.image_preview, menu);

            final MenuItem menuItem = menu.findItem(R.id.menu_item_share);
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
            if (mAdapter != null && mPager != null) {
                // The page listener only fires on page changes, so the share intent for the page
                // already shown is set here, once the provider exists.
                setShareIntent(mAdapter.getImageUriString(mPager.getCurrentItem()));
            }
        }
        return true;
    }

    /**
     * Builds an ACTION_SEND intent for one image URI string: if FileUtils resolves it to a file,
     * the stream is a file URI, otherwise the parsed URI is passed as is, and a text extra goes
     * with it.
     */
    private void setShareIntent(String url) {
        if (mShareActionProvider != null) {

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            if ((FileUtils.getFile(this, Uri.parse(url)) != null)) {
                shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(FileUtils.getFile(this, Uri.parse(url))));
            } else {
                Uri contentUri = Uri.parse(url);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, "FitLog" + " " + "https://play.google.com/store/apps/details?id=com.aldevia.personal");

            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up starts the intent carried in this extra when the caller supplied one; without
                // it nothing is started here.
                if (getIntent().hasExtra("com.aldevia.UP_INTENT")) {
                    Intent upIntent = getIntent().getParcelableExtra("com.aldevia.UP_INTENT");
                    startActivity(upIntent);
                }
                break;

            case R.id.menu_item_delete_image:

                final String newImages;
                if (mAdapter == null || mPager == null) {
                    break;
                }
                // Removes the current page's URI string from the parsed set, matched by exact
                // string, and rebuilds the list string from what remains.
                Set<String> exerciseImages = ExerciseFiltersFragment.parseStringFilter(mExerciseImages);
                exerciseImages.remove(mAdapter.getImageUriString(mPager.getCurrentItem()));
                newImages = ExerciseFiltersFragment.createFilterString(exerciseImages);

                final Intent intent = new Intent();
                // Same key as the incoming extra, so the caller reads the result the same way it
                // passed the list in.
                intent.putExtra("com.aldevia.extra.EXERCISE_IMAGES", newImages);
                setResult(Activity.RESULT_OK, intent);
                // Closes right after setting the result, so each launch allows one delete.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onClick(View v) {
        // Low profile on becomes visible, anything else becomes low profile; the listener set in
        // onCreate then hides or shows the action bar to match.
        final int vis = mPager.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPager != null) {
            // Read back in onCreate, where it overrides the page index from the intent.
            outState.putInt("com.aldevia.extra.EXTRA_IMAGE", mPager.getCurrentItem());
        }
        LOGD(TAG, "State saved");
    }

    /**
     * One pager page: reads its URI string from the arguments set by newInstance and loads that
     * image into its ImageView.
     */
    public static class ImageDetailFragment extends Fragment {

        ImageView mImageView;
        Uri mImageUri;

        public ImageDetailFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LOGD(TAG, "fragment created");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
            // Without arguments the URI stays null and the layout is returned with no image
            // loading started.
            mImageUri = getArguments() != null ?
                    Uri.parse(getArguments().getString("com.aldevia.extra.IMAGE_DATA_EXTRA")) : null;
            if (mImageUri != null) {
                mImageView = (ImageView) v.findViewById(R.id.image);
                // Load the bitmap once the view has been laid out
                mImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed first so the load runs once and not on every later
                                // layout pass.
                                removeOnGlobalLayoutListener(mImageView, this);

                                // The task gets the application context rather than this
                                // fragment's activity.
                                final Context context = FitTrainer.getApplicationContextStatic();
                                new ApplyBitmapTask(context, mImageView).execute(mImageUri);
                            }
                        }
                );

                LOGD(TAG, "view created");
            }

            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Pass clicks on the ImageView to the parent activity to handle
            if (View.OnClickListener.class.isInstance(getActivity()) && UIUtils.hasHoneycomb()) {
                mImageView.setOnClickListener((View.OnClickListener) getActivity());
            }

            LOGD(TAG, "onActivity created");
        }
    }

    /**
     * Puts the URI string into the arguments bundle, which the framework keeps when it recreates
     * the fragment, so pages survive state restore.
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("com.aldevia.extra.IMAGE_DATA_EXTRA", imageUrl);
        f.setArguments(args);

        return f;
    }

    /**
     * Serves one ImageDetailFragment per URI string; as a state adapter it drops fragments for
     * pages outside the offscreen range and recreates them from their arguments.
     */
    private static class ImagePagerAdapter extends FragmentStatePagerAdapter {

        protected boolean mDataValid = false;
        protected String[] mImages;

        public ImagePagerAdapter(FragmentManager fm, String[] images) {
            super(fm);
            mImages = images;
            // A null or empty array makes the pager show zero pages.
            mDataValid = images != null && images.length > 0;
        }

        @Override
        public int getCount() {
            return mDataValid ? mImages.length : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return mDataValid ?
                    newInstance(mImages[position]) : null;
        }

        public String getImageUriString(int position) {
            // Position must lie within the array; callers pass the pager's current or selected
            // index.
            return mImages[position];
        }

    }
}
