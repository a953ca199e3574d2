package snackbar;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * A short snackbar at the bottom of the screen that holds the given view. The context is the
 * screen's; the bar finds its place from the view.
 */
public class SnackbarHelper {

    public static void show(Context context, View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    public static void showSnack(Context context, View view, String text) {
        show(context, view, text);
    }

    public static void showSnackbar(Context context, View view, String text) {
        show(context, view, text);
    }
}
