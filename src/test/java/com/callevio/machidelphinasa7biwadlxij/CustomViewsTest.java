/*
 * Checks custom views hosted in a plain Robolectric Activity: the nested scrolling of
 * NestedScrollWebView against a recording parent, the fade and saved state of SlidingPanel, the
 * tint of TintableImageView, MaxTextureSizeLinearLayout capturing texture limits into
 * MaxTextureSize, and the Glide decode format. Views are built from Robolectric attribute sets, so
 * XML attributes such as animationDuration and tint are supplied without layout files.
 */
package com.callevio.machidelphinasa7biwadlxij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A nested-scrolling parent that takes 10 px of each pre-scroll and records what it is told. */
    static final class Parent extends FrameLayout {
        /**
         * These hold the dy values from the last onNestedScroll call and are overwritten on every
         * call.
         */
        int consumed, unconsumed;
        boolean stopped;

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepting every nested scroll makes the web view gain a parent as soon as the touch
            // goes down.
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumedOut) {
            // Takes 10 px only when dy is positive; negative drags pass through untouched.
            consumedOut[1] = dy > 0 ? 10 : 0;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumed = dyConsumed;
            unconsumed = dyUnconsumed;
        }

        @Override
        public void onStopNestedScroll(View target) {
            stopped = true;
        }
    }

    private static MotionEvent touch(int action, float y) {
        // Every event is placed at x = 10, so only y changes between events.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    @Test
    public void webViewHandsDragToParentFirstAndStopsOnUpOrCancel() {
        Parent parent = new Parent(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
        parent.addView(web);
        activity.setContentView(parent);

        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
        assertTrue(web.hasNestedScrollingParent());
        // Moving from 500 to 470 gives dy = 30. The parent takes 10 in pre-scroll, and the web
        // view reports the remaining 20 as consumed, with nothing left over.
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 470));
        assertEquals(20, parent.consumed);
        assertEquals(0, parent.unconsumed);
        web.onTouchEvent(touch(MotionEvent.ACTION_UP, 470));
        assertTrue(parent.stopped);
        assertFalse(web.hasNestedScrollingParent());

        // dragging down at the top: nothing consumed here, all of it left over
        parent.stopped = false;
        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 470));
        // Moving from 470 to 500 gives dy = -30. The parent takes none of it, and with the content
        // already at the top, all -30 comes back as unconsumed.
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500));
        assertEquals(0, parent.consumed);
        assertEquals(-30, parent.unconsumed);
        web.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 500));
        assertTrue(parent.stopped);
    }

    @Test
    public void slidingPanelFadesForItsDurationToGoneAndRestoresVisibility() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "120").build());
        activity.setContentView(panel);
        panel.fade();
        Animation fade = panel.getAnimation();
        assertEquals(120, fade.getDuration());
        // The first call starts the animation clock at 1000 ms. A second call at 1121 ms is past
        // the 120 ms duration, so the animation ends and the panel turns GONE.
        fade.getTransformation(1000, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1121, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());

        // The saved state is round-tripped through a Parcel, so the visibility has to survive
        // being written and read back.
        Parcel parcel = Parcel.obtain();
        panel.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.onRestoreInstanceState(SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        assertEquals(View.GONE, restored.getVisibility());

        restored.fade();
        // A panel built without the attribute falls back to a 300 ms fade.
        assertEquals(300, restored.getAnimation().getDuration());
    }

    @Test
    public void tintableImageViewTintsFromXmlFollowsStateAndClears() {
        // #FFFF0000 is opaque red, which equals Color.RED.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#FFFF0000").build());
        assertEquals(Color.RED, ((PorterDuffColorFilter) view.getColorFilter()).getColor());

        // The pressed state maps to green, and the empty state set matches every other state, so
        // the unpressed view shows blue.
        view.setTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.GREEN, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        assertEquals(Color.BLUE, ((PorterDuffColorFilter) view.getColorFilter()).getColor());
        view.setPressed(true);
        assertEquals(Color.GREEN, ((PorterDuffColorFilter) view.getColorFilter()).getColor());

        // A null tint removes the color filter completely.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void maxTextureSizeIsTakenFromTheFirstHardwareDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
        // Seeding both limits with 7 shows whether a draw changes them.
        MaxTextureSize.maxBitmapWidth = MaxTextureSize.maxBitmapHeight = 7;
        // A Canvas backed by a bitmap is not hardware accelerated, so the limits stay at 7, yet
        // the layout still stops drawing.
        layout.onDraw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(7, MaxTextureSize.maxBitmapWidth);
        assertTrue(layout.willNotDraw());

        // This canvas claims hardware acceleration with 4096 x 2048 limits, and both values are
        // copied.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.maxBitmapWidth);
        assertEquals(2048, MaxTextureSize.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideTakesGlideConfigurationFromTheManifest() throws Exception {
        // Reads Glide's private decodeFormat field from the instance returned by Glide.get.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(activity)));
    }
}
