/*
 * Android service that keeps an audio cache map in memory, answers queries about its entries, and
 * passes long work to other services: AudioCacheSaver and AudioCacheLoader save and load the map,
 * FileDownloader fetches files and FileDeleter removes them. Their results come back as
 * broadcasts. Three inner receivers, registered in onCreate, catch them, update the map and
 * re-broadcast them under this service's own AudioCache actions. Shared state is the cache object
 * plus the loaded, pending-load, pending-save and deferred file names, which let switchCache save
 * the current map before it loads another. Clients reach the service through onStartCommand
 * actions, or by binding, which returns a binder over this AudioCacheStore.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	
	/**
	 * Handles the saver's result for the save in flight. Saved, cancelled and error all clear the
	 * pending save and then start any deferred load, so a switch to another file still goes ahead
	 * when the save failed or was cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context appContext, Intent intent) {
			String action = intent.getAction();
			if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_KEY_FILENAME);
				// A result is acted on only when its file name equals pendingSaveName; results for
				// other names are ignored. Example: with "a.dat" loaded, switchCache("b.dat") sets
				// deferredFileName to "b.dat" and saves "a.dat". The SAVED broadcast for "a.dat"
				// then clears the pending save and calls loadCache("b.dat").
				if (filename != null && filename.equals(pendingSaveName)) {
					AudioCacheService.this.broadcastSaved(filename);
					isSaving = false;
					pendingSaveName = "";
					if (deferredFileName != null && deferredFileName.length() > 0) {
						// loadCache clears deferredFileName itself when it starts that file. The
						// reset after the call also covers the case where loadCache returns
						// without starting, for example when a load of that same name is already
						// pending.
						loadCache(deferredFileName);
						deferredFileName = "";
					}
				}
			}
			else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_KEY_FILENAME);
				if (filename != null && filename.equals(pendingSaveName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					isSaving = false;
					pendingSaveName = "";
					if (deferredFileName != null && deferredFileName.length() > 0) {
						loadCache(deferredFileName);
						deferredFileName = "";
					}
				}
			}
			else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_KEY_FILENAME);
				if (filename != null && filename.equals(pendingSaveName)) {
					AudioCacheService.this.broadcastError();
					isSaving = false;
					pendingSaveName = "";
					if (deferredFileName != null && deferredFileName.length() > 0) {
						loadCache(deferredFileName);
						deferredFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles the loader's result for the load in flight, matched by name against pendingLoadName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context appContext, Intent intent) {
			String action = intent.getAction();
			if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_KEY_FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					loadedFileName = filename;
					// On success the loaded map replaces the in-memory cache as a whole, and
					// loadedFileName records its file, so a later switchCache or onDestroy saves
					// back to that name.
					cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_KEY_AUDIO_CACHE);
					if (filename.equals(deferredFileName)) {
						deferredFileName = "";
					}
					// The listener is attached to the new map here so that its status changes pass
					// through statusListenerHandler, like those of the map it replaced.
					cache.setStatusListener(statusListenerHandler);
					AudioCacheService.this.broadcastLoaded(filename);
					isLoading = false;
					pendingLoadName = "";
				}
			}
			else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Cancelled and error leave the current cache and loadedFileName unchanged; they
				// only re-broadcast the result and clear the pending load.
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_KEY_FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					isLoading = false;
					pendingLoadName = "";
				}
			}
			else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_KEY_FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					AudioCacheService.this.broadcastError();
					isLoading = false;
					pendingLoadName = "";
				}
			}
		}
	}
	
	/**
	 * Copies downloader progress into the cache. Each branch first needs a non-empty source URI
	 * that the cache already has an entry for, so broadcasts about unknown keys change nothing and
	 * are not re-broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context appContext, Intent intent) {
			String action = intent.getAction();			
			if ("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromPath = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && cache.hasEntry(fromPath)) {
					String toPath = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TO_PATH");
					cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADING);
					AudioCacheService.this.broadcastDownloading(fromPath, toPath);
				}
			}
			// On completion the item is marked available before its status becomes DOWNLOADED, and
			// the autoplay flag read from the downloader's broadcast is passed on to listeners.
			if ("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromPath = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && cache.hasEntry(fromPath)) {
					String toPath = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TO_PATH");
					cache.setAvailable(fromPath, true);
					cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_KEY_AUTOPLAY, false);
					AudioCacheService.this.broadcastDownloaded(fromPath, toPath, autoplay);
				}
			}
			else if ("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancellation only updates the item's status.
				String fromPath = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && cache.hasEntry(fromPath)) {
					cache.setStatus(fromPath, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromPath = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && cache.hasEntry(fromPath)) {
					cache.setStatus(fromPath, CacheItem.CacheState.ERROR);
					// A non-empty error message from the downloader is forwarded; otherwise the
					// generic error broadcast is sent.
					String msg = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						AudioCacheService.this.broadcastError(msg);
					}
					else {
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Actions this service broadcasts to its listeners; the receivers above listen to the separate
	 * AudioCacheSaver, AudioCacheLoader and FileDownloader actions.
	 */
	public static final String BROADCAST_CACHE_LOADED = 
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CACHE_SAVED = 
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = 
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = 
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DELETED =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = 
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String ACTION_SAVE_CACHE =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.SET_ITEM";
	public static final String ACTION_START = 
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.START";

	/**
	 * Extra keys used both in the intents this service sends and in those it receives.
	 */
	public static final String EXTRA_KEY_AUTOPLAY =
			"com.prirovio.KumpulanShalawatCengZamZam.extra.AUTOPLAY";
	public static final String EXTRA_KEY_OVERWRITE =
			"com.prirovio.KumpulanShalawatCengZamZam.extra.OVERWRITE";
	public static final String EXTRA_KEY_FILENAME =
			"com.prirovio.KumpulanShalawatCengZamZam.extra.FILENAME";
	public static final String EXTRA_KEY_AUDIO_CACHE =
			"com.prirovio.KumpulanShalawatCengZamZam.extra.AUDIO_CACHE";

	/**
	 * Name of the file the in-memory map was last loaded from. It is empty until a load succeeds,
	 * and onDestroy saves back to it.
	 */
	private String loadedFileName = "";
	/**
	 * isLoading and isSaving are set when a load or save starts and cleared when its result
	 * arrives or the receivers are reset.
	 */
	private boolean isLoading;
	private boolean isSaving;
	/**
	 * Names of the load and save in flight. They also guard against duplicates: loadCache and
	 * saveCache ignore a request for a name that is already pending. onCreate sets both to empty
	 * when it registers their receivers.
	 */
	private String pendingLoadName;
	private String pendingSaveName;
	/**
	 * File to load once the current save finishes; switchCache sets it and the saver receiver
	 * consumes it.
	 */
	private String deferredFileName = "";
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Starts as a new map, is replaced by each successful load, and is set to null in onDestroy;
	 * the delegating methods below check for null because of that last step.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;

	private final Handler handler = new Handler();
	private StatusListener statusListener;
	/**
	 * Forwards every status change reported by the current map as a STATUS_CHANGE broadcast, then
	 * to the optional listener set through setStatusListener.
	 */
	private final AudioCacheStore.StatusListener statusListenerHandler = 
			new AudioCacheStore.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			AudioCacheService.this.broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * The store methods delegate to the current map. When cache is null, as after onDestroy, the
	 * getters return neutral values (an empty item, empty strings, false, NONE, and -1 for
	 * progress) and the setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String key) {
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}

	@Override
	public final boolean hasEntry(String key) {
		return (cache != null) ? cache.hasEntry(key) : false;
	}

	@Override
	public final boolean hasFile(String key) {
		return (cache != null) ? cache.hasFile(key) : false;
	}

	@Override
	public final boolean isCached(String key) {
		return (cache != null) ? cache.isCached(key) : false;
	}

	/**
	 * Stores the external listener only; the map keeps statusListenerHandler, which calls this
	 * listener after broadcasting.
	 */
	@Override
	public final void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	@Override
	public final int getProgress(String key) {
		return (cache != null) ? cache.getProgress(key) : -1;
	}

	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) {
				cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setProgressAndStatus(key, progress, status);
		}
	}

	@Override
	public final CacheItem.CacheState getStatus(String key) {
		return (cache != null) ? cache.getStatus(key) : CacheItem.CacheState.NONE;
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setStatus(key, state);
		}
	}

	@Override
	public final String getPath(String key) {
		return (cache != null) ? cache.getPath(key) : "";
	}

	@Override
	public final void setPath(String key, String path) {
		if (cache != null) {
			cache.setPath(key, path);
		}
	}

	@Override
	public final void setAvailable(String key, boolean available) {
		if (cache != null) {
			cache.setAvailable(key, available);
		}
	}

	@Override
	public final String getPartialPath(String key) {
		return (cache != null) ? cache.getPartialPath(key) : "";
	}

	@Override
	public final String generatePath(String key) {
		return (cache != null) ? cache.generatePath(key) : "";
	}

	/**
	 * Every outgoing broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category to match it.
	 */
	final void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_CACHE_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        sendBroadcast(intent);
    }

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Generic error broadcast without a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastError(String msg) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.ERROR_MESSAGE", msg);
		sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as the other error broadcasts but adds FROM_URI, so listeners can
	 * tell which item failed to delete.
	 */
	final void broadcastDeleteError(String filename, String msg) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", filename);
		sendBroadcast(intent);
	}

	/**
	 * The state is sent as its enum constant name, as a string, together with the item key.
	 */
	final void broadcastStatusChange(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.STATUS", status.name());
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FILE", key);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", filename);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String filename, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", filename);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TO_PATH", path);
		intent.putExtra(EXTRA_KEY_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", filename);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * Sent in place of a download when the file is already on disk; it carries the same URI, path
	 * and autoplay extras as the DOWNLOADED broadcast.
	 */
	final void broadcastAlreadyInCache(String key, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", key);
		intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TO_PATH", path);
		intent.putExtra(EXTRA_KEY_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * Passes the whole map to AudioCacheSaver, and the cast requires the cache to be an
	 * AudioCacheMap at runtime. Nothing happens for a null or empty name, a null cache, or a name
	 * that is already being saved. pendingSaveName is set before startService so the saver
	 * receiver can match the result.
	 */
	final void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(EXTRA_KEY_AUDIO_CACHE, (AudioCacheMap)cache);
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
			isSaving = true;
			pendingSaveName = filename;
			startService(intent);
		}
	}

	/**
	 * Asks AudioCacheLoader to read the named file; the map arrives later through the loader
	 * receiver. The guards are the same as in saveCache. If this is the deferred file, the
	 * deferral is cleared so the saver receiver does not start it a second time.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingLoadName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
			isLoading = true;
			pendingLoadName = filename;
			startService(intent);
			if (filename.equals(deferredFileName)) {
				deferredFileName = "";
			}
		}
	}

	/**
	 * Makes filename the loaded cache, first saving the current map when a different one is
	 * loaded. The name must not be null, because its length is read without a check; an empty name
	 * does nothing. When nothing is loaded yet, the load starts at once.
	 */
	public final void switchCache(String filename) {
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			}
			else if (!filename.equals(loadedFileName)) {
				deferredFileName = filename; // Load afterwards
				saveCache(loadedFileName);
			}
			else {
				deferredFileName = ""; // Already loaded
			}
		}
	}

	/**
	 * Returns true when a download was queued or the file is already cached. It returns false for
	 * a null cache, an empty name, or no connection. A download starts when overwrite is set, when
	 * no file is recorded for the key, or when the recorded path no longer exists on disk.
	 * Otherwise the item is marked READY and ALREADY_IN_CACHE is broadcast.
	 */
	public final boolean startDownload(String filename, boolean overwrite, boolean autoplay) {
		if (cache != null && filename != null && filename.length() > 0) {
			if (overwrite || !cache.hasFile(filename) || !(new File(cache.getPath(filename))).exists()) {
				if (ConnectivityChecker.isConnected()) { // Queue request if online
					// Status becomes QUEUED before the downloader starts; the downloader receiver
					// later moves it to DOWNLOADING, then to DOWNLOADED, CANCELLED or ERROR.
					cache.setStatus(filename, CacheItem.CacheState.QUEUED);
					new File(cache.getCacheDirPath()).mkdirs(); // Make sure directory exists
					// A new path is generated and stored for every download, and the downloader is
					// sent the stored path.
					String path = cache.generatePath(filename);
					cache.setPath(filename, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", filename);
					intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TO_PATH", cache.getPath(filename));
					intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra(EXTRA_KEY_AUTOPLAY, autoplay);
					// The downloader is always told not to overwrite; the overwrite argument only
					// decides whether a download starts.
					intent.putExtra(EXTRA_KEY_OVERWRITE, false);
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptable);
					startService(intent);
					return true;
				}
				return false;
			}
			else {
				cache.setStatus(filename, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(filename, cache.getPath(filename), autoplay);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a DOWNLOADING item is cancelled, by sending the downloader a CANCEL action for its URI.
	 * A QUEUED item, and an item in any other state, is left as it is.
	 */
	public final void cancelDownload(String filename) {
		if (cache != null && filename != null && filename.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(filename);
			if (status == CacheItem.CacheState.QUEUED) {
				return;
			}
			if (status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", filename);
	    		startService(intent);
			}
		}
	}

	/**
	 * Returns true once the device is connected and the cache has a file for the key, even if the
	 * path is empty or the deletion is still running; the outcome is reported by broadcast. A
	 * successful delete marks the item unavailable and READY and broadcasts DELETED; a failure
	 * broadcasts an error that names the path.
	 */
	public final boolean deleteItem(final String filename) {
		if (cache != null && filename != null && filename.length() > 0 && ConnectivityChecker.isConnected()
				&& cache.hasFile(filename)) {
			final String path = cache.getPath(filename);
			if (path != null && path.length() > 0) {
				if ((new File(path)).exists()) {
					new FileDeleter(new FileDeleter.DeleteListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								cache.setAvailable(filename, false);
								cache.setStatus(filename, CacheItem.CacheState.READY);
								AudioCacheService.this.broadcastDeleted(filename, path);
							}
							else {
								AudioCacheService.this.broadcastDeleteError(filename,
										AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else {
					// A file that is already gone from disk is treated as deleted, without running
					// FileDeleter and without a DELETED broadcast.
					cache.setAvailable(filename, false);
					cache.setStatus(filename, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
		
    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives clients a ServiceBinder that wraps this service as an AudioCacheStore.
        return new ServiceBinder<AudioCacheStore>(this);
    }

    @Override
    public void onCreate() {
    	// A null or EMPTY cache is replaced by a fresh map before the listener is attached.
    	if (cache == null || cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
    	}
    	cache.setStatusListener(statusListenerHandler);
    	
    	// Each receiver is created and registered only if it is absent. The load and save
    	// bookkeeping is reset when its receiver is registered, so a stale pending name cannot
    	// block the first request.
    	if (downloaderReceiver == null) {
    		IntentFilter groupFilter = new IntentFilter("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.DOWNLOADED");
    		groupFilter.addAction("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.DOWNLOADING");
    		groupFilter.addAction("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.CANCELLED");
    		groupFilter.addAction("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.ERROR");
    		groupFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
    		if (downloaderReceiver != null) {
    			registerAppReceiver(downloaderReceiver, groupFilter);
    		}
    	}

    	if (saverReceiver == null) {
    		IntentFilter groupFilter = new IntentFilter("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheSaver.broadcast.SAVED");
    		groupFilter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheSaver.broadcast.CANCELLED");
    		groupFilter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheSaver.broadcast.ERROR");
    		groupFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver();
    		if (saverReceiver != null) { 
    			registerAppReceiver(saverReceiver, groupFilter);
    			isSaving = false;
    			pendingSaveName = "";
    		}
    	}

    	if (loaderReceiver == null) {
    		IntentFilter groupFilter = new IntentFilter("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheLoader.broadcast.LOADED");
    		groupFilter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheLoader.broadcast.CANCELLED");
    		groupFilter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCacheLoader.broadcast.ERROR");
    		groupFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if (loaderReceiver != null) {
    			registerAppReceiver(loaderReceiver, groupFilter);
    			isLoading = false;
    			pendingLoadName = "";
    		}
    	}
    }
    
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	// From API 33 the receivers are registered as not exported, so broadcasts from other apps
    	// do not reach them; older versions use plain registration.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else {
    		registerReceiver(receiver, filter);
    	}
    }

    @Override
    public void onDestroy() {
		// The receivers are unregistered before the final save, so this service does not handle
		// that save's completion broadcast.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		isSaving = false;
    		pendingSaveName = "";
    	}
    	
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		isLoading = false;
    		pendingLoadName = "";
    	}
    	
    	// Writes the current map back to the file it was loaded from; nothing happens if no file
    	// was loaded. Clearing pendingSaveName above keeps an earlier pending save of the same
    	// name from blocking this one.
    	saveCache(loadedFileName);
    	
		// The listener is detached and cache is set to null, after which the delegating methods
		// fall back to their neutral values.
		if (cache != null) {
			cache.setStatusListener(null);
		}
		cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Needs a non-null intent that has an action, because the action is compared without a
    	// null check.
    	String action = intent.getAction();
        
    	// ACTION_START and ACTION_SET_ITEM do no work here; starting the service is their only
    	// effect.
    	if (action.equals(ACTION_START)) {
        }

        else if (action.equals(ACTION_SAVE_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
        	// Save and load fall back to the same default file name when none is given.
        	if (filename == null || filename.length() == 0) {
        		filename = "com.prirovio.KumpulanShalawatCengZamZam_cache.dat";
        	}
        	saveCache(filename);
        }

        else if (action.equals(ACTION_LOAD_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
        	if (filename == null || filename.length() == 0) {
        		filename = "com.prirovio.KumpulanShalawatCengZamZam_cache.dat";
        	}
        	loadCache(filename);
        }

        else if (action.equals(ACTION_SET_ITEM)) {
        }

        else if (action.equals(ACTION_DOWNLOAD)) {
			// Download and delete read the item key from FROM_URI, and their boolean results are
			// discarded.
			startDownload(intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI"),
						intent.getBooleanExtra(AudioCacheService.EXTRA_KEY_OVERWRITE, false),
						intent.getBooleanExtra(AudioCacheService.EXTRA_KEY_AUTOPLAY, false));
        }

        else if (action.equals(ACTION_DELETE)) {
        	deleteItem(intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // more start intents are pending.
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	return true; // Allow onRebind()
    }
}
