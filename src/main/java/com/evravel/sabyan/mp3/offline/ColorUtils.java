package com.evravel.sabyan.mp3.offline;

import android.content.Context;

/**
 * The app's theme color and its printable name.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The theme's colorPrimary as ARGB, or 0 when the theme has none.
     */
    public static int getThemeColor(Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The color written as "#RRGGBB".
     */
    public static String getColorName(Context context, int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
