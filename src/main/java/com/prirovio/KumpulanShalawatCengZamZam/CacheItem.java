/*
 * Holds one remote audio file's cache record: a local path, a completeness flag, a status and a
 * stored position. Each status in the nested enum carries the string resource that the screen
 * shows for it.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;

/**
 * One remote audio file in the audio cache: where its local copy lives, whether that copy is
 * complete, its status and the playback position stored for it.
 */
public class CacheItem {

    /**
     * Covers both download stages (queued to downloaded, cancelled, error) and playback stages
     * (ready to stopped), so one field tells the screen either.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        READY(R.string.cache_state_ready),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        /**
         * A string resource id, resolved only when getStatusText is called, so the label follows
         * the context's current locale.
         */
        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /** The label the episode screen shows for this state. */
        public String getStatusText(Context context) {
            return context.getString(textId);
        }
    }

    public String path = "";
    /**
     * False until the local copy at path is complete.
     */
    public boolean available;
    public CacheState status = CacheState.NONE;
    /**
     * Starts at -1 for a new item, before any position is stored.
     */
    public int progress = -1;

    /** A new item for a key the cache does not know. */
    public static CacheItem empty() {
        // Builds a new instance on each call, so callers may change the returned item without
        // touching any other.
        return new CacheItem();
    }
}
