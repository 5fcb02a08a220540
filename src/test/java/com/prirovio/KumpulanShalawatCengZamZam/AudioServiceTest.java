/*
 * Tests AudioService playback under Robolectric's ShadowMediaPlayer. Each data source is
 * registered with a 1000 ms MediaInfo, and PLAY is sent as an intent and run by Host. The
 * broadcasts sent since the last check are then compared as one compact string. The audio cache
 * service is made bindable first, so the player and the tests share one cache instance.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * Prefix of the app's actions and extras; substring(P.length() + 10) also strips the 10
   * characters of "broadcast.".
   */
  private static final String P = "com.prirovio.KumpulanShalawatCengZamZam.";

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  /**
   * Number of broadcasts sent() has already returned, so each call shows only the new ones.
   */
  private int seen;

  @Before
  public void setUp() {
    // Registered before the first PLAY, so a bind to the cache by ACTION_START reaches Host's live
    // instance.
    Host.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    service = Host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    Host.reset();
  }

  /**
   * Titles are always One and Two and the descriptions are empty; types gives each URI's track
   * type, in order.
   */
  private void playlist(String[] uris, String... types) {
    service.setPlaylist(new Playlist.PlaylistExpander("p", 1)
        .expand(uris, new String[] {"One", "Two"}, new String[0], types).toPlaylist());
  }

  private static ShadowMediaPlayer.MediaInfo info(DataSource source) {
    // 1000 ms long with no preparation delay, so a track ends after 1000 ms of looper time.
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
    ShadowMediaPlayer.addMediaInfo(source, info);
    return info;
  }

  private ShadowMediaPlayer.MediaInfo asset(String name) throws IOException {
    try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
      return info(DataSource.toDataSource(afd));
    }
  }

  /** Sends PLAY as the episode screen does, and returns the broadcasts that followed. */
  private String play(int track) {
    // Player type 2 and seek position 0, as the episode screen sends; the type comes back in each
    // state broadcast.
    app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
        .putExtra(P + "extra.TRACK_INDEX", track).putExtra(P + "extra.PLAYER_TYPE", 2)
        .putExtra(P + "extra.SEEK_TO", 0));
    Host.run();
    return sent();
  }

  private String sent() {
    StringBuilder s = new StringBuilder();
    List<Intent> all = shadowOf(app).getBroadcastIntents();
    for (Intent i : all.subList(seen, all.size())) {
      if (i.getAction().startsWith(P + "broadcast.")) {
        // For example, STATE_CHANGED with state Playing, item One and type 2 becomes
        // "STATE_CHANGED Playing One 2;".
        s.append(i.getAction().substring(P.length() + 10));
        if (i.hasExtra(P + "extra.STATE")) {
          AudioItem item = i.getParcelableExtra(P + "extra.CURRENT_ITEM");
          s.append(' ').append(i.getStringExtra(P + "extra.STATE")).append(' ').append(item.title)
              .append(' ').append(i.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        }
        if (i.hasExtra(P + "extra.TRACK_INDEX")) {
          s.append(' ').append(i.getIntExtra(P + "extra.TRACK_INDEX", -1));
        }
        s.append(';');
      }
    }
    seen = all.size();
    return s.toString();
  }

  private String after(int millis) {
    // Advances the main looper's clock, so the shadow player's timed completions and errors fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    return sent();
  }

  @Test
  public void playsTheAssetTracksOneAfterTheOther() throws IOException {
    asset("Podcast31222/episode1.wav");
    asset("Podcast31222/episode2.wav");
    playlist(new String[] {"Podcast31222/episode1.wav", "Podcast31222/episode2.wav"}, "asset", "asset");

    assertEquals("STATE_CHANGED Preparing One 2;STATE_CHANGED Playing One 2;", play(0));
    assertEquals(1000, service.getDuration());
    assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().state);

    // After 1000 ms track One completes, and the service moves to index 1 and plays Two.
    assertEquals("TRACK_CHANGED 1;STATE_CHANGED Preparing Two 2;STATE_CHANGED Playing Two 2;", after(1000));
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    // Completion of the last track stops the player without moving on.
    assertEquals("STATE_CHANGED Stopped Two 2;", after(1000));
  }

  /** A track left for the next one is stopped in the audio cache, as the last one is. */
  @Test
  public void leavesAFinishedTrackStoppedInTheCache() throws IOException {
    asset("Podcast31222/episode1.wav");
    asset("Podcast31222/episode2.wav");
    playlist(new String[] {"Podcast31222/episode1.wav", "Podcast31222/episode2.wav"}, "asset", "asset");

    play(0);
    after(2000);
    assertEquals(CacheItem.CacheState.STOPPED,
        Host.service(AudioCacheService.class).getStatus("Podcast31222/episode1.wav"));
  }

  /** A failure while playing or when opening the source stops the player and goes no further. */
  @Test
  public void reportsAnErrorWhenThePlayerFails() throws IOException {
    File bad = new File(app.getFilesDir(), "bad.mp3");
    ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("unreadable"));
    // Schedules an error 500 ms into track One.
    asset("Podcast31222/episode1.wav").scheduleErrorAtOffset(500, 1, 0);
    playlist(new String[] {"Podcast31222/episode1.wav", bad.getPath()}, "asset", "file");

    play(0);
    // The error stops the player without starting track Two; playing the unreadable file directly
    // fails the same way when the source is opened.
    assertEquals("STATE_CHANGED Stopped One 2;ERROR;", after(1000));
    assertEquals("STATE_CHANGED Stopped Two 2;ERROR;", play(1));
  }

  @Test
  public void playsARemoteTrackFromTheCacheRatherThanTheStream() throws IOException {
    String uri = "http://example.com/one.mp3";
    File cached = new File(app.getFilesDir(), "one.mp3");
    assertTrue(cached.createNewFile());
    // Both the stream URL and the cached file have media info, so either source can be prepared.
    info(DataSource.toDataSource(uri));
    info(DataSource.toDataSource(cached.getPath()));
    playlist(new String[] {uri}, "remote");

    play(0);
    // With nothing cached the remote track is streamed.
    assertTrue(service.isStreaming());

    AudioCacheService cache = Host.service(AudioCacheService.class);
    // Marks the cached copy as available, then stops and plays again, so the new play picks the
    // file over the stream.
    cache.setPath(uri, cached.getPath());
    cache.setAvailable(uri, true);
    app.startService(new Intent(P + "audio.action.STOP", null, app, AudioService.class));
    play(0);
    assertTrue(service.isPlaying() && service.isPlayingCachedFile() && !service.isStreaming());
  }
}
