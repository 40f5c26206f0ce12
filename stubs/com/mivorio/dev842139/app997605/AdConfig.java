// Stand-in for the ad service's configuration: the ad service can't be had here. See README.
package com.mivorio.dev842139.app997605;

final class AdConfig {

	private AdConfig() {
	}

	/** Where an ad goes on a screen. */
	enum Placement {
		CONTENT
	}
}
