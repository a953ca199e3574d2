package app.confirm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ralretor.ui.activity.R;

/**
 * The default-SMS-app tip: a message, a "don't remind again" box and a confirm button. The
 * callback gets whether the box was ticked.
 */
public class ConfirmDialog2 extends Dialog {

    /** The screens implement one of these two forms; the dialog calls onConfirm. */
    public interface ConfirmCallback {
        default void onConfirm(Dialog dialog, boolean checked) {
            onResult(dialog, checked);
        }

        default void onResult(Dialog dialog, boolean checked) {
        }
    }

    private final ConfirmCallback callback;

    public ConfirmDialog2(Context context, int themeResId, ConfirmCallback callback) {
        super(context, themeResId);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_confirm2);
        final CheckBox noTipBox = (CheckBox) findViewById(R.id.cb_no_tip);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onConfirm(ConfirmDialog2.this, noTipBox.isChecked());
            }
        });
    }
}
