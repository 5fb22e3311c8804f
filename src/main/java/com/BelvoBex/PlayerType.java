package com.BelvoBex;

/**
 * How the screens play their tracks. Only streaming from the service exists; it is what the
 * PLAYER_TYPE extra's 0 stands for.
 */
public enum PlayerType {
	/**
	 * Saved by name in the preferences, so renaming it breaks stored settings.
	 */
	STREAM
}
