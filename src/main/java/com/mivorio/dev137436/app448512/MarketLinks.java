package com.mivorio.dev137436.app448512;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens store pages in the store this build is published in. Links are Google Play sublinks such
 * as "details?id=..." or "developer?id=...".
 */
public final class MarketLinks {
    // The store this build is published in: Google Play unless one of these is set.
    static boolean amazonStore = false;
    static boolean galaxyStore = false;

    // A store page on the web; group 2 is its sublink, for example "details?id=...".
    private static final Pattern STORE_URL = Pattern.compile("^https?://(play\\.google\\.com|market\\.android\\.com)/store/(?:apps/)?(.+)$");

    private MarketLinks() {
    }

    public static boolean isAmazonStore() {
        return amazonStore;
    }

    public static boolean isGalaxyStore() {
        return galaxyStore;
    }

    // Only an app's details page has an Amazon id; any other link gives "".
    public static String resolveAmazonId(String link) {
        String packageName = getPackageName(link);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    // Only an app's details page has a Galaxy Store link; any other link gives "".
    public static String resolveGalaxyId(Context context, String link) {
        String packageName = getPackageName(link);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : "";
    }

    private static String getPackageName(String link) {
        String id = link.startsWith("details?") ? Uri.parse("market://" + link).getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    // Opens uri, or fallbackUri when no app takes uri.
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            openInBrowser(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, fallbackUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isMarketLink(String url) {
        return url != null && STORE_URL.matcher(url).matches();
    }

    // Opens a store page's web link in this build's store; false when it has no page there.
    public static boolean openMarketLink(Context context, String url) {
        Matcher matcher = STORE_URL.matcher(url);
        if (!matcher.matches()) {
            return false;
        }
        String link = matcher.group(2);
        if (isAmazonStore()) {
            String id = resolveAmazonId(link);
            if (id.length() == 0) {
                return false;
            }
            openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
        } else if (isGalaxyStore()) {
            String id = resolveGalaxyId(context, link);
            if (id.length() == 0) {
                return false;
            }
            openLink(context, id, id);
        } else {
            openLink(context, "market://" + link, url);
        }
        return true;
    }
}
