/*
 * Gesture listener that reports true from onFling only for mostly horizontal flings that are long
 * and fast enough in either direction.
 */
package ar.com.selrilor.framework.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Identifies horizontal swipe movements.
 */
class HorizontalGestureListener extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean swipe = false;
		try {
            // If the fling drifts more than 250 pixels vertically, it is rejected regardless of
            // its speed.
            swipe = !(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH);
            // Example: x goes from 400 to 250 with velocityX -500. The distance is 150, above 120,
            // and the speed is 500, above 200, so the result is true, and the direction is not
            // returned.
            if (swipe)
                if (((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                    swipe = true;// Right to left
                } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    swipe = true;// Left to right
                } else swipe = false;
		} catch (Exception e) {
		}

		return swipe;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown lets GestureDetector keep tracking the gesture, so onFling
		// can be reached.
		return true;
	}

}
