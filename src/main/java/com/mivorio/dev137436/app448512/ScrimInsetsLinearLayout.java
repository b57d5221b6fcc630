/*
 * Reads a scrim drawable from XML attributes, remembers the system window insets it is given, and
 * paints that drawable over the four inset bands after drawing the layout and its children.
 * fitSystemWindows stores a copy of the insets and turns drawing on, and draw then fills the top
 * and bottom bands across the full width, and the left and right bands between them. The
 * drawable's callback is tied to this view only while it is attached to a window.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} layout that listens for insets and draws a scrim over areas where
 * neither the framework nor the app's content is being placed.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Drawable read from the insetForeground attribute; while it is null no scrim is drawn and
     * drawing stays off.
     */
    private Drawable scrim;
    /**
     * One Rect reused for all four bands, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Stays null until fitSystemWindows runs, and draw skips the scrim until then.
     */
    private Rect insets;
    private ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        readAttributes(context, attributeSet, style);
    }

    /**
     * Drawing is switched off here and only switched back on by fitSystemWindows, once insets
     * exist and a scrim was found.
     */
    private void readAttributes(Context ctx, AttributeSet attrs, int defStyle) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a != null) {
            scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Example: a 1080x1920 view with insets top 63, bottom 126, left and right 0 gives a top
        // band 0..63, a bottom band 1794..1920, and empty side bands. The side bands span only
        // 63..1794, so corners are not painted twice.
        if (insets != null && scrim != null) {
            int saved = canvas.save();

            // The parent draws this view with its scroll offset applied, so translating back by
            // the scroll keeps the bands on the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Undoes the translate so later drawing on this canvas is unaffected.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Super is not called, so the default padding by the insets does not happen, and returning
        // true marks them consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets an animated or changing drawable invalidate this view; it is cleared on detach so
        // the drawable no longer points at a detached view.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    /**
     * Callback type for inset changes.
     */
    public interface OnInsetsCallback {
    }
}
