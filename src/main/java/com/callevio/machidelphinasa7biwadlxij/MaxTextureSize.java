package com.callevio.machidelphinasa7biwadlxij;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout records
 * it; 0 until then.
 */
public final class MaxTextureSize {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
