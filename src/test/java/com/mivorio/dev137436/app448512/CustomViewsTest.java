/*
 * Exercises the app's custom views under Robolectric with native graphics, so drawing produces
 * real pixels that the assertions read back. Each test builds a view from a themed context and an
 * attribute set made in code. It then either renders the view through render or calls the view's
 * callbacks directly. HalfTakingParent records what nested scrolling hands a parent, and the two
 * holder classes let one RecyclerView mix rows that do and do not provide dividers.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * Wrapping the application in AppTheme lets theme attributes used by the views and by colour
     * resources resolve, such as the pressed colour of the stateful tint below.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Runs a full measure, layout and draw pass at an exact size into a fresh ARGB_8888 bitmap,
     * whose untouched pixels stay 0 (transparent); the tests read 0 as nothing drawn. The same
     * view can be rendered twice, as the scrim and divider tests do, to compare its output before
     * and after a change.
     */
    private static Bitmap render(View view, int width, int height) {
        // Both specs are EXACTLY, so the view takes the given size whatever its layout params ask
        // for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsDrawTheirScrimOverReceivedInsetsOnly() {
        // The three layouts are expected to behave alike, so each gets the same red
        // insetForeground and goes through the same checks.
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(context, Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build()),
                new ScrimInsetsLinearLayout(context, Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build()),
                new ScrimInsetsRelativeLayout(context, Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build())};
        for (ViewGroup layout : layouts) {
            // Before any insets arrive nothing is drawn, not even in what will become the top
            // band.
            assertEquals(0, render(layout, 100, 100).getPixel(50, 5));
            // Insets of left 10, top 20, right 0 and bottom 30 on a 100 by 100 view give a top
            // band of rows 0 to 19, a bottom band of rows 70 to 99, a left band of columns 0 to 9,
            // and no right band.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 0, 30)).build());
            Bitmap bitmap = render(layout, 100, 100);
            // (50,5) lies in the top band, (50,90) in the bottom band and (5,50) in the left band,
            // while (50,50) is the middle and (95,50) is where a right band would be, so those
            // last two stay transparent.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(Color.RED, bitmap.getPixel(5, 50));
            assertEquals(0, bitmap.getPixel(50, 50));
            assertEquals(0, bitmap.getPixel(95, 50));
        }
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        // The test does not wait out the 500 ms; it calls the listener's end callback itself to
        // show that this callback alone hides the panel.
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A null animation is passed, so the callback must not need the animation object.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromAColourAndFromAColourStateResource() {
        TintableImageView plain = new TintableImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF00FF00").build());
        // SRC_IN keeps the image's alpha and replaces its colour with the tint.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        // abc_tint_default: colorControlActivated (AppTheme's accent) while pressed.
        TintableImageView stateful = new TintableImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/abc_tint_default").build());
        // Read before pressing, so the check below can show that pressing changed the colour.
        PorterDuffColorFilter normal = (PorterDuffColorFilter) stateful.getColorFilter();
        // No further call is made after changing the pressed state, so the view must refresh its
        // filter from the drawable state on its own.
        stateful.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFFFF6F00, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        assertTrue(normal.getColor() != 0xFFFF6F00);

        // With no tint attribute at all the view sets no filter.
        TintableImageView none = new TintableImageView(context, Robolectric.buildAttributeSet().build());
        assertNull(none.getColorFilter());
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView view = new ScrollingTextView(context, Robolectric.buildAttributeSet().build());
        // The view reports focus as soon as it is built, without being attached to a window or
        // asked for focus.
        assertTrue(view.isFocused());
        // Focus loss is delivered through both the view callback and the window callback, and
        // isFocused must still answer true after both.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    /** A parent that takes half of each vertical drag before its child and records the rest. */
    static class HalfTakingParent extends FrameLayout {
        /**
         * Running totals over the whole gesture: every dy offered before the child scrolls, then
         * the scrolled and leftover parts reported after it.
         */
        int preScrolled, consumed, unconsumed;

        HalfTakingParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepting only the vertical axis makes this view the nested scrolling parent for
            // vertical drags alone.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // Takes half of dy by integer division toward zero, so 20 gives 10 and -40 gives -20;
            // the child is left with the rest.
            consumed[1] = dy / 2;
            preScrolled += dy;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumed += dyConsumed;
            unconsumed += dyUnconsumed;
        }
    }

    @Test
    public void nestedScrollWebViewOffersDragsToItsParent() {
        HalfTakingParent parent = new HalfTakingParent(context);
        NestedScrollWebView webView = new NestedScrollWebView(context, Robolectric.buildAttributeSet().build());
        parent.addView(webView);
        // ACTION_DOWN at y=300 starts the nested scroll, and hasNestedScrollingParent holds from
        // then until the gesture ends.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Finger up by 20: the parent is offered 20 and takes 10; at the top, a drag down by 40
        // leaves the part that the view cannot scroll to the parent.
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 280, 0));
        // Moving from 300 to 280 gives dy=+20; the parent takes 10, and the other 10 is scrolled
        // by the view and reported as consumed.
        assertEquals(20, parent.preScrolled);
        assertEquals(10, parent.consumed);
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 320, 0));
        // Moving from 280 to 320 gives dy=-40, so preScrolled is 20 + (-40) = -20; the parent
        // takes -20, and the remaining -20 is reported as unconsumed.
        assertEquals(-20, parent.preScrolled);
        assertEquals(-20, parent.unconsumed);
        assertEquals(10, parent.consumed); // the view, at the top, scrolled no further
        // ACTION_UP ends the gesture, and the view must release its nested scrolling parent then.
        webView.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 320, 0));
        assertTrue(!webView.hasNestedScrollingParent());
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    /**
     * Lets each row choose whether it gets a divider, through the DividerProvider interface that
     * the decoration checks for.
     */
    static class DividingHolder extends Holder implements SelectiveDividerItemDecoration.DividerProvider {
        final boolean divides;

        DividingHolder(View view, boolean divides) {
            super(view);
            this.divides = divides;
        }

        @Override
        public boolean shouldDivide() {
            return divides;
        }
    }

    @Test
    public void dividerDecorationOffsetsOnlyDividerProvidersThatDivide() {
        // Rows 0 and 1 divide, row 2 declines, row 3 is no DividerProvider.
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public int getItemViewType(int position) {
                // Using the position as the view type gives each row its own holder kind, so
                // onCreateViewHolder can decide from viewType alone.
                return position;
            }

            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                // Type 3 gets a plain Holder, types 0 and 1 a holder that divides, and type 2 one
                // that declines, since 2 < 2 is false.
                return viewType == 3 ? new Holder(row) : new DividingHolder(row, viewType < 2);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // At 320 by 480 all four 40-pixel rows fit, so getChildAt(i) below is row i.
        render(recycler, 320, 480);
        assertEquals(4, recycler.getChildCount());
        // The decoration is not added to the recycler yet, so these offsets come only from calling
        // getItemOffsets directly. Its divider drawable is taken from the listDivider attribute.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider, "@drawable/ic_stop").build(),
                LinearLayoutManager.VERTICAL);
        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            decoration.getItemOffsets(offsets[i], recycler.getChildAt(i), recycler, new RecyclerView.State());
        }
        // Padding 16 (material_padding), 16 more as the first row after the header, divider 36 high.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        assertEquals(new Rect(0, 16 + 16 + 36, 0, 0), offsets[1]);
        // Row 2 declines, so it gets no space even though the row above it divides.
        assertEquals(new Rect(0, 0, 0, 0), offsets[2]);
        // Row 3 is no DividerProvider at all, yet it still gets 16 at the bottom, so the
        // decoration does not simply skip such rows.
        assertEquals(new Rect(0, 0, 0, 16), offsets[3]);

        // The divider is drawn in the offset above row 1, not over the row.
        recycler.addItemDecoration(decoration);
        Bitmap bitmap = render(recycler, 320, 480);
        int top = recycler.getChildAt(1).getTop();
        // top - 18 lies inside the 68-pixel gap above row 1, where the divider must be drawn. top
        // + 18 lies inside row 1, a plain View with no background, so it stays transparent.
        assertTrue(bitmap.getPixel(160, top - 18) != 0);
        assertEquals(0, bitmap.getPixel(160, top + 18));
    }
}
