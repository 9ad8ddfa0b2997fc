/*
 * A WebView that passes its vertical touch drags to an enclosing nested-scrolling parent.
 * onTouchEvent turns each move into a delta and offers it to the parent first. It then splits what
 * is left into the part this view scrolls itself and the unconsumed rest, and reports both to the
 * parent. The NestedScrollingChild methods delegate to a NestedScrollingChildHelper created in
 * every constructor. lastTouchY and nestedOffsetY carry state between the events of one gesture
 * and are reset when a new touch starts.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Modified WebView that works as a nested scroll child.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Total vertical distance the view has moved in its window during the current gesture; it is
     * reset to 0 on ACTION_DOWN.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;
    private int lastTouchY;
    /**
     * Output buffers reused on every move; index 1 holds the vertical value filled in by the
     * helper.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] offsetInWindow = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }


    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        // childHelper must be assigned before this call because the override delegates to it.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean returnValue = false;
        // A copy is taken so that moves can be shifted by the window offset independently of ev;
        // the copy is recycled before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // Read before ev is shifted, so deltas use the raw touch position.
        int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                // start NestedScroll
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, e.g. lastTouchY 500 and eventY 480 give 20.
                int deltaY = lastTouchY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, offsetInWindow)) {
                    // The parent's share is removed first; if it took 8 of 20, 12 remain.
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }
                int oldY = getScrollY();
                lastTouchY = eventY - offsetInWindow[1];
                // split the vertical move into the part this view scrolls and the rest
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    // The view itself moved, so the stored touch point is shifted to keep the next
                    // delta relative to the view.
                    lastTouchY -= offsetInWindow[1];
                    event.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_UP:
            // A second pointer going down or up also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // stop NestedScroll
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;

            // Any other action is not passed to the WebView, and false is returned.
            default:
        }
        event.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Only touch-type nested scrolling is started, stopped and queried here.
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

}
