/*
 * A linear layout that reads an animation duration from XML, defaulting to 300, and loads a fade
 * animation once at construction. It holds a listener that sets the panel to GONE when an
 * animation it is attached to ends. SavedState carries one visibility value through a Parcel,
 * after the superclass state.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * An extension of LinearLayout with a configurable animation duration that hides itself
 * when its animation ends.
 *
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean isOpen = false;
    /*
     * The following are used to do hide/show animations
     */
    private Animation slideAnimation = null;

    /**
     * Only the end event does anything; GONE removes the panel from layout rather than merely
     * hiding it.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // When the attribute is absent, the same 300 as the field default is used.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();
        // Loaded once here and kept for the panel's lifetime.
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Holds the panel's visibility as an int alongside the base view state.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Must read in the same order writeToParcel writes: the superclass state first, then the
         * visibility int.
         */
        private SavedState(Parcel source) {
            super(source);
            this.visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Parcelable needs a public static field named CREATOR to rebuild instances from a Parcel.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
