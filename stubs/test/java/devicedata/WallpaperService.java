/* Stand-in for the phone's wallpaper service (test class path only). Robolectric keeps a wallpaper
   that is set (WallpaperManager.setBitmap) but has no service to read it back, so getDrawable() gave
   nothing. install() puts this service behind the app's WallpaperManager: it says wallpapers are
   supported and hands out the wallpaper last set, as a PNG file, the way the system service hands
   out its wallpaper file. */
package devicedata;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class WallpaperService {

    private WallpaperService() {
    }

    /** Serves the wallpaper set on the manager of this context to the manager's own readers. */
    public static void install(final Context context) throws ReflectiveOperationException {
        final WallpaperManager manager = WallpaperManager.getInstance(context);
        final Class<?> service = Class.forName("android.app.IWallpaperManager");
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (self, method, args) -> {
                    switch (method.getName()) {
                        case "isWallpaperSupported":
                        case "isSetWallpaperAllowed":
                            return true;
                        case "getWallpaperWithFeature":
                            return wallpaperFile(context, manager);
                        case "equals":
                            return self == args[0];
                        case "hashCode":
                            return System.identityHashCode(self);
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? (Object) false
                                    : type == int.class ? (Object) 0
                                    : type == long.class ? (Object) 0L
                                    : type == float.class ? (Object) 0f : null;
                    }
                });
        Field globalsField = WallpaperManager.class.getDeclaredField("sGlobals");
        globalsField.setAccessible(true);
        Object globals = globalsField.get(null);
        Field serviceField = globals.getClass().getDeclaredField("mService");
        serviceField.setAccessible(true);
        serviceField.set(globals, proxy);
    }

    private static ParcelFileDescriptor wallpaperFile(Context context, WallpaperManager manager) throws IOException {
        Bitmap bitmap = Shadows.shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        if (bitmap == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), "system_wallpaper.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
