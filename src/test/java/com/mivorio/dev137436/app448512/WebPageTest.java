/*
 * Checks Custompage461408, an activity whose WebView shows pages from the Custompage461408 asset
 * folder. open builds the activity with an optional intent, and started takes the next activity
 * the page launched and checks its action. The tests cover the start page, how the page's
 * WebViewClient routes links, the extra that picks a start page, and the refresh menu item, back
 * key, download listener and geolocation prompt.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Every asset page the WebView loads starts with this base, and the asserts compare against
     * it.
     */
    private static final String ASSETS = "file:///android_asset/Custompage461408";

    private Custompage461408 open(Intent intent) {
        return Robolectric.buildActivity(Custompage461408.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity returns null when nothing was launched, so getAction then throws and
     * the test fails.
     */
    private Intent started(Custompage461408 page, String action) {
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void opensItsAssetPage() throws Exception {
        Custompage461408 page = open(null);
        assertEquals(ASSETS + "/index.html", shadowOf(page.webView).getLastLoadedUrl());
        // Opening the asset proves index.html is really packaged, not only that the URL was set.
        page.getAssets().open("Custompage461408/index.html").close();
    }

    @Test
    public void routesLinks() {
        Custompage461408 page = open(null);
        WebViewClient client = shadowOf(page.webView).getWebViewClient();

        // A link inside the asset folder is loaded in the same WebView and launches no activity;
        // true means the client handled the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, ASSETS + "/about.html"));
        assertEquals(ASSETS + "/about.html", shadowOf(page.webView).getLastLoadedUrl());
        assertNull(shadowOf(page).getNextStartedActivity());

        // Web, tel, mailto, geo and market links are handed to other apps. Only tel uses
        // ACTION_DIAL; the rest use ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://www.example.com/"));
        assertEquals("https://www.example.com/", started(page, Intent.ACTION_VIEW).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:5550100"));
        assertEquals("tel:5550100", started(page, Intent.ACTION_DIAL).getDataString());
        for (String url : new String[]{"mailto:info@example.com", "geo:0,0?q=library", "market://details?id=x"}) {
            assertTrue(client.shouldOverrideUrlLoading(page.webView, url));
            assertEquals(url, started(page, Intent.ACTION_VIEW).getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://play.google.com/store/apps/details?id=x"));
        assertEquals("market://details?id=x", started(page, Intent.ACTION_VIEW).getDataString());
        // None of the links sent to other apps changed the page shown in the WebView.
        assertEquals(ASSETS + "/about.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void targetPageLoadsOnlyInsideTheAssetFolder() {
        Intent intent = new Intent().putExtra("com.mivorio.dev137436.app448512.NAVIGATION_PAGE", "/about.html");
        assertEquals(ASSETS + "/about.html", shadowOf(open(intent).webView).getLastLoadedUrl());
        // A path that climbs out of the folder with .. is rejected, and the page falls back to
        // index.html.
        intent.putExtra("com.mivorio.dev137436.app448512.NAVIGATION_PAGE", "/../secret.html");
        assertEquals(ASSETS + "/index.html", shadowOf(open(intent).webView).getLastLoadedUrl());
    }

    @Test
    public void refreshBackDownloadAndGeolocation() {
        Custompage461408 page = open(null);
        ShadowWebView web = shadowOf(page.webView);
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        // Picking the refresh item reloads the WebView once.
        assertEquals(1, web.getReloadInvocations());

        web.setCanGoBack(true);
        // When the WebView has history, the back key goes back one page and is consumed.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        // A download is handed to a viewer app with the MIME type the listener received.
        web.getDownloadListener().onDownloadStart("http://localhost/a.mp3", "", "", "audio/mpeg", 1);
        assertEquals("audio/mpeg", started(page, Intent.ACTION_VIEW).getType());

        // The flag starts as true, so the final assert proves the page actually answered with
        // false.
        final boolean[] answer = {true};
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        });
        assertFalse(answer[0]);
    }
}
