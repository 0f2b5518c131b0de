/*
 * Launches MainActivity and idles its looper so posted image work completes. It then checks the
 * gallery screen by pixel: every swiper child and gallery item must show its wall colour, and the
 * files under files/images must be written and then reused. The navigation test moves the swiper
 * by buttons, thumbnail selection and synthetic swipes. It then draws the whole window to a bitmap
 * to check both the current screen and the scroll offset. The wallpaper test swaps in a
 * WallpaperManager shadow that copies the bitmap, and the last two tests call CoreMethods directly
 * at fixed screen sizes.
 */
package com.dordefen.narutolwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.shadows.ShadowToast;

/** The gallery screen's jobs, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class GalleryScreenTest {
    /** The solid colours of res/drawable/wall1..wall5. */
    static final int[] WALLS = {
        Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 70, 200), Color.rgb(230, 200, 40), Color.rgb(150, 50, 170)
    };

    private MainActivity activity;
    private HorizontalSwiper swiper;
    private Gallery gallery;

    /**
     * setup() takes the activity through create, start and resume. Idling then runs its posted
     * work before the views are read. A second call builds a fresh activity over the same files.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        swiper = (HorizontalSwiper) activity.findViewById(R.id.swiper_image);
        gallery = (Gallery) activity.findViewById(R.id.gallery_images);
    }

    /** Asserts that the bitmap's centre has the colour, within what RGB_565 and JPEG change. */
    static void assertColour(int expected, Bitmap bitmap) {
        // Samples only the centre pixel, so the edges of a bitmap may differ.
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        String message = String.format("expected #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF);
        // Each channel may be off by up to 15. RGB_565 alone can shift a channel by up to 7 and
        // JPEG adds its own rounding.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    private static Bitmap bitmapOf(View imageView) {
        // Throws ClassCastException unless the view is an ImageView holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    private void swipe(float fromX, float toX, long millis) {
        long down = SystemClock.uptimeMillis();
        swiper.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        // Four moves at quarter steps, spaced evenly over millis, give the velocity tracker a
        // steady speed. For example, 250 to 50 over 400 ms is 500 px/s leftward.
        for (int step = 1; step <= 4; step++) {
            float x = fromX + (toX - fromX) * step / 4;
            swiper.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * step / 4, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        swiper.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, toX, 100, 0));
        // A second is far longer than the Scroller's settle, so the swiper is at rest afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Asserts the current screen, and that a draw a second later shows its picture. */
    private void assertShows(int screen) {
        assertEquals(screen, swiper.getCurrentScreen());
        // Lets any settle still running finish before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The offset must equal screen × width exactly, so that only that page is in view.
        assertEquals(screen * swiper.getWidth(), swiper.getScrollX());
        // Takes the swiper-sized area at the window's top-left, whose centre must show this
        // screen's wall.
        assertColour(WALLS[screen], Bitmap.createBitmap(shot, 0, 0, swiper.getWidth(), swiper.getHeight()));
    }

    /** Keeps a copy of the wallpaper that the app sets, since the app then recycles it. */
    @Implements(WallpaperManager.class)
    public static class WallpaperCopy extends ShadowWallpaperManager {
        /**
         * Static so the test can read it after the app's call; it holds the last bitmap set in any
         * test that uses this shadow.
         */
        static Bitmap wallpaper;

        @Implementation(minSdk = 24)
        @Override
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            // The copy is ARGB_8888 and immutable, so later changes to the app's bitmap cannot
            // reach it.
            wallpaper = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            return super.setBitmap(bitmap, visibleCropHint, allowBackup, which);
        }
    }

    @Test
    public void showsThePicturesAndReusesTheirCachedCrops() throws Exception {
        start();
        // Each preview is the swiper's size less this border on every side.
        int border = activity.getResources().getDimensionPixelSize(R.dimen.gallery_image_border);
        File images = new File(activity.getFilesDir(), "images");
        assertEquals(5, swiper.getChildCount());
        assertEquals(5, gallery.getCount());
        for (int i = 0; i < 5; i++) {
            Bitmap preview = bitmapOf(swiper.getChildAt(i));
            // With a 320 px swiper and a 10 px border, for example, the preview would be 300 px
            // wide.
            assertEquals(swiper.getWidth() - 2 * border, preview.getWidth());
            assertEquals(swiper.getHeight() - 2 * border, preview.getHeight());
            assertColour(WALLS[i], preview);
            assertColour(WALLS[i], (Bitmap) gallery.getItemAtPosition(i));
            // Both the thumbnail and the portrait crop are written for every picture, numbered
            // from 1.
            assertTrue(new File(images, "gallery" + (i + 1)).length() > 0);
            assertTrue(new File(images, "preview_port" + (i + 1)).length() > 0);
        }

        // The next start takes the crop from its file: one painted white shows white.
        File cached = new File(images, "preview_port1");
        // Decoded and copied as mutable so it can be erased at the cached file's own size.
        Bitmap white = BitmapFactory.decodeFile(cached.getPath()).copy(Bitmap.Config.RGB_565, true);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(cached)) {
            white.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        start();
        // White at child 0 shows that the file was read rather than the crop rebuilt, and child 1
        // keeps its wall colour.
        assertColour(Color.WHITE, bitmapOf(swiper.getChildAt(0)));
        assertColour(WALLS[1], bitmapOf(swiper.getChildAt(1)));
    }

    @Test
    public void buttonsThumbnailsAndSwipesMoveOnePicture() {
        start();
        View back = activity.findViewById(R.id.button_back);
        View forward = activity.findViewById(R.id.button_forward);

        // Back on the first screen stays there.
        back.performClick();
        assertShows(0);
        forward.performClick();
        assertShows(1);
        // Five forwards from screen 1 stop at the last screen, 4.
        for (int i = 0; i < 5; i++) forward.performClick();
        assertShows(4);
        back.performClick();
        assertShows(3);

        // Choosing a thumbnail moves the swiper once the posted work runs.
        gallery.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(1);

        // 200 px is past half the width here, while 500 px/s is below the fling threshold, so
        // distance alone decides.
        swipe(250, 50, 400);   // dragged past half the screen
        assertShows(2);
        // 60 px in 50 ms is 1200 px/s to the right, past the 600 threshold, so it goes back a
        // screen though it moved far less than half.
        swipe(100, 160, 50);   // a short fling to the right
        assertShows(1);
        // 40 px over 2 s is 20 px/s and short of half a screen, so the swiper settles on screen 1
        // again.
        swipe(100, 60, 2000);  // a short, slow drag springs back
        assertShows(1);
    }

    @Test
    @Config(shadows = WallpaperCopy.class)
    public void setWallpaperSetsTheShownPictureAtWallpaperSize() throws Exception {
        start();
        activity.findViewById(R.id.button_forward).performClick();
        View set = activity.findViewById(R.id.button_set_wallpaper);
        set.performClick();
        // Clicked before the first job ends, so exactly one toast must appear.
        set.performClick();  // ignored while the first one runs

        // Polls up to 500 times, about five seconds, sleeping for the background work and idling
        // the looper to run what it posts.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Set as new wallpaper!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        Bitmap wallpaper = WallpaperCopy.wallpaper;
        // Twice the 320 px width wide and 470 high. The centre must show picture 2, the one moved
        // to.
        assertEquals(2 * 320, wallpaper.getWidth());
        assertEquals(470, wallpaper.getHeight());
        assertColour(WALLS[1], wallpaper);
    }

    @Test
    public void liveWallpaperButtonClosesTheAppAndOpensTheChooser() {
        start();
        activity.findViewById(R.id.button_live_wallpaper).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cropKeepsTheCentreAtTheScreenSize() {
        // Built without an activity, with the screen size set by hand.
        CoreMethods core = new CoreMethods(RuntimeEnvironment.getApplication(), true);
        core.setScreenWidth(40);
        core.setScreenHeight(30);
        // A wide and a tall source, each blue in its middle third and red at both ends.
        for (boolean wide : new boolean[] {true, false}) {
            Bitmap source = Bitmap.createBitmap(wide ? 300 : 100, wide ? 100 : 300, Bitmap.Config.ARGB_8888);
            source.eraseColor(Color.RED);
            Canvas canvas = new Canvas(source);
            // Clips to the middle third of the long side: x 100..200 when wide, y 100..200 when
            // tall.
            canvas.clipRect(wide ? 100 : 0, wide ? 0 : 100, wide ? 200 : 100, wide ? 100 : 200);
            canvas.drawColor(Color.BLUE);

            // Wide 300×100 into 40:30 keeps height 100 and width 133, taken from about x 83 to
            // 216, where red shows at 83..99. Tall 100×300 keeps width 100 and height 75, taken
            // from about y 112 to 187, inside the blue band.
            Bitmap crop = core.cropImageFromCenter(source);
            assertEquals(40, crop.getWidth());
            assertEquals(30, crop.getHeight());
            // Wide: the full height and the middle 133 px of width, so red at the left edge. Tall:
            // the full width and the middle 75 px of height, all blue.
            assertEquals(wide ? Color.RED : Color.BLUE, crop.getPixel(0, 15));
            // The top and bottom centre pixels fall in the blue band for both sources.
            assertEquals(Color.BLUE, crop.getPixel(20, 0));
            assertEquals(Color.BLUE, crop.getPixel(20, 29));
        }
    }

    @Test
    public void aCachedCropMadeForAnotherSizeIsRebuilt() {
        CoreMethods core = new CoreMethods(RuntimeEnvironment.getApplication(), true);
        core.setScreenWidth(50);
        core.setScreenHeight(80);
        // The first call builds the 50×80 crop and saves it.
        assertEquals(50, core.getCachedImage(RuntimeEnvironment.getApplication(), "wall3", "crop").getWidth());

        core.setScreenWidth(60);
        core.setScreenHeight(40);
        // Same name, new size: the saved 50-wide crop no longer matches, so a 60×40 one is made
        // from wall3.
        Bitmap rebuilt = core.getCachedImage(RuntimeEnvironment.getApplication(), "wall3", "crop");
        assertEquals(60, rebuilt.getWidth());
        assertColour(WALLS[2], rebuilt);
        // Reading the file back shows that the rebuilt crop was also saved, not only returned.
        Bitmap file = core.getImageFromApplication("crop");
        assertEquals(60, file.getWidth());
        assertEquals(40, file.getHeight());
    }
}
