package app.attrs;

import com.dravelin.feacapan.R;

/**
 * Attribute sets for obtainAttributes/obtainStyledAttributes, each in ascending id order.
 */
public final class StyleableAttrs {
    /**
     * A color state list item: index 0 android:color, 1 android:alpha, 2 the app's alpha.
     */
    public static final int[] COLOR_ITEM = {android.R.attr.color, android.R.attr.alpha, R.attr.alpha};
}
