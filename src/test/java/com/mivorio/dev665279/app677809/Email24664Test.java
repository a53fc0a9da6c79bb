package com.mivorio.dev665279.app677809;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Email24664Test {

    @Test
    public void runIntentStartsEmailFromResources() {
        Application app = RuntimeEnvironment.getApplication();
        new Email24664().runIntent(app);

        Intent intent = shadowOf(app).getNextStartedActivity();
        String address = app.getString(R.string.Email24664_address);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        assertEquals(address, intent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{address}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.Email24664_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email24664_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
