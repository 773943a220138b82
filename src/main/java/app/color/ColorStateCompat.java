/*
 * Resolves a color resource to a ColorStateList, using the platform call on API 23 and later and
 * otherwise inflating XML color lists itself with the context's theme. Inflated lists are cached
 * per Context and resource id together with the Configuration they were built under, and are
 * reused only while that Configuration still equals the current one. cacheLock guards only the map
 * accesses, not inflation, so two threads that miss at once may both inflate and both store.
 */
package app.color;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;

import app.colorlist.ColorStateListInflater;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorStateCompat {
    /**
     * One TypedValue per thread, reused so that a lookup allocates nothing once its thread has
     * one.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<TypedValue>();
    /**
     * Weak keys let an entry go once its Context is otherwise unreferenced; WeakHashMap is not
     * thread-safe, so each access here is made under cacheLock.
     */
    public static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache = new WeakHashMap(0);
    public static final Object cacheLock = new Object();

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList colorStateList = null;
        ColorStateList cached = null;
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                CacheEntry entry = entries.get(resId);
                if (entry != null) {
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        cached = entry.colors;
                    } else {
                        // Any configuration change invalidates all cached items for that resource
                        entries.remove(resId);
                    }
                }
            }
        }
        if (cached != null){
            return cached;
        }
        Resources resources = context.getResources();
        TypedValue value = typedValueCache.get();
        if (value == null) {
            value = new TypedValue();
            typedValueCache.set(value);
        }
        resources.getValue(resId, value, true);
        // Plain color ints have nothing to inflate and go to the fallback at the end; any other
        // value is opened as an XML color list.
        boolean colorInt = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        if (!colorInt) {
            Resources r = context.getResources();
            XmlResourceParser parser = r.getXml(resId);
            try {
                // An exception here leaves colorStateList null, which sends the call to the
                // uncached fallback below.
                colorStateList = ColorStateListInflater.createColorStateList(r, parser, context.getTheme());
            } catch (Exception e) {
            } finally {
                parser.close();
            }
        }

        if (colorStateList != null) {
            synchronized (cacheLock) {
                SparseArray<CacheEntry> entries = colorCache.get(context);
                if (entries == null) {
                    entries = new SparseArray<>();
                    colorCache.put(context, entries);
                }
                // The stored configuration is what the check at the top compares against.
                entries.append(resId, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
                return colorStateList;
            }
        }


        // Reached for plain color ints and failed inflations, whose results are not cached.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.getColorStateList(resId)
                : context.getResources().getColorStateList(resId);

    }

    /**
     * Pairs a cached list with the Configuration that was current when it was inflated.
     */
    public static class CacheEntry {

        public final ColorStateList colors;
        public final Configuration configuration;

        public CacheEntry(ColorStateList colors, Configuration configuration) {
            this.colors = colors;
            this.configuration = configuration;
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
