/*
 * Inflates a color selector resource through ColorStateListInflater under Robolectric, using the
 * app's theme. It checks the color each state set resolves to, including alpha, and checks that
 * ColorStateCompat can load a drawable resource.
 */
package app.colorlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;

import com.dravelin.feacapan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.color.ColorStateCompat;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListInflaterTest {

    @Test
    public void selectorInflatesWithStatesAndAlpha() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // The parser comes from res.getXml, so the inflater reads the compiled selector XML rather
        // than a ColorStateList the platform built.
        ColorStateList list = ColorStateListInflater.createColorStateList(
                res, res.getXml(R.color.lib_state_colors), context.getTheme());
        int enabled = android.R.attr.state_enabled;
        // ColorStateList returns the color of the first item whose states all match, and the
        // default 0 only if none matches. So these three lookups pin both the item order and the
        // alpha each item carries.
        assertEquals(0x80FF0000, list.getColorForState(new int[] {enabled, android.R.attr.state_pressed}, 0));
        assertEquals(0x4000FF00, list.getColorForState(new int[] {}, 0));
        assertEquals(0xFF0000FF, list.getColorForState(new int[] {enabled}, 0));
        assertNotNull(ColorStateCompat.getDrawable(context, R.drawable.fp_capture));
    }
}
