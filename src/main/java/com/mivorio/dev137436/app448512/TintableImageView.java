/*
 * An image view that tints its drawable with a color state list through a color filter. The tint
 * comes from the tint attribute, either as a resource resolved through AppCompatResources or as an
 * inline color state list. It is applied once at construction and again whenever the drawable
 * state changes and the list is stateful. setTint replaces both the list and the blend mode.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Null means no tint is applied.
     */
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        readAttributes(context, attributeSet, style);
    }

    private void readAttributes(Context ctx, AttributeSet attrs, int defStyle) {
        try {
            // A null context returns before any attribute is read, leaving the view untinted.
            if (ctx == null) {
                return;
            }

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(ctx, attrs, R.styleable.TintableImageView, defStyle, 0);

            int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            // A resource id is resolved through AppCompatResources, which can read color selector
            // resources; otherwise the attribute is read as an inline color state list.
            if (tintId != 0) {
                tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(ctx, tintId);
            } else {
                tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
            }
            a.recycle();

            applyTint();
        } catch (Resources.NotFoundException e) {
            // A missing tint resource leaves the view untinted
        }
    }

    public final void setTint(ColorStateList colorStates, PorterDuff.Mode mode) {
        tintList = colorStates;
        tintMode = mode;

        if (tintList != null) {
            // The color is picked for the current drawable state, with 0 used when no entry in the
            // list matches.
            super.setColorFilter(colorStates.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // Passing null removes any filter applied earlier.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can give a different color after a state change, so other lists skip
        // the re-tint.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}
