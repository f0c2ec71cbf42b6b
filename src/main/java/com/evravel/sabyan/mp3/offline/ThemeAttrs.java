package com.evravel.sabyan.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme, or of a theme such as the one that R.attr.toolbar_theme
 * names.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The color that attr resolves to in context's theme, or 0 when it doesn't resolve.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /**
     * The resource id (a style, for instance) that attr refers to in context's theme, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * context with the theme themeId applied over its own.
     */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The primary text color of themed's theme; white when the theme has none.
     */
    public static int getActiveColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The secondary text color of themed's theme, or fallback when the theme has none.
     */
    public static int getInactiveColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
