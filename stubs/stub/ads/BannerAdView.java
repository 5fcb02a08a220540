/*
 * Stand-in for an ad network's banner: the ad network is not part of this app, so the banner is
 * one small view labelled as an ad.
 */
package stub.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAdView extends TextView {

  public BannerAdView(Context context, CharSequence label) {
    super(context);
    setText(label);
    setGravity(Gravity.CENTER);
    setBackgroundColor(0xFFE0E0E0);
    setTextColor(0xFF424242);
  }
}
