/*
 * Keeps one mutable CacheItem per key in a HashMap. Readers never add entries, while every setter
 * goes through entry() and so creates the item on its first write. Only status changes are
 * reported, through the single listener field. Each item's five fields are serialised twice, in
 * the same order: by writeTo and readFrom for the saved file, and by writeToParcel and CREATOR for
 * intents. A field added to CacheItem must therefore be added in all four places.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache itself: a map from remote URI to CacheItem. It travels whole as a Parcelable
 * extra between AudioCacheService, AudioCacheSaver and AudioCacheLoader, and the saver and loader
 * keep it in a file through writeTo and readFrom. The status listener is not carried along.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** A shared empty map, for a store that is not there. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Name of the cache folder inside the app's private files folder. */
	private static final String CACHE_FOLDER = "audio_cache";

	/**
	 * Keys are remote URIs. HashMap iteration order is not fixed, so the saved order of items can
	 * differ between writes.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Neither parcelled nor saved, so a map rebuilt by readFrom or CREATOR starts with no
	 * listener.
	 */
	private StatusListener statusListener;

	public AudioCacheMap() {
	}

	/** The key's item, added as an empty item when it has none. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// The new item is stored in the map, so later writes to its fields change the map's
			// entry directly.
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The empty item returned here is not put in the map, so writing to it leaves the map
		// unchanged; the setters are the way to record values.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		// Resolved anew on each call through AppContext, so it needs a running application.
		// Building the File does not create the folder.
		return new File(AppContext.get().getFilesDir(), CACHE_FOLDER).getAbsolutePath();
	}

	@Override
	public boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean hasFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.available;
	}

	@Override
	public boolean isCached(String key) {
		// Checks the record first, then the disk, so a file deleted outside the cache counts as
		// not cached even while available stays true.
		return hasFile(key) && new File(getPath(key)).exists();
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	@Override
	public int getProgress(String key) {
		CacheItem item = items.get(key);
		// -1 marks a key with no entry, as distinct from any stored position.
		return (item != null) ? item.progress : -1;
	}

	@Override
	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	@Override
	public CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.status : CacheItem.CacheState.NONE;
	}

	/** The listener hears of the change only when the status really changes. */
	@Override
	public void setStatus(String key, CacheItem.CacheState state) {
		CacheItem item = entry(key);
		// Comparing first keeps repeated calls with the same state from notifying the listener
		// again.
		if (item.status != state) {
			item.status = state;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	}

	@Override
	public String getPath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.path : "";
	}

	@Override
	public void setPath(String key, String path) {
		entry(key).path = path;
	}

	@Override
	public void setAvailable(String key, boolean available) {
		entry(key).available = available;
	}

	/** Where HttpDownloader writes the key's file until the download is complete. */
	@Override
	public String getPartialPath(String key) {
		String path = getPath(key);
		// With path /x/ep.mp3 the result is /x/ep.mp3 followed by PARTIAL_SUFFIX; with no recorded
		// path it is "", not the bare suffix.
		return (path.length() > 0) ? path + HttpDownloader.PARTIAL_SUFFIX : "";
	}

	/**
	 * The file name guessed from the URI, prefixed with the URI's hash so that episodes with the
	 * same file name on different servers or folders do not share a file.
	 */
	@Override
	public String generatePath(String key) {
		// Example: for a key whose hashCode is 255 and whose guessed file name is ep.mp3, the name
		// is ff_ep.mp3 inside the cache folder.
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getCacheDirPath(), name).getAbsolutePath();
	}

	/** Writes the items in the form readFrom reads. */
	final void writeTo(DataOutput out) throws IOException {
		// The count comes first so that readFrom knows how many records follow. Each record is
		// key, path, available, status name, progress.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			// writeUTF throws on null, so every item must have a non-null path and status before
			// saving.
			out.writeUTF(item.path);
			out.writeBoolean(item.available);
			// The status is stored by enum name, so renaming a CacheState constant makes files
			// saved earlier fail to load.
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap readFrom(DataInput in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// entry() both creates and inserts the item. A duplicate key in the stream would
			// overwrite the earlier record's fields.
			CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			item.available = in.readBoolean();
			String status = in.readUTF();
			try {
				item.status = CacheItem.CacheState.valueOf(status);
			} catch (IllegalArgumentException e) {
				// Turns an unknown name into an IOException, which AudioCacheLoader reports with
				// an ERROR broadcast.
				throw new IOException("Unknown cache state " + status);
			}
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			// available travels as an int, 1 or 0, and CREATOR reads any nonzero value as true.
			dest.writeInt(item.available ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				// Reads in exactly the order writeToParcel wrote; any change to one must be made
				// in the other, or every later field is misread.
				CacheItem item = map.entry(source.readString());
				item.path = source.readString();
				item.available = source.readInt() != 0;
				item.status = CacheItem.CacheState.valueOf(source.readString());
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
