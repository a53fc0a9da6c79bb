package unnamed;

import android.content.Context;

/**
 * The name the share text falls back on when nothing is playing: the app's label.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label, for getName. */
    public static int getDefaultSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
