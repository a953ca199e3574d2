/*
 * Fills the list nested inside a group row with one line per record, showing the record's title as
 * a name with a letter avatar and its URL value as the phone number. These rows are read-only
 * here: this adapter sets no click handlers, and DuplicateGroupAdapter handles taps on the nested
 * list.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.model82.TaskRecord;

/**
 * Description: 重复联系人分组内的子列表适配器
 */
public class DuplicateNameAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    /**
     * Read on every getCount and getView call, so it must not be null.
     */
    public ArrayList<TaskRecord> items;
    public Context context;

    // 每一行的控件组
    public class NameViewHolder {
        public TextView nameView;
        public TextView phoneView;
        public AvatarImageView avatar;
    }

    public DuplicateNameAdapter(Context context, ArrayList<TaskRecord> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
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

        final NameViewHolder holder;

        // Rows are inflated once and then reused; the holder stored as the tag avoids repeated
        // findViewById calls on reuse.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_lv_rmv_dupl_name_child, null);
            holder = new NameViewHolder();

            holder.avatar = (AvatarImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.phoneView = (TextView) convertView.findViewById(R.id.tv_phone_num);

            convertView.setTag(holder);

        } else {
            holder = (NameViewHolder) convertView.getTag();
        }


        // Both views are rewritten on every bind, so a reused row never keeps the previous
        // record's text.
        final String name = items.get(position).getTitle();
        final String phoneNumber = items.get(position).getUrl();

        if (name != null && name.length() >= 1) {

            holder.nameView.setText(name);

            // The avatar shows the name's first character, seeded with the full name, and is blank
            // when the name is null or empty.
            holder.avatar.setTextAndColorSeed(name.substring(0,1), name);

        }  else {
            holder.nameView.setText("");
            holder.avatar.setTextAndColorSeed("", "");
        }

        holder.nameView.setText(name);

        holder.phoneView.setText(phoneNumber);


        return convertView;
    }
}
