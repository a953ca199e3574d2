/*
 * Derives action-bar sizing values from a held Context: half the screen width, a screen size
 * bucket, the stacked-tab width limit, the bar height, and whether tabs are embedded or an
 * overflow button is needed. Each getter reads display metrics, configuration or appcompat
 * resources afresh on every call, so results follow configuration changes. getActionBarHeight
 * consults hasEmbeddedTabs to decide whether to cap its height.
 */
package app.actionbar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.ViewConfiguration;

import androidx.annotation.RestrictTo;
import androidx.appcompat.R;

/**
 * Screen and resource metrics used to lay out an action bar.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ActionBarMetrics {
    public Context context;

    public ActionBarMetrics(Context context) {
        this.context = context;
    }

    public static ActionBarMetrics create(Context ctx) {
        return new ActionBarMetrics(ctx);
    }

    public boolean isLegacyTargetSdk() {
        return context.getApplicationInfo().targetSdkVersion < 14; // Build.VERSION_CODES.ICE_CREAM_SANDWICH
    }

    public int getHalfScreenWidth() {
        // Integer division rounds down: 1081 px wide gives 540.
        return context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    // Picks a size bucket (2 to 5) from the screen dimensions in dp.
    public int getScreenSizeBucket() {
        Configuration config = context.getResources().getConfiguration();
        int screenWidthDp = config.screenWidthDp;
        int screenHeightDp = config.screenHeightDp;
        // Worked cases: a smallest width of 800 dp fails this test and gives 5; a 550 dp wide
        // screen passes it but fails the under-500 width test inside, giving 4.
        if (
                config.smallestScreenWidthDp <= 600
                        && screenWidthDp <= 600
                        && (
                                screenWidthDp <= 960 || screenHeightDp <= 720
                        )
                        && (
                                screenWidthDp <= 720 || screenHeightDp <= 960
                        )
        ) {
            // Width 490 with height 800 fails the last clause here and also gives 4; 411 by 731
            // passes and, being at least 360, gives 3, while width 320 gives 2.
            if (
                    screenWidthDp < 500
                            && (
                                    screenWidthDp <= 640 || screenHeightDp <= 480
                            )
                            && (
                                    screenWidthDp <= 480 || screenHeightDp <= 640
                            )
            ) {
                if (screenWidthDp >= 360) return 3;
                return 2;
            }
            return 4;
        }
        return 5;
    }

    public int getStackedTabMaxWidth() {
        return context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_stacked_tab_max_width);
    }

    public int getActionBarHeight() {
        // Height comes from the ActionBar height attribute of the theme's actionBarStyle,
        // defaulting to 0 when absent; the TypedArray is recycled only after that read.
        TypedArray a = context.obtainStyledAttributes(null,
                R.styleable.ActionBar,
                R.attr.actionBarStyle, 0);
        int height = a.getLayoutDimension(R.styleable.ActionBar_height, 0);
        Resources r = context.getResources();

        if (!hasEmbeddedTabs()) {
            height = Math.min(height, r.getDimensionPixelSize(
                    R.dimen.abc_action_bar_stacked_max_height));
        }

        a.recycle();
        return height;
    }

    public boolean hasEmbeddedTabs() {
        return context.getResources().getBoolean(R.bool.abc_action_bar_embed_tabs);
    }

    public boolean needsOverflowButton() {
        // From KitKat on an overflow button is always reported as needed; before that, only when
        // the device has no permanent menu key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            ViewConfiguration config = ViewConfiguration.get(context);
            return !config.hasPermanentMenuKey();
        }
    }
}
