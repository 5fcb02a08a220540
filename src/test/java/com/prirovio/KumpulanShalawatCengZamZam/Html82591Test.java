/*
 * Tests the Html82591 web page screen: the page it loads, history kept across recreation, the
 * refresh spinner, back-key navigation, and how links, downloads and geolocation prompts are
 * handled. The tests drive the activity's WebView through ShadowWebView and its clients, and read
 * the activities started from ShadowApplication. link() asserts that the client took over a URL
 * and returns the next started activity, or null when none started.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html82591Test {

  private static final String START = "file:///android_asset/Html82591/index.html";
  private static final String PAGE2 = "file:///android_asset/Html82591/page2.html";
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);

  private ActivityController<Html82591> start(String page) {
    // Named by class name under the app package, the same way the app's own screens are addressed.
    Intent intent = new Intent().setClassName(app, app.getPackageName() + ".Html82591");
    // The page extra is a path added to the page folder: "/page2.html" gives PAGE2.
    if (page != null) intent.putExtra(app.getPackageName() + ".NAVIGATION_PAGE", page);
    return Robolectric.buildActivity(Html82591.class, intent).setup();
  }

  private static ShadowWebView web(Html82591 activity) {
    return shadowOf(activity.webView);
  }

  private Intent link(Html82591 activity, String url) {
    // The URL is the assertion message, so a failure names the link.
    assertTrue(url, web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url));
    return shadowApp.getNextStartedActivity();
  }

  @Test
  public void loadsStartPageOrNavigationPage() {
    assertEquals(START, web(start(null).get()).getLastLoadedUrl());
    assertEquals(PAGE2, web(start("/page2.html").get()).getLastLoadedUrl());
  }

  @Test
  public void restoresHistoryAfterRestart() {
    ActivityController<Html82591> controller = start(null);
    // Builds a two-page history by hand on the shadow.
    web(controller.get()).pushEntryToHistory(START);
    web(controller.get()).pushEntryToHistory(PAGE2);
    // Recreating saves and restores the instance state; the new WebView must be on PAGE2 with
    // START behind it.
    Html82591 restarted = controller.recreate().get();
    assertEquals(PAGE2, restarted.webView.getOriginalUrl());
    assertTrue(restarted.webView.canGoBack());
  }

  @Test
  public void refreshShowsSpinnerWhileLoading() {
    Html82591 activity = start(null).get();
    assertNotNull(activity.refreshMenuItem);
    // Refresh reloads once; the spinner is the item's action view, set on page start and cleared
    // on page finish.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    assertEquals(1, web(activity).getReloadInvocations());
    WebViewClient client = web(activity).getWebViewClient();
    client.onPageStarted(activity.webView, START, null);
    assertNotNull(activity.refreshMenuItem.getActionView());
    client.onPageFinished(activity.webView, START);
    assertNull(activity.refreshMenuItem.getActionView());
  }

  @Test
  public void backStepsThroughHistoryThenLeaves() {
    Html82591 activity = start(null).get();
    web(activity).pushEntryToHistory(START);
    web(activity).pushEntryToHistory(PAGE2);
    // The first back steps to START; the second has no history left, so the activity finishes
    // while START stays the page.
    for (int i = 0; i < 2; i++) {
      assertFalse(activity.isFinishing());
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertEquals(START, activity.webView.getOriginalUrl());
    }
    assertTrue(activity.isFinishing());
  }

  @Test
  public void linksOfEachKind() {
    Html82591 activity = start(null).get();
    // Dial numbers drop the space and the fragment: "555 0100#x" becomes "tel:5550100".
    Intent dial = link(activity, "tel:555 0100#x");
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:5550100", dial.getDataString());
    // Mail links keep their query with its escapes but lose the fragment.
    assertEquals("mailto:a@example.com?subject=Hi%20there",
      link(activity, "mailto:a@example.com?subject=Hi%20there#x").getDataString());
    Intent map = link(activity, "geo:0,0?q=Jakarta");
    assertEquals(Intent.ACTION_VIEW, map.getAction());
    assertEquals("geo:0,0?q=Jakarta", map.getDataString());
    assertEquals("market://details?id=com.example", link(activity, "market:details?id=com.example").getDataString());
    assertEquals("https://www.youtube.com/watch?v=abc", link(activity, "vnd.youtube:abc").getDataString());
    // An andromo link opens the app screen named by its host; an unknown screen opens nothing and
    // shows a toast instead.
    assertEquals(app.getPackageName() + ".Podcast31222",
      link(activity, "andromo://Podcast31222").getComponent().getClassName());
    assertNull(link(activity, "andromo://Nothing"));
    assertEquals("Failed to open andromo://Nothing", ShadowToast.getTextOfLatestToast());
    String http = "http://example.com/";
    // Web links return false, so the WebView loads them itself.
    assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, http));
    // about:blank is taken over and starts no activity, and afterwards the last loaded URL is
    // still the http link.
    assertNull(link(activity, "about:blank"));
    assertEquals(http, web(activity).getLastLoadedUrl());
    // With checkActivities on, an intent that nothing resolves is not started; with no dialer
    // registered the toast is shown.
    shadowApp.checkActivities(true);
    assertNull(link(activity, "tel:1"));
    assertEquals("No dialer is available.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadOpensByMimeTypeElseAsUrl() {
    Html82591 activity = start(null).get();
    String url = "http://example.com/a.pdf";
    // With a known MIME type the download is opened by that type.
    web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
    assertEquals("application/pdf", shadowApp.getNextStartedActivity().getType());
    ComponentName browser = new ComponentName("browser", "Browser");
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    // Only an http browser is registered and unresolved intents are refused, so an unknown type
    // falls back to viewing the URL with no type.
    shadowApp.checkActivities(true);
    web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/x-none", 1);
    Intent opened = shadowApp.getNextStartedActivity();
    assertEquals(url, opened.getDataString());
    assertNull(opened.getType());
  }

  @Test
  public void geolocationDenied() {
    Html82591 activity = start(null).get();
    boolean[] allowed = {true};
    // The callback records the answer; the test expects the prompt to be denied.
    web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
      (origin, allow, retain) -> allowed[0] = allow);
    assertFalse(allowed[0]);
  }
}
