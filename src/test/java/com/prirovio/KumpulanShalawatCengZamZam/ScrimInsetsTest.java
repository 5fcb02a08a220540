/*
 * Checks that both scrim-insets layouts paint their insets colour over exactly the strips a status
 * bar leaves them. Before each test the simulated display gets a standard status bar through
 * reflection, and after each test it loses the bar again, so the bar never reaches other tests.
 * check draws the bare view, then attaches it to a window with a counting insets listener, runs
 * the main looper and compares the recorded rectangles.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {

  /** Records each rectangle drawn, with its colour. */
  private static final class RecordingCanvas extends Canvas {
    /**
     * One entry per drawRect call, in call order: the rectangle's short string followed by the
     * paint colour in hex, e.g. "[0,0][320,24]ffff0000". Other draw calls leave no trace.
     */
    final List<String> rects = new ArrayList<>();

    @Override
    public void drawRect(Rect r, Paint paint) {
      rects.add(r.toShortString() + Integer.toHexString(paint.getColor()));
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * insetForeground is opaque red, which is why every expected entry ends in ffff0000.
   */
  private final AttributeSet attrs =
      Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();

  private static List<String> draw(View view) {
    RecordingCanvas canvas = new RecordingCanvas();
    view.draw(canvas);
    return canvas.rects;
  }

  /**
   * Robolectric's display has no status bar unless its package-private SystemUi is given one; the
   * bar gives a window that lies under it insets of 24 pixels at the top.
   */
  private static void setStatusBar(String behavior) throws Exception {
    // Looked up by name, since a package-private class can't be named in source here.
    Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
    ReflectionHelpers.callInstanceMethod(
        ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
        "setStatusBarBehavior",
        ClassParameter.from(Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
            ReflectionHelpers.getStaticField(systemUi, behavior)));
  }

  @Before
  public void showStatusBar() throws Exception {
    setStatusBar("STANDARD_STATUS_BAR");
  }

  @After
  public void hideStatusBar() throws Exception {
    setStatusBar("NO_STATUS_BAR");
  }

  /**
   * Before insets nothing is drawn. In a window under the status bar, the insets arrive once or
   * twice while a stretch of frames runs, and the colour covers exactly the four strips.
   */
  private void check(View view) {
    assertEquals(Arrays.asList(), draw(view));
    // Counts each insets pass and hands it on to the view's own handling, which calls
    // fitSystemWindows.
    int[] passes = {0};
    view.setOnApplyWindowInsetsListener((v, insets) -> {
      passes[0]++;
      return v.onApplyWindowInsets(insets);
    });
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    // The window itself fits no inset types, so the insets reach the view instead of being taken
    // out of the window's bounds.
    params.setFitInsetsTypes(0);
    app.getSystemService(WindowManager.class).addView(view, params);
    // One task is one frame while the layout keeps asking for insets; 100 of them end either way.
    for (int task = 0; task < 100; task++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // More than two passes means the layout keeps asking for insets frame after frame.
    assertTrue("insets passes: " + passes[0], passes[0] <= 2);
    // Top, bottom, left and right strips in drawing order. Only the 24-pixel top strip has area;
    // the other three are empty because those insets are zero.
    assertEquals(Arrays.asList("[0,0][320,24]ffff0000", "[0,470][320,470]ffff0000",
        "[0,24][0,470]ffff0000", "[320,24][320,470]ffff0000"), draw(view));
  }

  @Test
  public void frameLayoutDrawsOverInsets() {
    check(new ScrimInsetsFrameLayout(app, attrs));
  }

  @Test
  public void linearLayoutDrawsOverInsets() {
    check(new ScrimInsetsLinearLayout(app, attrs));
  }
}
