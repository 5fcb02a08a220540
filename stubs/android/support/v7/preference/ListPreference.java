/*
 * Stand-in for the support library's ListPreference, wrapping the framework's
 * android.preference.ListPreference: a tap offers the entries in a dialog and stores
 * the chosen entry's value.
 */
package android.support.v7.preference;

public class ListPreference extends Preference {

  ListPreference(android.preference.ListPreference preference) {
    super(preference);
  }

  /** The entry of the current value. */
  public CharSequence getEntry() {
    return ((android.preference.ListPreference) preference).getEntry();
  }
}
