/*
 * Stand-in for Glide's GlideBuilder under its short name: only the decode format a module sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

  /** The format images are decoded in. */
  public DecodeFormat g;
}
