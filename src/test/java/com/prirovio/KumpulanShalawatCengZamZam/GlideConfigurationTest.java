/*
 * Checks that the Glide module named in the manifest asks for ARGB_8888 decoding. ManifestParser
 * finds the modules, each applies its options to a builder, and the builder subclass records the
 * format it is given.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

  /** Does Glide's part: applies every module the manifest names to the builder. */
  @Test
  public void manifestModulePrefersArgb8888() {
    Application app = RuntimeEnvironment.getApplication();
    // A one-slot array lets the anonymous subclass store the value the test reads afterwards.
    DecodeFormat[] format = new DecodeFormat[1];
    GlideBuilder builder = new GlideBuilder(app) {
      @Override
      public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
        format[0] = decodeFormat;
        return super.setDecodeFormat(decodeFormat);
      }
    };
    for (GlideModule module : new ManifestParser(app).parse()) {
      module.applyOptions(app, builder);
    }
    // Stays null, and fails the test, when no module sets a format.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
  }
}
