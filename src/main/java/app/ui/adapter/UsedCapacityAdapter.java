/*
 * Lists the items of the capacity activity, each row with an icon, title, subtitle, progress bar
 * and delete button. isPinned switches a row into a querying state that shows the spinner and
 * disables the button, while isDone decides whether the button appears at all. A button click
 * passes the row position to the activity's showConfirmDialog.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.cloud.acc.CloudCapacityActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.model3.TodoItem;

public class UsedCapacityAdapter extends BaseAdapter{
    public CloudCapacityActivity activity;
    public LayoutInflater inflater;
    public ArrayList<TodoItem> items;

    public UsedCapacityAdapter(CloudCapacityActivity activity, ArrayList<TodoItem> items) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.items = items;

    }

    /**
     * Static accessor the click listener uses to reach the activity through the adapter instance.
     */
    public static CloudCapacityActivity getActivity(UsedCapacityAdapter adapter) {
        return adapter.activity;
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        UsedCapacityHolder usedCapacityHolder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_lv_cloud_used_capacity, null);
            usedCapacityHolder = new UsedCapacityHolder();
            usedCapacityHolder.icon = (ImageView) convertView.findViewById(R.id.iv_ic);
            usedCapacityHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            usedCapacityHolder.subtitle = (TextView) convertView.findViewById(R.id.tv_sub);
            usedCapacityHolder.progress = (ProgressBar) convertView.findViewById(R.id.pb_loading);
            usedCapacityHolder.deleteButton = (TextView) convertView.findViewById(R.id.tv_del);
            convertView.setTag(usedCapacityHolder);
        }else{
            usedCapacityHolder = (UsedCapacityHolder) convertView.getTag();
        }

        // getPriority is used as the icon's drawable resource id, and getTag supplies the subtitle
        // text.
        int iconRes = items.get(position).getPriority();
        String title = items.get(position).getTitle();
        String subtitle = items.get(position).getTag();
        usedCapacityHolder.icon.setImageResource(iconRes);
        usedCapacityHolder.title.setText(title);
        usedCapacityHolder.subtitle.setText(subtitle);
    // Pinned rows swap the subtitle for the spinner and show a disabled button with the querying
    // label; other rows get the reverse and the delete label. Both branches set every property, so
    // recycled rows are reset.
    if (items.get(position).isPinned()){
            usedCapacityHolder.subtitle.setVisibility(View.GONE);
            usedCapacityHolder.progress.setVisibility(View.VISIBLE);
            usedCapacityHolder.deleteButton.setEnabled(false);
            usedCapacityHolder.deleteButton.setText("查询中...");
        }else{
            usedCapacityHolder.subtitle.setVisibility(View.VISIBLE);
            usedCapacityHolder.progress.setVisibility(View.GONE);
            usedCapacityHolder.deleteButton.setEnabled(true);
            usedCapacityHolder.deleteButton.setText("删除数据");
        }
    // Visibility is decided apart from the enabled state, so an item that is both pinned and done
    // shows a visible but disabled button.
    if (items.get(position).isDone()){
            usedCapacityHolder.deleteButton.setVisibility(View.VISIBLE);
        }else{
            usedCapacityHolder.deleteButton.setVisibility(View.GONE);
        }
        // Each bind replaces the listener with one that captures this call's final position, so a
        // recycled row passes the index of the item it now shows.
        usedCapacityHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity(UsedCapacityAdapter.this).showConfirmDialog(position);
            }
        });

        return convertView;
    }

    public class UsedCapacityHolder{
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public ProgressBar progress;
        public TextView deleteButton;
    }

}
