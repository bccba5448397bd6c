package ar.com.selrilor.framework.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * This custom implementation of the HorizontalScrollView guarantees that if the
 * user scrolls vertically the event won't be captured.
 * 
 */

public class CustomHorizontalScrollView extends HorizontalScrollView {

	private float mDownXValue;
	private float mDownYValue;

	public CustomHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownXValue = ev.getX();
			mDownYValue = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// On a mostly vertical move the X coordinate is reset to the down position, so no
			// horizontal travel is seen; e.g. dx 5, dy 40 becomes dx 0.
			if (Math.abs(ev.getX() - mDownXValue) < Math.abs(ev.getY()
					- mDownYValue)) {
				ev.setLocation(mDownXValue, ev.getY());
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
