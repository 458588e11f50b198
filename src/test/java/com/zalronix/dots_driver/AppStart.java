/*
 * Runs LauncherActivity only to learn which activity it starts, then builds that activity from the
 * very same intent so its extras are kept. NATIVE graphics mode makes drawing produce real pixels.
 */
package com.zalronix.dots_driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalronix.dots_driver.activities.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start (not one of the tests): starts the backend stand-in, launches LauncherActivity
 * under Robolectric, the host, and writes a PNG of the screen that it opens to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends JobTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // A launcher that starts nothing leaves next null, and the following line then throws
        // NullPointerException.
        Intent next = shadowOf(Robolectric.setupActivity(LauncherActivity.class)).getNextStartedActivity();
        Class<Activity> screenClass = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        // visible() attaches the window so the decor view gets a laid-out size. Idling the main
        // looper afterwards runs the work the screen posted.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory. The target folder must already exist, or
        // FileOutputStream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screenClass.getName() + ", picture: " + file.getAbsolutePath());
    }
}
