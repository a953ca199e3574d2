package app.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralretor.ui.activity.R;

/**
 * The contacts source popup under the source switch: one row for the phone's contacts, one for
 * the SIM card's. Each row runs its own listener.
 */
public class ConfirmDialog {

    private final PopupWindow popup;

    public ConfirmDialog(Activity activity, View.OnClickListener phoneListener, View.OnClickListener simListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_contact_source, null);
        view.findViewById(R.id.tv_phone).setOnClickListener(phoneListener);
        view.findViewById(R.id.tv_sim).setOnClickListener(simListener);
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOutsideTouchable(true);
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
