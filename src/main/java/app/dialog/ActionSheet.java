package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.adapter.OperaAdapter;
import menu.MenuItem2;

/**
 * A sheet at the bottom of the screen: a header (icon and title) over a list of operations. A tap
 * closes the sheet and tells the listener the row's index.
 */
public class ActionSheet {

    /** The screens implement one of the two forms; the sheet calls onItemClick. */
    public interface ActionSheetListener {
        default void onItemClick(int index) {
            onItemSelected(index);
        }

        default void onItemSelected(int index) {
        }
    }

    public interface OnItemClickListener extends ActionSheetListener {
    }

    private final Activity activity;
    private final Dialog dialog;
    private ActionSheetListener listener;

    public ActionSheet(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.dlg_action_sheet);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static ActionSheet create(Activity activity) {
        return new ActionSheet(activity);
    }

    public void setHeader(int iconRes, String title, ArrayList<MenuItem2> items) {
        ((ImageView) dialog.findViewById(R.id.iv_icon)).setImageResource(iconRes);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
        ListView listView = (ListView) dialog.findViewById(R.id.lv_items);
        listView.setAdapter(new OperaAdapter(activity, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    public void setItems(int iconRes, String title, ArrayList<MenuItem2> items) {
        setHeader(iconRes, title, items);
    }

    public void setContent(int iconRes, String title, ArrayList<MenuItem2> items) {
        setHeader(iconRes, title, items);
    }

    public void setListener(ActionSheetListener listener) {
        this.listener = listener;
    }

    public void setActionListener(ActionSheetListener listener) {
        setListener(listener);
    }

    public void setActionSheetListener(ActionSheetListener listener) {
        setListener(listener);
    }

    public void setOnItemClickListener(ActionSheetListener listener) {
        setListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
