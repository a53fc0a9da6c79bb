/*
 * Opens the mail composer with an ACTION_SENDTO mailto intent, giving the address both in the URI
 * and as EXTRA_EMAIL.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class EmailIntentHelper {

    private EmailIntentHelper() {
    }

    /** Opens the mail composer addressed to address, with the subject and text filled in. */
    public static void startEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A context that is not an activity has no task to start into, so the intent needs the
        // new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
