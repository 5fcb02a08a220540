/*
 * Reads resource ids and colours from a theme; getTextColor and toColorInt together turn a style's
 * primary text colour into a plain colour int.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeUtils {

  /** The resource id the theme gives the attribute, or 0 when it gives none. */
  public static int resolveAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    // The true argument follows references, so resourceId is the final resource rather than
    // another attribute.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /** The primary text colour of a theme style, or null when it sets none. */
  public static ColorStateList getTextColor(Context context, int themeResId) {
    TypedArray a = context.obtainStyledAttributes(themeResId,
      new int[] {android.R.attr.textColorPrimary});
    ColorStateList colors = a.getColorStateList(0);
    // Recycled once the colour list has been read out of the array.
    a.recycle();
    return colors;
  }

  /** The default colour of the list; white without one. */
  public static int toColorInt(ColorStateList colors) {
    return colors != null ? colors.getDefaultColor() : 0xffffffff;
  }
}
