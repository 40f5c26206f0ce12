package com.mivorio.dev842139.app997605;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The app's own settings, read from its resources.
 */
final class AppUtils {

	private AppUtils() {
	}

	/** The night-mode bits of the current configuration. */
	static int getAppMode(Context context) {
		// uiMode also holds the UI type bits; the mask keeps only the night bits, so the result
		// compares with UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED.
		return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
	}

	/** The app's theme. */
	static int getThemeId(Context context) {
		// A theme resource id, or 0 when the manifest sets no application theme.
		return context.getApplicationInfo().theme;
	}

	/**
	 * The string resource of the app's name, its manifest label.
	 */
	static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name, from the resource getAppNameRes gives. */
	static String getAppName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
