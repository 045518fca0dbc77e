package android.app.wallpaper;

/** Shim: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 type, absent from SDK 35's android-all. */
public final class WallpaperDescription {
    private WallpaperDescription() {}
}
