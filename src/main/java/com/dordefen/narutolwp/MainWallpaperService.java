/*
 * Draws a live wallpaper that shows up to five cached images in turn, each sliding in from the
 * right while the previous one leaves to the left. All work runs as two Runnables posted to one
 * Handler. onSurfaceChanged raises mLoading and posts the animation task; drawFrame sees the flag
 * and posts the loading task, which fills mImages, clears the flag and posts the animation task
 * again. From then on drawFrame alternates a wait, read from the shared preferences, with a slide
 * drawn every REFRESH_TIME milliseconds, until losing the surface or engine cancels the posts and
 * recycles the images.
 */
package com.dordefen.narutolwp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class MainWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    private class WallpaperEngine extends  Engine {
        private static final String LOADING_TEXT = "Loading...";
        private static final String MEMORY_ERROR_TEXT = "Not enough memory.";
        private static final int ANIMATION_TIME = 300;
        /**
         * Delay in milliseconds between slide frames; with 15 frames per slide a slide takes about
         * 15 × 20 = 300 ms plus drawing time.
         */
        private static final int REFRESH_TIME = 20;
        private static final int NUMBER_OF_IMAGES = 5;

        private float xOffset;
        private float foreX;
        private float backX;

        /**
         * Overwritten from the preference before each wait, so a changed setting applies at the
         * next wait.
         */
        private int waitTimeInSeconds = 1; // time to wait between scrolling images
        /**
         * Index in mImages of mBackImage, the image shown or sliding in.
         */
        private int currentSlidingImage = 0;

        private boolean mLoading;
        /**
         * Stays true from the start of a wait until the slide finishes, so the first drawFrame
         * after the wait draws a slide frame.
         */
        private boolean mAnimating = false;

        private Bitmap mBackImage;
        private Bitmap mForeImage;
        private ArrayList<Bitmap> mImages;
        private SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        private Handler mHandler = new Handler();
        private CoreMethods mCore = new CoreMethods(getApplicationContext(), true);

        public WallpaperEngine() { }

        private void recycleBitmapArray(ArrayList<Bitmap> bitmapArray) {
            if (bitmapArray != null) {
                for (int i = 0; i < bitmapArray.size(); i++) {
                    bitmapArray.get(i).recycle();
                }
                bitmapArray.clear();
            }
        }

        private Runnable mLoadingTask = new Runnable() {
            public void run() {
                try {
                    loadImages();
                } catch (Exception e) { e.printStackTrace(); }
            }
        };

        /**
         * Runs on the handler's thread, so no frame is drawn until it returns; the loading message
         * is painted first for that time.
         */
        private void loadImages() throws Exception {
            drawTextOnCanvas(LOADING_TEXT);

            // create new array of bitmaps, recycling old list if needed
            recycleBitmapArray(mImages);
            System.gc();

            mImages = new ArrayList<Bitmap>();

            // load all cached bitmaps
            for (int i = 1; i <= NUMBER_OF_IMAGES; i++) {
                // Images whose cached copy comes back null are skipped, so mImages can hold fewer
                // than five, or none.
                Bitmap bImage = mCore.getCachedImage(getApplicationContext(), MainActivity.DRAWABLE_PREFIX + String.valueOf(i), "live" + String.valueOf(i));
                if (bImage != null) {
                    mImages.add(bImage);
                }
            }

            System.gc();

            // Each slide frame moves by a fifteenth of the width: on a 480-pixel screen xOffset is
            // 32, so backX goes 480, 448, ... 0 in 15 frames.
            xOffset = mCore.getScreenWidth() / 15.0F;
            mLoading = false;
            // A null back image makes the next drawFrame show the first image without sliding.
            mBackImage = null;

            if (mHandler != null) {
                mHandler.post(mAnimationTask);
            }
        }

        private void drawTextOnCanvas(Canvas canvas, String sText) {
            Paint messagePaint = new Paint();

            messagePaint.setAntiAlias(true);
            messagePaint.setTextSize(30);
            messagePaint.setColor(Color.WHITE);
            messagePaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawColor(Color.BLACK);
            canvas.drawText(sText, canvas.getWidth() / 2, canvas.getHeight() / 2, messagePaint);
        }

        private void drawTextOnCanvas(String sText) {
            SurfaceHolder holder = null;
            Canvas canvas = null;

            try {
                holder = getSurfaceHolder();
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    drawTextOnCanvas(canvas, sText);
                }
            }
            finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }

        private Runnable mAnimationTask = new Runnable() {
            public void run() {
                try {
                    drawFrame();
                } catch (Exception e) { e.printStackTrace(); }
            }
        };

        /**
         * Draws by state in priority order: a slide frame, the loading text, the memory error, or
         * the first image after a load. The finally block schedules the next step in the same
         * order, so a reload requested during a wait or slide starts only once that slide ends.
         */
        private void drawFrame() throws Exception {
            SurfaceHolder holder = null;
            Canvas canvas = null;

            try {
                holder = getSurfaceHolder();
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    if (mAnimating) {
                        drawPattern(canvas);
                    }
                    else if (mLoading) {
                        drawTextOnCanvas(canvas, LOADING_TEXT);
                    }
                    else if (mImages.size() == 0) {
                        // With no image loaded the finally block posts nothing more, so this
                        // message stays until the next surface change.
                        drawTextOnCanvas(canvas, MEMORY_ERROR_TEXT);
                    }
                    else if (mBackImage == null) {
                        // Shows image 0 at once; the finally block then queues image 1, or image 0
                        // again when only one exists, to slide in after the wait.
                        currentSlidingImage = 0;
                        mBackImage = mImages.get(0);
                        canvas.drawBitmap(mImages.get(0), 0, 0, null);
                    }
                }
            }
            finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);

                if (mAnimating) {
                    if (mHandler != null) {
                        mHandler.postDelayed(mAnimationTask, REFRESH_TIME);
                    }
                }
                else if (mLoading) {
                    if (mHandler != null) {
                        // The animation post is removed so the loading task is the only one
                        // queued; it posts the animation task again when done.
                        mHandler.removeCallbacks(mAnimationTask);
                        mHandler.post(mLoadingTask);
                    }
                }
                else if (mImages.size() > 0) {
                    // Advances with wrap-around: with three images the back index goes 1, 2, 0, 1,
                    // and the image on screen becomes the one sliding out.
                    currentSlidingImage++;
                    if (currentSlidingImage >= mImages.size())
                        currentSlidingImage = 0;

                    mForeImage = mBackImage;
                    mBackImage = mImages.get(currentSlidingImage);
                    mAnimating = true;

                    foreX = 0;
                    backX = mCore.getScreenWidth();
                    // Defaults to 5 seconds when nothing is saved; the wait is posted in
                    // milliseconds, so 30 gives 30000.
                    waitTimeInSeconds = mPrefs.getInt("waitTimeInSeconds", 5);

                    if (mHandler != null) {
                        mHandler.postDelayed(mAnimationTask, waitTimeInSeconds * 1000);
                    }
                }
            }
        }

        /**
         * Both positions move left by xOffset each frame. mForeImage is drawn at foreX (starting
         * at 0, leaving left) and mBackImage at backX (starting at screen width, coming in). Once
         * backX reaches 0, the slide ends with the new image at 0.
         */
        private void drawPattern(Canvas canvas) {
            foreX -= xOffset;
            backX -= xOffset;

            // The frame where backX reaches 0 or below draws only the new image, clamped to 0, and
            // ends the slide; at width 480 that is the 15th frame.
            if (backX > 0) {
                canvas.drawBitmap(mForeImage, (int) foreX, 0, null);
            }
            else {
                mAnimating = false;
                backX = 0;
            }

            canvas.drawBitmap(mBackImage, (int) backX, 0, null);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // this would be where you'd handle scrolling e.g. from launcher screen to adjacent/additional screens
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            // Every size change reloads the images; if a wait or slide is running, drawFrame
            // starts the reload once it ends rather than here.
            mLoading = true;
            mCore.setScreenWidth(width);
            mCore.setScreenHeight(height);
            if (mHandler == null) {
                mHandler = new Handler();
            }

            if (mAnimating == false) {
                mHandler.post(mAnimationTask);
            }
        }

        /**
         * Setting mHandler to null stops all later posts, since every post checks it. Being called
         * from both onSurfaceDestroyed and onDestroy, the second call finds a null handler and an
         * empty list. A slide or wait that it cancels is over, and onSurfaceChanged makes a new
         * handler when the surface comes back.
         */
        private void destroy() {
            if (mHandler != null) {
                if (mAnimationTask != null) {
                    mHandler.removeCallbacks(mAnimationTask);
                }
                mHandler.removeCallbacks(mLoadingTask);
                mAnimating = false;

                mHandler = null;
            }

            // Recycled only after the queued posts are removed, so no pending frame draws a
            // recycled bitmap.
            recycleBitmapArray(mImages);
            System.gc();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            destroy();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            destroy();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_UP:
                    return;
                case MotionEvent.ACTION_UP:
                    return;
                case MotionEvent.ACTION_MOVE:
                    return;
            }
        }

    }
}
