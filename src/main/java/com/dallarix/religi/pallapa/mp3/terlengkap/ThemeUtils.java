package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme for the toolbar and the music controls.
 * Colour getters return -1 when the theme does not define the attribute.
 */
public class ThemeUtils {

    private static final float DEFAULT_DIM_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /**
     * Resource id of the theme (style) that a reference attribute such as R.attr.toolbar_theme points to; 0 if none.
     */
    public static int getThemeResId(Context context, int attr) {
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
     * A context that uses the given theme on top of the context's own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour (android:textColorPrimary) of a themed context.
     */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed with the theme's disabled alpha (android:disabledAlpha), for inactive icons.
     */
    public static int getDimColor(Context themed, int color) {
        float alpha = DEFAULT_DIM_ALPHA;
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            alpha = array.getFloat(0, DEFAULT_DIM_ALPHA);
        } finally {
            array.recycle();
        }
        int dimAlpha = Math.round(Color.alpha(color) * alpha);
        return Color.argb(dimAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour value of a theme attribute (a colour or a colour state list's default); -1 if not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, -1);
        } finally {
            array.recycle();
        }
    }
}
