/*
 * Shows web content in a WebView inside a toolbar activity and sends links the page opens either
 * to the WebView or to other apps. onCreate configures the WebView, then loads a packaged asset
 * page, restored state or a default URL. The inner WebPageClient records the page being loaded
 * (lastUrl) and the last URL it routed (currentUrl); the refresh item, the retry dialog and the
 * about:blank handling replay these. The inner ChromeClient answers geolocation prompts, storing
 * the page's callback until onRequestPermissionsResult or a rationale dialog settles it. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and set the flag that decides whether
 * load errors may show a dialog.
 */
package com.mivorio.dev842139.app997605;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * WebView based activity
 */
public class Facebook68999 extends MivorioActivity
{
    /**
     * Set in onCreate and cleared by onRenderProcessGone, so every later use checks it for null
     * first.
     */
    WebView webView;
    /**
     * -1 means not yet set; onCreate then fills it from AppUtils, so a value set before onCreate
     * is kept.
     */
    int appMode = -1;
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission
            .ACCESS_COARSE_LOCATION};
    /**
     * Holds -1 and is not read by the code here.
     */
    private int pendingCode = -1;
    /**
     * When false, SMS links go to an external app and handleUrl's internal branch is skipped; when
     * true, non-web links are resolved through IntentFactory instead.
     */
    private boolean handleIntentsInternally = false;
    /**
     * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can restart the
     * refresh animation for a load that began before the menu existed.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The prompt callback and origin wait here while a permission request or rationale dialog is
     * open; onRequestPermissionsResult reads and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView, doing nothing
     * when webView is null. Any reflection failure is swallowed, so a missing method is silently
     * skipped.
     */
    private void callWebViewMethod(String name)
    {
        if(webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch(NoSuchMethodException e)
            {

            }
            catch(IllegalAccessException e)
            {

            }
            catch(InvocationTargetException e)
            {

            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The check keeps a mode assigned before onCreate; only the -1 default is replaced.
        if(appMode == -1)
            appMode = AppUtils.getAppMode(this);

        setToolbarTitle(R.string.Facebook68999_activity_title);

        // CookieSyncManager must be created here, before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Enable geolocation?
        if(geolocationEnabled)
        {
            // Without this setting the WebView does not ask ChromeClient for location access.
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so it points into this app's own data
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // These two calls need Lollipop or later, hence the version guard around them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The four zoom-related settings all follow zoomEnabled, while the on-screen zoom buttons
        // stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long
                    contentLength)
            {
                // Offers the download to any app that can view the URL with the given MIME type;
                // if none is found, IntentHelper.openUrl is tried instead.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(viewIntent); // can throw exception
                }
                catch(ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Get any custom page settings
        String navigationPage = "";

        Intent intent = getIntent();
        if(intent != null)
        {
            // Reads the page to show from the launching intent; it stays empty when there is no
            // intent.
            navigationPage = intent.getStringExtra("com.mivorio.dev842139.app997605.NAVIGATION_PAGE");
        }

        // With no page extra, a saved instance takes priority over the default URL, so history
        // from onSaveInstanceState is restored after a recreation.
        if(navigationPage == null || navigationPage.equals(""))
        {
            if(savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Facebook68999_webview_content));
        }
        else
        {
            // The page extra is appended straight after the activity's asset folder name with no
            // separator, so the extra must supply any leading slash itself.
            webView.loadUrl("file:///android_asset/" + "Facebook68999" + navigationPage);
        }

        LinearLayout ad = findViewById(R.id.contentAdLayout);
        // The content ad is loaded here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, ad, AdConfig.Placement.CONTENT, false);
    }

    /**
     * Set in onCreateOptionsMenu and null until then, so every use checks it for null.
     */
    MenuItem refreshItem;
    /**
     * The URL of the last page that started loading, except about:blank. It is what refresh and
     * the retry dialog load again, and what onLoadFailed compares failures against.
     */
    private String lastUrl;

    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long
                estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the estimated size: an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Only allow if enabled for project
            if(geolocationEnabled)
            {
                // Do they already have permission
                int fineResult = ContextCompat.checkSelfPermission(Facebook68999.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                // Access is granted at once only when both the fine and coarse permissions are
                // held; passing false as the last argument means the WebView does not remember the
                // answer.
                int coarseResult = ContextCompat.checkSelfPermission(Facebook68999.this, Manifest
                        .permission.ACCESS_COARSE_LOCATION);

                if(fineResult == PackageManager.PERMISSION_GRANTED && coarseResult == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // The callback is stored before any request is made, because the answer comes
                    // back later in onRequestPermissionsResult or a dialog listener.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When neither permission needs a rationale, the system prompt is shown
                    // directly. Request code 1 is the case onRequestPermissionsResult matches.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Facebook68999.this, Manifest.permission
                            .ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale
                            (Facebook68999.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // Request permission
                        ActivityCompat.requestPermissions(Facebook68999.this, locationPermissions, 1);
                    }
                    else
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the system request and leaves the pending
                                        // callback for onRequestPermissionsResult to answer.
                                        ActivityCompat.requestPermissions(Facebook68999.this, locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, or dismissing the dialog with back, denies
                                        // location to the page straight away.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // Display rationale and prompt again
                        AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68999.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    /**
     * True between onResume and onPause; onLoadFailed reads it before showing its dialog.
     */
    private boolean resumed;

    @Override
    public void onResume()
    {
        super.onResume();

        // Goes through callWebViewMethod, so it does nothing once the render process has crashed
        // and webView is null.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    // If request is cancelled, the result arrays are empty.
                    boolean permissionGranted = false;

                    // Access is granted only when the results array is not empty and every entry
                    // is granted: results of granted then denied give false, and an empty array
                    // from a cancelled request also gives false.
                    if(grantResults.length > 0)
                    {
                        permissionGranted = true;

                        for(int result : grantResults)
                        {
                            if(result != PackageManager.PERMISSION_GRANTED)
                            {
                                permissionGranted = false;
                                break;
                            }
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);

                    // Clearing the pending fields means a later code-1 result with nothing pending
                    // falls through to the parent.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
            }
            // Without a pending location prompt the parent handles the result
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared here so a load failure while the activity is paused does not show a dialog.
        resumed = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(webView != null)
        {
            // Saves the WebView's back and forward history into the bundle, which onCreate
            // restores when no page extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.refresh:
                if(webView != null)
                {
                    // After a failed load the view shows about:blank, so reloading would only
                    // reload the blank page; loading lastUrl retries the real page instead.
                    if(lastUrl != null)
                    {
                        webView.loadUrl(lastUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view as the loading indicator; it has no effect before the
     * menu is created.
     */
    protected final void startRefreshAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    final class WebPageClient extends WebViewClient
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // The older and newer error callbacks both pass only the failing URL on to
            // onLoadFailed.
            onLoadFailed(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            onLoadFailed(view, request.getUrl().toString());
        }

        private void onLoadFailed(final WebView view, String url)
        {
            // Only a failure of the page recorded in lastUrl counts. If an image on that page
            // fails, its URL differs from lastUrl, so it is ignored and the page stays.
            if(lastUrl != null && lastUrl.equals(url))
            {
                // Replace the error page
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is in the foreground and not
                // finishing.
                if(resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68999.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if(lastUrl != null)
                            {
                                // lastUrl still holds the failed page, because onPageStarted skips
                                // about:blank and so the blank placeholder never replaced it.
                                view.loadUrl(lastUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Destroys the crashed WebView and drops the reference. The null checks elsewhere then
            // turn later WebView calls into no-ops.
            if(webView != null)
            {
                webView.destroy();
                webView = null;
            }

            // The crash has been handled
            return true;
        }

        /**
         * The last URL that handleUrl or launchIntent routed. The about:blank branch of handleUrl
         * uses it to replay an external link or reload the page.
         */
        String currentUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped here, so the blank page loaded after an error never replaces
            // the page to retry.
            if(!url.equals("about:blank"))
                lastUrl = url;

            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;

            if(refreshItem != null)
            {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Saves the cookies gathered during the load.
            CookieSyncManager.getInstance().sync();

            // Once the blank placeholder has loaded, its back history is cleared, so the back key
            // in onKeyDown finds no earlier entry.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {

        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The newer form of the callback passes the request URI straight to handleUrl, with no
            // null or empty check.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is recorded as currentUrl and the load is blocked; a null
            // currentUrl later makes the about:blank branch do nothing.
            if(url == null || url.equals(""))
            {
                currentUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the URL has been handled here or in another app, which stops the
         * WebView from loading it, and false to let the WebView load it. The checks run in order,
         * so an app URI is matched before any scheme test.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if(UrlUtils.isAppUri(uri))
            {
                // The link counts as handled even when no app opens it; a toast names the link
                // instead.
                if(!IntentHelper.tryOpen(Facebook68999.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils
                            .describe(uri)), Toast.LENGTH_SHORT).show();
                }

                currentUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme))
            {
                // The tel URI is rewritten for the dialer and sent with ACTION_DIAL, which opens
                // the dialer with the number but does not place the call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // SMS links go out only when intents are not handled internally; otherwise they reach
            // the internal branch below.
            if(!handleIntentsInternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            }

            if("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Every path in this branch returns, so the checks after it run only when
            // handleIntentsInternally is false.
            if(handleIntentsInternally)
            {
                Uri customUrl = null;
                String customUrlString = null;
                try
                {
                    // Web URIs still load in the WebView; only other URIs are resolved and opened
                    // outside it.
                    if(UrlUtils.isWebUri(uri))
                    {
                        currentUrl = url;
                        return false;
                    }

                    // If resolve throws, customUrl stays null, and the catch below reports the
                    // original URI instead.
                    customUrl = IntentFactory.resolve(uri);
                    customUrlString = customUrl.toString();

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), customUrlString);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = customUrlString;
                    return true;
                }
                catch(Exception e)
                {
                    // Picks the failure message: a shortened description for web URIs, the
                    // resolved URL when resolving worked, otherwise the original URI.
                    if(UrlUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shorten(UrlUtils.describe(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if(customUrl != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.describe(customUrl)), Toast.LENGTH_SHORT).show();
                        currentUrl = customUrlString;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = url;
                    return true;
                }
            }

            // This exact asset URL is always left for the WebView to load.
            if("file:///android_asset/webkit/".equals(url))
                return false;

            if("about:blank".equalsIgnoreCase(url))
            {
                // currentUrl starts as "" and is set to null by the null branch of
                // shouldOverrideUrlLoading; a null currentUrl has nothing to replay or reload.
                Uri lastUri = currentUrl == null ? null : Uri.parse(currentUrl);
                boolean handled = false;
                if(lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    handled = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if(handled)
                    handleUrl(view, lastUri);
                else if(currentUrl != null)
                    view.loadUrl(currentUrl);
                return true;
            }

            // Any other URL is recorded and loaded by the WebView itself.
            currentUrl = url;
            return false;
        }

        /**
         * Records the URI before starting the activity so the about:blank branch can replay it.
         * Returns whether the activity started; a toastText of 0 fails without a toast.
         */
        private boolean launchIntent(String action, Uri uri, int toastText)
        {
            currentUrl = uri.toString();

            try
            {
                startActivity(new Intent(action, uri));
                return true;
            }
            catch(Exception e)
            {
                if(toastText != 0)
                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Builds the intent with IntentHelper.createIntent and the scheme, records the URI for
         * replay, and reports failure with a generic toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme)
        {
            // Hand the link to an external app
            currentUrl = uri.toString();

            try
            {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Keeps the refresh item so the page callbacks can start and stop its animation.
        refreshItem = menu.findItem(R.id.refresh);

        // Restart the refresh animation while a page is loading
        if(pageLoading)
        {
            // Needed because a load can start before the menu is created, when refreshItem was
            // still null.
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Navigate back within the web view history first
        if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            // Back goes to the previous page in the WebView first; the default handling runs only
            // when there is no earlier entry.
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Loads the content section ad once delayed ad loading runs.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Uses the same layout and placement as the ad loaded at the end of onCreate.
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad, AdConfig.Placement.CONTENT, false);
    }

    /**
     * The name of the template associated with this activity used for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed template name is reported to analytics, while the title is taken from the
        // activity's title string.
        return "Website";
    }

    /**
     * The title of the activity used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Facebook68999_activity_title);
    }

    /**
     * Returns whether custom window color will be handled
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns whether this is a detail activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns an array of parent class names that should be checked when
     * performing back and up navigation
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One static checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Returns whether a parent activity is reachable
     */
    @Override
    protected boolean isParentReachable()
    {
        // The answer depends on the checker and the "material" argument passed to it.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets the layout for this activity's content view
     */
    @Override
    protected void setContentView()
    {
        // The layout set here must contain the webView1 and contentAdLayout views that onCreate
        // and onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
