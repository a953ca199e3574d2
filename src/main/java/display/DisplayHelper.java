/*
 * Gives access to the device's displays for one Context: getInstance hands out a cached helper per
 * Context, and each query asks DisplayManager on API 17 and above. Below API 17 the queries fall
 * back to the WindowManager default display, so lookups by id or category can yield only that
 * display or nothing.
 */
package display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.WeakHashMap;

public final class DisplayHelper {
  /**
   * One helper per Context; every read and write happens inside synchronized(INSTANCES) in
   * getInstance, so concurrent callers for the same Context get the same object.
   */
  public static final WeakHashMap<Context, DisplayHelper> INSTANCES = new WeakHashMap<>();
  public static final String CATEGORY_PRESENTATION = "android.hardware.display.category.PRESENTATION";
  public final Context context;

  public DisplayHelper(Context context) {
    this.context = context;
  }

  @NonNull
  public static DisplayHelper getInstance(@NonNull Context context) {
    synchronized (INSTANCES) {
      DisplayHelper displayHelper = INSTANCES.get(context);
      if (displayHelper == null) {
         displayHelper = new DisplayHelper(context);
         INSTANCES.put(context, displayHelper);
      }

      return displayHelper;
    }
  }

  @Nullable
  public Display getDisplay(int displayId) {
    if (Build.VERSION.SDK_INT >= 17) {
      return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(displayId);
    } else {
      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // Below API 17 only the default display is reachable, so an id that doesn't match it yields
      // null.
      if (display.getDisplayId() == displayId) {
        return display;
      }
      return null;
    }
  }

  @NonNull
  public Display[] getDisplays() {
    if (Build.VERSION.SDK_INT >= 17) {
      return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
    } else {
      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      return new Display[]{display};
    }
  }

  @NonNull
  public Display[] getDisplaysByCategory(@Nullable String category) {
      if (Build.VERSION.SDK_INT >= 17) {
          return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays(category);
      } else if (category != null) {
          return new Display[0];
      } else {
          Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
          return new Display[]{display};
      }
  }
}
