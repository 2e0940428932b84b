/*
 * Runs as a JUnit test only to show the main screen: it prints the title, the visible push buttons
 * and each top-level preference, then renders the window to a file.
 */
package com.cydevex.pixelpulse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric (README: not part of the normal test run). It does
 * the host's part: installs the manifest's InitializationProvider, as Android does at app start,
 * and answers the Play billing bind with the billing stand-in. Then it launches MainActivity,
 * prints what the screen shows and writes target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        // setup() takes the activity through create, start and resume; idle then runs the
        // main-looper work those steps posted, so the screen is settled before it is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        System.out.println("== " + activity.getTitle());
        for (View view : Host.views(activity.getWindow().getDecorView())) {
            // Switches and checkboxes also extend Button, so CompoundButton is excluded; isShown
            // drops views that are hidden themselves or sit inside a hidden parent.
            if (view instanceof Button && !(view instanceof CompoundButton) && view.isShown()) {
                System.out.println("button: " + ((Button) view).getText());
            }
        }
        PreferenceScreen screen = Host.preferences(activity);
        // Only direct children of the screen are listed; preferences nested inside a category are
        // not visited.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            System.out.println("preference: " + preference.getTitle() + (preference.isEnabled() ? "" : " (disabled)"));
        }

        View root = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setup; with NATIVE graphics mode, draw fills
        // the bitmap with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist;
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-activity.png");
    }
}
