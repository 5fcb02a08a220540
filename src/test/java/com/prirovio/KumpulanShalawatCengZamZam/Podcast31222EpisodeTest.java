/*
 * Exercises the episode screen end to end: showing an episode, playback through AudioService,
 * streaming and caching through AudioCacheService, downloading through FileDownloader, the menus,
 * and saving the cache on stop. Remote episodes come from a loopback HTTP server whose body is
 * released 65536 bytes at a time by the chunks semaphore. This lets a test stop a download at a
 * known point. The media info provider returns the info field, so a test can change the track
 * length or schedule errors. Real server and download threads post to the main looper, so await()
 * polls that looper until a condition holds.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class Podcast31222EpisodeTest {
  /**
   * Two chunks of zeros: progress is seen after the first chunk, and the second ends the download.
   */
  private static final byte[] BODY = new byte[2 * 65536];
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Counted down once the server has sent its headers, so a test knows the download has begun.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  /** One permit per 65536 bytes (the downloader's progress step) the server may send. */
  private final Semaphore chunks = new Semaphore(0);
  private HttpServer server;
  /**
   * Every prepared track gets this info; the default makes each track one minute long.
   */
  private MediaInfo info = new MediaInfo(60000, 0);
  private ActivityController<Podcast31222_Episode> controller;
  private Podcast31222_Episode screen;

  @Before
  public void setUp() {
    Podcast31222_PlaylistManager.setCurrentPlaylist(null);
    Host.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    Host.bindable(AudioService.class, "com.prirovio.KumpulanShalawatCengZamZam.audio.action.START");
    // The lambda reads the field each time it is called, so reassigning info affects the tracks
    // prepared after that point.
    ShadowMediaPlayer.setMediaInfoProvider(source -> info);
  }

  @After
  public void tearDown() {
    // Spare permits let a handler still blocked on the body finish before the server is stopped.
    chunks.release(9);
    if (server != null) {
      server.stop(0);
    }
    Host.reset();
  }

  /**
   * Starts the screen on a podcast playlist of one remote episode, served by a loopback server
   * that sends the headers, then each half of the body when given a permit.
   */
  private String remote() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, BODY.length);
      requested.countDown();
      for (int sent = 0; sent < BODY.length; sent += 65536) {
        try {
          // After waiting at most 10 seconds the chunk is written whether or not a permit arrived,
          // so a forgotten release slows a test down without hanging it.
          chunks.tryAcquire(10, SECONDS);
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
        ex.getResponseBody().write(BODY, sent, 65536);
        ex.getResponseBody().flush();
      }
      ex.close();
    });
    server.start();
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.mp3";
    // The files array has one remote URI; the descriptions array is empty, so the episode has no
    // description.
    Podcast31222_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast31222", 0)
        .expand(new String[] {uri}, new String[] {"Remote"}, new String[0], new String[] {"remote"})
        .toPlaylist());
    start(new Intent(app, Podcast31222_Episode.class).putExtra("TRACK_INDEX", 0));
    return uri;
  }

  /** Waits for what real threads (download, delete) bring to the main looper. */
  private void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 500 times, 10 ms apart, which allows about five seconds, and drains the main
    // looper between tries.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private String status() {
    return text(R.id.status_text);
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    Host.run();
  }

  private boolean shown(int menuItem) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(menuItem).isVisible();
  }

  /** Opens the podcast screen and taps an episode; returns the intent the tap started. */
  private Intent tap(int track) {
    // Building the list screen lets it load the default podcast playlist, which the tests then
    // edit before starting the episode screen.
    ListView list = (ListView) Robolectric.buildActivity(Podcast31222.class).setup().get()
        .findViewById(R.id.episode_list);
    Host.run();
    list.performItemClick(null, track, track);
    return shadowOf(app).getNextStartedActivity();
  }

  private void start(Intent intent) {
    controller = Robolectric.buildActivity(Podcast31222_Episode.class, intent).setup();
    screen = controller.get();
    Host.run();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Status, times and the visible button. */
  private String ui() {
    return text(R.id.status_text) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
        + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play");
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    Host.run();
  }

  private int visibility(int id) {
    return screen.findViewById(id).getVisibility();
  }

  /** Long-presses the buttons; clicks the context menu item titled so, if any; lists the items. */
  private String context(String title) {
    screen.findViewById(R.id.buttons).performLongClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter items = dialog.getListView().getAdapter();
    String all = "";
    for (int i = 0; i < items.getCount(); i++) {
      // Every title is collected whether or not it matches, so the returned list also shows which
      // items the menu offered.
      all += ((MenuItem) items.getItem(i)).getTitle() + ";";
      if (((MenuItem) items.getItem(i)).getTitle().equals(title)) {
        shadowOf(dialog).clickOnItem(i);
      }
    }
    dialog.dismiss();
    return all;
  }

  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void showsTheEpisode() {
    Intent intent = tap(0);
    Playlist playlist = Podcast31222_PlaylistManager.getCurrentPlaylist();
    // 7300000 ms is just over two hours before now, which shows as "2 hr. ago".
    playlist.getItem(0).pubDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
        .format(new Date(System.currentTimeMillis() - 7300000));
    playlist.getItem(0).duration = 300;
    playlist.getItem(1).pubDate = "last Easter";
    playlist.getItem(1).description = null;
    start(intent);
    assertEquals("Episode 1|1 of 2|2 hr. ago|The first episode: one second of silence.|5:00",
        text(R.id.title_text) + "|" + text(R.id.track_text) + "|" + text(R.id.date_text) + "|"
        + text(R.id.description_text) + "|" + text(R.id.time_total));
    // A duration of 300 seconds shows as 5:00 and gives the seek bar a maximum of 300000 ms.
    assertEquals(300000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

    controller.newIntent(new Intent(app, Podcast31222_Episode.class).putExtra("TRACK_INDEX", 1));
    // A date that cannot be parsed is shown as written, and a null description is shown as "No
    // description".
    assertEquals("Episode 2|2 of 2|last Easter|No description", text(R.id.title_text) + "|"
        + text(R.id.track_text) + "|" + text(R.id.date_text) + "|" + text(R.id.description_text));
    // Without a track index the screen opens on no episode.
    start(new Intent(app, Podcast31222_Episode.class));
    assertEquals("", text(R.id.title_text));
  }

  @Test
  public void playsPausesResumesSeeksRewindsAndStopsAnAsset() {
    start(tap(0));
    click(R.id.play);
    AudioService service = Host.service(AudioService.class);
    assertTrue(service.isPlaying());
    // 5.5 seconds of playback shows as 0:05, so the seconds are cut off rather than rounded.
    idle(5500);
    assertEquals("Playing 0:05/1:00 pause", ui());
    click(R.id.pause);
    assertEquals("Paused 0:05/1:00 play", ui());
    idle(500);
    // While paused, the status text blinks: it is hidden after 500 ms and shown again after
    // another 500 ms.
    assertEquals(View.INVISIBLE, visibility(R.id.status_text));
    idle(500);
    assertEquals(View.VISIBLE, visibility(R.id.status_text));
    idle(500);
    click(R.id.play);
    idle(500);
    assertEquals("Playing 0:05/1:00 pause", ui());
    // Resuming play stops the blinking and leaves the status visible.
    assertEquals(View.VISIBLE, visibility(R.id.status_text));

    SeekBar bar = screen.findViewById(R.id.seekbar);
    // The seek bar listener is called as if the user moved it (fromUser true), which seeks the
    // service to 30 s.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    Host.run();
    assertEquals(30000, service.getPosition());
    assertEquals("Playing 0:30/1:00 pause", ui());
    assertEquals(30000, bar.getProgress());
    menu(R.id.rewind);
    assertEquals("Playing 0:00/1:00 pause", ui());
    // Rewind goes back to the start; the position is only checked to be under a second because
    // playback keeps running.
    assertTrue(service.getPosition() < 1000);
    assertEquals("Pause;Stop;", context("Stop"));
    Host.run();
    // Once stopped, the status is empty and the time returns to 0:00.
    assertEquals(" 0:00/1:00 play", ui());
    assertEquals(AudioService.PlayerState.Stopped, service.getState());
  }

  @Test
  public void streamsOrDownloadsFirstOrPlaysTheCachedFile() throws IOException {
    // Permits for the whole body are given up front, so neither the stream nor the download has to
    // wait on the server.
    chunks.release(9);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // DOWNLOAD_AND_PLAY makes a plain tap on play download first, while the context menu's Stream
    // item bypasses the cache.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
    String uri = remote();
    AudioService service = Host.service(AudioService.class);
    AudioCacheService cache = Host.service(AudioCacheService.class);
    context("Stream");
    Host.run();
    assertTrue(service.isPlaying() && service.isStreaming());
    assertEquals("Streaming", status());
    assertFalse(cache.isCached(uri));
    menu(R.id.stop);

    // Play downloads the file into the cache before playing it, so the second play finds it cached
    // and does not download again.
    click(R.id.play);
    assertTrue(cache.isCached(uri));
    assertTrue(service.isPlaying() && service.isPlayingCachedFile());
    assertEquals("Playing", status());
    menu(R.id.stop);
    click(R.id.play);
    assertTrue(service.isPlaying() && service.isPlayingCachedFile());
  }

  @Test
  public void downloadsCancelsAndDeletesWithProgress() throws Exception {
    String uri = remote();
    shadowOf(screen).clickMenuItem(R.id.download);
    // Started by hand, as Host.run would wait for the download to end.
    ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    assertTrue(requested.await(10, SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Downloading", status());
    chunks.release();
    // After one 65536-byte chunk of 131072, the status shows decimal kB rounded (66 of 131), while
    // the bar below counts in 1024-byte units (64 of 128).
    await(() -> status().equals("Downloading 66 kB of 131 kB"));
    ProgressBar bar = screen.findViewById(R.id.download_progress);
    assertEquals(View.VISIBLE + " 64/128", bar.getVisibility() + " " + bar.getProgress() + "/" + bar.getMax());

    assertEquals("Cancel download;", context("Cancel download"));
    // The cancel request that the menu started is handed to the same downloader, which is then
    // destroyed while its transfer is still blocked.
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    downloader.destroy();
    chunks.release();
    await(() -> shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> FileDownloader.ACTION_CANCELLED.equals(i.getAction())).count() == 2);
    assertEquals("Download cancelled", status());
    assertEquals(View.GONE, bar.getVisibility());
    assertTrue(shown(R.id.download));

    // Permits for both chunks, so the fresh download below can run to the end.
    chunks.release(2);
    assertEquals("Download and play;Download;Stream;", context("Download"));
    Host.run();
    assertEquals("Downloaded", status());
    File file = new File(Host.service(AudioCacheService.class).getPath(uri));
    assertTrue(file.exists());
    // Once the file is cached, the download item is hidden and the delete item is shown.
    assertFalse(shown(R.id.download));
    assertTrue(shown(R.id.delete));
    menu(R.id.delete);
    await(() -> status().equals("Deleted"));
    assertFalse(file.exists());
    // The "Deleted" status lasts between 4.4 and 4.5 seconds before it clears.
    idle(4400);
    assertEquals("Deleted", status());
    idle(100);
    assertEquals("", status());
  }

  @Test
  public void sharesGoesToTheCurrentTrackOpensPreferencesAndGoesUp() {
    Intent intent = tap(0);
    AudioItem one = Podcast31222_PlaylistManager.getCurrentPlaylist().getItem(0);
    one.author = "Ann";
    one.pubDate = "Tue, 10 Jun 2003 12:00:00 GMT";
    start(intent);
    click(R.id.play);
    controller.newIntent(new Intent(app, Podcast31222_Episode.class).putExtra("TRACK_INDEX", 1));
    assertTrue(shown(R.id.goto_current_track));
    menu(R.id.goto_current_track);
    assertEquals("Episode 1", text(R.id.title_text));

    menu(R.id.share);
    Intent share = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The share text is built from the title, author, formatted date and the asset URI.
    assertEquals("Listening to Episode 1 (Ann, Jun 10, 2003) Podcast31222/episode1.wav",
        share.getStringExtra(Intent.EXTRA_TEXT));
    menu(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    menu(android.R.id.home);
    assertEquals(Podcast31222.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // Up starts the podcast list and finishes this screen.
    assertTrue(screen.isFinishing());
  }

  @Test
  public void followsTrackChangesAndErrorsAndSavesTheCacheOnStop() {
    // A one-second track, so after play the first episode ends and the second starts within one
    // second of looper time.
    info = new MediaInfo(1000, 0);
    start(tap(0));
    click(R.id.play);
    info = new MediaInfo(1000, 0);
    // The second track is prepared with this info and reports an error 500 ms in, which leaves the
    // screen in the error state.
    info.scheduleErrorAtOffset(500, 1, 0);
    idle(1000);
    assertEquals("Episode 2 2 of 2 Playing", text(R.id.title_text) + " " + text(R.id.track_text)
        + " " + status());
    idle(500);
    assertEquals("Error 0:00/0:01 play", ui());

    File saved = new File(app.getFilesDir(), "Podcast31222_cache.dat");
    // The cache file is written only when the screen stops, not during playback.
    assertFalse(saved.exists());
    controller.stop();
    Host.run();
    assertTrue(saved.exists());
  }
}
