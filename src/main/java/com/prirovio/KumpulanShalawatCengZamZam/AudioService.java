/*
 * Owns one MediaPlayer at a time and moves it through the states Stopped, Preparing, Playing or
 * Paused, and back to Stopped. startTrack always releases the old player and builds a new one,
 * prepared asynchronously; onPrepared then seeks to startPosition and plays or pauses according to
 * playWhenReady, and onCompletion moves on to the next index. Every state change goes through
 * setState, which copies it into the playlist, into the audio cache's status for the current uri,
 * and into a STATE_CHANGED broadcast. AudioCacheService is bound in onCreate; until the connection
 * arrives, cached files are not used.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with the device's MediaPlayer, one after the other. Screens bind
 * it (ServiceBinder) to set the playlist and read the player, and start it with the actions
 * START, PLAY (extras TRACK_INDEX, PLAYER_TYPE, SEEK_TO), PAUSE and STOP. It reports with the
 * broadcasts STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 * <p/>
 * An asset plays from the app's assets, a local file from its path, and a remote track from the
 * audio cache's file when AudioCacheService holds it, streamed from its uri otherwise.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped covers both the time before the
     * first track and the time after a release.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.prirovio.KumpulanShalawatCengZamZam.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.prirovio.KumpulanShalawatCengZamZam.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.prirovio.KumpulanShalawatCengZamZam.audio.action.STOP";
    private static final String EXTRA_TRACK_INDEX = "com.prirovio.KumpulanShalawatCengZamZam.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.prirovio.KumpulanShalawatCengZamZam.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.prirovio.KumpulanShalawatCengZamZam.extra.SEEK_TO";

    /** Which kind of player the playback belongs to; the episode screen uses 2. */
    public int playerType;
    public PlayerState state = PlayerState.Stopped;
    /** Index in the playlist of the track in the player, -1 before the first. */
    public int currentTrack = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Guards every MediaPlayer call that needs a prepared player; releasePlayer resets it.
     */
    private boolean prepared;
    /**
     * Starts true, so tracks play as soon as they are prepared until a caller changes it.
     */
    private boolean playWhenReady = true;
    /** Where the track being prepared starts, in milliseconds. */
    private int startPosition;
    /**
     * Both flags describe only the current player and are cleared by releasePlayer; their getters
     * also require that a player exists.
     */
    private boolean streaming;
    private boolean playingCachedFile;

    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference, cast here to
            // AudioCacheService.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        }

        public final void onServiceDisconnected(ComponentName className) {
            // With no cache service, remote tracks stream from their uri and no cache status is
            // written.
            audioCacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public final void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (startPosition > 0) {
                // startPosition is applied here because seekTo does nothing before prepared is
                // true; the seek also broadcasts POSITION_CHANGED.
                seekTo(startPosition);
            }
            // With playWhenReady false the track stays Paused at startPosition until a later PLAY
            // starts it.
            if (playWhenReady) {
                mp.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Paused);
            }
        }
    };

    /** At the end of a track the next one plays; after the last the player stops. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public final void onCompletion(MediaPlayer mp) {
            // Example: after index 2 of a four-item playlist completes, index 3 is announced and
            // started at 0; after index 3 completes, stop() runs.
            int next = currentTrack + 1;
            if (playlist != null && playlist.hasItem(next)) {
                // TRACK_CHANGED goes out before startTrack, so receivers learn the new index
                // before its Preparing STATE_CHANGED broadcast.
                Intent intent = newBroadcast("com.prirovio.KumpulanShalawatCengZamZam.broadcast.TRACK_CHANGED");
                intent.putExtra(EXTRA_TRACK_INDEX, next);
                sendBroadcast(intent);
                startTrack(next, 0);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true tells MediaPlayer the error is handled, so it does not also call the
            // completion listener.
            fail();
            return true;
        }
    };

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another instance of the playlist in the player takes over its current index and state; a
     * different playlist stops the player, whose track belongs to the old one.
     */
    public void setPlaylist(Playlist playlist) {
        // isSamePlaylist decides whether the player's track still belongs to the new instance,
        // which is then given currentTrack and state so its screen shows what is playing.
        if (playlist != null && playlist.isSamePlaylist(this.playlist)) {
            playlist.setCurrentIndex(currentTrack);
            playlist.state = state;
        } else {
            if (player != null) {
                // stop() runs while this.playlist is still the old list, so STOPPED is written to
                // the old track's cache status and broadcast.
                stop();
            }
            // Reset so that the next PLAY of any index, even 0 or the old index, builds a fresh
            // player.
            currentTrack = -1;
        }
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getState() {
        return state;
    }

    /** The track in the player; an item with an empty uri when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
        // Never null, so callers can read uri and compare it with "" without a check.
        return (item != null) ? item : new AudioItem("", "", "", null);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** True once the track in the player is prepared, until it is stopped or fails. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingCachedFile() {
        return player != null && playingCachedFile;
    }

    /** Length of the prepared track in milliseconds, 0 when none is prepared. */
    public int getDuration() {
        // Guarded by prepared, because MediaPlayer rejects getDuration and getCurrentPosition in
        // states before preparation.
        return prepared ? player.getDuration() : 0;
    }

    /** Position in the prepared track in milliseconds, -1 when none is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Seeks the prepared track and broadcasts POSITION_CHANGED; does nothing without one. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast("com.prirovio.KumpulanShalawatCengZamZam.broadcast.POSITION_CHANGED");
            // The FILE extra lets receivers ignore seeks on a track they are not showing.
            intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FILE", getCurrentItem().uri);
            intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /** Whether a track starts playing once prepared, or waits paused. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while this
        // service is bound; onDestroy unbinds it.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind; ServiceBinder holds this service in serviceReference
        // for the client to fetch.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An intent without PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // Without TRACK_INDEX the current track is used, and with no current track (-1)
                // play returns at once. Without SEEK_TO, -1 is passed.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrack),
                        intent.hasExtra(EXTRA_SEEK_TO) ? intent.getIntExtra(EXTRA_SEEK_TO, 0) : -1);
            } else if (ACTION_PAUSE.equals(action)) {
                // PAUSE acts only while Playing; during Preparing, Paused or Stopped it is
                // ignored.
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // releasePlayer sends no broadcast and leaves the cache untouched, so the service shuts
        // down silently.
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Plays the track from seekTo (ms; -1 when not given). The track already in the player goes on
     * from where it is, or from seekTo when given.
     */
    private void play(int track, int seekTo) {
        if (playlist == null || !playlist.hasItem(track)) {
            return;
        }
        // Same track with a live player: it is resumed rather than restarted.
        if (track == currentTrack && player != null) {
            if (!prepared) {
                if (seekTo >= 0) {
                    // Still preparing: the new position replaces the one onPrepared will seek to,
                    // and onPrepared itself starts playback if playWhenReady is set.
                    startPosition = seekTo;
                }
                return;
            }
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // Example: PLAY for the paused current track with SEEK_TO 30000 seeks to 30 s,
            // broadcasts POSITION_CHANGED, then starts the player and sets Playing.
            if (state != PlayerState.Playing) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            // A different track, or the same one after stop or failure, starts from scratch; a
            // seekTo of -1 becomes position 0.
            startTrack(track, Math.max(seekTo, 0));
        }
    }

    private void startTrack(int track, int position) {
        AudioItem item = playlist.getItem(track);
        if (player != null && audioCacheService != null) {
            // The track left for this one is stopped in the audio cache, as after stop().
            audioCacheService.setStatus(getCurrentItem().uri, CacheItem.CacheState.STOPPED);
        }
        // Releasing before currentTrack changes also clears the streaming and cached-file flags
        // for the new track.
        releasePlayer();
        currentTrack = track;
        // The playlist's own index follows the player, so screens reading the playlist agree with
        // it.
        playlist.setCurrentIndex(track);
        startPosition = position;
        // A new MediaPlayer is made for each track, with its listeners set before preparation
        // starts.
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.uri);
                try {
                    // API 24 added setDataSource(AssetFileDescriptor). Older versions need the
                    // descriptor with its offset and length, because an asset is a slice of the
                    // APK file.
                    if (Build.VERSION.SDK_INT >= 24) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    // The caller may close the descriptor as soon as setDataSource returns.
                    afd.close();
                }
            } else if (item.isRemote() && audioCacheService != null && audioCacheService.isCached(item.uri)) {
                // Only remote tracks are looked up in the cache, and only once the connection
                // exists; otherwise the next branch streams them.
                player.setDataSource(audioCacheService.getPath(item.uri));
                playingCachedFile = true;
            } else {
                player.setDataSource(item.uri);
                // Live streams count as remote, so they set streaming too; local files and unknown
                // types do not.
                streaming = item.isRemote();
            }
            // Preparing is set before prepareAsync, so its broadcast comes before the Playing or
            // Paused sent from onPrepared.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable path or an illegal player state all end in fail(),
            // which stops the player and broadcasts ERROR.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** The player failed: it is stopped, then ERROR goes out so the screen shows the error last. */
    private void fail() {
        stop();
        Intent intent = newBroadcast("com.prirovio.KumpulanShalawatCengZamZam.broadcast.ERROR");
        // stop() leaves currentTrack and playlist as they were, so the uri is still that of the
        // failed track.
        intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.FILE", getCurrentItem().uri);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when no player existed, so the flags never carry over into a new track.
        prepared = false;
        streaming = false;
        playingCachedFile = false;
    }

    /**
     * The state goes to the playlist too, and out as STATE_CHANGED. Playing, Paused and Stopped
     * also become the current item's status in the audio cache, which the episode screen shows
     * ahead of the player state; a status left there (PAUSED from the screen's pause) would
     * otherwise outlive the state.
     */
    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        String uri = getCurrentItem().uri;
        // Neither Preparing nor an empty uri, as before the first track, writes a cache status.
        if (audioCacheService != null && uri.length() > 0 && state != PlayerState.Preparing) {
            // Mapping: Paused becomes PAUSED and Stopped becomes STOPPED. Playing becomes
            // STREAMING for a streamed remote track and PLAYING otherwise, including for a cached
            // file.
            audioCacheService.setStatus(uri, state == PlayerState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlayerState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        Intent intent = newBroadcast("com.prirovio.KumpulanShalawatCengZamZam.broadcast.STATE_CHANGED");
        intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The whole AudioItem goes along as a Parcelable; it is an empty item when no track is
        // current.
        intent.putExtra("com.prirovio.KumpulanShalawatCengZamZam.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
