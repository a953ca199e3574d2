/* Stand-in for the test runtime: Robolectric 4.18.1's wallpaper-manager shadow names this class of
 * Android 16 in its method signatures, and the Android 15 runtime the tests run on lacks it, so the
 * wallpaper manager could not load at all. Only the type is needed; the shadow's methods that take it
 * are never reached on Android 15. */
package android.app.wallpaper;

public final class WallpaperDescription {
}
