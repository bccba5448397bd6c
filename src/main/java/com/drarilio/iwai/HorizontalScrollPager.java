/*
 * Snaps a horizontal scroll view to whole pages after the finger lifts. As the touch listener,
 * onTouch stops any running snap on every event; on release it picks the page holding the viewport
 * centre, clamps it to the content edges and starts a 500 ms overshooting scroll. The Runnable
 * then applies the Scroller position and posts itself until the Scroller finishes.
 */
package com.drarilio.iwai;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class HorizontalScrollPager implements View.OnTouchListener {

    private Scroller scroller;
    private Runnable task;
    private HorizontalScrollView mScrollView;
    private ViewGroup mContentView;

    public HorizontalScrollPager(HorizontalScrollView aScrollView, ViewGroup aContentView) {
        mScrollView = aScrollView;
        mContentView = aContentView;
        this.scroller = new Scroller(mScrollView.getContext(), new OvershootInterpolator());
        this.task = new Runnable() {
            public void run() {
                scroller.computeScrollOffset();
                mScrollView.scrollTo(scroller.getCurrX(), 0);
                if (!scroller.isFinished()) {
                    mScrollView.post(this);
                }
            }
        };
    }

    public boolean onTouch(View v, MotionEvent event) {
        // A new touch halts a snap in progress so the finger takes over.
        scroller.forceFinished(true);
        mScrollView.removeCallbacks(task);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            final int displayWidth = mScrollView.getWidth();
            final int contentPaddingLeft = mContentView.getPaddingLeft();
            final int contentPaddingRight = mContentView.getPaddingRight();
            final int contentWidth = mContentView.getWidth();
            final int contentRightEdgeMax = contentWidth - contentPaddingRight;
            final int contentLeftEdgeMax = contentRightEdgeMax - displayWidth;
            final int currentScrollPos = mScrollView.getScrollX();
            final int currentScrollCenterPos = currentScrollPos + (displayWidth / 2) - contentPaddingLeft;
            // Example with width 1000, no padding, content 3000: scrollX 1400 gives centre 1900,
            // page 1, target 1000; scrollX 1600 gives centre 2100, page 2, target 2000.
            final int currentPageIndex = currentScrollCenterPos / displayWidth;
            final int nearestScrollLeftEdge =  currentPageIndex * displayWidth + contentPaddingLeft;
            final int targetScrollLeftEdge = Math.min(contentLeftEdgeMax, nearestScrollLeftEdge);
            final int animatePos = Math.max(targetScrollLeftEdge, contentPaddingLeft);

            scroller.startScroll(currentScrollPos, 0, animatePos - currentScrollPos, 0, 500);
            mScrollView.post(task);
            // Consuming the release keeps the scroll view from running its own fling against the
            // snap; other events return false and scroll normally.
            return true;
        }
        return false;
    }
}
