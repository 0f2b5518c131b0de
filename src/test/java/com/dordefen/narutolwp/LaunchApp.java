/*
 * Runs MainActivity's full launch, lets queued main-thread work finish, draws the whole window
 * into a bitmap and writes it to a PNG. It then prints the picture's size and the swiper's and
 * gallery's counts. Nothing is asserted, so it fails only if launching, drawing or writing throws.
 */
package com.dordefen.narutolwp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone's launcher would, under Robolectric, and saves the screen to
 * target/screen.png. Not one of the tests: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        HorizontalSwiper swiper = (HorizontalSwiper) activity.findViewById(R.id.swiper_image);
        Gallery gallery = (Gallery) activity.findViewById(R.id.gallery_images);
        System.out.println("Screen saved to target/screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        // The current screen is printed counting from 1.
        System.out.println("The swiper shows picture " + (swiper.getCurrentScreen() + 1) + " of " + swiper.getChildCount()
                + "; the gallery holds " + gallery.getCount() + " pictures");
    }
}
