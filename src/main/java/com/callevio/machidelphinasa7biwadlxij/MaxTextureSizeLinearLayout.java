package com.callevio.machidelphinasa7biwadlxij;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This is really just a normal LinearLayout, but it subclasses it and causes MaxTextureSize values to be set.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default. Drawing is enabled so the canvas limits can be
        // read once.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // only works on API 14+
            if (canvas.isHardwareAccelerated()) {
                // Only a hardware canvas reports these limits. A software draw leaves the stored
                // values unchanged.
                MaxTextureSize.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                MaxTextureSize.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off even without hardware acceleration, so in that case the values are
        // never set.
        setWillNotDraw(true);   // stop calling onDraw()
    }
}
