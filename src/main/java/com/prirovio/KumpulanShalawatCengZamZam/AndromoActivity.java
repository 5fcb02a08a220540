/*
 * Template for every screen: onCreate calls the subclass's setContentView, then installs the
 * toolbar, then enables Up, so the subclass hooks answer before their views are used. onStart and
 * onStop only log, through Log and ActivityUtils. Pressing Up builds the parent's Intent from
 * getParentClassNamesArray and isDetailActivity, brings that screen to the top with CLEAR_TOP and
 * SINGLE_TOP, and finishes this one. ParentChecker answers a separate question: whether the Up
 * arrow belongs in a given navigation style.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, sets R.id.toolbar as the action bar,
 * shows Up when the parent screen can be reached, and takes Up back to that parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  private static final String TAG = "AndromoActivity";

  /** Colour value meaning "no swatch": the theme's colours stay. */
  protected static final int NO_SWATCH = 0xffffffff;

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /** True when the subclass colours the window itself, so no default swatch is handed to it. */
  protected abstract boolean getHandleCustomWindowColor();

  /** Class names (without package) of the screens this one may belong to. */
  public abstract String[] getParentClassNamesArray();

  /** A detail screen goes Up to its parent screen; any other goes Up to the launcher. */
  protected abstract boolean isDetailActivity();

  /**
   * True when Up is shown; onCreate asks it once, after the action bar has been set.
   */
  protected abstract boolean isParentReachable();

  /**
   * When false, the layout's toolbar is not made the action bar, and getSupportActionBar gives the
   * theme's bar, if any.
   */
  protected abstract boolean isToolbarEnabled();

  /** Sets the subclass's layout. */
  protected abstract void setContentView();

  /**
   * Called from onCreate with NO_SWATCH for both colours unless getHandleCustomWindowColor is
   * true. The default does nothing, so a subclass overrides it to apply colours.
   */
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
  }

  protected void setToolbarTitle(int titleResId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleResId);
    }
    // Sets the Activity title too, so the window title matches even when there is no action bar.
    setTitle(titleResId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before findViewById(R.id.toolbar), which can only find the toolbar once the layout
    // is set.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    // Read after setSupportActionBar so that Up is enabled on the toolbar's bar rather than on one
    // the toolbar replaced.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isParentReachable()) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }
    if (!getHandleCustomWindowColor()) {
      onToolbarSwatchReady(NO_SWATCH, NO_SWATCH);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
  }

  @Override
  protected void onStop() {
    super.onStop();
    ActivityUtils.onActivityStopped(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Delegates with showMenu true. A subclass overrides the three-argument form, and its return
    // value decides whether the menu appears.
    return onCreateOptionsMenu(getMenuInflater(), menu, true);
  }

  /** The subclass has inflated its items; {@code showMenu} is whether the menu is shown. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
    return showMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Intent intent = getParentIntent();
      if (intent != null) {
        // CLEAR_TOP finishes the screens above an existing parent and SINGLE_TOP reuses that
        // parent instance, so Up does not grow the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }
      // This screen finishes even when no parent intent could be built, so Up always leaves it.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * A detail screen's parent is the listed class whose name begins its own, as Podcast31222 begins
   * Podcast31222_Episode; every other screen's parent is the launcher.
   */
  private Intent getParentIntent() {
    if (isDetailActivity()) {
      String name = getClass().getSimpleName();
      for (String parent : getParentClassNamesArray()) {
        // Appending "_" prevents a false match: Podcast3 does not claim Podcast31222_Episode,
        // since that name does not begin with Podcast3_.
        if (name.startsWith(parent + "_")) {
          // The parent is addressed by class name inside this app's package, so a listed name must
          // be the simple name of an activity in that package.
          return new Intent().setClassName(this, getPackageName() + "." + parent);
        }
      }
    }
    // Can be null when the package has no launcher activity; onOptionsItemSelected then only
    // finishes.
    return getPackageManager().getLaunchIntentForPackage(getPackageName());
  }

  /** Tells whether a screen can go Up to a parent in the given navigation style. */
  public static class ParentChecker {

    /** In the "material" style every screen but the launcher offers Up. */
    public boolean checkParent(Activity activity, String style) {
      Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
      // Compares the launcher component's class name with this activity's full class name. A
      // missing launcher intent or component counts as not the launcher.
      boolean isLauncher = launcher != null && launcher.getComponent() != null
        && launcher.getComponent().getClassName().equals(activity.getClass().getName());
      // Any style other than "material", including null, gives false.
      return "material".equals(style) && !isLauncher;
    }
  }
}
