/*
 * Sorts link URIs by scheme and turns them into readable, shortened text for messages; every
 * scheme check ignores case.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.net.Uri;

/**
 * Sorts the links of a page, and words them for messages.
 */
public class UriHelper {

  /** The scheme of links to the app's own screens, e.g. andromo://Podcast31222. */
  private static final String APP_SCHEME = "andromo";

  /** Longest text {@link #shorten(String)} leaves whole. */
  private static final int SHORT_LENGTH = 40;

  /** True for a link to one of the app's own screens. */
  public static boolean isAppUri(Uri uri) {
    // A link with no scheme, such as a relative one, gives false, since equalsIgnoreCase(null) is
    // false.
    return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
  }

  /** The link as a reader sees it, with escapes such as %20 decoded. */
  public static String describe(Uri uri) {
    return Uri.decode(uri.toString());
  }

  /** Cuts a text longer than SHORT_LENGTH characters, ending it with "...". */
  public static String shorten(String text) {
    if (text.length() <= SHORT_LENGTH) {
      return text;
    }
    // Keeps 37 characters and adds "...", so any cut text is exactly 40 long; a 41-character text
    // becomes 37 + 3.
    return text.substring(0, SHORT_LENGTH - 3) + "...";
  }

  /** True for links the WebView loads itself: web pages, files and inline content. */
  public static boolean opensInWebView(Uri uri) {
    String scheme = uri.getScheme();
    // A link with no scheme is never opened in the WebView.
    return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
      || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("about")
      || scheme.equalsIgnoreCase("data"));
  }
}
