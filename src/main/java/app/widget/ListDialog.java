package app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.adapter.PopMenuAdapter;

/**
 * A titled list to pick one entry from, with an optional button that clears the choice. Picking
 * or clearing closes the dialog.
 */
public class ListDialog {

    public interface SelectListener {
        void onSelected(int position);

        void onCleared();
    }

    private final Activity activity;
    private final Dialog dialog;
    private SelectListener listener;

    public ListDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.dlg_list);
    }

    public static ListDialog create(Activity activity) {
        return new ListDialog(activity);
    }

    public void setData(String title, ArrayList<String> items, boolean clearable) {
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
        ListView listView = (ListView) dialog.findViewById(R.id.lv_items);
        listView.setAdapter(new PopMenuAdapter(activity, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onSelected(position);
                }
            }
        });
        View clearButton = dialog.findViewById(R.id.btn_clear);
        clearButton.setVisibility(clearable ? View.VISIBLE : View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCleared();
                }
            }
        });
    }

    public void setSelectListener(SelectListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        dialog.show();
    }
}
