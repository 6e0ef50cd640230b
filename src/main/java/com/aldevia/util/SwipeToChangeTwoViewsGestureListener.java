/*
 * Gesture listener that, on a fling in one configured direction, makes two views visible and plays
 * a preloaded animation on each, then notifies a callback when the foreground animation ends. The
 * constructor loads both animations from resource ids; onDown claims the touch so the fling
 * reaches onFling, which checks the direction with SwipeDetector.
 */
package com.aldevia.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.aldevia.ui.widget.SwipeDetector;

public class SwipeToChangeTwoViewsGestureListener extends GestureDetector.SimpleOnGestureListener {
	private SwipeDetector detector = new SwipeDetector();
	/**
	 * Chooses the single direction that triggers: MotionEvent.ACTION_UP for a downward swipe,
	 * ACTION_DOWN for upward, 2 for left and 3 for right; any other value never triggers.
	 */
	private final int mMotionEventToCapture;
	private final View mForegroundAnimatedView;
	private final View mBackgroundAnimatedView;
	private final Animation mForegroundViewAnimation;
	private final Animation mBackgroundViewAnimation;
	private final SwipeEndedAnimatonCallback mSwipeEndedAnimatonCallback;
	
	public SwipeToChangeTwoViewsGestureListener(Context context, int motionEventToCapture, 
			View foregroundViewToAnimate, View backgroundViewToAnimate, 
			int foregroundViewAnimation, int backgroundViewAnimation, 
			SwipeEndedAnimatonCallback swipeEndedAnimatonCallback) {
		super();
		mMotionEventToCapture = motionEventToCapture;
		mForegroundAnimatedView = foregroundViewToAnimate;
		mBackgroundAnimatedView = backgroundViewToAnimate;
		mForegroundViewAnimation = AnimationUtils.loadAnimation(context, foregroundViewAnimation);
		mBackgroundViewAnimation = AnimationUtils.loadAnimation(context, backgroundViewAnimation);
		mSwipeEndedAnimatonCallback = swipeEndedAnimatonCallback;
	}
	
	/**
	 * Returning true claims the touch so later events of the gesture, and hence onFling, are
	 * delivered to the detector.
	 */
	@Override
    public boolean onDown(MotionEvent e) {
      return true;
    }
	
	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
        float velocityX, float velocityY) {
        try {
        	if (detector.isSwipeDown(e1, e2, velocityY) && mMotionEventToCapture == MotionEvent.ACTION_UP
        			|| detector.isSwipeUp(e1, e2, velocityY) && mMotionEventToCapture == MotionEvent.ACTION_DOWN
        			|| detector.isSwipeLeft(e1, e2, velocityX) && mMotionEventToCapture == 2
        			|| detector.isSwipeRight(e1, e2, velocityX) &&mMotionEventToCapture == 3) {
            	// Only the end of the foreground animation fires the callback; the background
            	// animation's end is not observed.
            	mForegroundAnimatedView.setVisibility(View.VISIBLE);
    			mForegroundAnimatedView.startAnimation(mForegroundViewAnimation);
    			mForegroundViewAnimation.setAnimationListener(new Animation.AnimationListener() {
    				@Override
    				public void onAnimationStart(Animation animation) {
    				}
    				
    				@Override
    				public void onAnimationRepeat(Animation animation) {
    				}
    				
    				@Override
    				public void onAnimationEnd(Animation animation) {
    					mSwipeEndedAnimatonCallback.onAnimationEnded();
    				}
    			});
    			mBackgroundAnimatedView.setVisibility(View.VISIBLE);
    			mBackgroundAnimatedView.startAnimation(mBackgroundViewAnimation);
            }
        } catch (Exception e) {
        	// Any exception from the direction checks or the animations is swallowed and the fling
        	// reported as unhandled.
        	return false;
        }

        // Returns false even after animating, so the fling is never reported as consumed.
        return false;
    }
	
    public interface SwipeEndedAnimatonCallback {
    	/**call when animation ended*/
    	public void onAnimationEnded();
    }
}
