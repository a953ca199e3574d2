/*
 * Fills a grid of capacity options, each cell showing an item's name, path and url in three text
 * views plus a selection icon. Items whose isSelected flag is false are drawn faded on a gray
 * background. Items with the flag set are drawn on white, and isChecked then chooses between red
 * text with a visible icon and gray text with no icon. Every color, visibility and background is
 * set again on each bind, so a recycled cell keeps nothing from the item it last showed.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.model3.ItemInfo;

public class CapacityAdapter extends BaseAdapter{
    public Activity activity;
    public LayoutInflater inflater;
    /**
     * Held by reference; getView reads the flags straight from these objects on each bind.
     */
    public ArrayList<ItemInfo> items;

    public CapacityAdapter(Activity activity, ArrayList<ItemInfo> items) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        CapacityHolder capacityHolder = null;
        if (convertView == null){
            // Inflating with a null parent means the layout_ attributes on the row's root are
            // ignored.
            convertView = inflater.inflate(R.layout.item_gv_capacity, null);
            capacityHolder = new CapacityHolder();
            capacityHolder.container = (LinearLayout) convertView.findViewById(R.id.ll_container);
            capacityHolder.capacity = (TextView) convertView.findViewById(R.id.tv_capacity);
            capacityHolder.subtitle = (TextView) convertView.findViewById(R.id.tv_sub);
            capacityHolder.description = (TextView) convertView.findViewById(R.id.tv_desc);
            capacityHolder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_sel);
            convertView.setTag(capacityHolder);
        }else{
            capacityHolder = (CapacityHolder) convertView.getTag();
        }

        capacityHolder.capacity.setText(items.get(position).getName());
        capacityHolder.subtitle.setText(items.get(position).getPath());
        capacityHolder.description.setText(items.get(position).getUrl());
        // 可用容量项，正常显示
        if (items.get(position).isSelected()){
            // A checked item turns the first two lines red but keeps the description gray, and
            // shows the icon.
            if (items.get(position).isChecked()){
                capacityHolder.capacity.setTextColor(activity.getResources().getColor(R.color.txt_red));
                capacityHolder.subtitle.setTextColor(activity.getResources().getColor(R.color.txt_red));
                capacityHolder.description.setTextColor(activity.getResources().getColor(R.color.txt_gray));
                capacityHolder.selectIcon.setVisibility(View.VISIBLE);
            }else{
                capacityHolder.capacity.setTextColor(activity.getResources().getColor(R.color.txt_gray));
                capacityHolder.subtitle.setTextColor(activity.getResources().getColor(R.color.txt_gray));
                capacityHolder.description.setTextColor(activity.getResources().getColor(R.color.txt_gray));
                capacityHolder.selectIcon.setVisibility(View.GONE);
            }
            // White must be set in this branch as well, because a recycled cell may come from a
            // faded item that set gray_thin.
            capacityHolder.container.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }
        // 不可用容量项，淡显
        else{
            capacityHolder.capacity.setTextColor(activity.getResources().getColor(R.color.txt_gray_tint));
            capacityHolder.subtitle.setTextColor(activity.getResources().getColor(R.color.txt_gray_tint));
            capacityHolder.description.setTextColor(activity.getResources().getColor(R.color.txt_gray_tint));
            capacityHolder.selectIcon.setVisibility(View.GONE);
            // Faded items never show the icon, whatever isChecked holds.
            capacityHolder.container.setBackgroundColor(activity.getResources().getColor(R.color.gray_thin));
        }

        return convertView;
    }

    public class CapacityHolder{
        public LinearLayout container;
        public TextView capacity;
        public TextView subtitle;
        public TextView description;
        public ImageView selectIcon;
    }
}
