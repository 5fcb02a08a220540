/*
 * Drives the playlist manager service directly with LOAD, EXPAND, SAVE and CANCEL requests and
 * checks two things: the broadcasts each request sends and the static current playlist left
 * behind. Requests are built with the action and extra prefixes below. Each run counts the
 * broadcasts already sent so that only the new ones are compared. Playlist files are written
 * beforehand with PlaylistFile so that their age can be chosen. The current playlist is static and
 * outlives a test, so it is cleared before each one.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.DataOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Prefix of the manager's action and broadcast names; sent() cuts it off to leave short names
   * such as PLAYLIST_LOADED.
   */
  private static final String M = "com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager";
  /**
   * Prefix of every extra key, for example X + "FILENAME" and X + "STATUS".
   */
  private static final String X = "com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.";

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Without this, a playlist left by an earlier test would change what LOAD and EXPAND report.
    Podcast31222_PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void tearDown() {
    Host.reset();
  }

  private Intent request(String action, String file) {
    return new Intent(M + ".action." + action, null, app, Podcast31222_PlaylistManager.class)
        .putExtra(X + "FILENAME", file);
  }

  /** Runs the request and gives the broadcasts it sent, as "ACTION STATUS". */
  private String run(Intent request) {
    // The broadcast count is taken before the request, so run() returns only what this request
    // sent.
    int before = shadowOf(app).getBroadcastIntents().size();
    app.startService(request);
    Host.run();
    return sent(before);
  }

  private String sent(int from) {
    List<Intent> all = shadowOf(app).getBroadcastIntents();
    StringBuilder s = new StringBuilder();
    for (Intent i : all.subList(from, all.size())) {
      // Drops the manager prefix and a further 11 characters, leaving the short action name. A
      // missing STATUS extra prints as "null", as in "PLAYLIST_LOADED null;".
      s.append(i.getAction().substring(M.length() + 11)).append(' ').append(i.getStringExtra(X + "STATUS")).append(';');
    }
    return s.toString();
  }

  private static Playlist podcast() {
    Playlist p = new Playlist("Podcast31222", R.array.podcast31222_files);
    p.title = "Podcast";
    return p;
  }

  private void write(Playlist playlist, String name, long lastModified) throws Exception {
    Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
    // The timestamp is set by hand so that the freshness check in LOAD can be driven, as with the
    // one-second-old and two-day-old files below.
    file.lastModified = lastModified;
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE))) {
      file.write(out);
    }
  }

  @Test
  public void loadMakesAFreshFileCurrentAndReportsMissingOrStaleOnes() throws Exception {
    Playlist saved = podcast();
    write(saved, "fresh.dat", System.currentTimeMillis() - 1000);
    // 2 * 86400000 ms is two days; the manager turns this file away as STALE while it accepts the
    // fresh one.
    write(saved, "stale.dat", System.currentTimeMillis() - 2 * 86400000L);

    assertEquals("PLAYLIST_LOADED null;", run(request("LOAD", "fresh.dat")));
    assertEquals("Podcast", Podcast31222_PlaylistManager.getCurrentPlaylist().title);
    assertEquals(PlaylistStatus.FRESH, Podcast31222_PlaylistManager.getStatus(app));

    Podcast31222_PlaylistManager.setCurrentPlaylist(null);
    // The current playlist is cleared first, so the null check at the end shows that neither
    // failed load set one.
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(request("LOAD", "none.dat")));
    assertEquals("PLAYLIST_NOT_LOADED STALE;", run(request("LOAD", "stale.dat")));
    assertNull(Podcast31222_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void expandBuildsTheItemsFromTheArraysKeepsTheHeaderAndSaves() throws Exception {
    Podcast31222_PlaylistManager.setCurrentPlaylist(podcast());
    Intent expand = request("EXPAND", "p.dat")
        .putExtra(X + "FILES_RES_ID", R.array.podcast31222_files)
        .putExtra(X + "TITLES_RES_ID", R.array.podcast31222_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.podcast31222_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.podcast31222_track_types)
        .putExtra(X + "SAVE_AFTER_EXPANDING", true);

    // With SAVE_AFTER_EXPANDING set, one request sends two broadcasts: expanded, then saved.
    assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", run(expand));
    Playlist p = Podcast31222_PlaylistManager.getCurrentPlaylist();
    // The title comes from the playlist already current, which shows that EXPAND keeps the header
    // and only replaces the items.
    assertEquals("Podcast", p.title);
    assertEquals(2, p.size());
    assertEquals("Episode 2", p.getItem(1).title);
    assertEquals("Podcast31222/episode2.wav", p.getItem(1).uri);
    assertEquals(true, p.getItem(1).isAsset());

    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.load(app, "p.dat");
    // Reading the file back proves the save reached disk with both items.
    assertEquals(2, new Playlist(file, app).size());

    Podcast31222_PlaylistManager.setCurrentPlaylist(null);
    // EXPAND needs a current playlist to expand into; without one it reports ERROR_EXPANDING.
    assertEquals("ERROR ERROR_EXPANDING;", run(expand));
  }

  /** SAVE writes every field of the playlist and its items; the file loads back the same. */
  @Test
  public void saveWritesWhatLoadReadsBack() throws Exception {
    // The descriptions array is shorter than the files array, so the second item is left without a
    // description, as checked at the end.
    Playlist p = new Playlist.PlaylistExpander("id", 7)
        .expand(new String[] {"http://example.com/a.mp3", "b.mp3"}, new String[] {"A", "B"},
            new String[] {"About A"}, new String[] {"remote", "file"})
        .toPlaylist();
    p.description = "d";
    p.subtitle = "s";
    p.image = "i.png";
    p.ownerClassName = "o.Owner";
    AudioItem a = p.getItem(0);
    a.pubDate = "Mon, 02 Jan 2017 10:00:00 GMT";
    a.duration = 95;
    a.author = "Au";
    a.authorEmail = "au@example.com";
    Podcast31222_PlaylistManager.setCurrentPlaylist(p);
    assertEquals("PLAYLIST_SAVED null;", run(request("SAVE", "s.dat")));

    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.load(app, "s.dat");
    Playlist q = new Playlist(file, app);
    // The title stays null because the expander never sets it, and ownerId comes out equal to the
    // id.
    assertEquals("id 7 null d s i.png o.Owner id 2",
        q.id + " " + q.resourceId + " " + q.title + " " + q.description + " " + q.subtitle + " "
            + q.image + " " + q.ownerClassName + " " + q.ownerId + " " + q.size());
    AudioItem b = q.getItem(0);
    assertEquals("http://example.com/a.mp3 A About A Mon, 02 Jan 2017 10:00:00 GMT 95 Au au@example.com true",
        b.uri + " " + b.title + " " + b.description + " " + b.pubDate + " " + b.duration + " "
            + b.author + " " + b.authorEmail + " " + b.isRemote());
    assertEquals(true, q.getItem(1).isLocalFile());
    assertNull(q.getItem(1).description);

    Podcast31222_PlaylistManager.setCurrentPlaylist(null);
    // SAVE with no current playlist reports ERROR_SAVING rather than writing an empty file.
    assertEquals("ERROR ERROR_SAVING;", run(request("SAVE", "s.dat")));
  }

  /** A CANCEL reaches the requests still queued on the worker. */
  @Test
  public void cancelStopsTheQueuedLoadAndExpansion() throws Exception {
    write(podcast(), "p.dat", System.currentTimeMillis());
    Podcast31222_PlaylistManager.setCurrentPlaylist(podcast());
    Podcast31222_PlaylistManager manager = Host.service(Podcast31222_PlaylistManager.class);
    // The manager's worker looper is found by its thread name and paused, so all three requests
    // queue up before any of them runs.
    for (Looper l : ShadowLooper.getAllLoopers()) {
      if (l.getThread().getName().contains("Podcast31222_PlaylistManager")) {
        shadowOf(l).pause();
      }
    }
    int before = shadowOf(app).getBroadcastIntents().size();
    // onStartCommand is called directly with rising start ids so that the order is fixed: LOAD,
    // then EXPAND, then CANCEL.
    manager.onStartCommand(request("LOAD", "p.dat"), 0, 1);
    manager.onStartCommand(request("EXPAND", "p.dat"), 0, 2);
    manager.onStartCommand(request("CANCEL", null), 0, 3);
    Host.idle();

    assertEquals("ERROR CANCELLED_LOADING;ERROR CANCELLED_EXPANDING;", sent(before));
    // Neither cancelled request changed the playlist set above, which has no items.
    assertEquals(0, Podcast31222_PlaylistManager.getCurrentPlaylist().size());
  }
}
