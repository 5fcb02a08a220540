package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;
import android.content.res.Resources;

/**
 * {@code Email26776} runs into an email composer, with predefined fields.
 * @see ExternalIntents#composeEmail(Context, String, String, String)
 */
public class Email26776 {

  /**
   * Opens the default email composer on the Android device, with predefined address, subject, and
   * body texts, which are pulled from the <code>strings.xml</code> resource file.
   * @param context a {@code Context} invoking the composer.
   * @see ExternalIntents#composeEmail(Context, String, String, String)
   */
  public void runIntent(Context context) {
    // Strings come from the application context's resources, while the caller's context is still
    // the one passed on to launch the composer.
    Resources res = context.getApplicationContext().getResources();
    String address = res.getString(R.string.Email26776_address);
    String subject = res.getString(R.string.Email26776_subject);
    String text = res.getString(R.string.Email26776_text);
    ExternalIntents.composeEmail(context, address, subject, text);
  }

}
