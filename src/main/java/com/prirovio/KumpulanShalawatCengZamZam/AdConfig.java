/*
 * Names the ad placements that ActivityUtils.loadAd accepts; BANNER is the only one.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

public class AdConfig {

  public enum AdPlacement {
    BANNER
  }
}
