/*
 * Resolves theme attributes to resource ids and colours. obtainTheme builds a copy of a context's
 * theme with a style layered on top. Each colour getter reads one attribute through a shared
 * helper that falls back to a given default.
 */
package com.mivorio.dev542547.app872069;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the screens' controls, read from the theme the toolbar uses.
 */
public final class ThemeUtils {

    private ThemeUtils() {}

    /**
     * The resource id an attribute of the context's theme refers to, or 0 when the theme does not
     * set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final value; resourceId is 0 when
        // that value does not come from a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style applied on top.
     */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // newTheme starts empty. Copying the context's theme first leaves that theme unchanged
        // while the style is applied to the copy.
        theme.setTo(context.getTheme());
        // With force true, the style's values replace ones the copied theme already sets.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme has none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour an attribute of the context's theme names, or 0 when it names none.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // A TypedArray must not be used after recycle, so the colour is read before this call.
        a.recycle();
        return color;
    }
}
