/*
 * Holds a playlist's header fields, its track list and the index of the track being played. Two
 * nested classes fill the track list, which outside code can only read. PlaylistFile reads and
 * writes a versioned binary file in app-private storage. PlaylistExpander builds items from
 * parallel resource arrays. Each loader keeps its result private until the work completes and
 * exposes a volatile state, so another thread may cancel it between items. A cancelled or failed
 * loader never exposes a partial playlist.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of audio tracks with a header (title, description, ...). The playlist manager loads,
 * expands and saves playlists; AudioService plays them and keeps their current index and state.
 */
public class Playlist {
    public String id;
    /** Resource id of the playlist's files array. */
    public int resourceId;
    public String title;
    public String description;
    public String subtitle;
    public String image;
    /** Full class name of the screen that shows this playlist. */
    public String ownerClassName;
    /** Screens whose class name contains this text own the playlist; the playlist's id by default. */
    public String ownerId;
    /** The state of the player playing this playlist. */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    /**
     * Only this class and its nested loaders add items; outside code reads them through getItem.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Index of the track being played, -1 for none. */
    private int currentIndex = -1;

    public Playlist(String id, int resourceId) {
        this.id = id;
        this.resourceId = resourceId;
        // The owner text defaults to the id until a caller or a loaded file replaces it.
        this.ownerId = id;
    }

    /**
     * The playlist read by {@link PlaylistFile#load(Context, String)}.
     *
     * @param context The caller's context; the file holds everything the playlist needs.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist is set only by a completed load or by the writing constructor. A file
        // whose load was cancelled or failed has none.
        Playlist loaded = file.playlist;
        id = loaded.id;
        resourceId = loaded.resourceId;
        title = loaded.title;
        description = loaded.description;
        subtitle = loaded.subtitle;
        image = loaded.image;
        ownerClassName = loaded.ownerClassName;
        ownerId = loaded.ownerId;
        // The item list is copied, but the AudioItem objects are shared with the loaded playlist.
        items.addAll(loaded.items);
    }

    public int size() {
        return items.size();
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Package-private, so only classes in this package move the current track. The index is not
     * checked against size, and getCurrentItem returns null for an out-of-range value.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The item being played, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when other is this playlist (the same id), possibly another instance of it. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * A playlist file in app-private storage. The format is the app's own: a magic number and a
     * version, the time of saving, the header fields, then the items with all their fields.
     */
    public static class PlaylistFile {
        public enum State { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * Written first, so load can reject any other file before reading fields. load also
         * refuses any version but VERSION.
         */
        private static final int MAGIC = 0x504c5354;
        private static final int VERSION = 1;

        /** Null until a load or save begins. The manager sets CANCELLED from another thread. */
        public volatile State state;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;

        /** A file to be loaded. */
        public PlaylistFile() {
        }

        /** A file holding playlist, to be written now. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // The save time is taken when the object is built, not when write runs.
            lastModified = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file from app-private storage. A cancel stops reading between items.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String name) throws IOException {
            // A cancel that comes before the load starts leaves state CANCELLED and opens nothing.
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
                // Short-circuiting means the version is read only after the magic number matches.
                if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                    throw new IOException(name + " is not a playlist file");
                }
                lastModified = in.readLong();
                // The id string comes before resourceId, the order write uses.
                Playlist loaded = new Playlist(readString(in), in.readInt());
                loaded.title = readString(in);
                loaded.description = readString(in);
                loaded.subtitle = readString(in);
                loaded.image = readString(in);
                loaded.ownerClassName = readString(in);
                loaded.ownerId = readString(in);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // Returning here leaves playlist unset and state CANCELLED. The finally still
                    // closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates arguments left to right, so the four strings are read as uri,
                    // title, description and trackType, the order write stores them in.
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), readString(in));
                    item.pubDate = readString(in);
                    item.duration = in.readInt();
                    item.author = readString(in);
                    item.authorEmail = readString(in);
                    loaded.items.add(item);
                }
                // The playlist is published only after every item is read, just before COMPLETED.
                playlist = loaded;
                state = State.COMPLETED;
            } catch (IOException e) {
                // A truncated file ends in an EOFException, an IOException, so it is marked FAILED
                // too before being rethrown.
                state = State.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** Writes the playlist in the format load reads. */
        public void write(DataOutputStream out) throws IOException {
            // Field order here must match load exactly. Adding or reordering a field breaks
            // existing files unless load checks VERSION for it.
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(lastModified);
            writeString(out, playlist.id);
            out.writeInt(playlist.resourceId);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            writeString(out, playlist.subtitle);
            writeString(out, playlist.image);
            writeString(out, playlist.ownerClassName);
            writeString(out, playlist.ownerId);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.trackType);
                writeString(out, item.pubDate);
                out.writeInt(item.duration);
                writeString(out, item.author);
                writeString(out, item.authorEmail);
            }
        }

        /** A string as its UTF-8 length (-1 for null) and bytes. */
        private static void writeString(DataOutputStream out, String s) throws IOException {
            if (s == null) {
                // -1 marks null, so null and "" read back as different values.
                out.writeInt(-1);
            } else {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                // The length counts UTF-8 bytes, not chars: "é" is 1 char but 2 bytes.
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            int length = in.readInt();
            if (length == -1) {
                return null;
            }
            // Rejects negative lengths and lengths larger than the remaining stream reports before
            // allocating the array.
            if (length < -1 || length > in.available()) {
                throw new IOException("Bad string length " + length);
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a playlist's items from the podcast's arrays of files, titles, descriptions and track
     * types, index for index.
     */
    public static class PlaylistExpander {
        /**
         * Moves from PENDING to EXPANDING to EXPANDED. CANCELLED can be set at any time from
         * another thread.
         */
        public enum State { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /** The manager cancels from another thread. */
        public volatile State state = State.PENDING;
        public String title;
        public String description;
        public String subtitle;
        public String image;

        private final String id;
        private final int resourceId;
        private Playlist playlist;

        public PlaylistExpander(String id, int resourceId) {
            this.id = id;
            this.resourceId = resourceId;
        }

        /** One item per file; a missing title, description or type is null. Stops on cancel. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            // The header fields are copied at this point, so set them before calling expand.
            state = State.EXPANDING;
            Playlist expanded = new Playlist(id, resourceId);
            expanded.title = title;
            expanded.description = description;
            expanded.subtitle = subtitle;
            expanded.image = image;
            // files decides the item count; the other arrays may be shorter.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                // With 3 files and 2 titles, the third item's title is null.
                expanded.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // Published only after the loop ends, so a cancel mid-way leaves toPlaylist returning
            // null.
            playlist = expanded;
            state = State.EXPANDED;
            return this;
        }

        /** The expanded playlist, or null when expand did not finish. */
        public Playlist toPlaylist() {
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String at(String[] values, int index) {
            // Only indexes past the end are guarded; the loop never passes a negative one.
            return index < values.length ? values[index] : null;
        }
    }
}
