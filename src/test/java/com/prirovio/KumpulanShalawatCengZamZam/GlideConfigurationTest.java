package com.prirovio.KumpulanShalawatCengZamZam;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

  /** Does Glide's part: applies every module the manifest names to the builder. */
  @Test
  public void manifestModulePrefersArgb8888() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Bundle meta = app.getPackageManager()
        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
    f_2 builder = new f_2();
    for (String key : meta.keySet()) {
      if ("GlideModule".equals(meta.getString(key))) {
        ((com.bumptech.glide.d.a) Class.forName(key).getDeclaredConstructor().newInstance()).a(builder);
      }
    }
    assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
  }
}
