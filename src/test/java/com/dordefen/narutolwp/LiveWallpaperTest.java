/*
 * Tests MainWallpaperService's engine by having it draw into an in-memory bitmap. startEngine
 * gives the engine a surface whose canvas wraps the current screen bitmap, turns drawing on and
 * reports a surface size. Idling the main looper for chosen spans then runs the engine's timed
 * frames. Assertions read pixels: edge colours during and between slides, centre colours and the
 * width of the white text. They also read the cached live1..live5 files. Other tests shadow Debug
 * to fake a full native heap, and drive SettingsActivity's dialog to see how the wait time is
 * saved and used.
 */
package com.dordefen.narutolwp;

import static com.dordefen.narutolwp.GalleryScreenTest.WALLS;
import static com.dordefen.narutolwp.GalleryScreenTest.assertColour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Debug;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live wallpaper and its settings dialog. With no wallpaper host here, the test plays
 * its part: it takes the engine from the service and gives it a surface that draws into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    /**
     * Made fresh by startEngine; every helper below needs it to have run first.
     */
    private WallpaperService.Engine engine;
    /**
     * Replaced on each resize. lockCanvas reads this field every time, so frames always go to the
     * newest bitmap.
     */
    private Bitmap screen;

    private void startEngine(int width, int height) {
        engine = Robolectric.setupService(MainWallpaperService.class).onCreateEngine();
        // Sets the holder's surface field by reflection. lockCanvas wraps the screen bitmap and
        // unlockCanvasAndPost does nothing, so the drawn pixels stay in the bitmap.
        ReflectionHelpers.setField(engine.getSurfaceHolder(), "mSurface", new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) { }
        });
        // Set directly, as no wallpaper host exists here to allow drawing.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        resize(width, height);
    }

    private void resize(int width, int height) {
        // The new bitmap must exist before the size change, since the engine may draw as soon as
        // it hears of the change.
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Asserts the left and right edges' colours. */
    private void assertEdges(int left, int right) {
        int y = screen.getHeight() / 2;
        assertColour(left, Bitmap.createBitmap(screen, 0, y, 1, 1));
        assertColour(right, Bitmap.createBitmap(screen, screen.getWidth() - 1, y, 1, 1));
    }

    /** Asserts a black screen with the text in white across its middle, as wide as it is. */
    private void assertText(String text) {
        // Finds the leftmost and rightmost columns with a red channel over 128, in a band from 30
        // above to 10 below the middle.
        int first = -1, last = -1;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = screen.getHeight() / 2 - 30; y < screen.getHeight() / 2 + 10; y++) {
                if (Color.red(screen.getPixel(x, y)) > 128) {
                    if (first < 0) first = x;
                    last = x;
                }
            }
        }
        // A black corner shows the background. The span must match the text's width at size 30 to
        // within 8 px.
        assertEquals(Color.BLACK, screen.getPixel(0, 0));
        Paint paint = new Paint();
        paint.setTextSize(30);
        assertEquals(paint.measureText(text), last - first, 8);
    }

    @Test
    public void slidesThePicturesInFromTheRightAndLoops() {
        startEngine(200, 300);
        // Running only the first posted task catches the loading text before any picture is ready.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertText("Loading...");

        shadowOf(Looper.getMainLooper()).idle();
        assertColour(WALLS[0], screen);
        File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images");
        for (int i = 1; i <= 5; i++) {
            // Each cached picture is made at the screen width of 200.
            assertEquals(200, BitmapFactory.decodeFile(new File(images, "live" + i).getPath()).getWidth());
        }

        // At 4.9 s the first picture still fills both edges.
        idleFor(4900);
        assertEdges(WALLS[0], WALLS[0]);
        idleFor(200);  // the default wait of 5 seconds is over: the next one comes in from the right
        assertEdges(WALLS[0], WALLS[1]);
        // By 5.5 s the slide has finished, so it takes under half a second.
        idleFor(400);
        assertEdges(WALLS[1], WALLS[1]);
        for (int i = 2; i <= 5; i++) {
            // Each 5.4 s step is one wait plus one slide. When i is 5, i % 5 wraps to WALLS[0], so
            // picture 1 follows picture 5.
            idleFor(5400);
            assertEdges(WALLS[i % 5], WALLS[i % 5]);
        }

        resize(300, 200);  // reloads at the new size once the next slide is over
        // Within 6 s the running slide ends and the reload shows picture 1, with live1 rewritten
        // at 300 wide.
        idleFor(6000);
        assertColour(WALLS[0], screen);
        assertEquals(300, BitmapFactory.decodeFile(new File(images, "live1").getPath()).getWidth());

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());  // mid-wait; the surface then comes back
        // Back at the same size, picture 1 is drawn again within a second.
        resize(300, 200);
        idleFor(1000);
        assertColour(WALLS[0], screen);

        // After destroy, a minute of idling leaves the white fill untouched, so no timed frame
        // draws any more.
        engine.onDestroy();
        screen.eraseColor(Color.WHITE);
        idleFor(60000);
        assertEquals(Color.WHITE, screen.getPixel(100, 100));
    }

    @Test
    public void fillsAScreenOverTwiceAsWideAsThePictures() {
        startEngine(1000, 500);
        shadowOf(Looper.getMainLooper()).idle();
        // Even this wide, the centre still shows picture 1.
        assertColour(WALLS[0], screen);
    }

    /** A native heap that is full, so that no picture fits in memory. */
    @Implements(Debug.class)
    public static class FullHeap extends ShadowDebug {
        @Implementation
        protected static long getNativeHeapAllocatedSize() {
            // Reports the allocation as the whole heap limit, so there is no room for any picture.
            return Runtime.getRuntime().maxMemory();
        }
    }

    @Test
    @Config(shadows = FullHeap.class)
    public void showsNotEnoughMemoryWhenNoPictureLoads() {
        startEngine(400, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertText("Not enough memory.");
    }

    @Test
    public void settingsSaveTheWaitTimeThatTheWallpaperUsesNext() {
        // Saved before the engine starts, so its first wait is 30 seconds.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("waitTimeInSeconds", 30).commit();
        startEngine(200, 300);
        shadowOf(Looper.getMainLooper()).idle();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = (Spinner) dialog.findViewById(R.id.wait_time_spinner);
        // The dialog opens on the label of the saved value.
        assertEquals("30 seconds", spinner.getSelectedItem());
        // Item 1 is 10 seconds, per the label table in the last test.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(settings).getInt("waitTimeInSeconds", 0));

        // At 30.5 s the first change is done and picture 2 fills the screen.
        idleFor(30500);  // the wait that had begun keeps its 30 seconds
        assertEdges(WALLS[1], WALLS[1]);
        // The next wait uses the new 10 s: picture 2 is still shown 40 s in, and picture 3 is
        // shown by 41 s.
        idleFor(9500);
        assertEdges(WALLS[1], WALLS[1]);
        idleFor(1000);
        assertEdges(WALLS[2], WALLS[2]);

        // Closing dismisses the dialog and finishes the activity as well.
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void moreWallpapersOpensThePublishersSearch() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The search is started through the application, and the dialog and activity close as
        // well.
        dialog.findViewById(R.id.more_wallpapers_button).performClick();
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("market://search?q=pub:Example+Publisher", search.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void eachWaitTimeLabelIsSavedAndShownAgain() {
        String[] labels = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.wait_time_array);
        // The seconds each label position stands for, in order; the two lengths must match.
        int[] seconds = {5, 10, 15, 30, 60, 300, 600, 900};
        assertEquals(seconds.length, labels.length);
        for (int i = 0; i < labels.length; i++) {
            // Each round opens the dialog, picks item i and checks the seconds stored.
            Robolectric.buildActivity(SettingsActivity.class).setup();
            Spinner spinner = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.wait_time_spinner);
            spinner.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(seconds[i], PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getInt("waitTimeInSeconds", 0));

            // A fresh activity must preselect the same label, read back from the saved preference.
            Robolectric.buildActivity(SettingsActivity.class).setup();
            spinner = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.wait_time_spinner);
            assertEquals(labels[i], spinner.getSelectedItem());
        }
    }
}
