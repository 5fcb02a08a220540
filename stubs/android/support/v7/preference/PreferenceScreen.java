/*
 * Stand-in for the support library's PreferenceScreen, wrapping the framework's
 * android.preference.PreferenceScreen.
 */
package android.support.v7.preference;

public class PreferenceScreen extends Preference {
  final android.preference.PreferenceScreen screen;

  PreferenceScreen(android.preference.PreferenceScreen screen) {
    super(screen);
    this.screen = screen;
  }

  /** Finds a preference by key. */
  public Preference findPreference(CharSequence key) {
    return wrap(screen.findPreference(key));
  }

  /** Detaches the screen: its preferences are removed, each preparing for removal. */
  public void onDetached() {
    // Empties the screen, which the library's onDetached does not do.
    screen.removeAll();
  }
}
