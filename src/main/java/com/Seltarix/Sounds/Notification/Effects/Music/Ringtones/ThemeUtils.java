package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and resources from the current theme and from theme overlays.
 */
public final class ThemeUtils {
    /**
     * The attributes obtainThemeAttributes reads, in ascending order as obtainStyledAttributes
     * needs them; the getters below read them by their position here.
     */
    private static final int[] TEXT_COLOR_ATTRS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * @return The color the theme gives the attribute (a color value or a color resource), or 0
     * when the theme has none.
     */
    public static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * @return The resource id the theme's attribute refers to (such as a theme overlay style), or
     * 0 when the theme has none.
     */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return (value.type == TypedValue.TYPE_REFERENCE) ? value.data : 0;
    }

    /**
     * @return The text colors (primary, secondary) of the given theme, for getTextColor and
     * getSecondaryTextColor.
     */
    public static TypedArray obtainThemeAttributes(final Context context, final int themeResId) {
        return context.obtainStyledAttributes(themeResId, TEXT_COLOR_ATTRS);
    }

    /**
     * @return The primary text color, or black when the theme sets none.
     */
    public static int getTextColor(final TypedArray attributes) {
        return attributes.getColor(0, Color.BLACK);
    }

    /**
     * @return The secondary text color, or defaultColor when the theme sets none.
     */
    public static int getSecondaryTextColor(final TypedArray attributes, final int defaultColor) {
        return attributes.getColor(1, defaultColor);
    }
}
