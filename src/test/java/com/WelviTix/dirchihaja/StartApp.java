/*
 * Runs as a test but asserts nothing. It binds AudioCacheService before building the activity and
 * waits until the playlist has rows and the artwork has a drawable. It then prints every non-empty
 * text in the window, depth-first, and renders the decor view into a bitmap the size of the
 * window.
 */
package com.WelviTix.dirchihaja;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the host: creates the launcher activity and makes it visible,
 * runs the services it starts and hands bound services their binder (ServiceHost), then prints the
 * texts on screen and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        host.bind(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(Audioplayer_1588440898_b867db52ce.class)
                .setup().visible().get();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.playlist);
        ImageView artwork = (ImageView) activity.findViewById(R.id.artwork);
        // Without this wait the screenshot could show an empty list and no artwork.
        host.runUntil(() -> list.getChildCount() > 0 && artwork.getDrawable() != null);

        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap rejects a zero width or height, so this relies on visible() having laid the
        // window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it fails if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
