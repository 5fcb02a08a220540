/*
 * Checks the preference screen for the default play mode. Its one list entry shows the stored mode
 * as its summary and starts out as Stream. Choosing an item in the dialog stores the new mode,
 * which getDefaultPlayMode then reads. The summary also reflects a mode stored before the screen
 * opens. Up finishes the screen.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private static ListView list(PodcastPreferences activity) {
    ListView list = (ListView) activity.getFragmentManager()
        .findFragmentById(R.id.podcast_pref_content).getView();
    // The list is measured and laid out by hand so that its child views exist and getChildAt(0)
    // returns the entry row.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    return list;
  }

  private static String summary(ListView list) {
    // The summary is read from the first row, the only entry this screen has.
    return ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString();
  }

  @Test
  public void choosingModeStoresItAndShowsItAsSummary() {
    PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    assertEquals(app.getString(R.string.options_menu_preferences), activity.getActionBar().getTitle());
    ListView list = list(activity);
    assertEquals(1, list.getCount());
    assertEquals(app.getString(R.string.audio_context_menu_stream), summary(list));
    // With nothing stored, the default mode is STREAM.
    assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));

    list.performItemClick(list.getChildAt(0), 0, 0);
    // Each main looper idle lets the dialog open and then lets the choice be saved before the next
    // step.
    ShadowLooper.idleMainLooper();
    // Item 1 of the dialog is DOWNLOAD_AND_PLAY, as the next assertion shows.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    ShadowLooper.idleMainLooper();

    assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(app));
    // The list is laid out again so that the summary is read from the rebuilt row.
    assertEquals(app.getString(R.string.audio_context_menu_download_and_play), summary(list(activity)));
  }

  @Test
  public void summaryShowsStoredModeOnResume() {
    // The value is written under the key the screen reads, before the screen is built, so the
    // summary has to come from storage.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
    PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    assertEquals(app.getString(R.string.audio_context_menu_download_and_play), summary(list(activity)));
  }

  @Test
  public void upFinishesScreen() {
    PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }
}
