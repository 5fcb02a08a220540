/*
 * Tests AudioCacheService, FileDownloader and AudioCacheMap against a local HttpServer on the
 * loopback address, with Host delivering the started services. Each test starts work by intent or
 * by a direct call and runs it with Host.run. It then checks the broadcasts sent, the cache state
 * of the URI and the files on disk. The /slow path and the two latches let one test hold a
 * download half done while it cancels it. tearDown opens the latch, stops the server and destroys
 * every live service, so no download or service instance carries into the next test.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.prirovio.KumpulanShalawatCengZamZam.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix of the intent extras the cache service reads, as in X + "FROM_URI".
   */
  private static final String X = "com.prirovio.KumpulanShalawatCengZamZam.extra.";
  /**
   * All zero bytes; only the 100000-byte length matters, checked against the file size and the
   * last progress total.
   */
  private static final byte[] BODY = new byte[100000];

  /**
   * Counted down by the server once /slow has sent its first 1000 bytes, so the test knows the
   * download is under way.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  /**
   * Opened by the test or by tearDown to let /slow send the rest; the handler waits for it at most
   * 10 seconds.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private Application app;
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Port 0 lets the system pick a free port; url() reads back the one chosen.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // /err* answers 500, /page* is HTML, /slow* sends 1000 bytes and waits for release.
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      if (path.startsWith("/err")) {
        // A length of -1 sends the 500 status with no body.
        ex.sendResponseHeaders(500, -1);
        ex.close();
        return;
      }
      ex.getResponseHeaders().set("Content-Type",
          path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      ex.sendResponseHeaders(200, BODY.length);
      OutputStream out = ex.getResponseBody();
      int sent = 0;
      if (path.startsWith("/slow")) {
        // Sets sent to 1000, so the final write sends the remaining 99000 bytes.
        out.write(BODY, 0, sent = 1000);
        out.flush();
        requested.countDown();
        try {
          release.await(10, SECONDS);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
      out.write(BODY, sent, BODY.length - sent);
      ex.close();
    });
    server.start();
  }

  @After
  public void tearDown() {
    // Frees a /slow handler still waiting, so its thread does not stay blocked after the test.
    release.countDown();
    server.stop(0);
    Host.reset();
  }

  private String url(String path) {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + path;
  }

  /**
   * Actions of every broadcast sent so far, oldest first, so the last element is the newest.
   */
  private List<String> sent() {
    List<String> actions = new ArrayList<>();
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      actions.add(i.getAction());
    }
    return actions;
  }

  /**
   * Starts ACTION_DOWNLOAD and has Host run it and the downloads it starts until idle, then
   * returns the live cache service that handled it.
   */
  private AudioCacheService download(String uri) {
    app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
        .putExtra(X + "FROM_URI", uri));
    Host.run();
    return Host.service(AudioCacheService.class);
  }

  @Test
  public void downloadLandsInCacheFolderThenIsAlreadyInCache() {
    String uri = url("/show/ep1.mp3");
    AudioCacheService cache = download(uri);
    File file = new File(cache.getPath(uri));
    assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
    assertEquals(BODY.length, file.length());
    assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
    assertTrue(cache.isCached(uri));
    // containsAll checks that each broadcast was sent, not the order they came in.
    assertTrue(sent().containsAll(List.of(FileDownloader.ACTION_DOWNLOADING,
        FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED,
        AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED)));
    // Keeps the last PROGRESS broadcast; its total must equal the full 100000-byte body.
    Intent progress = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> FileDownloader.ACTION_PROGRESS.equals(i.getAction())).reduce((a, b) -> b).get();
    assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

    // A second request for a downloaded URI returns true but only reports ALREADY_IN_CACHE, and
    // the state moves from DOWNLOADED to READY.
    assertTrue(cache.startDownload(uri, false, false));
    Host.run();
    assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, sent().get(sent().size() - 1));
    assertEquals(CacheState.READY, cache.getStatus(uri));
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    String uri = url("/ep2.mp3");
    AudioCacheService cache = download(uri);
    File file = new File(cache.getPath(uri));
    app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
        .putExtra(X + "FROM_URI", uri));
    Host.run();
    // FileDeleter deletes on an AsyncTask thread and answers on the main looper.
    for (int i = 0; i < 500 && !sent().contains(AudioCacheService.BROADCAST_DELETED); i++) {
      Thread.sleep(10);
      Host.idle();
    }
    assertTrue(sent().contains(AudioCacheService.BROADCAST_DELETED));
    assertFalse(file.exists());
    assertFalse(cache.isCached(uri));
  }

  @Test
  public void cacheSavesAndLoadsBackInNewService() {
    AudioCacheService cache = Host.service(AudioCacheService.class);
    cache.switchCache("a.dat"); // no file yet: loads empty
    Host.run();
    assertEquals(AudioCacheService.BROADCAST_CACHE_LOADED, sent().get(sent().size() - 1));
    // Written after a.dat was loaded, so these values belong to a.dat's map.
    cache.setProgressAndStatus("k", 42, CacheState.PAUSED);
    cache.setPath("k", "/x");
    cache.switchCache("b.dat"); // saves a.dat, then loads b.dat
    Host.run();
    assertTrue(sent().contains(AudioCacheService.BROADCAST_CACHE_SAVED));
    // b.dat is a separate cache, so the entry written for a.dat is not in it.
    assertFalse(cache.hasEntry("k"));

    // Destroys the service, so the next instance has to read a.dat from disk.
    Host.reset();
    app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
        .putExtra(AudioCacheService.EXTRA_KEY_FILENAME, "a.dat"));
    Host.run();
    AudioCacheService loaded = Host.service(AudioCacheService.class);
    // A new instance shows the values came from the saved file, not from memory.
    assertNotSame(cache, loaded);
    assertEquals(42, loaded.getProgress("k"));
    assertEquals(CacheState.PAUSED, loaded.getStatus("k"));
    assertEquals("/x", loaded.getPath("k"));
  }

  @Test
  public void downloadErrors() {
    // No source: the downloader refuses.
    app.startService(new Intent(app, FileDownloader.class)
        .putExtra(FileDownloader.EXTRA_TO_PATH, app.getFilesDir().getPath()));
    Host.run();
    assertEquals(FileDownloader.ACTION_ERROR, sent().get(sent().size() - 1));
    // An HTML page or a server error leaves the item in ERROR and no file behind.
    for (String path : new String[] {"/page.mp3", "/err.mp3"}) {
      String uri = url(path);
      AudioCacheService cache = download(uri);
      assertEquals(uri, CacheState.ERROR, cache.getStatus(uri));
      assertFalse(new File(cache.getPath(uri)).exists());
      assertFalse(new File(cache.getPartialPath(uri)).exists());
      assertFalse(sent().contains(FileDownloader.ACTION_DOWNLOADED));
    }
    // Offline, nothing starts.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    assertFalse(Host.service(AudioCacheService.class).startDownload(url("/ep3.mp3"), false, false));
  }

  @Test
  public void cancelStopsRunningDownload() throws Exception {
    String uri = url("/slow.mp3");
    // With no download running, a cancel is not taken for a download of its own.
    app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
        .putExtra(FileDownloader.EXTRA_FROM_URI, uri));
    Host.run();
    assertEquals(new ArrayList<String>(), sent());
    AudioCacheService cache = Host.service(AudioCacheService.class);
    cache.startDownload(uri, false, false);
    // Started by hand, as Host.run would wait for the download to end.
    ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    // Waits until the server has sent its first 1000 bytes, so the download is in progress.
    assertTrue(requested.await(10, SECONDS));
    // Runs pending main-looper work before the state is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));

    // The cancel intent is recorded, then handed to the running downloader, which must stop
    // itself.
    cache.cancelDownload(uri);
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
    downloader.destroy();
    // Lets the server finish its response, so the blocked download thread can end.
    release.countDown();
    // Polls until two ACTION_CANCELLED broadcasts have been sent, then idles so they are delivered
    // before the checks.
    for (int i = 0; i < 500 && sent().stream().filter(FileDownloader.ACTION_CANCELLED::equals).count() < 2; i++) {
      Thread.sleep(10);
    }
    Host.idle();
    assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
    assertFalse(sent().contains(FileDownloader.ACTION_DOWNLOADED));
    assertFalse(new File(cache.getPath(uri)).exists());
    assertFalse(new File(cache.getPartialPath(uri)).exists());
  }

  @Test
  public void mapSurvivesParcel() {
    AudioCacheMap map = new AudioCacheMap();
    map.setProgressAndStatus("a", 7, CacheState.PAUSED);
    map.setPath("a", "/p");
    map.setAvailable("a", true);
    // The map is written to a parcel and read back; setDataPosition(0) rewinds the parcel before
    // the read.
    Parcel parcel = Parcel.obtain();
    map.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    AudioCacheMap back = AudioCacheMap.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    assertEquals(7, back.getProgress("a"));
    assertEquals(CacheState.PAUSED, back.getStatus("a"));
    assertEquals("/p", back.getPath("a"));
    assertTrue(back.hasFile("a"));
    assertFalse(back.hasEntry("b"));
  }
}
