package com.mivorio.dev137436.app448512;

import android.content.Context;

/**
 * A page's number is the one its class name ends with, as in Radio88684; its title is the page's
 * title string.
 */
public final class PageIdResolver {
    private PageIdResolver() {
    }

    /**
     * The number the context's class name ends with, or -1 when it ends with none.
     */
    public static int getPageId(Context context) {
        String name = context.getClass().getSimpleName();
        int start = name.length();
        while (start > 0 && Character.isDigit(name.charAt(start - 1))) {
            start--;
        }
        return start < name.length() ? Integer.parseInt(name.substring(start)) : -1;
    }

    /**
     * The title of the page with the given number, or "" for a page without one.
     */
    public static String getPageTitle(Context context, int pageId) {
        switch (pageId) {
            case 88684:
                return context.getString(R.string.Radio88684_activity_title);
            case 461408:
                return context.getString(R.string.Custompage461408_activity_title);
            default:
                return "";
        }
    }
}
