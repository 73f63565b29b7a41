// Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its methods, which
// android-all 15 lacks: without it WallpaperManager can't load at SDK 35. Only its name is needed.
package android.app.wallpaper;

public final class WallpaperDescription {
}
