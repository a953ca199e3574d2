package app.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A tip: one message and a button that closes it. Every show form, setMessage included, shows
 * the message at once.
 */
public class TipDialog {

    private final Context context;

    public TipDialog(Context context) {
        this.context = context;
    }

    public static TipDialog create(Context context) {
        return new TipDialog(context);
    }

    public static TipDialog with(Context context) {
        return new TipDialog(context);
    }

    public static TipDialog getInstance(Context context) {
        return new TipDialog(context);
    }

    public void show(String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("知道了", null).show();
    }

    public void showTip(String message) {
        show(message);
    }

    public void showMessage(String message) {
        show(message);
    }

    public void setMessage(String message) {
        show(message);
    }
}
