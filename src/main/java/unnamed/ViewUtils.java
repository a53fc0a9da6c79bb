package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static void postInvalidateOnAnimation(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
