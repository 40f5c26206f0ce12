/*
 * Checks the two web-view tabs against the same expectations by looping over TABS in each test,
 * and checks the start screen that lists every screen. Each check builds a fresh activity with
 * setup, then calls the WebViewClient the activity installed directly (page start, errors, link
 * overrides, renderer loss) and reads the outcome back through Robolectric's shadows: the last
 * loaded URL, started intents, toasts and dialogs. No real page is ever loaded.
 */
package com.mivorio.dev842139.app997605;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

	/**
	 * Every test runs its checks on each class here, so both tabs must behave the same.
	 */
	private static final Class<?>[] TABS = { Website754392.class, Facebook68999.class };

	private static Activity open(Class<?> tab) {
		return Robolectric.buildActivity(tab.asSubclass(Activity.class)).setup().get();
	}

	private static WebView webView(Activity tab) {
		return (WebView) tab.findViewById(R.id.webView1);
	}

	private static WebViewClient client(Activity tab) {
		// The client the activity installed on its web view, called directly so no page has to
		// load.
		return shadowOf(webView(tab)).getWebViewClient();
	}

	@Test
	public void launcherListsTheScreensAndOpensTheChosenOne() {
		final Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The list is the content frame's first child; clicking position i must start the class
		// named at classes[i].
		final ListView screens = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		final String[] classes = start.getResources().getStringArray(R.array.activity_000_classes);
		final List<Object> titles = new ArrayList<>();
		for (int i = 0; i < screens.getCount(); i++) {
			titles.add(screens.getItemAtPosition(i));
			// A null view is enough for the item-click listener; each started intent is taken at
			// once, so the next read sees only the next click.
			screens.performItemClick(null, i, i);
			assertEquals(classes[i], shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(classes.length, titles.size());
		assertTrue(titles.contains(start.getString(R.string.Website754392_activity_title)));
		assertTrue(titles.contains(start.getString(R.string.Facebook68999_activity_title)));
	}

	@Test
	public void upAndBackReturnToTheLauncherAndBackStepsThroughHistoryFirst() {
		for (Class<?> tab : TABS) {
			final Activity up = open(tab);
			// Up must be handled, start the start screen and finish the tab.
			assertTrue(up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			assertEquals(StartActivity.class.getName(),
					shadowOf(up).getNextStartedActivity().getComponent().getClassName());
			assertTrue(up.isFinishing());

			final Activity back = open(tab);
			// With history, back steps the web view once and keeps the activity; with none, back
			// finishes it.
			shadowOf(webView(back)).setCanGoBack(true);
			back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(1, shadowOf(webView(back)).getGoBackInvocations());
			assertFalse(back.isFinishing());
			shadowOf(webView(back)).setCanGoBack(false);
			back.onBackPressed();
			assertTrue(back.isFinishing());
		}
	}

	@Test
	public void tabShowsItsPageAndRefreshReloadsTheLastPage() {
		for (Class<?> tab : TABS) {
			final Activity activity = open(tab);
			final int content = tab == Website754392.class ? R.string.Website754392_webview_content
					: R.string.Facebook68999_webview_content;
			assertEquals(activity.getString(content), shadowOf(webView(activity)).getLastLoadedUrl());

			final String page = "file:///android_asset/" + tab.getSimpleName() + "/about.html";
			// The client remembers the page at its start but not about:blank, so refresh reloads
			// the about page even though the view last loaded about:blank.
			client(activity).onPageStarted(webView(activity), page, null);
			client(activity).onPageStarted(webView(activity), "about:blank", null);
			webView(activity).loadUrl("about:blank");
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());
		}
	}

	@Test
	public void linksLeaveTheWebViewForTheirIntent() {
		// Each scheme paired with the action its intent must carry; the data is always the link
		// itself, and the client must report each as handled.
		final String[][] links = {
				{ "tel:5550100", Intent.ACTION_DIAL },
				{ "sms:5550100", Intent.ACTION_SENDTO },
				{ "mailto:info@example.com", Intent.ACTION_VIEW },
				{ "geo:0,0?q=Main", Intent.ACTION_VIEW },
				{ "market://details?id=x", Intent.ACTION_VIEW },
				{ "vnd.youtube:abc", Intent.ACTION_VIEW },
				{ "mivorio://open", Intent.ACTION_VIEW } };
		for (Class<?> tab : TABS) {
			final Activity activity = open(tab);
			for (String[] link : links) {
				assertTrue(link[0], client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
				final Intent started = shadowOf(activity).getNextStartedActivity();
				assertEquals(link[0], link[1], started.getAction());
				assertEquals(Uri.parse(link[0]), started.getData());
			}
			// A local asset page is not overridden, so the web view loads it itself.
			assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity),
					"file:///android_asset/" + tab.getSimpleName() + "/about.html"));
		}
	}

	@Test
	public void linkThatNoAppTakesShowsTheToast() {
		// Makes startActivity throw when no activity resolves the intent, which is the path that
		// shows these toasts.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Class<?> tab : TABS) {
			final Activity activity = open(tab);
			client(activity).shouldOverrideUrlLoading(webView(activity), "mailto:info@example.com");
			assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
			client(activity).shouldOverrideUrlLoading(webView(activity), "tel:5550100");
			assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
			client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://open");
			assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://open"),
					ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void failedPageShowsTheNoConnectionDialogWhoseRetryReloads() {
		for (Class<?> tab : TABS) {
			final Activity activity = open(tab);
			final String page = "https://example.com/";
			client(activity).onPageStarted(webView(activity), page, null);
			client(activity).onReceivedError(webView(activity), -2, "unreachable", "https://example.com/other.png");
			// An error for a URL other than the started page must not open the dialog.
			assertEquals("a sub-resource's failure is ignored", null, ShadowDialog.getLatestDialog());

			client(activity).onReceivedError(webView(activity), -2, "unreachable", page);
			// A failure of the page itself blanks the view and shows the dialog; its positive
			// button reloads the page once the looper runs.
			assertEquals("about:blank", shadowOf(webView(activity)).getLastLoadedUrl());
			final Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());
			// Clears the latest dialog so the next tab's first check starts with none.
			ShadowDialog.reset();
		}
	}

	@Test
	public void blankPageReplaysTheLastSchemeLinkAndSurvivesAnEmptyOne() {
		for (Class<?> tab : TABS) {
			final Activity activity = open(tab);
			client(activity).shouldOverrideUrlLoading(webView(activity), "tel:5550100");
			// Discards the dial intent so the next read sees only the replay.
			shadowOf(activity).getNextStartedActivity();
			// After a scheme link, a request for about:blank is overridden and repeats that link's
			// intent.
			assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "about:blank"));
			assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

			final String before = shadowOf(webView(activity)).getLastLoadedUrl();
			// A null URL and a following about:blank are both overridden without loading anything,
			// so the last loaded URL stays as it was.
			assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), (String) null));
			assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "about:blank"));
			assertEquals(before, shadowOf(webView(activity)).getLastLoadedUrl());
		}
	}

	@Test
	public void backAfterTheRendererIsGoneGoesToTheActivity() {
		for (Class<?> tab : TABS) {
			final Activity activity = open(tab);
			// The client takes renderer loss with no detail, and afterwards the back key is still
			// handled by the activity.
			assertTrue(client(activity).onRenderProcessGone(webView(activity), null));
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		}
	}
}
