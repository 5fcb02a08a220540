/*
 * Boots the launcher activity under Robolectric and prints its title, then each item of its list
 * on its own indented line.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric is its host here. Creates the manifest's launcher activity and
 * prints what its screen shows. Not a test (surefire's default includes don't match its name):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The manifest's launcher activity. A package without one gives null and fails on the next
    // line.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> cls =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() takes the activity through creation to a resumed, visible state, so its views and
    // adapter exist before they are read.
    Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
    System.out.println(activity.getTitle());
    ListAdapter sections = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
    for (int i = 0; i < sections.getCount(); i++) {
      System.out.println("  " + sections.getItem(i));
    }
  }
}
