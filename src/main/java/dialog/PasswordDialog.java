package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralretor.ui.activity.R;

/**
 * Asks for the account password; confirm hands the typed text to the listener, which dismisses
 * the dialog when it is done with it. Cancel closes it.
 */
public class PasswordDialog extends Dialog implements View.OnClickListener {

    public interface PasswordListener {
        void onConfirm(String password);
    }

    private PasswordListener listener;
    private String hint;
    private EditText pwdInput;

    private PasswordDialog(Activity activity) {
        super(activity, R.style.dialog);
    }

    public static PasswordDialog create(Activity activity) {
        return new PasswordDialog(activity);
    }

    public PasswordDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public PasswordDialog setListener(PasswordListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_input_pwd);
        pwdInput = (EditText) findViewById(R.id.et_pwd);
        if (hint != null && hint.length() > 0) {
            pwdInput.setHint(hint);
        }
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            if (listener != null) {
                listener.onConfirm(pwdInput.getText().toString());
            }
        } else {
            dismiss();
        }
    }
}
