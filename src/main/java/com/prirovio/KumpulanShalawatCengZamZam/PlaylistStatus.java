/*
 * Lists the states of a playlist manager's load, expand and save requests, each with a running
 * state and its outcome states.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

/**
 * What the playlist manager is doing, or how its last request ended. The names are saved in
 * SharedPreferences and sent in broadcasts, so they must stay stable.
 */
public enum PlaylistStatus
{
	/** Nothing has been recorded yet. */
	UNKNOWN,

	LOADING,
	/** The playlist file was loaded and is not older than the maximum age. */
	FRESH,
	/** The playlist file was loaded but is older than the maximum age. */
	STALE,
	/** There is no playlist file with that name. */
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,

	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,

	/**
	 * Saving has no cancelled state, unlike loading and expanding.
	 */
	SAVING,
	SAVED,
	ERROR_SAVING
}
