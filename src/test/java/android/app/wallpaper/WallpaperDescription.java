/*
 * Empty stand-in for the SDK 36 class that Robolectric 4.18.1's WallpaperManager shadow refers to:
 * android-all 35 lacks it, and without it WallpaperManager.getInstance throws NoClassDefFoundError.
 */
package android.app.wallpaper;

/**
 * Declares no members, so code that refers to it can resolve the class but nothing more.
 */
public final class WallpaperDescription {}
