package com.prirovio.KumpulanShalawatCengZamZam;

/**
 * Attribute sets of the app's own views, read with Context.obtainStyledAttributes.
 */
public final class Styleables
{
	public static final class Styleable
	{
		/** Index 0: insetForeground, the drawable drawn over the window insets. */
		public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
	}
}
