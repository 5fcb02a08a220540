/*
 * Checks that Email26776.runIntent starts a SENDTO composer whose mailto address, subject and body
 * match the expected values.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class Email26776Test {

  @Test
  public void runIntentOpensComposer() {
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    new Email26776().runIntent(activity);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, intent.getAction());
    assertEquals("mailto", intent.getScheme());
    // The scheme-specific part is the address that follows "mailto:".
    assertEquals("contact@example.com", intent.getData().getSchemeSpecificPart());
    assertEquals("Feedback", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hello,", intent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
