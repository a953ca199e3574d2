/*
 * Binds a list of contact export operations to list rows, inflating one row layout per new row and
 * reusing recycled rows through a holder kept in the view's tag.
 */
package com.ralretor.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.model.vo.ContactExportOpera;
import com.ralretor.view.activity.R;

import java.util.ArrayList;

/**
 * Adapter listing contact export operations, each shown with an icon and a title.
 */
public class ContactBakOperaAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Held by reference, so changes made to this list later show up only once the list view
     * redraws.
     */
    private ArrayList<ContactExportOpera> operas;

    public ContactBakOperaAdapter(Context context, ArrayList<ContactExportOpera> operas) {
        layoutInflater = LayoutInflater.from(context);
        this.operas = operas;
    }

    @Override
    public int getCount() {
        return operas.size();
    }

    @Override
    public Object getItem(int position) {
        return operas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the operation if
        // the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only new rows are inflated and searched for their child views; recycled rows already
        // carry their holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_lv_contact_export_dlg, null);
            viewHolder = new ViewHolder();
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_opera_icon);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_opera_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Icon and title are set on every call, overwriting whatever a recycled row last showed.
        viewHolder.ivIcon.setImageResource(operas.get(position).getIconID());
        viewHolder.tvTitle.setText(operas.get(position).getTitle());

        return convertView;
    }

    /**
     * Caches the two child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
    }
}
