/*
 * Stand-in for Glide's GlideModule interface under its short name: only the call that sets the
 * builder's options.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

  /** Applies the module's options to the builder. */
  void a(f_2 builder);
}
