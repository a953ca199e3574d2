/*
 * Shows a list of import options as rows, each with an icon and a title taken from the item on
 * every bind. A row is inflated only when the list offers no view to reuse. Its child views are
 * cached in a holder stored as the row's tag, so a reused row just gets a new image and new text.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import item.ImportWay;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class ImportWayAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<ImportWay> items;

    public ImportWayAdapter(Context ctx, ArrayList<ImportWay> items) {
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
        ImportWayViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the row's root layout parameters from the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.item_lv_impt_way, null);
            holder = new ImportWayViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_ic);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);
        } else {
            holder = (ImportWayViewHolder) convertView.getTag();
        }

        // The icon value goes to setImageResource, so it must be a drawable resource id.
        holder.icon.setImageResource(items.get(position).getIconResId());
        holder.title.setText(items.get(position).getTitle());

        return convertView;
    }

    public class ImportWayViewHolder {
        public TextView title;
        public ImageView icon;
    }
}
