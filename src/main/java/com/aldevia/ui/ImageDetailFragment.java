package com.aldevia.ui;

import static com.aldevia.util.LogUtils.LOGD;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.aldevia.R;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

/**
 * This fragment will populate the children of the ViewPager from {@link ImageDetailActivity}.
 */
public class ImageDetailFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag(ImageDetailFragment.class);

    private String    mImageUrl;
    private ImageView mImageView;

    /**
     * Factory method to generate a new instance of the fragment given an image url.
     *
     * @param imageUrl The image url to load
     * @return A new instance of ImageDetailFragment with the image url in its arguments
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("com.aldevia.extra.IMAGE_DATA_EXTRA", imageUrl);
        f.setArguments(args);

        return f;
    }

    /**
     * Empty constructor, required as per Fragment docs.
     */
    public ImageDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGD(TAG, "fragment created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageUrl = getArguments() != null ? getArguments().getString("com.aldevia.extra.IMAGE_DATA_EXTRA") : null;
        if (mImageUrl != null) {
            mImageView = (ImageView) v.findViewById(R.id.image);
            mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    UIUtils.removeOnGlobalLayoutListener(mImageView, this);
                    UIUtils.startLoadingImage(getActivity(), mImageView, mImageUrl,
                            0, 0, mImageView.getWidth(), mImageView.getHeight());
                }
            });
            LOGD(TAG, "view created");
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (View.OnClickListener.class.isInstance(getActivity()) && UIUtils.hasHoneycomb()) {
            mImageView.setOnClickListener((View.OnClickListener) getActivity());
        }
        LOGD(TAG, "onActivity created");
    }

}
