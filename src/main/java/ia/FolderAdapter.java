package ia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.settings.SortSettings;

/** Rows of the cloud folder picker (MoveToFolderListActivity): sort order 0 goes up, 1 is a folder. */
public class FolderAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList<SortSettings> items;

    public FolderAdapter(Activity activity, ArrayList<SortSettings> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_lv_cloud_folder, parent, false);
        }
        SortSettings item = items.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.tv_name);
        name.setText(item.getSortOrder() == 0 ? "返回上一级" : item.getName());
        return convertView;
    }
}
