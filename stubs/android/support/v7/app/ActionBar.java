/*
 * Stand-in for the support library's ActionBar under its short member names: each one hands on
 * to the framework's android.app.ActionBar.
 */
package android.support.v7.app;

public class ActionBar {
  private final android.app.ActionBar bar;

  ActionBar(android.app.ActionBar bar) {
    this.bar = bar;
  }

  /** Shows the bar. */
  public void a() {
    bar.show();
  }

  /** Shows the title. */
  public void b() {
    bar.setDisplayShowTitleEnabled(true);
  }

  /** Whether the logo stands in for the icon. */
  public void c(boolean useLogo) {
    bar.setDisplayUseLogoEnabled(useLogo);
  }

  /** Whether Home shows as Up. */
  public void a(boolean homeAsUp) {
    bar.setDisplayHomeAsUpEnabled(homeAsUp);
  }

  /** Whether Home can be pressed. */
  public void b(boolean enabled) {
    bar.setHomeButtonEnabled(enabled);
  }

  /** Sets the title from a string resource. */
  public void a(int titleResId) {
    bar.setTitle(titleResId);
  }
}
