/*
 * Stand-in for the support library's ViewCompat under its short name.
 */
package android.support.v4.view;

import android.view.View;

public class r {

  /** Has the view drawn again on the next animation frame, e.g. with insets it has just stored. */
  public static void c(View view) {
    view.postInvalidateOnAnimation();
  }
}
