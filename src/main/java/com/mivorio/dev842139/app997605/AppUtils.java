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
		return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
	}

	/** The app's theme. */
	static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}
}
