package com.mivorio.dev665279.app677809;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import radio.RadioStandIn;

/**
 * Starts the program in its host, Robolectric, the way a user does: the launcher screen, and with
 * -Dscreen="title" the screen of that title, opened from the launcher with the radio stand-in
 * beside it and its services run as the system would (Host). Prints the titles each shows and writes a screenshot to target/screenshots/. Not a
 * test: the default test run leaves it out; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        RadioLauncher launcher = Robolectric.buildActivity(RadioLauncher.class).setup().get();
        show(launcher, "launcher");
        String screen = System.getProperty("screen");
        if (screen == null) {
            return;
        }
        RadioStandIn radio = new RadioStandIn(RadioStandIn.DEFAULT_PORT);
        radio.start();
        // The host's player plays nothing itself: each source it is given counts as a minute long,
        // so a screen that starts playing on opening shows its track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        try {
            // The launcher's list scrolls: each entry is brought into view in turn.
            int entries = ((RecyclerView) launcher.findViewById(R.id.screens)).getAdapter().getItemCount();
            for (int position = 0; position < entries; position++) {
                TextView title = RadioLauncherTest.entry(launcher, position);
                if (screen.contentEquals(title.getText())) {
                    title.performClick();
                    Intent intent = shadowOf(launcher).getNextStartedActivity();
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity opened = Robolectric.buildActivity(type, intent).setup().get();
                    host.runStartedServices();
                    show(opened, screen);
                    return;
                }
            }
            System.out.println("No screen titled " + screen);
        } finally {
            radio.stop();
        }
    }

    private static List<TextView> show(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + name);
        for (TextView text : texts) {
            System.out.println(text.getText());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name.replaceAll("[^A-Za-z0-9]+", "_") + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        return texts;
    }

    private static void collectTexts(View view, List<TextView> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
