/*
 * Makes a text view behave as if it always had focus, so focus-dependent behaviour such as marquee
 * scrolling keeps running. Focus and window-focus losses are swallowed, and only gains reach the
 * superclass.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused.
 *
 */
public class ScrollingTextView extends TextView {
    @SuppressWarnings("unused")
    public ScrollingTextView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Always true, whatever the real focus state.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // A loss of focus is not forwarded, so the superclass never reacts to it.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The same rule for window focus: only gains are passed on.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
