/*
 * Stand-in for the support library's Preference, wrapping a framework
 * android.preference.Preference.
 */
package android.support.v7.preference;

public class Preference {
  final android.preference.Preference preference;

  Preference(android.preference.Preference preference) {
    this.preference = preference;
  }

  /** Wraps a framework preference as the stand-in of its kind; null stays null. */
  static Preference wrap(android.preference.Preference preference) {
    if (preference instanceof android.preference.ListPreference) {
      return new ListPreference((android.preference.ListPreference) preference);
    }
    // A new wrapper each call; the library returns the same object.
    return preference != null ? new Preference(preference) : null;
  }

  /** Sets the summary. */
  public void setSummary(CharSequence summary) {
    preference.setSummary(summary);
  }
}
