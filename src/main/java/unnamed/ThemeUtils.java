package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * The player controls' colours, taken from the style a theme attribute (the toolbar theme)
 * names.
 */
public final class ThemeUtils {

    /** How much of the background the accent takes in. */
    private static final float ACCENT_BACKGROUND_SHARE = 0.3f;

    private ThemeUtils() {
    }

    /** The resource the context's theme gives attr, such as a style; 0 when the theme has none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * android:colorBackground of the context's theme with the style themeRes laid over it, as a
     * toolbar theme overlay applies.
     */
    public static int getBackgroundColor(Context context, int themeRes) {
        Context themed = new ContextThemeWrapper(context, themeRes);
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever stands out more against color (taken as opaque). */
    public static int getContrastColor(int color) {
        int background = ColorUtils.setAlphaComponent(color, 255);
        return ColorUtils.calculateContrast(Color.WHITE, background)
                >= ColorUtils.calculateContrast(Color.BLACK, background) ? Color.WHITE : Color.BLACK;
    }

    /** color blended a little towards backgroundColor: a quieter shade of it on that background. */
    public static int getAccentColor(int backgroundColor, int color) {
        return ColorUtils.blendARGB(color, backgroundColor, ACCENT_BACKGROUND_SHARE);
    }
}
