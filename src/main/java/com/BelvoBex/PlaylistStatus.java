package com.BelvoBex;

/** What a PlaylistManager is doing or last did; persisted by name in its preferences. */
public enum PlaylistStatus {
	/**
	 * A stored name that is later renamed or removed no longer matches any constant.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
