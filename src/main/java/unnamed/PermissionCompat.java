package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public final class PermissionCompat {

    private PermissionCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
