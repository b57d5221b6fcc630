/*
 * Adds an inset scrim to a relative layout. The layout reads a drawable from attributes, keeps its
 * own copy of the system window insets it receives, and after normal drawing covers the top,
 * bottom, left and right inset strips with that drawable. Until insets arrive, or if no drawable
 * was found, nothing extra is drawn. The drawable's callback points at this view only while it is
 * attached.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A {@link android.widget.RelativeLayout} that listens for insets and draws a scrim over
 * areas where neither the framework nor the app's content is being placed.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Drawable for the scrim; null disables the extra drawing entirely.
     */
    private Drawable scrim;
    /**
     * Reused for each of the four strips to avoid allocating during draw.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null before the first fitSystemWindows call.
     */
    private Rect insets;
    private ScrimInsetsRelativeLayout.OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        readAttributes(context, attributeSet, style);
    }

    private void readAttributes(Context ctx, AttributeSet attrs, int defStyle) {
        // This shares the ScrimInsetsFrameLayout styleable and its scrim drawable attribute.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a != null) {
            scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

            a.recycle();
            // Drawing starts off; fitSystemWindows enables it only when a scrim drawable exists.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        // With insets top 50, bottom 0, left 0, right 30 on a 600x1000 view, the strips are 0..50
        // on top, an empty bottom, an empty left, and x 570..600 on the right from y 50 to 1000.
        if (insets != null && scrim != null) {
            int saved = canvas.save();

            // Cancels the scroll offset the canvas carries, so the strips track the visible window
            // edges and not the scrolled content.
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

            // Restores the canvas to its state before the translate.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The copy keeps the stored insets independent of the caller's Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // Schedules a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true without calling super consumes the insets and skips the default padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so invalidations from the drawable reach this view;
        // detaching clears it again.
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
