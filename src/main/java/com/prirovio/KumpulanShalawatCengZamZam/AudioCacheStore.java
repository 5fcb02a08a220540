/*
 * Lookups give defaults for a missing key (an empty item, -1, NONE or ""), while setters create
 * the key's entry. A key can therefore exist with only some of its fields set.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

/**
 * The audio cache as its users see it: one CacheItem per remote file, keyed by the file's URI.
 * AudioCacheMap holds the items; AudioCacheService hands every call on to its current map.
 */
public interface AudioCacheStore {

	/**
	 * Told about every change of an item's status.
	 */
	public interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	/** The item for the key, or CacheItem.empty() when there is none. */
	CacheItem getItem(String key);

	/** Absolute path of the folder that downloaded files go to. */
	String getCacheDirPath();

	/**
	 * True once any setter has touched the key, even when nothing has been downloaded.
	 */
	boolean hasEntry(String key);

	/** True when the key's file is recorded as downloaded and available. */
	boolean hasFile(String key);

	/** True when the key's file is recorded as available and exists. */
	boolean isCached(String key);

	void setStatusListener(StatusListener listener);

	/** The playback position stored for the key, or -1 when there is none. */
	int getProgress(String key);

	void setProgress(String key, int progress);

	/**
	 * Sets progress before status, so a listener told of the status already sees the new progress.
	 */
	void setProgressAndStatus(String key, int progress, CacheItem.CacheState status);

	/** The key's status, or CacheState.NONE when there is no entry. */
	CacheItem.CacheState getStatus(String key);

	void setStatus(String key, CacheItem.CacheState state);

	/** The local path recorded for the key, or "" when there is none. */
	String getPath(String key);

	void setPath(String key, String path);

	/**
	 * Marks the key's file as usable; hasFile and isCached read this flag.
	 */
	void setAvailable(String key, boolean available);

	/** Path of the partly downloaded file while the key's download runs, or "". */
	String getPartialPath(String key);

	/** A new path in the cache folder for the key's file; it is not recorded. */
	String generatePath(String key);
}
