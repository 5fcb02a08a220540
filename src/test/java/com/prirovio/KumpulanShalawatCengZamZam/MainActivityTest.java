/*
 * Checks the launcher screen. Its list shows three sections in a fixed order, and tapping each one
 * starts either the matching screen or, for the last section, a send-to intent.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void listsTheSectionsAndATapStartsEach() {
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = launcher.getListView();
    assertEquals(3, list.getAdapter().getCount());
    assertEquals("Pages", list.getAdapter().getItem(0));
    assertEquals("Podcast", list.getAdapter().getItem(1));
    assertEquals("Contact us", list.getAdapter().getItem(2));

    String[] started = new String[3];
    // Each tap queues one started intent, which getNextStartedActivity takes off in order, so
    // started[i] belongs to row i.
    for (int i = 0; i < 3; i++) {
      shadowOf(list).performItemClick(i);
      Intent intent = shadowOf(launcher).getNextStartedActivity();
      // An explicit intent is recorded by its short class name and an implicit one by its action
      // and data, so a single array can hold both kinds.
      started[i] = intent.getComponent() != null
          ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getData();
    }
    assertEquals(".Html82591", started[0]);
    assertEquals(".Podcast31222", started[1]);
    assertEquals(Intent.ACTION_SENDTO + " mailto:contact%40example.com", started[2]);
  }
}
