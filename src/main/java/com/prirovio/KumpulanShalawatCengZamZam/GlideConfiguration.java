package com.prirovio.KumpulanShalawatCengZamZam;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 builder) {
    // Decodes images as ARGB_8888, using 4 bytes per pixel for full colour and alpha.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
