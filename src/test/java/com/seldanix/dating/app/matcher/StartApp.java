/*
 * Runs under Robolectric with native graphics so the first screen is really drawn, following the
 * launcher's start request to the activity it names and saving that activity's window as a PNG.
 */
package com.seldanix.dating.app.matcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.seldanix.dating.app.matcher.activities.MainEmptyActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: launches MainEmptyActivity, starts the activity it starts and
 * draws that screen to target/screen.png. Not a test; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainEmptyActivity launcher = Robolectric.buildActivity(MainEmptyActivity.class).setup().get();
        // Robolectric records the intent the launcher passed to startActivity during setup instead
        // of starting it; if none was started this is null and the next line fails.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the recorded intent gives the activity the same extras it would get on a device,
        // and setup lays out the decor view so it has a size.
        View screen = Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView();
        // Size comes from that layout; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getSimpleName() + ": its screen is in target/screen.png");
    }
}
