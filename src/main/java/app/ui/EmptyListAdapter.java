/*
 * Shows a checkable list of ProgressInfo entries, each row giving the entry's title as a name with
 * a letter avatar and its summary as a phone number. Each entry's done flag is its checked state:
 * tapping a row flips it, selectAll and deselectAll set it on every entry, and after a tap the
 * activity is told whether every entry is now checked.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.ralretor.backup.ui.activity.local.contact.ContactEmptyListActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.model82.ProgressInfo;

/**
 * Description: 空项目列表的适配器;数据为ProgressInfo
 *              标题即名字，内容为手机号
 */

public class EmptyListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    /**
     * Owned by the caller and returned as-is by getItems and getAllItems; the done flag on each
     * entry is the selection.
     */
    public ArrayList<ProgressInfo> items;
    public ContactEmptyListActivity activity;


    // 每一行的控件组
    public class EmptyViewHolder {


        public TextView phoneView;
        public TextView nameView;
        public AvatarImageView avatar;
        public ImageView checkBox;
    }

    public EmptyListAdapter(ContactEmptyListActivity activity, ArrayList<ProgressInfo> items) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.items = items;
    }

    /**
     * 获得原始的记录列表
     */
    public static ArrayList getItems(EmptyListAdapter adapter) {
        return adapter.items;
    }

    public static void refreshSelectAll(EmptyListAdapter adapter) {
        adapter.updateSelectAllState();
    }

    /**
     * Counts done entries: 4 entries with 4 done sends true, any fewer sends false, and an empty
     * list sends true.
     */
    private void updateSelectAllState() {
        int count = 0; // 被选择的项目的数目统计

        for (ProgressInfo item : items) {
            if (item.isDone()) {
                count++;
            }
        }

        if (count == items.size()) {
            activity.updateSelectButton(true);
        } else {
            activity.updateSelectButton(false);
        }
    }

    /**
     * 取消全选
     */
    public void deselectAll() {

        for (ProgressInfo item : items) {
            item.setDone(false);
        }
        // Redraws the visible rows so their checkboxes follow the new flags.
        notifyDataSetChanged();
    }

    /**
     * 获得原始的所有项的列表
     */
    public ArrayList<ProgressInfo> getAllItems() {
        return items;
    }

    /**
     * 全选
     */
    public void selectAll() {

        for (ProgressInfo item : items) {
            item.setDone(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return items.size(); }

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

        final EmptyViewHolder holder;

        // Rows are reused through the tag, so every field below is set again on each bind.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_lv_rmv_empty, null);
            holder = new EmptyViewHolder();

            holder.avatar = (AvatarImageView) convertView.findViewById(R.id.iv_avatar);

            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.phoneView = (TextView) convertView.findViewById(R.id.tv_phone_num);

            holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_chk);

            convertView.setTag(holder);

        } else {
            holder = (EmptyViewHolder) convertView.getTag();
        }


        final String name = items.get(position).getTitle();
        final String phoneNumber = items.get(position).getSummary();
        final boolean isChecked = items.get(position).isDone();

        if (name != null && name.length() >= 1) {

            holder.nameView.setText(name);

            // Avatar text is the first character and the colour seed is the full name; a null or
            // empty name gives a blank avatar.
            holder.avatar.setTextAndColorSeed(name.substring(0, 1), name);

        }  else {
            holder.nameView.setText("");
            holder.avatar.setTextAndColorSeed("", "");
        }

        holder.nameView.setText(name);

        holder.phoneView.setText(phoneNumber);


        // The checkbox image follows the done flag; without this a reused row would keep the
        // previous entry's image.
        if (isChecked) {
            holder.checkBox.setImageResource(R.drawable.checkbox_on);
        } else {
            holder.checkBox.setImageResource(R.drawable.checkbox_off);
        }

        // A new listener is set on each bind, so the position it captures is the row's current
        // one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The image is swapped in place instead of calling notifyDataSetChanged, and then
                // the select-all button is recomputed.
                if (items.get(position).isDone()) {
                    holder.checkBox.setImageResource(R.drawable.checkbox_off);
                    items.get(position).setDone(false);

                } else {
                    holder.checkBox.setImageResource(R.drawable.checkbox_on);
                    items.get(position).setDone(true);
                }

                updateSelectAllState();
            }
        });

        return convertView;
    }
}
