// Stand-in for the ad service's loader: the ad service can't be had here, so no ad is loaded and
// the ad container stays empty. See README.
package com.mivorio.dev842139.app997605;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

	private AdLoader() {
	}

	/** Would load an ad of the placement into the container; shows nothing. */
	static void loadAd(Activity activity, LinearLayout container, AdConfig.Placement placement, boolean delayed) {
	}

	/** Would load a content ad into the container; shows nothing. */
	static void loadAd(Activity activity, LinearLayout container) {
	}

	/** Would let the ad service go on after the screen comes back; there is none. */
	static void resume() {
	}
}
