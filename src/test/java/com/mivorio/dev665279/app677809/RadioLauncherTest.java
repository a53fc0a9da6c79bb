package com.mivorio.dev665279.app677809;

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

    @Test
    public void listsScreensByTitleAndOpensTheOneTapped() {
        RadioLauncher launcher = Robolectric.buildActivity(RadioLauncher.class).setup().get();
        RecyclerView screens = launcher.findViewById(R.id.screens);
        TextView first = (TextView) screens.getChildAt(0);
        assertEquals(launcher.getString(R.string.Radio190657_activity_title), first.getText().toString());

        first.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev665279.app677809.Radio190657", started.getComponent().getClassName());
    }
}
