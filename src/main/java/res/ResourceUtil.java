package res;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourceUtil {
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
