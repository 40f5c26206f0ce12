package com.mivorio.dev842139.app997605;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the content through the setContentView() hook, sets up the action bar
 * (title, Up to the start screen), hands the toolbar colour to the screen and runs the delayed ad
 * load. It stands on android.app.Activity, so the FragmentActivity members the screens use are
 * declared here.
 */
public abstract class MivorioActivity extends Activity {

	private static final String TAG = "MivorioActivity";
	private static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler adHandler = new Handler();
	/**
	 * isFinishing is checked because finish() may come within the delay, before onDestroy removes
	 * the callback.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				onDelayedAdLoad();
			}
		}
	};

	/**
	 * Tells whether the start screen, the parent of every listed screen, can be reached by Up.
	 */
	static class ParentChecker {
		/**
		 * True when the activity is one of the screens its parent class names list, that is one
		 * the start screen opens.
		 */
		boolean check(Activity activity, String navigationStyle) {
			// An activity that is not a MivorioActivity never passes.
			return activity instanceof MivorioActivity
					&& Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray())
							.contains(activity.getClass().getName());
		}
	}

	/** Sets the screen's layout; called first thing in onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** True when the screen colours its window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up shows on detail screens even when the parent is not reachable; a tap there
				// goes to super.onOptionsItemSelected.
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's colour is the theme's primary colour; the control colour is left to the
		// screen's own theme lookup (-1).
		final TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		// -1 comes back when the theme sets no colorPrimary.
		final int toolbarColor = a.getColor(0, -1);
		a.recycle();
		if (!getHandleCustomWindowColor() && toolbarColor != -1 && getWindow() != null) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		// Called whether or not a colour was found; the control colour passed here is always -1.
		onToolbarSwatchReady(toolbarColor, -1);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	public void onDestroy() {
		// Removed before super, so no delayed load runs on a destroyed screen.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Runs a moment after onCreate, for the ads that wait until the screen is up. */
	public void onDelayedAdLoad() {
	}

	/** Called once the toolbar colour is known; -1 stands for no colour. */
	protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
	}

	void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The screens' menu step after inflating their own items; the flag asks for the app's common
	 * items, of which this app has none.
	 */
	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			final Intent parent = new Intent(this, StartActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back the running start screen and closes the
			// screens above it, instead of opening a second one.
			parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(parent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** FragmentActivity's retain hook, carried by Activity's own. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Passes the platform's retain call to the FragmentActivity-style hook the screens
		// override.
		return onRetainCustomNonConfigurationInstance();
	}
}
