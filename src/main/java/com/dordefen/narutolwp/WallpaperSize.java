/*
 * Works out the wallpaper size once, at construction, and exposes it through the two getters.
 */
package com.dordefen.narutolwp;

import android.app.Activity;
import android.app.WallpaperManager;
import android.util.DisplayMetrics;

public class WallpaperSize {
	private int width;
	private int height;
	
	public WallpaperSize(Activity app){
		WallpaperManager wm = WallpaperManager.getInstance(app);
		width = wm.getDesiredMinimumWidth();
		height = wm.getDesiredMinimumHeight();
		//if the API level is supporting this, use the wallpaper's minimum desired size
		if (width < 1 || height < 1) {
			DisplayMetrics dm = new DisplayMetrics();
			app.getWindowManager().getDefaultDisplay().getMetrics(dm);
			if(dm.widthPixels < dm.heightPixels){
				width = 2 * dm.widthPixels;
				height = dm.heightPixels;
			}else{
				width = 2 * dm.heightPixels;
				height = dm.widthPixels;
			}
		}
	}
	public int getWidth(){
		return width;
	}
	public int getHeight(){
		return height;
	}
}
