package com.beldaria.hm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours and resources read from the current theme, and the colours the player derives from
 * them.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the colour that the theme attribute {@code attr} holds, or 0 when the theme does
     * not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * Returns the resource id (a style, a drawable, ...) that the theme attribute {@code attr}
     * names, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }

    /**
     * Returns black for a light colour and white for a dark one, so that text or icons drawn in
     * it show on that colour.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Returns the colorPrimary that the theme {@code themeResId} sets, or 0 when it sets none.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * Returns the colour of an icon at rest on the primary colour: the primary's contrast colour,
     * made half transparent when the accent is that same colour, so an icon in the accent colour
     * still stands out.
     */
    public static int getIconColor(int primary, int accent) {
        int contrast = getContrastColor(primary);
        if ((accent & 0xFFFFFF) == (contrast & 0xFFFFFF)) {
            return (contrast & 0xFFFFFF) | 0x80000000;
        }
        return contrast;
    }
}
