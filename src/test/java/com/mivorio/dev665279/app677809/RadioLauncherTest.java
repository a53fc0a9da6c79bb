/*
 * Builds RadioLauncher through its whole lifecycle and checks two kinds of entry: the first, which
 * shows a screen's title and starts that screen, and the one after the last screen class, which
 * writes the feedback email. entry scrolls a row into view and returns its view; RadioScreenTest
 * uses it to open every screen the same way.
 */
package com.mivorio.dev665279.app677809;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioLauncherTest {

    /** The launcher's entry at the position, scrolled into view. */
    static TextView entry(RadioLauncher launcher, int position) {
        RecyclerView screens = launcher.findViewById(R.id.screens);
        // RecyclerView binds only rows near the visible window, so the list is scrolled and the
        // looper idled for layout; otherwise findViewHolderForAdapterPosition can return null.
        screens.scrollToPosition(position);
        Host.idle();
        return (TextView) screens.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsScreensByTitleAndOpensTheOneTapped() {
        RadioLauncher launcher = Robolectric.buildActivity(RadioLauncher.class).setup().get();
        TextView first = entry(launcher, 0);
        assertEquals(launcher.getString(R.string.Radio190657_activity_title), first.getText().toString());

        first.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev665279.app677809.Radio190657", started.getComponent().getClassName());
    }

    @Test
    public void lastEntryWritesTheFeedbackEmail() {
        RadioLauncher launcher = Robolectric.buildActivity(RadioLauncher.class).setup().get();
        // The position is the number of screen classes: with n classes the screens fill positions
        // 0 to n-1 and the feedback entry sits at n.
        TextView feedback = entry(launcher, launcher.getResources().getStringArray(R.array.radio_screen_classes).length);
        assertEquals(launcher.getString(R.string.Email24664_title), feedback.getText().toString());

        feedback.performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        String address = launcher.getString(R.string.Email24664_address);
        // SENDTO with a mailto URI whose scheme-specific part is the address; the same address is
        // repeated in EXTRA_EMAIL.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        assertEquals(address, intent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{address}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(launcher.getString(R.string.Email24664_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(launcher.getString(R.string.Email24664_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
