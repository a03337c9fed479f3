package android.app.wallpaper;

/**
 * Stand-in for the API 36 class that Robolectric 4.18.1's ShadowWallpaperManager names in a method
 * signature; without it WallpaperManager cannot load under sdk=35.
 */
public final class WallpaperDescription {
}
