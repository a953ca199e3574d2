package dialog;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;

import com.ralretor.ui.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    /** Screens implement the one-argument form; the cancel button goes to the cancel callback. */
    @Test
    public void buttonsReachTheFormsTheScreensImplement() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Dialog[] confirmed = new Dialog[1];
        final Dialog[] cancelled = new Dialog[1];
        ConfirmDialog dialog = new ConfirmDialog(activity, R.style.dialog, "delete?", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog d) {
                confirmed[0] = d;
            }
        }).setTitle("tip").setCancelCallback(new ConfirmDialog.CancelCallback() {
            @Override
            public void onCancel(Dialog d) {
                cancelled[0] = d;
            }
        });
        dialog.show();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertSame(dialog, confirmed[0]);
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertSame(dialog, cancelled[0]);
        assertFalse(dialog.isShowing());
    }
}
