/*
 * Keeps one ServiceController per service class in live. Both run and service go through
 * controller, which creates an instance once and reuses it after that. run hands each recorded
 * intent over with a rising start id. reap drops any service that stopped itself, and reset clears
 * everything between tests.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part under Robolectric, where Context.startService only records the intent:
 * hands each recorded intent to its service, keeping one live instance per service class as the
 * system does, and destroys an instance once it has stopped itself.
 */
final class Host {

  private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
  /**
   * Only ever increases and is not zeroed by reset.
   */
  private static int startId;

  private Host() {
  }

  /** Runs every started service, and what they start in turn, until the app is idle. */
  static void run() {
    Application app = RuntimeEnvironment.getApplication();
    // Idles first, so work already queued, which may start services, is done.
    idle();
    Intent intent;
    // Services started while an intent is handled are recorded too, and the same loop picks them
    // up.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      controller(intent).startCommand(0, ++startId);
      idle();
      // A service that stopped itself is destroyed, so its next intent creates a fresh instance.
      reap();
    }
  }

  /** The live instance of a service, created on first use. */
  @SuppressWarnings("unchecked")
  static <T extends Service> T service(Class<T> cls) {
    // Goes through controller, so a test and run share the same instance.
    return (T) controller(new Intent(RuntimeEnvironment.getApplication(), cls)).get();
  }

  /**
   * Lets bindService(new Intent(action, null, context, cls), ...) connect to the live instance of
   * the service, as the system would.
   */
  static void bindable(Class<? extends Service> cls, String action) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(action, null, app, cls);
    // onBind is called once here, and every later matching bind gets that binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, intent.getComponent(), service(cls).onBind(intent));
  }

  /** Destroys every live service, as when the process ends. */
  static void reset() {
    for (ServiceController<? extends Service> c : live.values()) {
      c.destroy();
    }
    live.clear();
  }

  static void idle() {
    // Three rounds let work that one looper posts to another also run.
    for (int i = 0; i < 3; i++) {
      for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
  }

  private static ServiceController<? extends Service> controller(Intent intent) {
    try {
      Class<?> cls = Class.forName(intent.getComponent().getClassName());
      ServiceController<? extends Service> c = live.get(cls);
      if (c == null) {
        // create() runs onCreate once; for later intents only the intent is swapped before
        // startCommand.
        c = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
        live.put(cls, c);
      } else {
        c.withIntent(intent);
      }
      return c;
    } catch (ClassNotFoundException e) {
      // A component class that cannot be found fails the test.
      throw new AssertionError(e);
    }
  }

  private static void reap() {
    live.values().removeIf(c -> {
      if (shadowOf(c.get()).isStoppedBySelf()) {
        c.destroy();
        return true;
      }
      return false;
    });
  }
}
