/*
 * Stand-in for the support library's ViewCompat.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

  /** Has the view drawn again on the next animation frame, e.g. with insets it has just stored. */
  public static void postInvalidateOnAnimation(View view) {
    view.postInvalidateOnAnimation();
  }
}
