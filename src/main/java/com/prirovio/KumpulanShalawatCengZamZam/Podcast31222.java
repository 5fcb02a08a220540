/*
 * Shows a podcast's episode titles in a list and opens the episode screen on the tapped track.
 * onCreate registers a PlaylistReceiver first. It then either shows the playlist already held by
 * Podcast31222_PlaylistManager, or makes a new Playlist the current one and starts the manager's
 * LOAD action for the saved file. The receiver answers PLAYLIST_NOT_LOADED for that file by
 * starting EXPAND with the four resource arrays and a save flag. It answers the loaded and
 * expanded broadcasts by filling the list from the manager's current playlist. The adapter is the
 * only state that showPlaylist and the receiver share.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The podcast: its episodes by title. The playlist comes from the file the playlist manager saved;
 * when that is missing or stale the manager expands it from the podcast's arrays and saves it. A
 * tap opens the episode screen on that track.
 */
public class Podcast31222 extends AndromoActivity {
    /**
     * Compared with the current playlist's id, so a broadcast about another podcast's playlist is
     * never shown here.
     */
    private static final String PLAYLIST_ID = "Podcast31222";
    /**
     * Sent with LOAD and EXPAND and compared with the filename in a not-loaded broadcast, so only
     * a failure for this file starts an expansion.
     */
    private static final String FILENAME_PLAYLIST = "Podcast31222_playlist.dat";
    /**
     * Prefix of the manager's action and broadcast names; the receiver's filter and every outgoing
     * intent must use the same prefix, or answers are missed.
     */
    private static final String MANAGER = "com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILENAME";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private ArrayAdapter<String> adapter;
    private PlaylistReceiver playlistReceiver;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31222_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31222_activity_title);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.episode_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast31222.this, Podcast31222_Episode.class);
                // The list position is the track index, because showPlaylist adds the titles in
                // playlist order starting at 0.
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });
        ActivityUtils.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The receiver is registered before the manager is asked, so no answer is missed.
        playlistReceiver = new PlaylistReceiver();
        IntentFilter filter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }

        // The episode screen takes the playlist as its own: its class name contains the id.
        Playlist playlist = new Playlist(PLAYLIST_ID, R.array.podcast31222_files);
        playlist.title = getString(R.string.Podcast31222_activity_title);
        playlist.ownerClassName = Podcast31222_Episode.class.getName();
        Playlist current = Podcast31222_PlaylistManager.getCurrentPlaylist();
        // Reuses the manager's playlist only when isSamePlaylist matches it to this one and it has
        // items; an empty one is loaded again rather than shown as a blank list.
        if (current != null && current.isSamePlaylist(playlist) && current.size() > 0) {
            showPlaylist(current);
        } else {
            // Made current before LOAD starts, so the receiver's later id check finds this
            // podcast's playlist.
            Podcast31222_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(MANAGER + ".action.LOAD", null, this, Podcast31222_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST);
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; left registered, the receiver would keep this
        // activity referenced after it is destroyed.
        unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // Clears first, so a second answer, such as an expansion after a load, replaces the titles
        // rather than adding them twice.
        adapter.clear();
        for (int i = 0; i < playlist.size(); i++) {
            adapter.add(playlist.getItem(i).title);
        }
    }

    /** Shows the playlist once loaded or expanded; expands and saves it when it did not load. */
    private class PlaylistReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A not-loaded broadcast for any other file is ignored.
                if (FILENAME_PLAYLIST.equals(intent.getStringExtra(EXTRA_FILENAME))) {
                    Intent expand = new Intent(MANAGER + ".action.EXPAND", null, context,
                            Podcast31222_PlaylistManager.class);
                    expand.putExtra("com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILES_RES_ID",
                            R.array.podcast31222_files);
                    expand.putExtra("com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.podcast31222_titles);
                    expand.putExtra("com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.podcast31222_descriptions);
                    expand.putExtra("com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.podcast31222_track_types);
                    expand.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST);
                    // Asks for the expanded playlist to be saved, so the next LOAD of this file
                    // finds it rather than expanding again.
                    expand.putExtra("com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);
                    startService(expand);
                }
            } else {
                // The playlist is read from the manager rather than from the intent, and is shown
                // only when its id is this podcast's.
                Playlist playlist = Podcast31222_PlaylistManager.getCurrentPlaylist();
                if (playlist != null && PLAYLIST_ID.equals(playlist.id)) {
                    showPlaylist(playlist);
                }
            }
        }
    }
}
