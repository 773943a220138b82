/*
 * Builds a ColorStateList from selector XML. createColorStateList skips to the first start tag,
 * then parseColorStateList reads each direct item child. For each item it resolves the color and
 * alpha through the theme or the resources and turns all other attributes into a state spec.
 * Colors and specs are gathered in parallel growing arrays, then trimmed to size.
 */
package app.colorlist;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import com.dravelin.feacapan.R;

import app.attrs.StyleableAttrs;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ColorStateListInflater {

    public static ColorStateList parseColorStateList(final Resources r, final XmlPullParser parser,
                                                     final AttributeSet attrs, final Resources.Theme theme) throws XmlPullParserException, IOException {

        // Depth of the selector's direct children; only items at exactly this depth are read.
        final int innerDepth = parser.getDepth() + 1;
        int type;
        int depthMinusInnerDepth;

        // Working arrays, grown as needed.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;

        final String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }

        // The loop ends at the end of the document or at an end tag shallower than the children,
        // which is the selector's own closing tag.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (((depthMinusInnerDepth = (parser.getDepth() - innerDepth)) >= 0)
                        || type != XmlPullParser.END_TAG)) {

            // Skips text, end tags, nested elements and any direct child not named item.
            if ((type != XmlPullParser.START_TAG) || (depthMinusInnerDepth > 0) || (!parser.getName().equals("item"))) {
                continue;
            }

            TypedArray a;
            // Without a theme, theme attribute references are not resolved.
            if (theme == null) {
                a = r.obtainAttributes(attrs, StyleableAttrs.COLOR_ITEM);
            } else {
                a = theme.obtainStyledAttributes(attrs, StyleableAttrs.COLOR_ITEM, 0, 0);
            }

            // Index 0 is the item's color; an item without one becomes magenta.
            final int baseColor = a.getColor(0, Color.MAGENTA);
            float alphaMod = 1.0f;
            // Alpha comes from index 1, else index 2, else stays 1.0 (unchanged).
            if (a.hasValue(1)) {
                alphaMod = a.getFloat(1, 1.0f);
            } else if (a.hasValue(2)) {
                alphaMod = a.getFloat(2, 1.0f);
            }

            final int numAttrs = attrs.getAttributeCount();
            int[] stateSpec = new int[numAttrs];
            int j = 0;
            // Each attribute other than a color or alpha adds a state: its resource id when the
            // value is true, the negated id when it is false. For example, state_pressed="false"
            // adds minus the pressed id.
            for (int i = 0; i < numAttrs; ++i) {
                final int stateResId = attrs.getAttributeNameResource(i);
                if ((stateResId != android.R.attr.color) && (stateResId != android.R.attr.alpha)
                        && (stateResId != R.attr.alpha)) {
                    stateSpec[j++] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
                }
            }
            // Cuts the spec down to the j entries actually filled.
            stateSpec = StateSet.trimStateSet(stateSpec, j);
            a.recycle();

            // Apply alpha modulation.
            final int baseAlpha = Color.alpha(baseColor);
            // Example: base 0x80FF0000 has alpha 128; with alphaMod 0.5 this gives 64, so the
            // color becomes 0x40FF0000.
            final int alpha = Math.round(alphaMod * baseAlpha);
            final int color = (baseColor & 0xFFFFFF) | (alpha << 24);

            // The arrays start at 20 slots. The twenty-first item doubles them to 40, copying the
            // filled entries.
            if (listSize + 1 > colorList.length) {
                // Grow both arrays at the same time.
                int[] oldColorList = colorList;
                int[][] oldStateSpecList = stateSpecList;
                int newArrayLen = (listSize <= 4) ? 8 : (listSize * 2);
                colorList = new int[newArrayLen];
                stateSpecList = new int[newArrayLen][];
                System.arraycopy(oldColorList, 0, colorList, 0, listSize);
                System.arraycopy(oldStateSpecList, 0, stateSpecList, 0, listSize);
            }

            colorList[listSize] = color;
            stateSpecList[listSize] = stateSpec;
            ++listSize;

        }

        // Copies exactly listSize entries; a selector with no items yields an empty list.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);

        return new android.content.res.ColorStateList(stateSpecs, colors);
    }


    /**
     * Create a ColorStateList from an XML document, given a set of {@link Resources}.
     */
    public static ColorStateList createColorStateList(Resources r, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        int type;
        // The attribute view follows the parser, so it describes whichever tag the parser is
        // currently on.
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        // Skips the prolog and any text up to the root element.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return parseColorStateList(r, parser, attrs, theme);
    }

}
