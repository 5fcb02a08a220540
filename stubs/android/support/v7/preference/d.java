/*
 * Stand-in for the support library's PreferenceManager under its short name, handing on to the
 * framework's android.preference.PreferenceManager.
 */
package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.KumpulanShalawatCengZamZam.R;

public class d {
  private final android.preference.PreferenceManager manager;

  /** The current screen. */
  public PreferenceScreen c;

  d(Activity activity) {
    manager = new android.preference.PreferenceManager(activity, 100);
  }

  /** The default shared preferences, where preferences persist their values. */
  public static SharedPreferences a(Context context) {
    return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
  }

  /** Builds the app's preference screen from res/xml/podcast_preferences, into root if given. */
  public PreferenceScreen a(Context context, PreferenceScreen root) {
    android.preference.PreferenceScreen screen = manager.inflateFromResource(context,
        R.xml.podcast_preferences, root != null ? root.screen : null);
    return root != null ? root : new PreferenceScreen(screen);
  }
}
