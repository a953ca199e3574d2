/*
 * Shows a list of directory path strings, one text row each, with a view holder kept in the row's
 * tag. getItem returns the path String itself rather than Object, so callers read the chosen
 * directory without a cast.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

/**
 * 目录适配器
 */
public class DirChooserAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<String> dirs;

    public DirChooserAdapter(Context context, ArrayList<String> dirs){
        inflater = LayoutInflater.from(context);
        this.dirs = dirs;
    }

    @Override
    public int getCount() {
        return dirs.size();
    }

    @Override
    public String getItem(int position) {
        return dirs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its text view looked up once; recycled rows take the holder
        // back from the tag.
        DirViewHolder holder;
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_lv_choose_dir, null);
            holder = new DirViewHolder();
            holder.pathView = (TextView)convertView.findViewById(R.id.tv_dir_path);
            convertView.setTag(holder);
        }else{
            holder = (DirViewHolder)convertView.getTag();
        }

        // The row shows the full path string exactly as stored in the list.
        holder.pathView.setText(dirs.get(position));
        return convertView;
    }

    public class DirViewHolder{
        public ImageView iconView;
        public TextView pathView;
    }
}
