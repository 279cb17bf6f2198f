package net.mivorio.dev260045.app795559;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme, for the playback controls. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style id the context's theme gives the attribute, 0 when the theme does not set it. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with the style applied on top of its theme. */
    static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The tint for controls drawn in the colour: the colour itself. */
    static int getTintColor(Context themed, int color) {
        return color;
    }
}
