/*
 * Backs a ListView of picture album folders. Each row shows a cover taken from the first picture
 * path, the folder name and path, a picture count and an on/off switch. Rows are recycled through
 * a DirViewHolder kept in the view's tag. The switch never changes the list itself: a click asks
 * SettingPicAlbumDirActivity to set the opposite of the item's stored state.
 */
package app.picture;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.ralretor.backup.ui.activity.local.pic.dirsetting.SettingPicAlbumDirActivity;
import com.ralretor.ui.activity.R;

import app.item.CheckableItem;

import java.io.File;
import java.util.ArrayList;

import app.image.ImageLoader;

/**
 * 设置图片相册适配器
 */
public class SettingDirAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public SettingPicAlbumDirActivity activity;
    public ArrayList<CheckableItem> dirs;

    public SettingDirAdapter(SettingPicAlbumDirActivity context, ArrayList<CheckableItem> dirlist) {
        inflater = LayoutInflater.from(context);
        activity = context;
        dirs = dirlist;
    }

    @Override
    public CheckableItem getItem(int position) {
        return dirs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return dirs.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DirViewHolder viewHolder;
        // A new row is inflated and its child views are looked up once; a recycled row takes the
        // holder back from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_pic_setting_dir, null);
            viewHolder = new DirViewHolder();
            viewHolder.icon = convertView.findViewById(R.id.iv_ic);
            viewHolder.name = convertView.findViewById(R.id.tv_dir_name);
            viewHolder.path = convertView.findViewById(R.id.tv_dir_path);
            viewHolder.count = convertView.findViewById(R.id.tv_count);
            viewHolder.switchButton = convertView.findViewById(R.id.switch_sel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DirViewHolder) convertView.getTag();
        }

        CheckableItem album = dirs.get(position);
        String albumName = album.getName();
        String albumPath = album.getPath();
        // The tags list holds picture paths; the first path gives the cover and the list size
        // gives the count.
        ArrayList<String> picList = album.getTags();
        if (picList != null && picList.size() > 0) {
            String pic = picList.get(0);
            ImageLoader
                    .with(activity)
                    .load(new File(pic))
                    .into(viewHolder.icon);

            // With three paths the count reads "3张图片"; an empty or null list hides the count
            // instead.
            viewHolder.count.setText(picList.size() + "张图片");
            viewHolder.count.setVisibility(View.VISIBLE);
        } else {
            viewHolder.count.setVisibility(View.GONE);
        }

        viewHolder.name.setText(albumName);
        viewHolder.path.setText(albumPath);

        boolean checked = dirs.get(position).isChecked();
        viewHolder.switchButton.setChecked(checked);
        // setCheckedImmediately moves the switch to its state without animating, so a recycled row
        // shows this row's state at once.
        viewHolder.switchButton.setCheckedImmediately(checked);
        // No change listener stays attached, so setting the state here reports nothing; toggles
        // come only from the click listener below.
        viewHolder.switchButton.setOnCheckedChangeListener(null);

        viewHolder.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides from the stored item rather than from the switch's own state, so the
                // activity always receives the inverse of what the list holds.
                if (dirs.get(position).isChecked()) {
                    activity.setAlbumChecked(position, false);
                } else {
                    activity.setAlbumChecked(position, true);
                }
            }
        });
        return convertView;
    }

    public class DirViewHolder {
        public ImageView icon;
        public TextView name, path, count;
        public SwitchButton switchButton;
    }
}
