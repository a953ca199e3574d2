/*
 * Backs a popup menu list where each entry is a plain string shown as a single title. Each row is
 * inflated once, its title view is cached in a holder set as the tag, and the string at that
 * position is written on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class PopMenuAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<String> items;
    public Context context;

    public PopMenuAdapter(Context ctx, ArrayList<String> items) {
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PopMenuViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_pop_menu, null);
            holder = new PopMenuViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);
        } else {
            holder = (PopMenuViewHolder) convertView.getTag();
        }

        // The string is shown as it is. Item ids are positions, so a click maps back to this list
        // by index.
        holder.title.setText(items.get(position));

        return convertView;
    }

    public class PopMenuViewHolder {
        public TextView title;
    }
}
