package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colour helpers for the pages' themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The android:colorBackground of the given theme or style, transparent when it has none.
     */
    public static int getBackgroundColor(Context context, int theme) {
        TypedArray a = context.obtainStyledAttributes(theme, new int[]{android.R.attr.colorBackground});
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getContrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 127.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The foreground drawn over the background with the foreground's alpha; the result keeps the
     * background's alpha.
     */
    public static int blendColor(int background, int foreground) {
        float alpha = Color.alpha(foreground) / 255f;
        return Color.argb(Color.alpha(background),
                Math.round(Color.red(foreground) * alpha + Color.red(background) * (1 - alpha)),
                Math.round(Color.green(foreground) * alpha + Color.green(background) * (1 - alpha)),
                Math.round(Color.blue(foreground) * alpha + Color.blue(background) * (1 - alpha)));
    }
}
