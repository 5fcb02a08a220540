/*
 * Paints a drawable over the system-window insets of a FrameLayout, as strips along its top,
 * bottom, left and right edges. The constructors read the insetForeground drawable and switch
 * drawing off. fitSystemWindows stores the insets and switches drawing back on when a drawable
 * exists, and draw then paints the four strips over the children. The drawable is registered as a
 * callback only while the view is attached to a window.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a scrim in the insets around children. Usually,
 * these insets would be 0, and thus nothing is drawn. When
 * {@link #fitSystemWindows(android.graphics.Rect)} gets called with real
 * insets, they are copied locally and cause decorations to be drawn within
 * {@link #draw(android.graphics.Canvas)}.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Drawable insetDrawable;
	private Rect insetsRect;
	private Rect scrimRect;
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		scrimRect = new Rect();
		initAttributes (context, attrs, defStyle);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super (context, attrs);
		scrimRect = new Rect();
		initAttributes (context, attrs, 0);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray a = context.obtainStyledAttributes (attrs,
			R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a != null)
		{
			insetDrawable = a.getDrawable (R.styleable.ScrimInsetsFrameLayout_insetForeground);
			a.recycle();

			// Drawing stays off until fitSystemWindows supplies insets, so draw is skipped while
			// there is nothing to paint.
			setWillNotDraw (true);
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Children are drawn first, so the scrim lands on top of them.
		super.draw (canvas);
		int width = getWidth();
		int height = getHeight();
		if (insetsRect != null && insetDrawable != null)
		{
			// Example: a 1080x1920 view with top inset 63 and bottom inset 126 gets a top strip
			// (0,0,1080,63) and a bottom strip (0,1794,1080,1920). The side strips run only from
			// 63 to 1794, so corners are not painted twice.
			int sc = canvas.save();
			// Shifting by the scroll offset pins the strips to the visible edges while content is
			// scrolled.
			canvas.translate (getScrollX(), getScrollY());

			// Top
			scrimRect.set (0, 0, width, insetsRect.top);
			insetDrawable.setBounds (scrimRect);
			insetDrawable.draw (canvas);

			// Bottom
			scrimRect.set (0, height - insetsRect.bottom, width, height);
			insetDrawable.setBounds (scrimRect);
			insetDrawable.draw (canvas);

			// Left
			scrimRect.set (0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
			insetDrawable.setBounds (scrimRect);
			insetDrawable.draw (canvas);

			// Right
			scrimRect.set (width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
			insetDrawable.setBounds (scrimRect);
			insetDrawable.draw (canvas);

			// Done
			canvas.restoreToCount (sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		insetsRect = new Rect (insets);
		// Drawing is turned on only if a drawable exists to paint.
		setWillNotDraw (insetDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation (this);

		// Returning true marks the insets as consumed, so child views do not apply them as well.
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (insetDrawable != null)
		{
			// As the drawable's callback, this view is redrawn when the drawable invalidates
			// itself.
			insetDrawable.setCallback (this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (insetDrawable != null)
		{
			// Clearing the callback on detach leaves the drawable with no reference to this view.
			insetDrawable.setCallback (null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback)
	{
		this.insetsCallback = onInsetsCallback;
	}

	public interface OnInsetsCallback
	{
	}
}
