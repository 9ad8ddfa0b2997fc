/*
 * Glide module that asks Glide to decode images as 32-bit ARGB_8888 and registers no extra
 * components.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
   @Override
   public final void applyOptions(Context context, GlideBuilder builder) {
       // Decoding prefers full 8-bit alpha and colour channels over the smaller default format.
       builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
   }

   @Override
   public final void registerComponents(Context context, Glide glide) {
   }
}
