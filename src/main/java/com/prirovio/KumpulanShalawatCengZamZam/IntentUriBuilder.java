/*
 * Reshapes a link so another app's intent filter will match it. build applies the steps whose flag
 * bits are set: text edits first, then parsing, then URI-level changes. convert maps video-scheme
 * links to their web page form.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.net.Uri;

/**
 * Rewrites a link from a page into the form another app's intent filter expects. Each flag bit
 * asks for one step.
 */
public class IntentUriBuilder {

  /** Removes white space at both ends of the link. */
  private static final int TRIM = 0x01;
  /** Writes an opaque link "scheme:rest" in hierarchical form "scheme://rest". */
  private static final int HIERARCHICAL = 0x02;
  /** Lower-cases the scheme, as intent filters match it case-sensitively. */
  public static final int LOWER_SCHEME = 0x08;
  /** Removes white space (also written %20) inside the link; for links without free text. */
  public static final int NO_SPACES = 0x10;
  /** Drops the #fragment. */
  public static final int NO_FRAGMENT = 0x20;

  /** Steps for every link handed to another app. */
  public static final int BASE_FLAGS = TRIM;
  /** Steps for store links, which stores match as market://details?id=... */
  public static final int MARKET_FLAGS = BASE_FLAGS | HIERARCHICAL;

  /** The scheme of video links, e.g. vnd.youtube:VIDEO_ID. */
  private static final String VIDEO_SCHEME = "vnd.youtube";

  /** Applies the steps the {@code flags} bits ask for to {@code uri}. */
  public static Uri build(Uri uri, int flags) {
    String str = uri.toString();
    // Text steps run on the raw string before parsing, in the order trim, remove spaces, drop
    // fragment.
    if ((flags & TRIM) != 0) {
      str = str.trim();
    }
    if ((flags & NO_SPACES) != 0) {
      // Both real white space and its escape are removed: "a%20b c" becomes "abc".
      str = str.replaceAll("\\s|%20", "");
    }
    if ((flags & NO_FRAGMENT) != 0 && str.indexOf('#') >= 0) {
      str = str.substring(0, str.indexOf('#'));
    }
    Uri result = Uri.parse(str);
    if ((flags & HIERARCHICAL) != 0 && result.isOpaque()) {
      result = Uri.parse(str.replaceFirst(":", "://"));
    }
    if ((flags & LOWER_SCHEME) != 0) {
      result = result.normalizeScheme();
    }
    return result;
  }

  /**
   * Turns a video link into its web page, which the video app and any browser open, e.g.
   * vnd.youtube:abc becomes https://www.youtube.com/watch?v=abc. Other links come back unchanged.
   */
  public static Uri convert(Uri uri) {
    // A link without a scheme has a null scheme here, which fails the comparison, so it comes back
    // unchanged.
    if (!VIDEO_SCHEME.equalsIgnoreCase(uri.getScheme())) {
      return uri;
    }
    // The encoded form keeps any escapes in the id as they are in the final URL.
    String id = uri.getEncodedSchemeSpecificPart();
    if (id.startsWith("//")) {
      id = id.substring(2);
    }
    // Query parameters are dropped: "abc?t=10" yields the id "abc".
    int end = id.indexOf('?');
    if (end >= 0) {
      id = id.substring(0, end);
    }
    return Uri.parse("https://www.youtube.com/watch?v=" + id);
  }
}
