/*
 * Stand-in for the support library's MenuItemCompat under its short member names: a menu item's
 * spinner, shown as the item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.prirovio.KumpulanShalawatCengZamZam.R;

public class MenuItemCompat {

  /** Stops the spinner: the item shows its icon or title again. */
  public static void a(MenuItem item) {
    item.setActionView(null);
  }

  /** Starts the spinner in place of the item. */
  public static void b(MenuItem item) {
    item.setActionView(R.layout.refresh_progress);
  }
}
