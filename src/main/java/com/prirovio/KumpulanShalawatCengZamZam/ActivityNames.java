/*
 * Looks up the app's theme and section titles from the Context's application info and string-array
 * resources. Both methods keep no state and read the resources again on every call.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;

/**
 * Names of the app's sections, listed in activity_000_classes and titled in activity_000_titles.
 */
public class ActivityNames {

  /** The app's theme. */
  public static int getThemeStyle(Context context) {
    return context.getApplicationInfo().theme;
  }

  /** The title of the section at {@code index}, or "" when there is none. */
  public static String getActivityName(Context context, int index) {
    String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
    // An index outside the array, such as -1 or titles.length, yields "" rather than an exception.
    return (index >= 0 && index < titles.length) ? titles[index] : "";
  }
}
