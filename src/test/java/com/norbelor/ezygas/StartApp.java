/*
 * Launches the app as the device launcher would, lets SplashScreen's delay run and follows the one
 * screen it starts, if any. It then prints the visible texts of that screen's window and saves a
 * PNG of it under target. The print walk visits views depth first in child order and stops at any
 * view that is not visible.
 */
package com.norbelor.ezygas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches SplashScreen as the launcher would, follows it to the screen it
 * reaches, prints that screen's activity and visible texts and saves it as target/start.png.
 * Not a test: surefire runs it only when asked for by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Screens {

    @Test
    public void start() throws Exception {
        // The package manager's launch intent is the one the manifest declares for the launcher,
        // so the start matches a real launch.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity splash = open(SplashScreen.class, launch);
        // Three seconds of main-looper time cover the splash delay before it starts the next
        // screen.
        idleFor(3);
        Activity screen = splash;
        Intent next = shadowOf(splash).getNextStartedActivity();
        // When the splash starts nothing, for example after refusing the device, the splash itself
        // is printed and saved.
        if (next != null) {
            screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // Bitmap.createBitmap rejects zero width or height, so a window that has not been laid out
        // still gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent, so painting it white first keeps the PNG
        // readable.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, and "[null]" when it has no hint.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
