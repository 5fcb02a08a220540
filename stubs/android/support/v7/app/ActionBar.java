/*
 * Stand-in for the support library's ActionBar: each member hands on to
 * the framework's android.app.ActionBar.
 */
package android.support.v7.app;

public class ActionBar {
  private final android.app.ActionBar bar;

  ActionBar(android.app.ActionBar bar) {
    this.bar = bar;
  }

  /** Shows the bar. */
  public void show() {
    bar.show();
  }

  /** Whether the title shows. */
  public void setDisplayShowTitleEnabled(boolean showTitle) {
    bar.setDisplayShowTitleEnabled(showTitle);
  }

  /** Whether the logo stands in for the icon. */
  public void setDisplayUseLogoEnabled(boolean useLogo) {
    bar.setDisplayUseLogoEnabled(useLogo);
  }

  /** Whether Home shows as Up. */
  public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
    bar.setDisplayHomeAsUpEnabled(homeAsUp);
  }

  /** Whether Home can be pressed. */
  public void setHomeButtonEnabled(boolean enabled) {
    bar.setHomeButtonEnabled(enabled);
  }

  /** Sets the title from a string resource. */
  public void setTitle(int titleResId) {
    bar.setTitle(titleResId);
  }
}
