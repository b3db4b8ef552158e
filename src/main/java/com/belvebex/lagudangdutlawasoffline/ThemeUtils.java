package com.belvebex.lagudangdutlawasoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from theme attributes.
 */
public class ThemeUtils {

    /**
     * The color the context's theme gives attr, or 0 if the theme has none.
     */
    public static int getColorFromAttr(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource id the context's theme gives attr, or 0 if the theme has none.
     */
    public static int getResourceIdFromAttr(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colors of the theme themeResId applied over the context's theme.
     */
    public static Swatch getSwatch(Context context, int themeResId) {
        final Context themed = new ContextThemeWrapper(context, themeResId);
        return new Swatch(getColorFromAttr(themed, android.R.attr.textColorPrimary));
    }

    public static int getTitleTextColor(Swatch swatch) {
        return swatch.titleTextColor;
    }

    /**
     * color at 50 % alpha.
     */
    public static int getMutedColor(Swatch swatch, int color) {
        return (color & 0x00FFFFFF) | 0x80000000;
    }

    /**
     * Colors taken from one theme.
     */
    public static final class Swatch {
        final int titleTextColor;

        private Swatch(int titleTextColor) {
            this.titleTextColor = titleTextColor;
        }
    }
}
