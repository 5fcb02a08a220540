/*
 * Shows one podcast episode from a shared playlist and controls its playback and its offline copy.
 * onStart binds an audio service and an audio cache service and registers three broadcast
 * receivers. onStop saves the cache file, unbinds both services and unregisters the receivers, so
 * code running between those calls can find either service reference still null and checks for it.
 * The playlist, trackIndex and the two service references are shared by the menus, the click
 * listeners, the seek bar and the receivers. Most receiver branches act only when the broadcast's
 * file URI equals the displayed track's URI, and the screen is redrawn through loadTrack,
 * updateProgressUi and setStatusState.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The displayed episode is playlist item trackIndex, which need not be the item the audio service
 * is playing; most actions first compare the service's playlist and currentTrack with these two
 * fields and do nothing to the player when they differ.
 */
public class Podcast31222_Episode extends AndromoActivity {
    /**
     * Cache file this screen works with: switchCache selects it when the cache service connects,
     * onStop saves it, and a LOADED broadcast refreshes the menus only when its FILENAME extra
     * equals this name.
     */
    private static final String FILENAME_AUDIO_CACHE = "Podcast31222_cache.dat";

    /**
     * Ids of context menu entries created at runtime in onCreateContextMenu and dispatched in
     * onContextItemSelected; they must stay distinct from one another, because addMenuItem skips
     * any id already present in the menu.
     */
    private static final int MENUITEM_STREAM = 14;
    private static final int MENUITEM_PLAY = 15;
    private static final int MENUITEM_PAUSE = 16;
    private static final int MENUITEM_STOP = 17;
    private static final int MENUITEM_REWIND = 18;
    private static final int MENUITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUITEM_DOWNLOAD = 12;
    private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_DELETE = 19;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Static flag that gates the download and delete entries in onPrepareOptionsMenu and the two
     * download entries of the context menu; when false those are hidden or not added.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Position of this screen's parent in the activity_000_classes string array, found by name in
     * onCreate; -1 means no entry matched.
     */
    int parentIndex = -1;
    /**
     * Index into playlist of the episode on screen; stays -1 until loadTrack accepts an index that
     * has an item, and is saved under "Track" so a recreated screen reopens the same episode.
     */
    private int trackIndex = -1;
    private boolean showShareButton = true;
    /**
     * Overwritten in onStart from the podcast preferences; any mode other than STREAM makes
     * startPlayback download an uncached remote track through the cache service instead of
     * streaming it.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Main-thread handler used to post the delayed status restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * Default text color until applyTextColor replaces it with the toolbar theme's or the swatch's
     * color; it tints the play and pause icons and the time, status, track and date labels.
     */
    private int textColor = 0xdfffffff;

    /**
     * Null until onStart, onNewIntent or the audio connection supplies one. When the service
     * already holds an equal playlist, this field is replaced by the service's own instance, so
     * getCurrentIndex then follows what the service plays.
     */
    private Playlist playlist;

    /**
     * Views found lazily and kept; onStop clears statusText and seekBar, so each of these is
     * looked up again with findViewById on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Both listeners are created once; updatePlayButtons puts one of them on the buttons container
     * depending on whether this track is playing.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
     * updater checks them for null before changing visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private AudioService audioService;
    /**
     * True only after the connection delivered a non-null service; onStop uses it to decide
     * whether to unbind.
     */
    private boolean audioBound;
    /**
     * Set when a bind is issued so onStart does not bind a second time while the connection
     * callback is still pending; onStop clears it together with audioBound.
     */
    private boolean audioStartRequested;
    /**
     * Receives the bound audio service and reconciles its playlist with this screen's playlist
     * before refreshing the seek bar and menus.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes a reference to the service; get() may yield null, and then
            // nothing below runs and audioBound stays false.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService != null) {
                audioBound = true;
                // Duration and position can only be read from the service, so the seek bar is
                // refreshed as soon as it is available.
                updateProgressUi();
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Three cases when this screen has a playlist: the service holds none or an
                    // empty one, so ours is installed; it holds an equal one, so its instance is
                    // adopted; or it holds a different one, which is replaced only when the
                    // service is not preparing, playing or paused.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's instance keeps current index and state shared, so
                        // later getCurrentIndex calls report the track the service is actually on.
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.state != AudioService.PlayerState.Preparing &&
                            currentPlaylist.state != AudioService.PlayerState.Playing &&
                            currentPlaylist.state != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating the options menu makes onPrepareOptionsMenu rerun with the
                    // service now set, so the go-to-current-track item can appear.
                    supportInvalidateOptionsMenu();
                    // Reopening the screen on a paused episode restarts the status blink, but only
                    // when the playlist's current index is the displayed index and its item
                    // matches the service's current item.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlayerState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // Without a playlist of its own the screen adopts the service's playlist when
                    // it is non-empty, its player type is 2, and its ownerClassName equals this
                    // class's name or that name contains its ownerId; the service's current track
                    // is then loaded.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        String activityName = Podcast31222_Episode.this.getClass().getName();
                        if (activityName.equals(currentPlaylist.ownerClassName) || activityName.contains(currentPlaylist.ownerId)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Android calls this when the connection is lost, not after unbindService; onStop clears
        // the same fields itself when it unbinds.
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };
    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Receives the bound cache service, points it at this screen's cache file and then refreshes
     * status, saved position and menus for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // cacheBound is set before the null check, so onStop unbinds whenever the bind
            // succeeded, even if the reference yielded no service.
            cacheBound = true;
            if (audioCacheService != null) {
                // Switching to this file must come before the status and progress lookups below,
                // which read from the cache that is currently selected.
                audioCacheService.switchCache(FILENAME_AUDIO_CACHE);
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        if (audioService != null) {
                            // The saved position is shown only when the service is not on this
                            // playlist and track; otherwise updateProgressUi and seekUpdater
                            // already show the live position and it is not overwritten.
                            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
                            if (!playlistActive) {
                                restoreProgress(currentItem.uri);
                            }
                        } else {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    // Download, cancel and delete visibility all depend on cache state, so they
                    // are recomputed now that the cache can answer.
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Each run flips the status text between visible and invisible; blinkVisible starts false, so
     * the first run hides the text. startBlinking posts the timer's task and stopBlinking removes
     * it and makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        private boolean blinkVisible;

        public final void run() {
            if (statusText != null) {
                if (blinkVisible) {
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service every 1000 ms while it plays; the seek bar and elapsed time change only
     * when the service's playlist equals ours and its currentTrack is trackIndex, but polling
     * continues either way while playing.
     */
    private Runnable seekUpdater = new Runnable() {
        public final void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playlistActive = true;
                }
                boolean correctTrack = false;
                if (playlistActive && audioService.currentTrack == trackIndex) {
                    correctTrack = true;
                }
                if (correctTrack) {
                    int currentPosition = audioService.getPosition();
                    // Positions are milliseconds, the same unit as the seek bar's max from
                    // getDuration; a position of 0 or less shows as "0:00".
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(FormatUtils.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Reposting only while playing ends the loop on pause or stop; updateProgressUi
                // starts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * findItem guards against a second entry with the same id, so repeated calls with one id leave
     * a single menu entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int stringId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, stringId);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own text from
     * getStatusText.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getStatusText(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Returns "" without a playlist or a loaded track. Broadcast URIs are checked to be non-empty
     * before comparison, so "" never matches.
     */
    private String getCurrentFileUri() {
        if (playlist != null && playlist.getItem(trackIndex) != null) {
            return playlist.getItem(trackIndex).uri;
        } else {
            return "";
        }
    }

    /**
     * False when either service or playlist is missing; otherwise true when the service's playlist
     * counts as the same playlist as this screen's.
     */
    private boolean isPlaylistActive() {
        boolean playlistActive = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            playlistActive = playlist.isSamePlaylist(currentPlaylist);
        }
        return playlistActive;
    }

    private boolean isCurrentTrackActive() {
        // The && short-circuit means audioService is only read after isPlaylistActive has proved
        // it non-null.
        return isPlaylistActive() && audioService.currentTrack == trackIndex;
    }

    /**
     * A null or empty URI never counts as current, so broadcasts without a file are ignored by
     * every caller.
     */
    private boolean isCurrentFile(String fileUri) {
        if (fileUri != null && fileUri.length() > 0) {
            String currentFileUri = getCurrentFileUri();
            return fileUri.equals(currentFileUri);
        } else {
            return false;
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Shows the start of the track without touching the cache's saved position; used when the
     * player reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Shows the position saved in the cache for this URI; a saved position of 0 or less leaves the
     * seek bar and time as they are.
     */
    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fileUri);
            if (position > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
            }
        }
    }

    /**
     * The running flag keeps the task from being posted twice when several callers ask to blink.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Does nothing while statusText is null, as after onStop; otherwise removes the posted task
     * and makes the text visible so it does not stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (statusText != null) {
                blinkTimer.handler.removeCallbacks(blinkTimer.task);
                blinkTimer.running = false;
                statusText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Visible when the service is on this playlist but its current index differs from the
     * displayed one; for example, displayed track 2 with the service on track 5 shows the item.
     * The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;
                    if (currentTrack != trackIndex) {
                        visible = true;
                    }
                }
            }
            if (gotoTrackItem.isVisible() != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Without the cache service the status line is left untouched.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
            setStatusState(state);
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points a tap on the buttons container at
     * the matching listener, so the whole area toggles between pause and play.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Acts only when the service is on this playlist and track. The cache is marked PAUSED before
     * the PAUSE intent is sent, so the status already reads paused when the state broadcast
     * arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean correctTrack = playlistActive && audioService.currentTrack == trackIndex;
            if (correctTrack) {
                if (audioCacheService != null) {
                    String fileUri = getCurrentFileUri();
                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Starting the service before binding keeps it running after this screen unbinds in onStop; if
     * already bound, only the progress UI is refreshed.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioStartRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    /**
     * getSeekBar assigns the field when it finds the view, so the field read after it is the bar
     * it just returned.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Chooses how to play the displayed track: local files and assets play directly; remote
     * non-live tracks play the cached copy if one exists, otherwise stream in STREAM mode or start
     * a download in any other mode. A remote live stream matches none of these branches, so
     * nothing is started for it.
     */
    private void startPlayback(PlayMode mode) {
        boolean trackExists = playlist != null && playlist.hasItem(trackIndex);
        if (trackExists) {
            // The service receives this playlist and play-when-ready before any intent is sent, so
            // the track index in the PLAY intent refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // Files on the device or bundled assets need no cache lookup; the intent carries
                // track index, player type 2 and the seek position.
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar stands, and the same position is stored
                    // in the cache so it is restored if the screen is reopened before playback
                    // reports progress.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, seekTo);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(currentItem.uri)) {
                            Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(currentItem.uri, seekTo);
                            // A cached file that the service is already streaming for this same
                            // URI shows STREAMING; otherwise the cached copy is expected to play
                            // and the status shows PLAYING.
                            boolean playerReady = false;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    playerReady = true;
                                }
                            }
                            if (playerReady) {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            }
                            startAndBindAudio(intent);
                        } else {
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(currentItem.uri, seekTo);
                                // The inverse check: if the service is already playing a cached
                                // copy of this URI, the status reads PLAYING, otherwise STREAMING.
                                boolean playingCachedFile = false;
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isPlayingCachedFile()) {
                                        playingCachedFile = true;
                                    }
                                }
                                if (playingCachedFile) {
                                    setStatusState(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusState(CacheItem.CacheState.STREAMING);
                                }
                                startAndBindAudio(intent);
                            } else {
                                // In a non-stream mode an uncached remote track is downloaded
                                // instead of played, and only when canDownload allows it, so a
                                // track already queued, downloading, downloaded or playing is not
                                // fetched again.
                                boolean shouldDownload = canDownload(currentItem.uri);
                                if (shouldDownload) {
                                    String fromUri = currentItem.uri;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        // Downloads need external storage; when it is unavailable
                                        // only a toast is shown and nothing is queued.
                                        boolean externalStorageAvailable = ConnectivityChecker.isExternalStorageAvailable();
                                        if (externalStorageAvailable) {
                                            int seekTo = getSeekPosition();
                                            audioCacheService.setProgress(currentItem.uri, seekTo);
                                            // Same arguments as the download-and-play menu entry;
                                            // the DOWNLOADED broadcast handler later starts
                                            // playback. A false return shows the unable-to-start
                                            // toast.
                                            boolean started = audioCacheService.startDownload(fromUri, false, true);
                                            if (!started) {
                                                Toast.makeText(this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * False when the cache service is missing, and false while the file is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; any other state, such as STREAMING or PAUSED, allows a download.
     */
    private boolean canDownload(String fileUri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
            if (state != CacheItem.CacheState.QUEUED &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only for QUEUED or DOWNLOADING; used to offer Cancel in the context menu and options
     * menu.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        boolean isQueuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                isQueuedOrDownloading = true;
            }
        }
        return isQueuedOrDownloading;
    }

    /**
     * Recomputes download, cancel and delete visibility for the displayed track, changes only
     * items whose visibility differs, and invalidates the options menu once when at least one
     * changed; onPrepareOptionsMenu then applies its own rules to the same items.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isNetworkTrack = currentItem != null && currentItem.isRemote();
            boolean isCached = isNetworkTrack && audioCacheService.isCached(fileUri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Example: a remote, uncached track in state NONE shows Download; once its state
                // becomes DOWNLOADING, canDownload turns false and Download is hidden while Cancel
                // appears.
                boolean newVisible = isNetworkTrack && !isCached && canDownload(fileUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = isNetworkTrack && !isCached
                        && audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            // Delete is offered only for remote tracks that already have a cached copy.
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = isNetworkTrack && audioCacheService.isCached(getCurrentFileUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or playlist all three items are hidden, again invalidating
            // only if one was visible.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Makes track the displayed episode and fills title, track count, date, description, status,
     * saved position and duration, then mirrors the service's state. An index with no item, such
     * as -1, leaves trackIndex and the screen unchanged.
     */
    private void loadTrack(int track) {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(track);
            if (currentItem != null) {
                trackIndex = track;
                String episodeTitle = currentItem.title;
                String episodeDescription = currentItem.description;
                String episodeDate = "";

                // A date DateParser can read is shown relative to now with abbreviated units and
                // months; an unreadable date is shown as the raw pubDate string, and an empty one
                // hides the date label.
                if (currentItem.pubDate != null && currentItem.pubDate.length() > 0) {
                    Date date = DateParser.parse(currentItem.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        episodeDate = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        episodeDate = currentItem.pubDate;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(episodeTitle);
                }

                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The label is one-based: index 0 in a 12-item playlist is formatted with
                    // arguments 1 and 12.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = findViewById(R.id.date_text);
                if (episodeDate != null && episodeDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(episodeDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (episodeDescription != null) {
                        descriptionText.setText(episodeDescription);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                // artistLabel is empty here, so the artist heading, divider line and text are set
                // to GONE.
                String artistLabel = "";
                if (artistLabel.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistLabel);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Status and saved position come from the cache first; the service-state block
                // below may then replace the status text.
                updateCacheStatus(currentItem.uri);
                restoreProgress(currentItem.uri);

                // duration is in seconds while the seek bar works in milliseconds: a 185-second
                // episode gets a max of 185000. A duration of 0 leaves the total time and max
                // unchanged until updateProgressUi reads them from the service.
                if (currentItem.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(currentItem.duration));
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }

                updateGotoItem();
                updateMenuItems();

                // The same state mapping as the STATE_CHANGED broadcast, so a track loaded while
                // the service is busy shows playing, paused, stopped or buffering at once.
                if (audioService != null) {
                    updatePlayButtons(audioService.isPlaying());
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Playing) {
                        updateProgressUi();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(),
                                CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(),
                                CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    boolean isStreamableTrack = true;
                                    if (audioCacheService != null) {
                                        if (audioCacheService.isCached(item.uri)) {
                                            isStreamableTrack = false;
                                        }
                                    }
                                    // Buffering is shown only for remote tracks without a cached
                                    // copy; cached and local tracks keep their status while the
                                    // player prepares.
                                    if (isStreamableTrack) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityNames.getActivityName(this, parentIndex)).append(")");
            }
        }
    }

    /**
     * Prefers the cache's status for the file and uses the fallback only when it is NONE or the
     * cache service is missing; for example, a playing track that is DOWNLOADED shows DOWNLOADED,
     * one with no cache entry shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = (audioCacheService != null)
                ? audioCacheService.getStatus(fileUri)
                : CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.NONE) ? state : fallback;
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears the field, and redraws
     * position, duration and play buttons from the service when it is on this playlist and track.
     */
    private void updateProgressUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistActive = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean correctTrack = playlistActive &&
                    audioService.currentTrack == trackIndex;
            // Only a prepared player on this track reports usable duration and position; the seek
            // bar max is reset to the service's duration in milliseconds.
            if (audioService.isPrepared() && correctTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(FormatUtils.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTime(FormatUtils.formatMillis(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second seekUpdater loop; it stops itself once playback is no
                // longer running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            } else {
                // When the service is not on this track, the bar shows the position saved in the
                // cache, or 0 when there is none or no cache service.
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags are acted on. The service seeks only when it is on this track, but
            // the new position is always saved to the cache, so a later Play starts from where the
            // user dragged through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistActive = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean correctTrack = playlistActive &&
                                audioService.currentTrack == trackIndex;
                        if (correctTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatMillis(progress));
                        if (audioCacheService != null) {
                            String fileUri = getCurrentFileUri();
                            audioCacheService.setProgress(fileUri, progress);
                        }
                    }
                }
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // The pause button is shown only when the service is playing this very track; playback
            // of another track leaves the play button visible.
            boolean playing = audioService.isPlaying() && correctTrack;
            updatePlayButtons(playing);
        }
    }

    private void applyTextColor(int textColor) {
        // NO_SWATCH means: take the text color from the toolbar theme
        if (textColor == NO_SWATCH) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute was not found, and then the current
            // textColor is kept.
            if (toolbarThemeResId != 0) {
                this.textColor = ThemeUtils.toColorInt(ThemeUtils.getTextColor(this, toolbarThemeResId));
            }
        } else {
            this.textColor = textColor;
        }

        // SRC_IN replaces the icon's colors with the text color while keeping the icon's shape.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31222_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentHelper.checkParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base class handles the back press, so this screen closes
        // rather than relying on back-stack behavior.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case MENUITEM_STREAM:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case MENUITEM_PLAY:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case MENUITEM_PAUSE:
                // Pausing requires the service to be on this playlist and track; pausePlayback
                // repeats that check itself.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                handled = true;
                break;
            case MENUITEM_STOP:
                // Stop is sent only when the service holds this playlist, so playback started from
                // another playlist is not stopped here.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;
            case MENUITEM_REWIND:
                // isPlaylistActive proves audioService non-null before seekTo. The cache reset
                // uses the playlist's current item, the one the service plays, while the seek bar
                // is reset only when that item is also the displayed one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            String fileUri = currentItem.uri;
                            audioCacheService.setProgress(fileUri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            case MENUITEM_DOWNLOAD_AND_PLAY:
                // With the cache service bound the download starts directly; otherwise an intent
                // starts the cache service with the URI and AUTOPLAY true, so playback follows the
                // DOWNLOADED broadcast.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false, true);
                } else {
                    Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case MENUITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case MENUITEM_CANCEL_DOWNLOAD:
                // Cancel needs the bound cache service; without it this entry does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                handled = true;
                break;
            case MENUITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31222_activity_title);
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }
        // Find the position of the parent podcast activity in the class list
        if (parentIndex == -1) {
            // Searches each listed array for the entry whose package-qualified name equals the
            // fixed parent class name; for example, if the package is this app's package and entry
            // 3 is "Podcast31222", parentIndex becomes 3. With no match it stays -1.
            int[] arrayIds = new int[]{R.array.activity_000_classes};
            int length = arrayIds.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    parentIndex = -1;
                    break;
                } else {
                    int arrayId = arrayIds[i];
                    String[] classes = getResources().getStringArray(arrayId);
                    String packageName = getPackageName() + ".";
                    int classLength = classes.length;
                    int j = 0;
                    while (true) {
                        if (j >= classLength) {
                            break;
                        }
                        String className = classes[j];
                        if (("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222".equals(packageName + className))) {
                            parentIndex = j;
                            break;
                        }
                        j++;
                    }
                    if (parentIndex != -1) {
                        break;
                    }
                }
                i++;
            }
        }
        if (savedInstanceState != null) {
            // The saved index is kept even though playlist has not been assigned yet on a fresh
            // instance; onStart then loads it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The TRACK_INDEX extra selects the episode; a missing extra gives -1, which
                // loadTrack ignores.
                int trackNum = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31222_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackNum);
            }
        }
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        ActivityUtils.loadContentAd(this, adContainer);
        // Hardware volume keys adjust the music stream on this screen even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // NO_SWATCH makes applyTextColor take the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyTextColor(NO_SWATCH);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                boolean isNetworkTrack = currentItem != null && currentItem.isRemote();
                boolean isCached = isNetworkTrack && audioCacheService.isCached(getCurrentFileUri());

                // Remote tracks without a cached copy get download, cancel, stream, pause and stop
                // entries; local or cached tracks get play, pause and stop.
                if (isNetworkTrack && !isCached) {
                    if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                        addMenuItem(menu, MENUITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state = null;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        String fileUri = getCurrentFileUri();
                        state = audioCacheService.getStatus(fileUri);
                        // Streaming is offered only when the file is not already streaming,
                        // downloading, downloaded, playing or paused, such as NONE, QUEUED,
                        // CANCELLED or ERROR.
                        if (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING &&
                                state != CacheItem.CacheState.PAUSED) {
                            canStream = true;
                        } else {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Play is offered unless this exact track is already playing; pause and stop
                    // need the service on this track.
                    if (audioService != null) {
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Here audioService is null, so isCurrentTrackActive returns false and the
                        // && stops before audioService is read; Play is therefore always added.
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind appears only once the bar has moved past 0; the seekBar field is null
                // after onStop until some lookup sets it again, and then no Rewind is offered.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
                }

                if (audioCacheService.isCached(getCurrentFileUri())) {
                    addMenuItem(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The four items are kept so updateMenuItems, updateGotoItem and onPrepareOptionsMenu can
        // toggle them later without searching the menu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With showShareButton set, Share is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast31222_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX keeps the episode on screen, though the playlist may still
            // have been replaced above.
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            String fileUri = currentItem.uri;
                            audioCacheService.setProgress(fileUri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                handled = true;
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Builds "title (author, email, date) uri" from whichever parts are present; for
                // example, only an author and a readable date give "title (author, date) uri". A
                // date that fails to parse adds nothing, and without a playlist only the screen
                // title is sent.
                String sendText = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        sendText = currentItem.title;
                        String epAuthor = currentItem.author;
                        String epAuthorEmail = currentItem.authorEmail;
                        String episodeDate = currentItem.pubDate;
                        boolean hasAuthor = epAuthor != null && epAuthor.length() > 0;
                        boolean hasAuthorEmail = epAuthorEmail != null && epAuthorEmail.length() > 0;
                        boolean hasDate = episodeDate != null && episodeDate.length() > 0;
                        if (hasAuthor || hasAuthorEmail || hasDate) {
                            sendText = sendText + " (";
                            if (hasAuthor) {
                                sendText = sendText + epAuthor;
                                if (hasAuthorEmail) {
                                    sendText = sendText + ", " + epAuthorEmail;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(episodeDate);
                                    if (date != null) {
                                        sendText = sendText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAuthorEmail) {
                                sendText = sendText + epAuthorEmail;
                                if (hasDate) {
                                    Date date = DateParser.parse(episodeDate);
                                    if (date != null) {
                                        sendText = sendText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(episodeDate);
                                if (date != null) {
                                    sendText = sendText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            sendText = sendText + ")";
                        }
                        sendText = sendText + " ";
                        sendText = sendText + currentItem.uri;
                    }
                } else {
                    sendText = activityTitle;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is placed into the listening_to string resource and sent as
                // plain text to any app that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sendText));
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps the screen to the track the playlist marks as current; -1 means
                    // nothing is current and only a toast is shown.
                    int trackNum = playlist.getCurrentIndex();
                    if (trackNum != -1) {
                        loadTrack(trackNum);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean hasCurrentTrack = currentTrack != -1;
                boolean isNotCurrentTrack = currentTrack != trackIndex;
                boolean visible = playlistActive && hasCurrentTrack && isNotCurrentTrack;
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            boolean isCurrentNetworked = false;
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            isCurrentNetworked = currentItem != null && currentItem.isRemote();
            boolean shouldShowDownloadItems = isCurrentNetworked &&
                    !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(shouldShowDownloadItems &&
                        canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(shouldShowDownloadItems &&
                        isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isCurrentNetworked &&
                        audioCacheService.isCached(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track" so onCreate restores the displayed episode after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast31222_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast31222_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored trackIndex wins over the intent's TRACK_INDEX extra.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the audio service if needed without starting it;
        // startAndBindAudio starts it when playback is actually requested.
        if (!audioBound && !audioStartRequested) {
            audioStartRequested = true;
            Intent startAudioIntent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startAudioIntent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.PLAYER_TYPE", 2);
            bindService(startAudioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache connection switches to this screen's cache file and refreshes status and menus
        // once it arrives.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startCacheIntent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(startCacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only while their field is null, and onStop clears each field
        // after unregistering, so each receiver is registered at most once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirovio.KumpulanShalawatCengZamZam.broadcast.STATE_CHANGED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DELETED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.ERROR");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.LOADED");
            filter.addAction("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Draws whatever is known now; the connection callbacks call it again once the services
        // arrive.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (audioCacheService != null) {
            audioCacheService.saveCache(FILENAME_AUDIO_CACHE);
        } else {
            Intent intent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FILENAME", FILENAME_AUDIO_CACHE);
            startService(intent);
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            // Clearing the request flags lets the next onStart bind again.
            audioStartRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // The cached views are dropped so later lookups go through findViewById again.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of NO_SWATCH means no swatch color, so the layout backgrounds keep their
        // defaults. The text color is passed on in every case.
        if (backgroundColor != NO_SWATCH) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTextColor(textColor);
    }

    protected void setContentView() {
        // Installs the episode layout that every findViewById in this class reads from.
        setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Pause button and container tap while playing; pausePlayback decides whether the service is
     * on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {}
        public final void onClick(View view) {
            pausePlayback();
        }
    }
    
    /**
     * Play button and container tap while not playing; uses the play mode read from preferences in
     * onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {}
        public final void onClick(View view) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Reacts to cache service broadcasts for the displayed file: load of this screen's cache file,
     * download start and completion, deletion, cancellation, errors and status changes, each
     * updating the status line and menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a load of this screen's own cache file refreshes the menus; loads of other
            // cache files are ignored.
            if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FILENAME");
                if (filename != null && filename.equals(FILENAME_AUDIO_CACHE)) {
                    updateMenuItems();
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        updateMenuItems();
                    }
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled alike: the
                // progress bar is hidden and the menus show Delete instead of Download.
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateMenuItems();
                        // With AUTOPLAY the cached copy starts playing at once; otherwise the
                        // status only changes to DOWNLOADED.
                        boolean autoPlay = intent.getBooleanExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            Intent startIntent = new Intent("com.prirovio.KumpulanShalawatCengZamZam.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            setStatusState(CacheItem.CacheState.PLAYING);
                            if (fromUri != null && audioCacheService != null && playlist != null) {
                                // -1 marks that no service position is available, and then only
                                // the status is stored in the cache.
                                int seekPosition = -1;
                                if (audioService != null) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCacheService.setProgressAndStatus(fromUri,
                                            seekPosition, CacheItem.CacheState.PLAYING);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            // No SEEK_TO extra is added, so the service decides where playback
                            // starts.
                            startIntent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.PLAYER_TYPE", 2);
                            startAndBindAudio(startIntent);
                        } else {
                            setStatusState(CacheItem.CacheState.DOWNLOADED);
                            if (fromUri != null && audioCacheService != null && playlist != null) {
                                int seekPosition = -1;
                                if (audioService != null) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCacheService.setProgressAndStatus(fromUri,
                                            seekPosition, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted notice stays for 4500 ms, after which the status is restored from
                // the player's state or the cache's status and the menus are recomputed.
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast31222_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE is shown in the status line; otherwise the generic
                // ERROR state text is shown.
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        String errorMessage = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names its file in the FILE extra rather than FROM_URI.
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        String stateText = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.STATUS");
                        if (stateText != null) {
                            // STATUS must be the exact name of a CacheState constant, since
                            // Enum.valueOf throws IllegalArgumentException for any other text.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateText);
                            setStatusState(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Mirrors the audio service's broadcasts: player state, position, track changes and errors;
     * now-playing text is ignored on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirovio.KumpulanShalawatCengZamZam.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.STATE");
                int playerType = intent.getIntExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.CURRENT_ITEM");
                // A state change counts only for player type 2 and when the displayed index is the
                // playlist's current index and the broadcast item matches it; any other state
                // change resets this screen to a stopped look.
                if (playerType == 2 && playlist != null &&
                        item != null && playlist.getCurrentIndex() == trackIndex &&
                        item.isSameItem(playlist.getCurrentItem())) {
                    // STATE must be the exact name of a PlayerState constant, or Enum.valueOf
                    // throws.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                    updatePlayButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        updateProgressUi();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(),
                                CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(),
                                CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isRemote()) {
                                    boolean networkStream = true;
                                    if (audioCacheService != null) {
                                        String fileUri = currentItem.uri;
                                        if (audioCacheService.isCached(fileUri)) {
                                            networkStream = false;
                                        }
                                    }
                                    if (networkStream) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // Once playback starts the playlist's current index may differ from what the
                    // menu last saw, so the go-to item is recomputed.
                    if (state == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored; a match moves the seek bar and stores the
                // position in the cache so it survives leaving the screen.
                String fileUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FILE");
                boolean currentFile = isCurrentFile(fileUri);
                if (currentFile) {
                    // A missing SEEK_POSITION extra reads as 0 and resets the bar to the start.
                    int position = intent.getIntExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored on this screen.
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing TRACK_INDEX gives -1, which loadTrack ignores unless the screen
                // already shows -1.
                int newTrackIndex = intent.getIntExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.broadcast.ERROR".equals(action)) {
                // The error is only shown while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Shows download progress for the displayed file and clears the progress bar when a download
     * is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        long progressBytes = intent.getLongExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.TOTAL_BYTES", 0L);
                        // With a known total the status reads "x of y" and the progress bar fills;
                        // a total of 0 means the size is unknown and only the bytes so far are
                        // shown.
                        if (totalBytes > 0) {
                            String progressText = FormatUtils.formatProgress(context,
                                    progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(progressText);
                            // Progress and max go through the same conversion, so their ratio
                            // stays comparable in the bar.
                            int progress = FormatUtils.toProgressValue(progressBytes);
                            int max = FormatUtils.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches max, so a completed
                                // download leaves no bar behind.
                                boolean complete = progress >= max;
                                int visibility = complete ? View.GONE : View.VISIBLE;
                                downloadProgress.setVisibility(visibility);
                            }
                        } else {
                            String sizeText = FormatUtils.formatSize(context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusText(sizeText);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download for this file shows CANCELLED, hides the bar and restores
                // Download in the menus.
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.prirovio.KumpulanShalawatCengZamZam.FileDownloader.broadcast.ERROR".equals(action)) {
                // Failed downloads show the error text when one is sent, else the ERROR state, and
                // hide the progress bar.
                String fromUri = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFileUri();
                    boolean match = fromUri.equals(currentFile);
                    if (match) {
                        String errorMessage = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
