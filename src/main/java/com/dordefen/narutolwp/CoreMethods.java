/*
 * Turns drawable resources into bitmaps cropped to the screen size and caches them as JPEG files
 * under the app's private files directory. getCachedImage ties it together: it returns a cached
 * file if its size matches the screen, otherwise it decodes the resource at a reduced sample size,
 * crops it, saves it and decodes it again. Each decode or crop step first checks whether the
 * bitmap is likely to fit in memory, and a failed check becomes a null result.
 */
package com.dordefen.narutolwp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Debug;

import java.io.File;
import java.io.FileOutputStream;

public class CoreMethods 
{

	/**
	 * When false, every memory check passes without measuring anything.
	 */
	private boolean mCheckMemory;
	private int mScreenWidth, mScreenHeight;
	private String mImagesDir;

	private static final String DEFAULT_IMAGES_DIR = "images";
	private static final int IMAGE_QUALITY = 80;

	public CoreMethods(Context context, boolean checkMemory)
	{
		mCheckMemory = checkMemory;

		Resources res = context.getResources();
		mScreenWidth = res.getDisplayMetrics().widthPixels;
		mScreenHeight = res.getDisplayMetrics().heightPixels;
		
		mImagesDir = context.getFilesDir().getAbsolutePath() + "/" + DEFAULT_IMAGES_DIR;
	}
	
	public void setScreenWidth(int width)
	{
		mScreenWidth = width;
	}
	
	public int getScreenWidth()
	{
		return mScreenWidth;
	}
	
	public void setScreenHeight(int height)
	{
		mScreenHeight = height;
	}
	
	public int getScreenHeight()
	{
		return mScreenHeight;
	}
	
	private boolean checkBitmapFitsInMemory(long width, long height, int bpp)
	{
		if (!mCheckMemory)
			return true;

		long allocatedMemory = Debug.getNativeHeapAllocatedSize();

		long maxMemory = Runtime.getRuntime().maxMemory();

		// The margin is the larger of 10% of the heap limit and 4 MiB, and it is subtracted on
		// both sides. With a 64 MiB limit the margin is 6.4 MiB, so the allocated size plus the
		// bitmap must stay under 51.2 MiB.
		long buffer = (long)Math.max(0.1 * maxMemory, 4 * 1024 * 1024);

		long bitmapMemory = width * height * bpp;

		return allocatedMemory + bitmapMemory + buffer < maxMemory - buffer;
	}

	public int calculateInSampleSize(BitmapFactory.Options bitmapOptions)
	{
		int height = bitmapOptions.outHeight;
		int width = bitmapOptions.outWidth;
		int inSampleSize = 1;

		if (height > mScreenHeight || width > mScreenWidth)
		{
			// The ratio is taken on the shorter side. For a 2000x3000 image on a 1080x1920 screen,
			// round(2000/1080) = 2, giving a 1000x1500 decode. For a 4000x2000 image,
			// round(2000/1920) = 1.
			if (width > height)
				inSampleSize = Math.max(1, Math.round((float)height / (float)mScreenHeight));
			else
				inSampleSize = Math.max(1, Math.round((float)width / (float)mScreenWidth));
		}

		long newWidth = width / inSampleSize;
		long newHeight = height / inSampleSize;

		// This assumes 2 bytes per pixel (RGB_565). A return of 0 means the image does not fit,
		// and callers must treat it as a failure rather than a sample size.
		if (!checkBitmapFitsInMemory(newWidth, newHeight, 2))
			return 0;

		return inSampleSize;
	}

	public Bitmap decodeBitmapFromResource(Resources res, int resID)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The first pass only fills outWidth and outHeight. Turning off inScaled keeps them in raw
		// pixels, without density scaling.
		options.inJustDecodeBounds = true;
		options.inScaled = false;

		BitmapFactory.decodeResource(res, resID, options);

		int scale = calculateInSampleSize(options);

		if (scale == 0)
			return null;

		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(res, resID, options);
	}

	public Bitmap cropImageFromCenter(Bitmap src)
	{
		if (src == null || !checkBitmapFitsInMemory(src.getWidth(), src.getHeight(), 2))
			return null;
		
		Rect dstRect = new Rect(0, 0, mScreenWidth, mScreenHeight);

		Bitmap cropImg = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.RGB_565);

		Canvas cropCanvas = new Canvas(cropImg);

		float wRatio = (float)mScreenWidth / (float)mScreenHeight;

		Rect srcRect;

		// The source is cut to the screen's aspect ratio around its centre, then stretched onto
		// the screen-sized target. On a 1080x1920 screen (ratio 0.5625), a 1000x1500 source gets
		// width 843 and x = 78, so columns 78 to 921 are used.
		if (((float)src.getWidth() / (float)src.getHeight()) > wRatio)
		{
			int width = (int)(wRatio * (float)src.getHeight());
			int x = (src.getWidth() - width) / 2;

			srcRect = new Rect(x, 0, width + x, src.getHeight());
		}
		else
		{
			int height = (int)(src.getWidth() / wRatio);
			int y = (src.getHeight() - height) / 2;

			srcRect = new Rect(0, y, src.getWidth(), height + y);
		}

		cropCanvas.drawBitmap(src, srcRect, dstRect, null);

		return cropImg;
	}

	public Bitmap decodeAndCropBitmap(Resources res, int resID)
	{
		Bitmap src = decodeBitmapFromResource(res, resID);

		Bitmap cropImg = null;

		if (src != null)
		{
			cropImg = cropImageFromCenter(src);
			// The uncropped decode is only needed for drawing, so it is freed once the crop
			// exists.
			src.recycle();
		}

		return cropImg;
	}

	public Bitmap getCachedImage(Context context, String imageName, String fileUri)
	{
		if (doesFileExist(fileUri))
		{
			Bitmap img = getImageFromApplication(fileUri);

			if (img != null)
			{
				if (img.getWidth() == getScreenWidth() && img.getHeight() == getScreenHeight())
					return img;

				img.recycle();
			}
		}

		// A cached file that is empty, can't be decoded or was built for another screen size is
		// deleted and rebuilt.
		deleteImageFromApplication(fileUri);

		// The image name is looked up as a drawable of this package, so a missing name yields id
		// 0.
		int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
		Bitmap img = decodeAndCropBitmap(context.getResources(), id);

		if (img != null)
			saveImageInApplication(img, fileUri);

		// The bitmap returned comes from a second decode and crop of the resource, not from the
		// one written to disk.
		img = decodeAndCropBitmap(context.getResources(), id);

		return img;
	}

	private boolean saveImage(Bitmap img, String filePath)
	{
		boolean success = false;
		File imgFile = new File(filePath);

		// An existing file counts as success and is never overwritten, which is why getCachedImage
		// deletes the file before rebuilding it.
		if (imgFile.exists())
		{
			success = true;
		}
		else if (img != null)
		{
			try
			{
				FileOutputStream fOutputStream = new FileOutputStream(filePath);
				success = img.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOutputStream);
				fOutputStream.close();
			}
			catch (Exception e)
			{ success = false; }
		}

		return success;
	}

	public boolean saveImageInApplication(Bitmap img, String fileUri)
	{
		File imagesDir = new File(mImagesDir);

		// mkdir creates only the last directory, so a missing files directory makes the save
		// return false.
		if (imagesDir.exists() || imagesDir.mkdir())
			return saveImage(img, mImagesDir + "/" + fileUri);

		return false;
	}

	private void deleteImage(String filePath)
	{
		File imgFile = new File(filePath);

		if (imgFile.exists())
			imgFile.delete();
	}

	public void deleteImageFromApplication(String fileUri)
	{
		deleteImage(mImagesDir + "/" + fileUri);
	}

	public boolean doesFileExist(String fileUri)
	{
		String filePath = mImagesDir + "/" + fileUri;
		File file = new File(filePath);

		// A zero-length file counts as absent, so a truncated write is treated as no cache.
		return (file.exists() && file.length() > 0);
	}

	private Bitmap getImage(String filePath)
	{
		Bitmap img = null;

		File imgFile = new File(filePath);

		if (imgFile.exists() && imgFile.length() > 0)
		{
			// Cached files are screen-sized crops, so the screen dimensions stand in for the
			// file's real size in this check.
			if (checkBitmapFitsInMemory(mScreenWidth, mScreenHeight, 2))
			{
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmapOptions.inScaled = false;

				img = BitmapFactory.decodeFile(filePath, bitmapOptions);
			}
		}

		return img;
	}

	public Bitmap getImageFromApplication(String fileUri)
	{
		return getImage(mImagesDir + "/" + fileUri);
	}

}
