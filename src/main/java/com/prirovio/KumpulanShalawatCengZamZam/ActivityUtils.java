/*
 * Static helpers the screens call. loadAd empties a container and fills it with one labelled
 * BannerAdView, and onActivityStopped, called from AndromoActivity.onStop, writes a log line.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import stub.ads.BannerAdView;

/**
 * Ads and analytics of the screens. The ad network is not part of this app: its banner is the
 * stand-in from stubs/. Analytics only logs.
 */
public class ActivityUtils {

  private static final String TAG = "ActivityUtils";

  public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
    if (container != null) {
      // Clearing first means a second call replaces the banner instead of adding another; a null
      // container does nothing.
      container.removeAllViews();
      container.addView(new BannerAdView(activity, activity.getString(R.string.ad_label)));
    }
  }

  public static void loadContentAd(Activity activity, LinearLayout container) {
    loadAd(activity, container, AdConfig.AdPlacement.BANNER);
  }

  public static void onActivityStopped(Activity activity) {
    Log.i(TAG, "stopped " + activity.getClass().getSimpleName());
  }
}
