/*
 * Shows a web page in the activity's WebView and decides, link by link, whether the WebView loads
 * it or another app opens it. onCreate configures the WebView, installs ChromeClient and
 * PageClient, then loads a bundled asset page named by an intent extra, the saved state, or a URL
 * from a string resource. PageClient.handleUri sorts each URI by scheme and records the outcome in
 * lastUrl; a failed load of currentUrl swaps the page for about:blank and offers a retry.
 * ChromeClient answers geolocation prompts and, when runtime permission is missing, parks the
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers and clears them.
 * Lifecycle methods pause and resume the WebView and cookie syncing, and the refresh item's action
 * view stays expanded while pageLoading is true.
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

public class Website754392 extends MivorioActivity {
	// 用于启用应用程序定位
	// 可以通过将'geolocationEnabled'设置为true 或false 来启用此功能
	private boolean geolocationEnabled = false;
	/**
	 * Both entries are requested together under request code 1, and onRequestPermissionsResult
	 * allows geolocation only when every entry is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * A geolocation prompt waiting for a permission answer, with its origin. They are set in
	 * onGeolocationPermissionsShowPrompt and cleared once onRequestPermissionsResult has answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	// 用于启用应用程序变焦
	// 可以通过将'zoomEnabled'设置为true 或者false 来管理此功能
	private boolean zoomEnabled = true;

	/**
	 * Last URL that started loading, excluding about:blank. It is the retry and refresh target,
	 * and it marks which failing URL counts as a failure of the page itself.
	 */
	private String currentUrl;

	WebView webView;

	MenuItem refreshItem;
	/**
	 * True between onResume and onPause. The error dialog is only built while it is true.
	 */
	private boolean isResumed;
	/**
	 * Starts false and nothing in this class sets it. When true, sms links skip their own branch,
	 * and non-web URIs are resolved and opened outside the WebView.
	 */
	private boolean externalOpen = false;

	/**
	 * -1 means the theme has not been looked up yet. onCreate fills it in once.
	 */
	int themeId = -1;

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website754392_activity_title);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
	 * failures are swallowed, so an absent method leaves the lifecycle call unaffected. A null
	 * webView, as after a render process crash, skips the call.
	 */
	private void invokeWebViewMethod(String name) {
		if (null != webView) {
			try {
				final Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (final NoSuchMethodException nsme) {
			} catch (final IllegalAccessException iae) {
			} catch (final InvocationTargetException ite) {
			}
		}
	}

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If either location permission is missing the app must ask first. With both
				// granted, the origin is allowed at once. The false third argument means WebView
				// does not remember the decision.
				if (ContextCompat.checkSelfPermission(
						Website754392.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(
								Website754392.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Kept so the dialog buttons or onRequestPermissionsResult can answer this
					// prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					// With no rationale needed, the system request goes out directly. Otherwise a
					// dialog explains it first, and only its OK button triggers the request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Website754392.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat
									.shouldShowRequestPermissionRationale(
											Website754392.this,
											Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website754392.this,
								LOCATION_PERMISSIONS, 1);
					} else {
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Website754392.this,
											LOCATION_PERMISSIONS, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel denies the origin. The stored callback is not cleared
									// here.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								default:
									break;
								}
							}
						};
						// Dismissing the dialog without a button also counts as a denial.
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						final AlertDialog.Builder builder = new AlertDialog.Builder(Website754392.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(final String url,
				final String databaseIdentifier, final long currentQuota,
				final long estimatedSize, final long totalUsedQuota,
				final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size. For example, an estimate of 3 MB yields a 6 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	final class PageClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * Only failures of currentUrl count. Errors for other URLs, such as subresources, are
		 * ignored. The page becomes about:blank, and onPageFinished then clears the history.
		 */
		private void handleLoadError(final WebView view, final String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				// The dialog is shown only while the activity is in the foreground and not
				// finishing.
				if (isResumed && !isFinishing()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Website754392.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// Retry reloads whatever currentUrl holds when it is clicked,
									// not when the dialog was built.
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

					builder.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request,
				final WebResourceError error) {
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		/**
		 * lastUrl is set before the launch is tried, so even a failed launch can be replayed.
		 * Returns true only when startActivity did not throw; any exception shows a toast instead.
		 */
		private boolean openUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try {
				startActivity(IntentHelper.createIntent(uri, scheme));
				return true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Same contract as openUri, but with an explicit action. An errorMessageId of 0 suppresses
		 * the toast.
		 */
		private boolean openIntent(final String action, final Uri uri, final int errorMessageId) {
			lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (final Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}


		/**
		 * Returning true stops the WebView from loading the URI; false lets it load. Branch order
		 * matters: app URIs first, then fixed schemes, then externalOpen, then the asset root and
		 * about:blank. For example, geo:0,0 reaches the geo branch, starts ACTION_VIEW and returns
		 * true even when no map app exists.
		 */
		private boolean handleUri(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();

			final String urlString = uri.toString();

			if (UrlUtils.isAppUri(uri)) {
				if (!IntentHelper.tryOpen(Website754392.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
									UrlUtils.describe(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and places no call.
				openIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalOpen && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUri(IntentFactory.prepare(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalOpen) {
				// Web URIs return false so the WebView loads them. Other URIs are resolved and
				// opened externally. loadUri is declared outside the try so the catch can tell
				// whether resolution succeeded.
				Uri loadUri = null;
				try {
					if (UrlUtils.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}

					loadUri = IntentFactory.resolve(uri);
					try {
						IntentHelper.openUrl(view.getContext(), loadUri.toString());
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = loadUri.toString();
					return true;
				} catch (final Exception e) {
					if (UrlUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.shorten(UrlUtils.describe(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (loadUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
										UrlUtils.describe(loadUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = loadUri.toString();
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.describe(uri)),
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = urlString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				boolean handle = false;
				Uri parsed = null;
				// lastUrl starts as an empty string and is null when a null URL was overridden;
				// a null lastUrl has nothing to dispatch or reload.
				parsed = lastUrl == null ? null : Uri.parse(lastUrl);
				if (parsed != null) {
					String lastScheme = parsed.getScheme();
					handle = "mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme);
				}
				if (handle) {
					// For tel, mailto, geo, market, vnd.youtube, sms and smsto, an earlier branch
					// returns before reaching about:blank again, so this recursion is one level
					// deep.
					handleUri(view, parsed);
				} else if (lastUrl != null) {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Every remaining URI is recorded and loaded by the WebView itself.
			lastUrl = urlString;

			return false;
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Ends the loading state that onPageStarted began, collapsing the refresh action view.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);

			}

			// Pushes cookies from this load to storage.
			CookieSyncManager.getInstance().sync();

			// Clearing history on the blank error page makes canGoBack false, so the back key
			// falls through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			// about:blank is skipped so that retry and refresh keep targeting the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
			startRefreshIcon();
		}

		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// After a renderer crash the WebView cannot be reused, so it is destroyed and nulled.
			// The null checks elsewhere in this class then skip work. Returning true reports that
			// the app handled the crash.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final WebResourceRequest request) {
			// Requests use the same scheme routing as the String overload.
			return handleUri(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String urlString) {
			// A null or empty URL is blocked and stored as-is in lastUrl. This is the source of
			// the null lastUrl checked in handleUri.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}

			return handleUri(view, Uri.parse(urlString));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		setToolbarTitle(R.string.Website754392_activity_title);


		// Creates the sync instance that onPageFinished, onPause and onResume later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, named by its package.
		webView.getSettings()
				.setDatabasePath(
						"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, mixed content loads in compatibility mode and this WebView
		// accepts third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All zoom settings follow zoomEnabled. The on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to an app that views its URL and MIME type. If none exists,
		// IntentHelper.openUrl gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent,
					final String contentDisposition, final String mimetype,
					final long contentLength) {
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(viewIntent);
				} catch (final ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		final Intent intent = getIntent();

		if (intent != null) {
			navigationPage = intent
					.getStringExtra("com.mivorio.dev842139.app997605.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			webView.loadUrl("file:///android_asset/Website754392"
					+ navigationPage);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website754392_webview_content));
			}
		}
		
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT, true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a load has begun, so the loading state is shown on the new
		// item.
		if (pageLoading) {
			startRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override 
	public void onDelayedAdLoad() { 
		super.onDelayedAdLoad(); 

		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * True from onPageStarted to onPageFinished. It lets a menu created mid-load show the loading
	 * state.
	 */
	private boolean pageLoading = false;

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Loading currentUrl rather than calling reload means that after an error, when the view
		// shows about:blank, refresh returns to the failed page.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected final void startRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		// Only code 1 with a pending geolocation prompt is handled here. All other results go to
		// the base class.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array, as when the request is interrupted, counts as a denial.
		if (grantResults.length > 0) {
			boolean granted = true;

			for (final int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}

			// Granted only when every result is granted. For example, fine granted and coarse
			// denied yields false.
			geoCallback.invoke(geoOrigin, granted, false);
		} else {
			geoCallback.invoke(geoOrigin, false, false);
		}

		// Clearing these means a later result with code 1 is passed to the base class.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saves the WebView state, which onCreate restores when no navigation page extra is given.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared checker with the key "material".
		return parentChecker.check(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
