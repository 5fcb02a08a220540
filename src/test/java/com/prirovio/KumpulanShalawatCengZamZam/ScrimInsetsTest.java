package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {

  /** Records each rectangle drawn, with its colour. */
  private static final class RecordingCanvas extends Canvas {
    final List<String> rects = new ArrayList<>();

    @Override
    public void drawRect(Rect r, Paint paint) {
      rects.add(r.toShortString() + Integer.toHexString(paint.getColor()));
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final AttributeSet attrs =
      Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
  private final Rect insets = new Rect(5, 10, 15, 20);

  private static List<String> draw(View view) {
    RecordingCanvas canvas = new RecordingCanvas();
    view.draw(canvas);
    return canvas.rects;
  }

  /** Before insets nothing is drawn; after them the colour covers exactly the four strips. */
  private static void check(View view, Runnable fitInsets) {
    view.layout(0, 0, 100, 60);
    assertEquals(Arrays.asList(), draw(view));
    fitInsets.run();
    assertEquals(Arrays.asList("[0,0][100,10]ffff0000", "[0,40][100,60]ffff0000",
        "[0,10][5,40]ffff0000", "[85,10][100,40]ffff0000"), draw(view));
  }

  @Test
  public void frameLayoutDrawsOverInsets() {
    ScrimInsetsFrameLayout view = new ScrimInsetsFrameLayout(app, attrs);
    check(view, () -> view.fitSystemWindows(insets));
  }

  @Test
  public void linearLayoutDrawsOverInsets() {
    ScrimInsetsLinearLayout view = new ScrimInsetsLinearLayout(app, attrs);
    check(view, () -> view.fitSystemWindows(insets));
  }
}
