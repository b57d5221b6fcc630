/*
 * Makes a WebView act as a nested-scrolling child, so that a parent supporting nested scrolling
 * can take part of each vertical drag. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper, which init creates right after super in each constructor.
 * onTouchEvent starts a vertical nested scroll on ACTION_DOWN. It offers each move's delta to the
 * parent before and after the WebView's own share, and it stops the nested scroll on up, cancel or
 * a pointer change. The fields lastMotionY and nestedYOffset carry gesture state from one touch
 * event to the next.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	
	// Log tags
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	
	// Class members
    private int lastMotionY;
    /**
     * Receives how far this view moved in its window because a parent scrolled; index 1 holds the
     * vertical shift. The array is reused for every move event.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Receives the pixels the parent consumed during pre-scroll; only index 1, the vertical
     * amount, is read.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Running total of window shifts since the last ACTION_DOWN. It is added to each incoming
     * event so coordinates stay relative to where the gesture began.
     */
    private int nestedYOffset;

    private NestedScrollingChildHelper nestedScrollingHelper;

    
    // Constructors
	public NestedScrollWebView(Context context) {
		super(context);
		init();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

    private void init() {
        // Must be created before setNestedScrollingEnabled below, and before any interface method
        // is called, because they all dereference the helper.
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling( float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling( float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll( int dxConsumed, int dyConsumed, int dxUnconsumed,
                                                int dyUnconsumed,  int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
					        		dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue;
        // Copy taken before ev is shifted by nestedYOffset. On a move, super receives this copy,
        // shifted only by the parent scrolls of the current event.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);

        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }

        // Read before the offset is applied, so lastMotionY and dy work in raw coordinates.
        int y = (int) ev.getY();
        ev.offsetLocation(0, nestedYOffset);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            lastMotionY = y;
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            returnValue = super.onTouchEvent(ev);
            break;
        case MotionEvent.ACTION_MOVE:
        	// Positive when the finger moves up. For example, lastMotionY 300 and y 280 give dy
        	// 20.
        	int dy = lastMotionY - y;
            
            // The parent gets the first share. If it consumes 8 of those 20 pixels, dy drops to 12
            // and the event is shifted by the parent's window movement.
            if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                dy -= scrollConsumed[1];
                trackedEvent.offsetLocation(0, scrollOffset[1]);
                nestedYOffset += scrollOffset[1];
            }
            
        	int oldScrollY = getScrollY();
            // Subtracting the window shift keeps the next delta from counting the parent's
            // movement as finger movement.
            lastMotionY = y - scrollOffset[1];
            // Clamped at 0, the top of the content. For example, scrollY 5 and dy -12 give
            // newScrollY 0, a change of -5 and unconsumed -7, which is passed to the parent.
            int newScrollY = Math.max(0, oldScrollY + dy);
            final int unconsumed = dy - (newScrollY - oldScrollY);
            if (dispatchNestedScroll(0, newScrollY - oldScrollY, 0, unconsumed, scrollOffset)) {
                lastMotionY -= scrollOffset[1];
                trackedEvent.offsetLocation(0, scrollOffset[1]);
                nestedYOffset += scrollOffset[1];
            }
            
            // The copy is recycled only on this branch, after super has used it.
            returnValue = super.onTouchEvent(trackedEvent);
            trackedEvent.recycle();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            // Any of these actions ends the nested scroll before the WebView handles the event.
            stopNestedScroll();
            returnValue = super.onTouchEvent(ev);
            break;
        default:
        	// Other actions are not passed to the WebView and report the event as unhandled.
        	returnValue = false;

        }

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll();
    }
}
