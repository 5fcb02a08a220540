package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Email26776Test {

  @Test
  public void launcherOpensComposer() {
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
    launcher.getListView().performItemClick(null, Arrays.asList(classes).indexOf("Email26776"), 0);
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, intent.getAction());
    assertEquals("mailto", intent.getScheme());
    assertEquals("contact@example.com", intent.getData().getSchemeSpecificPart());
    assertEquals("Feedback", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hello,", intent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
