/*
 * Hosts one WebView page inside a toolbar activity. onCreate configures the view, loads a content
 * ad banner and picks what to show: a page under the Custompage461408 asset folder named by an
 * intent extra, then saved history, then a default URL from resources. Two inner clients steer the
 * view. The chrome client raises database quotas and handles location permission; the web view
 * client switches the refresh item's progress view and routes links to the dialer, viewer apps or
 * MarketLinks. The loading flag and refreshItem are shared so the indicator still appears if the
 * menu is created after a page starts, and the pending geolocation fields carry a page's location
 * prompt across the runtime permission request with code 1.
 */
package com.mivorio.dev137436.app448512;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage461408 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * Sentinel -1 means no page id yet; onCreate resolves it once through PageIdResolver.
     */
    int navigationId = -1;
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int pendingIndex = -1;
    /**
     * Read in shouldOverrideUrlLoading: when true, non-asset links leave the WebView; when false,
     * links load in place.
     */
    private boolean openExternally = true;
    /**
     * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can still show
     * the indicator if the menu appears mid-load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every location request from a page is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Hold a page's location request while the rationale dialog or permission request is open;
     * onRequestPermissionsResult sets both back to null after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        // The method is looked up at runtime, so a WebView lacking it throws
        // NoSuchMethodException, which is swallowed like any invoke failure; with no view, nothing
        // happens.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    // Returns whether the given file URL points inside this page's asset folder.
    private static boolean isInsideAssetFolder(String url) {
        // Anything that is not a file URL is rejected before the path is examined.
        Uri uri = Uri.parse(url);
        if (uri == null || !"file".equals(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (path == null || !path.startsWith("/android_asset/Custompage461408")) {
            return false;
        }
        // Splitting on both slash and backslash catches any .. segment:
        // /android_asset/Custompage461408/../x.html yields a .. segment and returns false, while
        // /android_asset/Custompage461408/docs/a.html returns true.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout; does nothing until
     * onCreateOptionsMenu has stored refreshItem, which is why that method rechecks loading.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress
            );
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the checker shared by all instances, passing the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve only while still at the -1 sentinel.
        if (navigationId == -1) {
            navigationId = PageIdResolver.getPageId(this);
        }

        setToolbarTitle(R.string.Custompage461408_activity_title);

        // Must run before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        // The WebView setting is turned on only when the flag is set; the prompt handler in
        // PageChromeClient checks the same flag again.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Path built from the package name, e.g. package a.b gives /data/data/a.b/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives zoom support, overview mode and wide viewport together; the on-screen
        // zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved here: the URL and MIME type go to any app that can view them,
        // else the URL goes to MarketLinks.openInBrowser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String urlStr, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(urlStr), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can view this file type, so hand the link on
                    MarketLinks.openInBrowser(webView.getContext(), urlStr);
                }
            }
        });

        String targetPage = "";
        Intent i = getIntent();
        if (i != null) {
            targetPage = i.getStringExtra("com.mivorio.dev137436.app448512.NAVIGATION_PAGE");
        }
        if (targetPage != null && !targetPage.equals("")
                && isInsideAssetFolder("file:///android_asset/Custompage461408" + targetPage)) {
            String fullPath = "file:///android_asset/Custompage461408" + targetPage;
            webView.loadUrl(fullPath);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else { //savedInstanceState == null
            webView.loadUrl(getString(R.string.Custompage461408_webview_content));
        }
        // The banner goes into the contentAdLayout view using the CONTENT placement.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // refreshItem is only known here, after onCreate, so a page that is already loading gets
        // its progress view applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back first walks the WebView history; only when there is nothing to go back to does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reload triggers onPageStarted again, which brings the progress view back.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through the reflective helper, then stops cookie syncing; onResume
        // restarts both after its own super call.
        invokeWebViewMethod("onPause");


        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 is the one used by the geolocation prompt. If no request is pending,
        // control falls through into default and the result goes to the base activity.
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allow = false;
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Allow getting the location as the permission was granted.
                        allow = true;
                    }
                    // The final false tells WebView not to retain the decision, so the page will
                    // be asked again next time; clearing the fields ends the pending request.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history in the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    private final class PageChromeClient extends WebChromeClient {
        /**
         * Only the quota for this database changes: an estimate of 5,000,000 bytes requests
         * 10,000,000.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // double the quota for this database (but not the total quota to allocate)
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With location enabled: if the permission is held, the page is allowed at once; otherwise
         * the callback and origin are stored, then either a rationale dialog is shown or the
         * permission is requested directly with code 1, answered in onRequestPermissionsResult.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            //Check if the webview client needs geolocation access.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(
                        Custompage461408.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Give the callback some state
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // In the rationale dialog, OK requests the permission, while Cancel or
                    // dismissing the dialog denies the page straight away.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage461408.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message;
                        //Display rationale
                        message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Custompage461408.this,
                                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                1
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage461408.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Location permission has not been granted yet, request
                        ActivityCompat.requestPermissions(
                                Custompage461408.this,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                1
                        );
                    }
                } else {
                    // We already have permission
                    callback.invoke(origin, true, false);
                }
            } else {
                // Location is off for this page, so the request is denied without retaining the
                // answer.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Most recent URL this client handed off or loaded; used to reload in place of
         * about:blank, and starts empty.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the action view brings back the plain refresh item; cookies are then synced
            // after each finished page.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Checks run in order: market links, then tel, mailto, geo, market and vnd.youtube
         * schemes, then the openExternally choice. Returning true means the WebView does not load
         * the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Check to see if this is a marketplace link
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null)
                    scheme = uri.getScheme();
                // If opening a market link fails, the URL continues through the scheme checks.
                if (MarketLinks.isMarketLink(url) && MarketLinks.openMarketLink(Custompage461408.this, url)) {
                    return true;
                }
                if (scheme != null) {
                    // Opens the dialer rather than placing a call; on failure a toast is shown and
                    // the URL is still consumed, so the WebView never loads a tel link.
                    if (scheme.equals("tel")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        // When no app takes a mailto, geo or market URL, the WebView loads it
                        // itself.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }

                    } else if (scheme.equals("vnd.youtube")) {
                        // Same fallback as above: the app is tried first, then the WebView loads
                        // the URL.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            boolean result = false;
            // Asset URLs stay in the WebView; anything else goes to MarketLinks.openInBrowser,
            // with an in-place load if no activity is found or any other exception is thrown. Each
            // path here returns true.
            if (openExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            MarketLinks.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException e) {

                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            } else {
                // The internal webkit asset URL returns false so the WebView handles it itself;
                // about:blank is replaced by reloading lastUrl, and any other URL loads in place.
                if (url.equals("file:///android_asset/webkit/")) {
                    result = false;
                } else if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    lastUrl = url;
                    result = true;
                } else {
                    view.loadUrl(lastUrl);
                    result = true;
                }
            }
            return result;
        }
    }

}
