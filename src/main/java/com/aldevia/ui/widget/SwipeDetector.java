package com.aldevia.ui.widget;

import android.view.MotionEvent;

/**
 * Tells the direction of a fling from its start and end events. A swipe must travel at least
 * SWIPE_MIN_DISTANCE pixels, mostly along its own axis, and the given velocity (of that axis) must
 * exceed SWIPE_THRESHOLD_VELOCITY pixels per second.
 */
public class SwipeDetector {

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public boolean isSwipeDown(MotionEvent e1, MotionEvent e2, float velocity) {
        return isVerticalSwipe(e1, e2, velocity) && e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE;
    }

    public boolean isSwipeUp(MotionEvent e1, MotionEvent e2, float velocity) {
        return isVerticalSwipe(e1, e2, velocity) && e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE;
    }

    public boolean isSwipeLeft(MotionEvent e1, MotionEvent e2, float velocity) {
        return isHorizontalSwipe(e1, e2, velocity) && e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE;
    }

    public boolean isSwipeRight(MotionEvent e1, MotionEvent e2, float velocity) {
        return isHorizontalSwipe(e1, e2, velocity) && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE;
    }

    private static boolean isVerticalSwipe(MotionEvent e1, MotionEvent e2, float velocity) {
        return e1 != null && e2 != null && Math.abs(velocity) > SWIPE_THRESHOLD_VELOCITY
                && Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX());
    }

    private static boolean isHorizontalSwipe(MotionEvent e1, MotionEvent e2, float velocity) {
        return e1 != null && e2 != null && Math.abs(velocity) > SWIPE_THRESHOLD_VELOCITY
                && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY());
    }
}
