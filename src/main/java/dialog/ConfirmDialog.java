package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

/**
 * A message with a confirm and a cancel button. The setters return this so that calls chain
 * before show(). Texts left empty keep the buttons' own words.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    /**
     * The screens implement one of these forms; the dialog calls onClick, which hands on to the
     * others.
     */
    public interface ConfirmListener {
        default void onClick(Dialog dialog, boolean confirm) {
            onConfirm(dialog, confirm);
        }

        default void onConfirm(Dialog dialog, boolean confirm) {
            if (confirm) {
                onConfirm(dialog);
            }
        }

        default void onConfirm(Dialog dialog) {
        }
    }

    public interface CancelCallback {
        void onCancel(Dialog dialog);
    }

    private final ConfirmListener listener;
    private CancelCallback cancelCallback;
    private String title;
    private String message;
    private String subMessage;
    private String confirmText;
    private String cancelText;

    public ConfirmDialog(Context context, int themeResId, String message, ConfirmListener listener) {
        super(context, themeResId);
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_confirm);
        setText(R.id.tv_title, title);
        setText(R.id.tv_message, message);
        setText(R.id.tv_sub_message, subMessage);
        setText(R.id.btn_confirm, confirmText);
        setText(R.id.btn_cancel, cancelText);
        findViewById(R.id.tv_sub_message).setVisibility(isEmpty(subMessage) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    private void setText(int id, String text) {
        if (!isEmpty(text)) {
            ((TextView) findViewById(id)).setText(text);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            if (listener != null) {
                listener.onClick(this, true);
            }
            return;
        }
        if (cancelCallback != null) {
            cancelCallback.onCancel(this);
        } else if (listener != null) {
            listener.onClick(this, false);
        }
        dismiss();
    }

    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setTitleText(String title) {
        return setTitle(title);
    }

    public ConfirmDialog withTitle(String title) {
        return setTitle(title);
    }

    public ConfirmDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmDialog setSubMessage(String subMessage) {
        this.subMessage = subMessage;
        return this;
    }

    public ConfirmDialog setTip(String tip) {
        return setSubMessage(tip);
    }

    public ConfirmDialog setConfirmText(String text) {
        this.confirmText = text;
        return this;
    }

    public ConfirmDialog setPositiveText(String text) {
        return setConfirmText(text);
    }

    public ConfirmDialog withConfirmText(String text) {
        return setConfirmText(text);
    }

    public ConfirmDialog setCancelText(String text) {
        this.cancelText = text;
        return this;
    }

    public ConfirmDialog setNegativeText(String text) {
        return setCancelText(text);
    }

    public ConfirmDialog setBackText(String text) {
        return setCancelText(text);
    }

    public ConfirmDialog setCancelCallback(CancelCallback callback) {
        this.cancelCallback = callback;
        return this;
    }

    public ConfirmDialog setCancelListener(CancelCallback callback) {
        return setCancelCallback(callback);
    }
}
