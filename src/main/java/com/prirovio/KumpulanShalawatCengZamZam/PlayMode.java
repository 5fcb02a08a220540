package com.prirovio.KumpulanShalawatCengZamZam;

/**
 * How the episode screen plays an episode that is not cached yet. The names are the values the
 * DEFAULT_PLAY_MODE preference stores.
 */
public enum PlayMode {
    /** Plays the remote file while it loads. */
    STREAM,
    /** Downloads the file into the cache first, then plays it. */
    DOWNLOAD_AND_PLAY
}
