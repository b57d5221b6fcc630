package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} layout that listens for insets and draws a scrim over areas where
 * neither the framework nor the app's content is being placed.
 *
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    /**
     * Constructs a new {@link ScrimInsetsFrameLayout}.
     *
     * @param context      the context
     * @param attributeSet the attribute set
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    /**
     * Constructs a new {@link ScrimInsetsFrameLayout}.
     *
     * @param context      the context
     * @param attributeSet the attribute set
     * @param style        the style
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        readAttributes(context, attributeSet, style);
    }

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

        // Nothing is painted until insets have been received and a scrim drawable exists; before
        // the first fitSystemWindows call, insets is null.
        if (insets != null && scrim != null) {
            int saved = canvas.save();

            // The canvas arrives shifted by the scroll offset. Shifting it back keeps the scrim
            // fixed to the view's visible edges instead of scrolling with the content.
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
            // The side strips run only between the top and bottom bands, so the corners are
            // painted once. For example, with height 1000, top 24 and bottom 48, the left strip
            // covers y 24 to 952.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Restoring to the saved count undoes the translation before any later drawing.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed, so the framework stops dispatching them
        // here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback is set only while the view is attached, so the drawable can request
            // redraws. It is cleared on detach so the drawable holds no reference to this view.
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

    /**
     * Stores a callback for inset changes.
     *
     * @param callback a callback object
     */
    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    /**
     * Callback type for inset changes.
     */
    public interface OnInsetsCallback {
    }
}
