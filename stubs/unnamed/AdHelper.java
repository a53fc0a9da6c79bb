/*
 * Stand-in for the ad SDK's content-ad loader that the screens call. There is no ad network here:
 * the ad container stays empty and hidden, and nothing is fetched.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would fill container with a content ad; with no ad to show, it hides the container. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Would reload the ad after the screen comes back; there is none to reload. */
    public static void onActivityRestart() {
    }
}
