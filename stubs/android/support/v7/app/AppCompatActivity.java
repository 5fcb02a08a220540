/*
 * Stand-in for the support library's AppCompatActivity: only the members this app calls, each
 * handed on to android.app.Activity.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

  /** The framework's fragment manager; the app's fragments are android.app.Fragment. */
  public FragmentManager getSupportFragmentManager() {
    return getFragmentManager();
  }

  public void setSupportActionBar(Toolbar toolbar) {
    setActionBar(toolbar);
  }

  /** Null while the activity has no action bar. */
  public ActionBar getSupportActionBar() {
    android.app.ActionBar bar = getActionBar();
    // A new wrapper on every call, where the library hands back one kept instance.
    return bar != null ? new ActionBar(bar) : null;
  }

  public void supportInvalidateOptionsMenu() {
    invalidateOptionsMenu();
  }
}
