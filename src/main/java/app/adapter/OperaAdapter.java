/*
 * Fills an operation menu list with one row per MenuItem2, each showing the item's icon resource
 * and title. Rows are inflated once and reused through a view holder kept in the tag. The title
 * color depends on the SDK version reported by CustomApp: gray below 14, and a darker gray from 14
 * up.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import menu.MenuItem2;

/**
 * 操作框列表Adapter
 */
public class OperaAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<MenuItem2> items;
    public Context context;

    public OperaAdapter(Context context, ArrayList<MenuItem2> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        OperaViewHolder viewHolder;

        // On first use the row is inflated and its icon and title views cached in the holder; a
        // reused row gets them from its tag.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_lv_export_opera_dlg, null);
            viewHolder = new OperaViewHolder();
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.iv_opera_icon);
            viewHolder.title = (TextView)convertView.findViewById(R.id.tv_opera_title);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (OperaViewHolder)convertView.getTag();
        }

        // getIconRes is passed straight to setImageResource, so it must be a valid drawable
        // resource id.
        viewHolder.icon.setImageResource(items.get(position).getIconRes());
        viewHolder.title.setText(items.get(position).getTitle());
        // The color is written on every bind in both branches, so recycled rows never keep a stale
        // color.
        if(CustomApp.getInstance().getSdkVersion() < 14){
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.gray));
        }else{
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.black_gray));
        }

        return convertView;
    }

    public class OperaViewHolder{
        public ImageView icon;
        public TextView title;
    }
}
