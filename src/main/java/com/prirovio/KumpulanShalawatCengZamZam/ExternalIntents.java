/*
 * Sends email, web links and in-app links to the activity that takes them. The email path catches
 * a missing handler and shows a toast. The URL path lets the exception reach the caller. The
 * app-link path checks first and returns false.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands links and messages over to other apps, or to the app's own screens.
 */
public class ExternalIntents {

  /**
   * Opens an email composer addressed to {@code address}, with the subject and body filled in.
   * Shows a toast when no email app is installed.
   */
  public static void composeEmail(Context context, String address, String subject, String text) {
    // SENDTO with a mailto URI is offered only to email apps. fromParts escapes the address rather
    // than parsing it as a URI.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Opens {@code url} in the app that views it, e.g. the browser.
   * @throws ActivityNotFoundException when no app takes it.
   */
  public static void openUrl(Context context, String url) {
    // No catch here: the caller must handle ActivityNotFoundException.
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /**
   * Opens the screen of this app that an app link names, e.g. andromo://Podcast31222 opens the
   * activity Podcast31222 of this package. Returns false when the package declares no such screen.
   */
  public static boolean openAppUri(Context context, Uri uri) {
    String name = uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
    if (name == null || name.equals("")) {
      return false;
    }
    // Only classes inside this app's own package can be named, whatever the link says.
    Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + name);
    // Checking the resolution first gives false instead of an ActivityNotFoundException from
    // startActivity.
    if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
      return false;
    }
    context.startActivity(intent);
    return true;
  }
}
