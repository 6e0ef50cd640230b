/*
 * Shows one page of a feature tour: an image fetched through Volley and an HTML description loaded
 * from the app's assets, both chosen by the arguments packed in newInstance. The page also holds a
 * button that opens the program creation guide and a hidden buy block that starts a subscription
 * purchase. The image request waits for the first layout so its size can follow the view width,
 * and the view is only returned when both arguments are present.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.aldevia.R;
import com.aldevia.util.LogUtils;
import com.aldevia.util.MyVolley;
import com.aldevia.util.UIUtils;

public class TourFragment extends Fragment {
   private static final String TAG = LogUtils.makeLogTag(TourFragment.class);
    
    /**
     * Both values go into the fragment's argument bundle so they survive re-creation; onCreateView
     * reads them back under the same keys.
     */
    public static TourFragment newInstance(String imageUrl, String descritionName) {
        final TourFragment f = new TourFragment();
        final Bundle args = new Bundle();
        args.putString("com.aldevia.extra.IMAGE_DATA_EXTRA", imageUrl);
        args.putString("com.aldevia.extra.DESCRIPTION_DATA_EXTRA", descritionName);
        f.setArguments(args);
        return f;
    }
    
    private ImageView mIntroImage;
    private WebView mDesc;
    private LinearLayout mBuyBlock;
    
    private String mImageUrl;
    private String mDescritionName;
    /**
     * Width of the intro image in pixels, known only after its first layout pass.
     */
    private int mImageWidth;
    
    public TourFragment() {}
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_tour, container, false);
        
        mBuyBlock = (LinearLayout)rootView.findViewById(R.id.buy_block_button);
        
        mIntroImage = (ImageView) rootView.findViewById(R.id.tour_image);
        // The listener runs after layout, and by then mImageUrl below has already been assigned
        // from the arguments.
        mIntroImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                    	mImageWidth = mIntroImage.getWidth();
                        // Removing the listener makes the image load happen once rather than on
                        // every later layout.
                        UIUtils.removeOnGlobalLayoutListener(mIntroImage, this);

                        ImageLoader loader = MyVolley.getImageLoader();
                        // The width is given as both the maximum width and the maximum height, so
                        // the bitmap is bounded to a square of the view width. cake_bg_light
                        // serves as both the placeholder and the error image.
                        loader.get(mImageUrl, ImageLoader.getImageListener(mIntroImage, R.drawable.cake_bg_light, R.drawable.cake_bg_light), mImageWidth, mImageWidth);
    
                    }
                });
        
        mDesc = (WebView) rootView.findViewById(R.id.tour_description);
        mDesc.setBackgroundColor(0);
        WebSettings settings = mDesc.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        
        TextView getProgrammCreationGuideButton = (TextView)rootView.findViewById(R.id.features_tour_get_programm_creation_guide);
        getProgrammCreationGuideButton.setVisibility(View.VISIBLE);
        getProgrammCreationGuideButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Only a BaseActivity host can open the guide; in any other host the click does
				// nothing.
				if(getActivity() instanceof BaseActivity) {
					((BaseActivity)getActivity()).showProgramCreationGuide();
				}
				
			}
		});
        
        // The buy block is hidden here, so its listener only takes effect if the block is made
        // visible.
        mBuyBlock.setVisibility(View.GONE);
        mBuyBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UIUtils.hasFroyo()) {
		    		Toast toast = Toast.makeText(getActivity(), getString(R.string.app_version_do_not_support_subscription), Toast.LENGTH_LONG);
		    		toast.show();
		    		return;
				}
				final String payload = "";
				if ( getActivity() instanceof FeaturesTourActivity ) {
					final FeaturesTourActivity mainActivity = (FeaturesTourActivity)getActivity();
					// Without mHelper no purchase flow can start, so the user is shown a toast and
					// the click ends.
					if (mainActivity.mHelper == null) {
						Toast toast = Toast.makeText(mainActivity, getString(R.string.app_version_cant_make_purchases), Toast.LENGTH_LONG);
			    		toast.show();
						return;
					}
					// 10001 is the purchase request code
					mainActivity.mHelper.launchSubscriptionPurchaseFlow(mainActivity, "premium_subscription", 10001,
	   		            		mainActivity.mPurchaseSubscriptionFinishedListener, payload);
				}
			}
		
        });	
        

        mImageUrl = (getArguments() != null) ?
        		getArguments().getString("com.aldevia.extra.IMAGE_DATA_EXTRA") : null;
        // A missing image URL or description name makes the method return null, so the fragment
        // shows no view even though the listeners above were set up.
        if (mImageUrl == null) {
            return null;
        }  
        mDescritionName = (getArguments() != null) ?
        		getArguments().getString("com.aldevia.extra.DESCRIPTION_DATA_EXTRA") : null;
        if (mDescritionName == null) {
            return null;
        }       
        // The description name is a file name under the tour folder of the app's assets.
        mDesc.loadUrl("file:///android_asset/tour/"+mDescritionName);       
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.LOGD(TAG, "view destroyed");
    }
}
