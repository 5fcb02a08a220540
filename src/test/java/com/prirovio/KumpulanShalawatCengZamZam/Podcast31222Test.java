/*
 * Checks the podcast list screen over two starts. The first start has no playlist file, so the
 * manager expands the playlist from resources and saves it. The second start loads that saved
 * file, and the status shows this. Tapping an episode then opens the episode screen on that track.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Podcast31222Test {

  @After
  public void tearDown() {
    Host.reset();
  }

  /** Starts the screen in a new process (no current playlist) and lets the manager answer. */
  private static ListView start(ActivityController<Podcast31222> screen) {
    // A null current playlist makes the screen ask the manager for one, as after a fresh process
    // start.
    Podcast31222_PlaylistManager.setCurrentPlaylist(null);
    screen.setup();
    // The manager runs only when Host.run is called, so the list is filled after this call and not
    // after setup.
    Host.run();
    ListView list = (ListView) screen.get().findViewById(R.id.episode_list);
    assertEquals(2, list.getCount());
    assertEquals("Episode 1", list.getItemAtPosition(0));
    return list;
  }

  @Test
  public void expandsAndSavesOnFirstStartLoadsTheFileOnTheNextAndOpensAnEpisode() {
    ActivityController<Podcast31222> first = Robolectric.buildActivity(Podcast31222.class);
    start(first);
    // SAVED after the first start shows that the playlist was expanded and written; FRESH after
    // the second shows that the same file was read back.
    assertEquals(PlaylistStatus.SAVED, Podcast31222_PlaylistManager.getStatus(first.get()));
    first.destroy();

    ActivityController<Podcast31222> second = Robolectric.buildActivity(Podcast31222.class);
    ListView list = start(second);
    assertEquals(PlaylistStatus.FRESH, Podcast31222_PlaylistManager.getStatus(second.get()));

    list.performItemClick(null, 1, 1);
    Intent episode = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222_Episode", episode.getComponent().getClassName());
    // The tapped position is passed on as TRACK_INDEX; the default of -1 would show that the extra
    // was missing.
    assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
  }
}
