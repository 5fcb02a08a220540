/*
 * Shows HTML content in a WebView inside a toolbar activity, loading a bundled asset page named by
 * the launching intent, a saved WebView state, or a URL from resources. onCreate configures the
 * WebView and installs two clients: PermissionChromeClient answers storage quota and geolocation
 * prompts, and LinkWebViewClient sends app, tel, mailto, geo, market and vnd.youtube links to
 * other activities while tracking the last URL. Page start and finish toggle pageLoading and a
 * spinner on the refresh menu item, which may be created before or after a page starts. Pause and
 * resume are forwarded to the WebView and to cookie syncing, and a location prompt waits in
 * pendingGeoCallback until onRequestPermissionsResult or a dialog answers it.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html82591 extends AndromoActivity {

  /**
   * Set in onCreate from the layout; onKeyDown and onSaveInstanceState use it without a null
   * check, so they rely on onCreate having run first.
   */
  WebView webView;
  /**
   * Null until onCreateOptionsMenu runs; the code that starts and stops the spinner checks for
   * null, so page events before the menu exists do nothing to it.
   */
  MenuItem refreshMenuItem;
  /**
   * -1 means not yet resolved; onCreate fills it from ActivityNames only in that case.
   */
  int themeStyle = -1;

  private int savedMenuState = -1;
  /**
   * When true, handleUrl sends links that UriHelper says do not open in the WebView to an external
   * app instead of loading them.
   */
  private boolean openExternalLinks = false;
  /**
   * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it to start the
   * spinner when the menu is built in the middle of a load.
   */
  private boolean pageLoading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and every location prompt; while false,
   * each prompt is denied at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives all the zoom and viewport settings in onCreate, so they are turned on or off
   * together.
   */
  private boolean zoomEnabled = true;
  /**
   * Callback and origin of a location prompt that waits on the runtime permission request; they
   * are set together and used together when the answer arrives.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Both location permissions are requested in one call with request code 1, which
   * onRequestPermissionsResult matches.
   */
  private final static String[] locationPermissions = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Calls a public no-argument WebView method by name through reflection; a missing method, an
   * access failure or an exception thrown by the method is swallowed, and nothing happens while
   * webView is null.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        WebView.class.getMethod(name).invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  /**
   * Swaps the refresh icon for the progress layout; onPageFinished restores the icon by clearing
   * the action view.
   */
  protected final void startRefreshAnimation() {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html82591_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.checkParent(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * All settings and both clients are applied before any page is loaded, so the first page already
   * runs with JavaScript, storage and the link routing in place.
   */
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    if (themeStyle == -1) {
      themeStyle = ActivityNames.getThemeStyle(this);
    }
    setToolbarTitle(R.string.Html82591_activity_title);

    // Creates the CookieSyncManager instance that onPause, onResume and onPageFinished later fetch
    // with getInstance.
    CookieSyncManager.createInstance(this);
    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new PermissionChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new LinkWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // App-private path, e.g. "/data/data/com.prirovio.KumpulanShalawatCengZamZam/databases/".
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies are set only from Lollipop on; older devices skip
    // both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom can stay on while the on-screen zoom buttons are hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download is offered to any app that can view the URL with its MIME type; if no activity
    // accepts it, the URL goes to ExternalIntents.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public final void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);

        } catch (ActivityNotFoundException e) {
          ExternalIntents.openUrl(Html82591.this.webView.getContext(), url);
        }
      }
    });

    // Starts empty, but getStringExtra may set it to null, so the test below checks for both.
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.prirovio.KumpulanShalawatCengZamZam.NAVIGATION_PAGE");
    }
    if (navigationPage != null && !navigationPage.equals("")) {
      String url = "file:///android_asset/Html82591" + navigationPage;
      webView.loadUrl(url);
    } else if (savedState != null) {
      webView.restoreState(savedState);
    } else {
      webView.loadUrl(getString(R.string.Html82591_webview_content));
    }

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    ActivityUtils.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshMenuItem = menu.findItem(R.id.refresh);
    // Covers a page that started before the menu existed, when onPageStarted found no menu item to
    // animate.
    if (pageLoading) startRefreshAnimation();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView history first; only with no history left does the activity
    // handle the key.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh reloads and consumes the event; any other item goes to the superclass.
    switch (item.getItemId()) {
      case R.id.refresh: {
        if (webView != null) webView.reload();
        break;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView and stops cookie syncing while the activity is in the background;
    // onResume reverses both in the same order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      // Request code 1 is the location request made by PermissionChromeClient.
      case 1: { // location-based permissions
        if (pendingGeoCallback != null && pendingGeoOrigin != null) {
          // Granted only if at least one result came back and every result is PERMISSION_GRANTED;
          // an empty array counts as denied.
          boolean granted = grantResults.length > 0;
          for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
              granted = false;
              break;
            }
          }
          // The last argument false means WebView does not keep the decision, so the next prompt
          // asks again.
          pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
          // Both are cleared, so a later code-1 result with nothing pending falls through to the
          // superclass.
          pendingGeoOrigin = null;
          pendingGeoCallback = null;
          break;
        }
        // no pending location request: falls through to the default handling
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // WebView history goes into the same bundle, and onCreate restores it when no navigation page
    // is given.
    webView.saveState(state);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  /**
   * Answers the WebView's requests for web database quota and for geolocation.
   */
  private final class PermissionChromeClient extends WebChromeClient {

    @Override
    public final void onExceededDatabaseQuota(
      String url, String databaseIdentifier, long currentQuota, long estimatedSize,
      long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page estimated, e.g. an estimate of 5,000,000 bytes yields a
      // quota of 10,000,000.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(
      final String origin, final GeolocationPermissions.Callback callback) {
      // The page gets location at once only when both fine and coarse permissions are already
      // held; otherwise the prompt is stored and the user is asked.
      if (geolocationEnabled) {
        if ((ContextCompat.checkSelfPermission(Html82591.this,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
          (ContextCompat.checkSelfPermission(Html82591.this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
        } else {
          // Stored before any dialog appears, so the dialog buttons and onRequestPermissionsResult
          // can answer this prompt later.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // If either permission needs a rationale, a dialog explains first: OK leads to the
          // system request, while Cancel or dismissing the dialog denies the page.
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Html82591.this,
            Manifest.permission.ACCESS_FINE_LOCATION)) ||
            (ActivityCompat.shouldShowRequestPermissionRationale(Html82591.this,
              Manifest.permission.ACCESS_COARSE_LOCATION))) {
            String message = getString(R.string.location_permission_request);

            final DialogInterface.OnClickListener clickListener =
              new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                      pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                      break;

                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(Html82591.this,
                        locationPermissions, 1);
                      break;

                    default:
                      break;
                  }
                }
              };
            final DialogInterface.OnCancelListener cancelListener =
              new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
              };

            new android.support.v7.app.AlertDialog.Builder(Html82591.this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener)
              .create().show();
          } else {
            // No rationale is needed, so both permissions are requested directly.
            ActivityCompat.requestPermissions(Html82591.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Decides for each navigation whether the WebView loads it or another app handles it, and
   * remembers the last URL for the about:blank case.
   */
  private final class LinkWebViewClient extends WebViewClient {

    /**
     * Last URL seen or handed to another app; handleUrl falls back to it when the WebView
     * navigates to about:blank.
     */
    String lastUrl = "";

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      pageLoading = false;
      if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);
      // Cookies are flushed after every finished page.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description,
                                      String failingUrl) {
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * On API 24 and up a request object is passed; both overloads end in handleUrl.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed: returning true keeps the WebView from loading it.
      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);

      } else {
        lastUrl = url;
        return true;
      }
    }

    /**
     * Returns true when the URL was dealt with here and the WebView must not load it, false to let
     * the WebView load it; checks run in order: app URIs, tel, mailto, geo, market, vnd.youtube,
     * the external-link rule, then the special URLs.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      final String ANDROMO = "andromo";
      boolean handled = false;
      String newUrl = null;
      String scheme = uri.getScheme();
      String url = uri.toString();

      // App URIs go to ExternalIntents.openAppUri; if that fails, a toast names the URI, and the
      // WebView still does not load it.
      if (UriHelper.isAppUri(uri)) {
        if (!ExternalIntents.openAppUri(Html82591.this, uri)) {
          Toast.makeText(
            getApplicationContext(),
            getString(R.string.failed_to_open_url, UriHelper.describe(uri)),
            Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        handled = true;

      } else if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in, without placing a call.
        launchIntent(Intent.ACTION_DIAL,
          IntentUriBuilder.build(uri, IntentUriBuilder.BASE_FLAGS | IntentUriBuilder.LOWER_SCHEME
            | IntentUriBuilder.NO_SPACES | IntentUriBuilder.NO_FRAGMENT),
          R.string.dialer_not_available);
        handled = true;

      } else if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW,
          IntentUriBuilder.build(uri, IntentUriBuilder.BASE_FLAGS | IntentUriBuilder.LOWER_SCHEME
            | IntentUriBuilder.NO_FRAGMENT),
          R.string.no_email_clients_configured);
        handled = true;

      } else if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW,
          IntentUriBuilder.build(uri, IntentUriBuilder.BASE_FLAGS | IntentUriBuilder.LOWER_SCHEME
            | IntentUriBuilder.NO_FRAGMENT),
          R.string.no_app_found_to_open_map_location);
        handled = true;

      } else if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW,
          IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | IntentUriBuilder.LOWER_SCHEME
            | IntentUriBuilder.NO_SPACES | IntentUriBuilder.NO_FRAGMENT),
          R.string.no_app_found_to_open_market_link);
        handled = true;

      } else if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW,
          IntentUriBuilder.convert(uri),
          R.string.no_app_found_to_open_url);
        handled = true;

      } else if (openExternalLinks) {
        Uri intentUri = null;
        try {
          if (!UriHelper.opensInWebView(uri)) {
            intentUri = IntentUriBuilder.convert(uri);
            newUrl = intentUri.toString();
            try {
              ExternalIntents.openUrl(view.getContext(), newUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(
                getApplicationContext(),
                R.string.no_app_found_to_open_url,
                Toast.LENGTH_SHORT).show();
            }
            lastUrl = newUrl;
            handled = true;
          } else {
            lastUrl = url;
            handled = false;
          }
        } catch (Exception e) {
          if (UriHelper.opensInWebView(uri)) {
            Toast.makeText(
              getApplicationContext(),
              getString(R.string.failed_to_open_url, UriHelper.shorten(UriHelper.describe(uri))),
              Toast.LENGTH_SHORT).show();
            lastUrl = url;
          } else if (intentUri != null) {
            Toast.makeText(
              getApplicationContext(),
              getString(R.string.failed_to_open_url, UriHelper.describe(intentUri)),
              Toast.LENGTH_SHORT).show();
            lastUrl = newUrl;
          } else {
            Toast.makeText(
              getApplicationContext(),
              getString(R.string.failed_to_open_url, UriHelper.describe(uri)),
              Toast.LENGTH_SHORT).show();
            lastUrl = url;
          }
          handled = true;
        }

      } else if ("file:///android_asset/webkit/".equals(url)) {
        // The WebView's own asset directory URL is left for the WebView to load.
        handled = false;

      } else if ("about:blank".equalsIgnoreCase(url)) {
        // some times what was the last url is blank, so try to use the lastUrl
        Uri last = Uri.parse(lastUrl);
        // If the last URL's scheme is one this method deals with itself, that URL goes through
        // handleUrl again; otherwise the WebView loads lastUrl, so about:blank itself is never
        // shown.
        if (last != null) {
          scheme = last.getScheme();
          handled = (ANDROMO.equals(scheme) || "tel".equals(scheme) ||
            "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme)) ||
            "vnd.youtube".equals(scheme);
        }
        if (handled) {
          handleUrl(view, last);
        } else {
          view.loadUrl(lastUrl);
        }
        handled = true;

      } else {
        // Any other URL loads in the WebView and becomes lastUrl.
        lastUrl = url;
        handled = false;
      }

      return handled;
    }

    // handles known URI schemes by starting external activities to handle them
    private boolean launchIntent(String intentAction, Uri uri, int errorTextResId) {
      boolean handled = false;
      // Recorded before starting, so lastUrl is set even when no activity accepts the intent.
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(intentAction, uri);
        startActivity(intent);
        handled = true;
      } catch (Exception e) {
        // A resource id of 0 turns off the toast.
        if (errorTextResId != 0) {
          Toast.makeText(getApplicationContext(), errorTextResId, Toast.LENGTH_SHORT).show();
        }
      }
      return handled;
    }
  }
}
