/*
 * Stand-in for the support library's PreferenceManager, handing on to the framework's
 * android.preference.PreferenceManager.
 */
package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
  private final android.preference.PreferenceManager manager;

  /** The current screen. */
  public PreferenceScreen preferenceScreen;

  PreferenceManager(Activity activity) {
    manager = new android.preference.PreferenceManager(activity, 100);
  }

  /** The default shared preferences, where preferences persist their values. */
  public static SharedPreferences getDefaultSharedPreferences(Context context) {
    return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
  }

  /** Builds a preference screen from the XML resource, into root if given. */
  public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
    android.preference.PreferenceScreen screen = manager.inflateFromResource(context, resId,
        root != null ? root.screen : null);
    return root != null ? root : new PreferenceScreen(screen);
  }
}
