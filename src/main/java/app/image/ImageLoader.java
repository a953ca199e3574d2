package app.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 * Loads pictures (paths, files, URLs) into views through Glide, and clears Glide's caches.
 */
public class ImageLoader {
    public Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public RequestBuilder<Drawable> load(Object model) {
        return Glide.with(context).load(model);
    }

    /** Must run off the main thread. */
    public void clearDiskCache() {
        Glide.get(context).clearDiskCache();
    }

    public void clearMemoryCache() {
        Glide.get(context).clearMemory();
    }
}
