/*
 * Binds main menu entries to rows with an icon, a title and an optional trailing arrow. Each row
 * view is inflated once, and its children are cached in a holder stored as its tag. On each bind
 * the icon, the title and the arrow's visibility are all rewritten from the item, so a recycled
 * row keeps nothing from its previous entry.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.MainMenuItem;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<MainMenuItem> items;

    public MainMenuAdapter(Context ctx, ArrayList<MainMenuItem> items) {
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
        MainMenuViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_main, null);
            holder = new MainMenuViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_ic);
            holder.title = (TextView) convertView
                    .findViewById(R.id.tv_title_item_lv_main);
            holder.arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
            convertView.setTag(holder);
        } else {
            holder = (MainMenuViewHolder) convertView.getTag();
        }

        // The icon value goes to setImageResource, so it must be a drawable resource id.
        holder.icon.setImageResource(items.get(position).getIconResId());
        holder.title.setText(items.get(position).getTitle());

        // GONE rather than INVISIBLE, so a row without an arrow gives up the arrow's space in the
        // layout.
        if (items.get(position).hasArrow()) {
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class MainMenuViewHolder {
        public TextView title;
        public ImageView icon;
        public ImageView arrow;
    }
}
