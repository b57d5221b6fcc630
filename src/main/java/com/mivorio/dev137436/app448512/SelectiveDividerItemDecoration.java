package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An item decorator that adds dividers only to certain types of RecyclerView items of list orientation.
 * <p/>
 * RecyclerView items that implement {@link DividerProvider} will be inspected to determine whether
 * they should have dividers or not. Items that do not implement the interface are not drawn with a
 * divider.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean showAllDividers;
    private boolean hasHeader;
    private int padding;
    private int edgePadding;

    /**
     * Creates a new decoration that includes dividers for compatible RecyclerView item types.
     * By default, this divider does not show dividers between all list items unless the items
     * implement {@link DividerProvider}.
     *
     * @param context     The App/Activity context
     * @param attrs       The AttributeSet
     * @param orientation The type of list (VERTICAL or HORIZONTAL)
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider drawable comes from the theme's android:listDivider attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted. Any other value throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, position 0 is treated as the header and the leading edge padding moves to
        // position 1.
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        // Position 0 never gets a divider, because a divider sits before its item.
        if (parent.getChildLayoutPosition(view) <= 0) {
            return false;
        }
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        // ViewHolders implementing DividerProvider decide for themselves. All others follow
        // showAllDividers, which is false unless set.
        if (viewHolder instanceof DividerProvider) {
            return ((DividerProvider) viewHolder).shouldDivide();
        } else {
            return showAllDividers;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        int topEdge = 0;
        int bottomEdge = 0;
        // The leading edge padding goes on the first non-header item and the trailing padding on
        // the last. With a header and 5 items, position 1 gets the top edge and position 4 the
        // bottom edge. Because of the else-if, an item that is both first and last gets only the
        // top edge.
        if (position == (hasHeader ? 1 : 0)) {
            topEdge += edgePadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottomEdge += edgePadding;
        }

        if (shouldDrawDivider(view, parent)) {
            topEdge += padding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // With padding and edge padding of 16 and a divider height of 1, position 1 gets a
                // top offset of 16 + 16 + 1 = 33.
                outRect.set(0, topEdge + divider.getIntrinsicHeight(), 0, bottomEdge);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(topEdge + divider.getIntrinsicWidth(), 0, bottomEdge, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topEdge, 0, bottomEdge);
            } else {
                outRect.set(topEdge, 0, bottomEdge, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();
            // Every attached child is looked at; shouldDrawDivider skips position 0.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The translation is rounded to the nearest pixel so the divider follows items
                    // during animations. For example, 2.6 becomes 3.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends at the outer edge of the child's top margin and extends
                    // upward by its intrinsic height, into the offset above the child.
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    final int top = bottom - intrinsicHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int intrinsicWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    // This mirrors the vertical case, ending at the outer edge of the child's
                    // left margin.
                    final int right = child.getLeft() - params.leftMargin + translationX;
                    final int left = right - intrinsicWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Interface must be implemented by RecyclerView item types in order to determine whether the
     * item should be drawn with a divider or not.
     */
    public interface DividerProvider {
        /**
         * Indicates whether the view containing this ViewHolder should show any decorative
         * dividers for list attributes.
         *
         * @return true if the item should show dividers, false if no divider should be displayed
         */
        boolean shouldDivide();
    }
}
