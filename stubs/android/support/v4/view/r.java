/*
 * Stand-in for the support library's ViewCompat under its short name.
 */
package android.support.v4.view;

import android.view.View;

public class r {

  /** Asks the view to have the window insets applied again. */
  public static void c(View view) {
    view.requestApplyInsets();
  }
}
