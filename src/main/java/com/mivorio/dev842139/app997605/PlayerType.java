package com.mivorio.dev842139.app997605;

/**
 * How the audio service plays a track; streaming through the media player is the only way.
 */
public enum PlayerType {
	/**
	 * The only constant, so values() holds STREAM alone.
	 */
	STREAM
}
