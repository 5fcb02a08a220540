/*
 * Stand-in for the support library's ContextCompat under its short name: checkSelfPermission of
 * android.content.Context.
 */
package android.support.v4.content;

import android.content.Context;

public class a_2 {

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }
}
