/*
 * Feeds a mixed list of entries to a ListView, where each entry is either a single record row or a
 * group row that nests its own list. The entry's getCount value picks the row kind, and getView
 * inflates the matching layout, fills it and wires the click handlers. Each entry's enabled flag
 * is its selection: rows toggle it directly, selectAll and deselectAll set it on every entry, and
 * after each row toggle the adapter tells the activity whether every entry is now selected.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.ralretor.backup.ui.activity.local.contact.ContactRmvDuplActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.util.ListViewUtil;
import app.model82.FileRecord;
import app.model82.ItemGroup;
import app.model82.StateHolder;
import app.model82.TaskRecord;

/**
 * Description:  最外层 组一类的 适配器。
 *
 * item有两种视图类型：单条信息和重复名字的组
 */
public class DuplicateGroupAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    /**
     * Each element is a FileRecord when its getCount is 0 and an ItemGroup when it is 1; getView
     * casts on that basis.
     */
    public ArrayList<StateHolder> items;
    public ContactRmvDuplActivity activity;


    // Type相关,有多少种类型的Item
    public static final int TYPE_INFO = 0;
    public static final int TYPE_GROUP = 1;
    /**
     * Two row kinds, matching TYPE_INFO and TYPE_GROUP.
     */
    public static final int TYPE_COUNT = 2; // 有几种type


    // 单条信息的控件组
    public class InfoViewHolder {
        public TextView contentView;
        public TextView nameView;
        public AvatarImageView avatar;
        public ImageView checkBox;
    }

    // 组的控件组
    public class GroupViewHolder {
        public ListView listView;
        public ImageView checkBox;
    }

    public DuplicateGroupAdapter(ContactRmvDuplActivity activity, ArrayList<StateHolder> items) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.items = items;
    }

    /**
     * 获得原始的记录列表
     */
    public static ArrayList getItems(DuplicateGroupAdapter adapter) {
        // Returns the adapter's own list, so changes made through it change what the adapter shows
        // after the next refresh.
        return adapter.items;
    }

    public static void refreshSelectAll(DuplicateGroupAdapter adapter) {
        // Lets outside code recompute the select-all button after it has changed flags itself.
        adapter.updateSelectAllState();
    }

    /**
     * Counts enabled entries and reports true only if every entry is enabled: 3 entries with 2
     * enabled gives false, and an empty list gives 0 == 0, so true.
     */
    private void updateSelectAllState() {
        int count = 0; // 被选择的项目的数目统计

        for (StateHolder item : items) {
            if (item.isEnabled()) {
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

        for (StateHolder item : items) {
            item.setEnabled(false);
        }
        // notifyDataSetChanged makes every visible row redraw its checkbox from the new flag.
        notifyDataSetChanged();
    }

    /**
     * 获得原始的所有项的列表
     */
    public ArrayList<StateHolder> getAllItems() {
        return items;
    }

    /**
     * 全选
     */
    public void selectAll() {

        for (StateHolder item : items) {
            item.setEnabled(true);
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
        // Row ids are positions, so they shift whenever the list changes.
        return position;
    }

    // Type相关,有多少种类型的Item
    @Override
    public int getViewTypeCount() {

        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's getCount value is used directly as the view type.
        int type = items.get(position).getCount();

        if (type == TYPE_INFO) {
            return TYPE_INFO;
        } else if (type == TYPE_GROUP) {
            return TYPE_GROUP;
        } else {
            // Any other value maps to -1, and getView throws IllegalArgumentException for it.
            return -1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        switch (type) {
            case TYPE_INFO: {

                // A fresh layout and holder are inflated on every call; convertView's earlier
                // content is not read and no tag is set.
                convertView = inflater.inflate(R.layout.item_lv_rmv_dupl_info, null);
                final InfoViewHolder holder = new InfoViewHolder();

                holder.avatar = (AvatarImageView) convertView.findViewById(R.id.iv_avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);

                holder.contentView = (TextView) convertView.findViewById(R.id.tv_dupl_content);

                holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_chk);

                // Type 0 entries must be FileRecord, or this cast throws ClassCastException.
                final FileRecord entity = (FileRecord) items.get(position);
                final String name = entity.getName();
                // The record's getType text fills the content line under the name.
                final String count = entity.getType();
                final boolean isChecked = entity.isEnabled();

                if (name != null && name.length() >= 1) {

                    holder.nameView.setText(name);

                    // The avatar shows the name's first character and is seeded with the whole
                    // name; a null or empty name leaves it blank.
                    holder.avatar.setTextAndColorSeed(name.substring(0, 1), name);

                } else {
                    holder.nameView.setText("");
                    holder.avatar.setTextAndColorSeed("", "");
                }

                holder.nameView.setText(name);

                holder.contentView.setText(count);

                if (isChecked) {
                    holder.checkBox.setImageResource(R.drawable.checkbox_on);
                } else {
                    holder.checkBox.setImageResource(R.drawable.checkbox_off);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The flag is read from the list at click time, so the toggle starts from
                        // the current value; the image is swapped directly, without
                        // notifyDataSetChanged.
                        if (items.get(position).isEnabled()) {
                            holder.checkBox.setImageResource(R.drawable.checkbox_off);
                            items.get(position).setEnabled(false);

                        } else {
                            holder.checkBox.setImageResource(R.drawable.checkbox_on);
                            items.get(position).setEnabled(true);
                        }

                        updateSelectAllState();
                    }
                });

                break;
            } // type 0
            case TYPE_GROUP: {



                // 组内嵌套一个ListView
                convertView = inflater.inflate(R.layout.item_lv_rmv_dupl_name, null);
                final GroupViewHolder holder = new GroupViewHolder();

                holder.listView = (ListView) convertView.findViewById(R.id.lv_items);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_chk);

                // Type 1 entries must be ItemGroup; its records fill the nested list.
                final ItemGroup entity = (ItemGroup) items.get(position);
                final ArrayList<TaskRecord> records = entity.getItems();
                final boolean isChecked = entity.isEnabled();

                // A null or empty record list leaves the nested list without an adapter.
                if (records != null && records.size() > 0) {

                    DuplicateNameAdapter adapter = new DuplicateNameAdapter(activity, records);
                    holder.listView.setAdapter(adapter);

                    // The nested list is passed to ListViewUtil only after its adapter has been
                    // set.
                    ListViewUtil.setListViewHeightBasedOnChildren(holder.listView);
                }

                if (isChecked) {
                    holder.checkBox.setImageResource(R.drawable.checkbox_on);
                } else {
                    holder.checkBox.setImageResource(R.drawable.checkbox_off);
                }


                // Tapping any row of the nested list toggles the whole group's flag, not a single
                // record.
                holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        if (items.get(position).isEnabled()) {
                            holder.checkBox.setImageResource(R.drawable.checkbox_off);
                            items.get(position).setEnabled(false);

                        } else {
                            holder.checkBox.setImageResource(R.drawable.checkbox_on);
                            items.get(position).setEnabled(true);
                        }

                        updateSelectAllState();
                    }

                });

                // The checkbox runs the same toggle, so the group changes state whichever part is
                // tapped.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (items.get(position).isEnabled()) {
                            holder.checkBox.setImageResource(R.drawable.checkbox_off);
                            items.get(position).setEnabled(false);

                        } else {
                            holder.checkBox.setImageResource(R.drawable.checkbox_on);
                            items.get(position).setEnabled(true);
                        }

                        updateSelectAllState();
                    }
                });

                break;

            } // type 1

            default: {

                throw new IllegalArgumentException();
            } // type -1
        } // switch



        return convertView;
    }
}
