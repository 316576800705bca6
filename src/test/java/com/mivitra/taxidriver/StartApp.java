/*
 * Launches SplashActivity against AppRun's in-process dispatch server and starts the service the
 * app asked for. It then keeps building whichever activity the app starts next, until none has
 * started for three seconds. The last screen's visible texts are printed, and its decor view is
 * drawn into a PNG under target. Robolectric runs it as one JUnit method, with native graphics so
 * that the drawing holds real pixels.
 */
package com.mivitra.taxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivitra.taxidriver.client.feature.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start (not part of the test suite): launches SplashActivity against the stand-in
 * dispatch server, follows the screens the app opens until it settles, prints the last one with
 * its visible texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (AppRun run = new AppRun()) {
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            run.startService();
            // Settling deadline: each newly started activity pushes it three seconds further, so
            // the loop ends only after a quiet spell.
            long settled = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < settled) {
                AppRun.idle();
                Intent next = shadowOf(run.app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    // Builds the started class with the very intent that started it, so its extras
                    // reach onCreate; the class name comes from the intent's component.
                    screen = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    settled = System.currentTimeMillis() + 3000;
                }
                Thread.sleep(50);
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            // createBitmap rejects a zero width or height, so a view that was never laid out still
            // gets a 1×1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        }
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Button and other TextView subclasses are printed too, since the instanceof test above
        // covers them before the group check recurses.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
