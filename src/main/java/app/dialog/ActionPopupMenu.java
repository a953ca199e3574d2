package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.adapter.PopMenuAdapter;

/**
 * A drop-down menu of plain text rows under an anchor view. The item listener gets the row
 * position; it dismisses the menu itself.
 */
public class ActionPopupMenu {

    private final PopupWindow popup;
    private final ListView listView;

    public ActionPopupMenu(Context context, ArrayList<String> items) {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_menu, null);
        listView = (ListView) view.findViewById(R.id.lv_menu);
        listView.setAdapter(new PopMenuAdapter(context, items));
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOutsideTouchable(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    public void showAsDropDown(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }

    public void showAt(View anchor) {
        showAsDropDown(anchor);
    }

    public void showBelow(View anchor) {
        showAsDropDown(anchor);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
