package com.dordefen.narutolwp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.airpush.android.Airpush;
import com.cytevio.HLog;
import com.cytevio.CyteVio;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Entry screen: shows the wallpapers wall1..wallN in a swiper with a matching thumbnail gallery,
 * sets the current one as a static wallpaper, opens the live wallpaper chooser, and schedules the
 * repeating alarm that starts Services.
 */
public class MainActivity extends Activity {
    private ArrayList<Bitmap> mGalleryImages;
    private ArrayList<Bitmap> mPreviewImages;
    private HorizontalSwiper swprBigImage;
    private ImageButton btnBack;
    private ImageButton btnForward;
    private Gallery glrImages;
    private Button btnSetWallpaper;
    private Button btnLiveWallpaper;
    private Button btnMoreApps;
    /**
     * Makes setImages run only once. onGlobalLayout fires on every layout pass, and adding
     * ImageViews to the swiper causes more passes.
     */
    private boolean mMeasured = false;
    /**
     * True while a SetWallpaperTask runs, so repeated taps do not start a second full-size decode.
     */
    private boolean mSettingWallpaper = false;
    private Airpush airpush;
    /**
     * Drawables are named DRAWABLE_PREFIX plus 1..NUMBER_OF_IMAGES, e.g. "wall1" to "wall5", and
     * MainWallpaperService keeps its own count of 5.
     */
    public static final int NUMBER_OF_IMAGES = 5;
    public static final String DRAWABLE_PREFIX = "wall";
    PendingIntent pintent;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        HLog.enableLog(true);
        new CyteVio(this).setNotification();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        airpush =new Airpush(this);
        airpush.startPushNotification(false);

        // capture UI controls
        glrImages = (Gallery) findViewById(R.id.gallery_images);
        btnBack = (ImageButton) findViewById(R.id.button_back);
        btnForward = (ImageButton) findViewById(R.id.button_forward);
        swprBigImage = (HorizontalSwiper) findViewById(R.id.swiper_image);
        btnSetWallpaper = (Button) findViewById(R.id.button_set_wallpaper);
        btnLiveWallpaper = (Button) findViewById(R.id.button_live_wallpaper);
        btnMoreApps = (Button) findViewById(R.id.button_more_apps);

        // attach event listener to gallery
        glrImages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A gallery position and a swiper screen mean the same image, because setImages
                // adds both views in the same loop pass.
                swprBigImage.setCurrentScreen(position, true);
            }

            public void onNothingSelected(AdapterView<?> parent) { }

        });

        // attach listener to get the width and height of a
        // horizontal swiper so we can scale images accordingly
        swprBigImage.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                public void onGlobalLayout() {
                    if (mMeasured == false) {
                        mMeasured = true;
                        setImages();
                    }
                }

            });

        // attach event listener to back button
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int nPosition = swprBigImage.getCurrentScreen();
                // Stops at the first screen, index 0.
                nPosition = Math.max(0, nPosition - 1);
                swprBigImage.setCurrentScreen(nPosition, true);
            }

        });

        // attach event listener to forward button
        btnForward.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int nPosition = swprBigImage.getCurrentScreen();
                nPosition = Math.min(NUMBER_OF_IMAGES, nPosition + 1);
                swprBigImage.setCurrentScreen(nPosition, true);
            }

        });

        // attach event handler for set wallpaper button
        btnSetWallpaper.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mSettingWallpaper == false) {
                    new SetWallpaperTask().execute();
                }
            }

        });

        // attach event handler for set live wallpaper button
        btnLiveWallpaper.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // close the app
                    finish();
                // launch the live wallpaper activity
                    Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                    startActivity(intent);
            }

        });

        // attach event handler for more apps button
        btnMoreApps.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                airpush.startSmartWallAd();
            }

        });

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.HOUR, 12);

        intent = new Intent(this, Services.class);
        // Request code 0 with an equal intent gives the same PendingIntent on every launch.
        // setRepeating then replaces the earlier alarm instead of adding one, so each launch moves
        // the first run 12 hours out again.
        pintent = PendingIntent.getService(this, 0, intent, 0);

        // first run in 12 hours, then repeat every hour
        AlarmManager alarm = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time even while the device sleeps.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pintent);

    }

    // Loads the cached bitmaps and places
    // them into the appropriate holders. By doing
    // this method in the onGlobalLayout method
    // we are assured of receiving an accurate
    // width and height of the horizontal swiper.
    // We can then use these dimensions to scale
    // each bitmap to the correct size and (most
    // importantly) conserve memory.
    private void setImages() {
        mGalleryImages = new ArrayList<Bitmap>();
        mPreviewImages = new ArrayList<Bitmap>();

        // get width and height of a gallery image
        Resources res = getResources();
        int nGalleryItemBorder = res.getDimensionPixelSize(R.dimen.gallery_image_border);
        CoreMethods gallery_screen = new CoreMethods(this, true);
        // The border is taken off both sides. For example, a 100 px wide item with a 5 px border
        // leaves 90 px for the bitmap, matching the padding set on each ImageView.
        gallery_screen.setScreenWidth(res.getDimensionPixelSize(R.dimen.gallery_image_width) - nGalleryItemBorder * 2);
        gallery_screen.setScreenHeight(res.getDimensionPixelSize(R.dimen.gallery_image_height) - nGalleryItemBorder * 2);

        // get width and height of a preview image
        CoreMethods preview_screen = new CoreMethods(this, true);
        preview_screen.setScreenWidth(swprBigImage.getMeasuredWidth() - nGalleryItemBorder * 2);
        preview_screen.setScreenHeight(swprBigImage.getMeasuredHeight() - nGalleryItemBorder * 2);

        // The loop is 1-based to match the drawable names wall1..wall5.
        for (int i = 1; i <= NUMBER_OF_IMAGES; i++) {
            // file name initial
            String filename = DRAWABLE_PREFIX + String.valueOf(i);

            // determine portrait/landscape orientation
            String sOrient = "";
            // A square area counts as landscape. Orientation is part of the cache key, so portrait
            // and landscape crops are cached separately.
            if (preview_screen.getScreenWidth() < preview_screen.getScreenHeight()) {
                sOrient = "_port";
            }
            else {
                sOrient = "_land";
            }

            // load gallery bitmap from cache
            Bitmap bGallery = gallery_screen.getCachedImage(this, filename, "gallery" + String.valueOf(i));
            // load preview bitmap from cache
            Bitmap bPreview = preview_screen.getCachedImage(this, filename, "preview" + sOrient + String.valueOf(i));

            // An image is added only when both bitmaps load. A failed image shifts the later ones
            // down, so the gallery and the swiper stay the same length and index-aligned.
            if (bGallery != null && bPreview != null) {
                // store individually cropped portrait/landscape gallery images into ArrayList
                mGalleryImages.add(bGallery);
                // store individually cropped portrait/landscape preview images into ArrayList
                mPreviewImages.add(bPreview);

                // create ImageView object
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                iv.setPadding(nGalleryItemBorder, nGalleryItemBorder, nGalleryItemBorder, nGalleryItemBorder);
                iv.setBackgroundResource(R.drawable.gallery_border);
                // CENTER does no scaling, because the bitmap is already cropped to the preview
                // size.
                iv.setScaleType(ImageView.ScaleType.CENTER);

                // attach newly cropped bitmap to ImageView
                iv.setImageBitmap(bPreview);
                iv.setTag(i);

                // insert ImageView into HorizontalSwiper
                swprBigImage.addView(iv);
            }
        }

        // add images to adapter
        GalleryAdapter ga = new GalleryAdapter(this, mGalleryImages);

        // attach adapter to gallery
        glrImages.setAdapter(ga);
    }

    /**
     * Both lists always get their bitmaps in pairs, so one index walks both. The bitmaps cannot be
     * drawn after recycle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // recycle all ArrayList bitmap objects
        for (int i = 0; i < mGalleryImages.size(); i++) {
            mGalleryImages.get(i).recycle();
            mPreviewImages.get(i).recycle();
        }

        // clear all ArrayList objects
        mGalleryImages.clear();
        mPreviewImages.clear();
    }

    /**
     * Decodes the image at the current swiper screen at wallpaper size, off the UI thread, while a
     * progress dialog is shown.
     */
    class SetWallpaperTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            mSettingWallpaper = true;
            progressDialog = ProgressDialog.show(MainActivity.this, "", "Setting wallpaper...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception during decoding or setBitmap ends up as false, which shows the error
            // toast.
            Boolean bResult = true;
            Bitmap finalImage = null;
            try {
                // force garbage collection
                System.gc();

                // get the desired wallpaper dimensions
                WallpaperSize wall_screen = new WallpaperSize(MainActivity.this);
                // decode the drawable shown at the current swiper position
                CoreMethods image_data = new CoreMethods(MainActivity.this, true);
                image_data.setScreenWidth(wall_screen.getWidth());
                image_data.setScreenHeight(wall_screen.getHeight());
                // Each swiper screen's tag holds the number in its drawable's name, which stays
                // right when a failed image shifts the later screens down.
                int nDrawableId = getResources().getIdentifier(DRAWABLE_PREFIX + String.valueOf(swprBigImage.getChildAt(swprBigImage.getCurrentScreen()).getTag()), "drawable", getPackageName());

                finalImage = image_data.decodeAndCropBitmap(getResources(), nDrawableId);

                // initialize the WallpaperManager
                WallpaperManager wp = WallpaperManager.getInstance(getApplicationContext());

                wp.setBitmap(finalImage);
            }
            catch (Exception e) { bResult = false; }
            finally {
                // Cleared here on the background thread, before onPostExecute dismisses the
                // dialog.
                mSettingWallpaper = false;

                // The full-size bitmap is recycled whether or not setBitmap succeeded, since only
                // this method holds it.
                if (finalImage != null)
                    finalImage.recycle();
            }

            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean bResult) {
            String sMessage = "";

            // onPostExecute runs on the UI thread, so the dialog and toast can be touched here.
            progressDialog.dismiss();
            if (bResult == true) {
                sMessage = "Set as new wallpaper!";
            }
            else {
                sMessage = "An error occured while setting the allpaper.";
            }
            Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
        }
    }
}
