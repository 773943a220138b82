/*
 * Robolectric tests for the tips overlay. One opens it with a "loc" extra and renders its root
 * view into a bitmap. It checks that the area around the given point is see-through while the rest
 * is dimmed, then taps the overlay closed. The other opens it without the extra and closes it with
 * Back.
 */
package com.dravelin.fpcam.inds.capfplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import widget.TipsCircleView;

/**
 * NATIVE graphics mode makes draw() write real pixels, which the alpha checks below read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TipsActivityTest {

    private static TipsActivity open(int[] loc) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipsActivity.class);
        // A null loc leaves the extra out, as the Back test needs.
        if (loc != null) intent.putExtra("loc", loc);
        return Robolectric.buildActivity(TipsActivity.class, intent).setup().get();
    }

    @Test
    public void overlayShowsCircleAtLocAndClosesOnTap() {
        TipsActivity activity = open(new int[] {100, 150, 40});
        assertTrue(activity.rootView.getChildAt(0) instanceof TipsCircleView);
        // a translucent window: the circle shows the screen beneath
        assertTrue(activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        Bitmap shot = Bitmap.createBitmap(activity.rootView.getWidth(), activity.rootView.getHeight(), Bitmap.Config.ARGB_8888);
        activity.rootView.draw(new Canvas(shot));
        // The centre (100, 150) and a point 30 px to its right must be fully clear, while the
        // corner (5, 5) and a point 60 px to the right must stay mostly opaque.
        assertEquals(0, Color.alpha(shot.getPixel(100, 150)));
        assertEquals(0, Color.alpha(shot.getPixel(100 + 30, 150)));
        assertTrue(Color.alpha(shot.getPixel(5, 5)) > 0x80);
        assertTrue(Color.alpha(shot.getPixel(100 + 60, 150)) > 0x80);

        activity.rootView.performClick();
        // Idling runs whatever the click posted before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesOverlayWithoutLoc() {
        TipsActivity activity = open(null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
