package com.callevio.machidelphinasa7biwadlxij;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
   @Override
   public final void a(f_2 builder) {
       // Requests 32-bit ARGB_8888 decoding, trading extra memory for full colour quality.
       builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
   }
}
