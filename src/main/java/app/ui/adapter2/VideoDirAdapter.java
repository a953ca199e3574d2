package app.ui.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.ralretor.backup.ui.activity.local.video.dirsetting.SettingVideoAlbumDirActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

import app.item.CheckableItem;
import app.image.ImageLoader;
import app.model10.MediaItem;


/**
 * ListView of video folders. Each row has a switch whose state always comes from the item, while
 * the activity decides changes.
 */
public class VideoDirAdapter
    extends BaseAdapter
{
    public SettingVideoAlbumDirActivity activity;
    public LayoutInflater inflater;
    public ArrayList<CheckableItem> dirs;
    
    public VideoDirAdapter(SettingVideoAlbumDirActivity activity, ArrayList<CheckableItem> dirs)
    {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.dirs = dirs;
    }
    
    /**
     * Entries are CheckableItem but are returned as MediaItem.
     */
    public MediaItem getItem(int position)
    {
        return this.dirs.get(position);
    }
    
    public int getCount()
    {
        // dirs must be non-null.
        return this.dirs.size();
    }
    
    public long getItemId(int position)
    {
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        DirHolder holder;
        // Rows are recycled. The holder is stored in the view tag so lookups happen only once per
        // view.
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.item_lv_video_setting_dir, null);
            holder = new DirHolder();
            
            holder.icon = ((ImageView)convertView.findViewById(R.id.iv_ic));
            holder.name = ((TextView)convertView.findViewById(R.id.tv_dir_name));
            holder.count = ((TextView)convertView.findViewById(R.id.tv_count));
            holder.path = ((TextView)convertView.findViewById(R.id.tv_dir_path));
            holder.switchButton = ((SwitchButton)convertView.findViewById(R.id.switch_sel));
            convertView.setTag(holder);
        }
        else
        {
            holder = (DirHolder)convertView.getTag();
        }
        MediaItem dir = this.dirs.get(position);
        
        String name = dir.getName();
        String path = dir.getPath();
        ArrayList tags = dir.getTags();
        // tags holds file paths. The first one becomes the icon, and the count text is the number
        // of tags, so 3 tags show "3个文件". With no tags the count is hidden.
        if ((tags != null) && (tags.size() > 0))
        {
            String file = (String)tags.get(0);
            
            ImageLoader.with(this.activity).load(new File(file)).into(holder.icon);
            holder.count.setText(tags.size() + "个文件");
            holder.count.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.count.setVisibility(View.GONE);
        }
        holder.name.setText(name);
        holder.path.setText(path);
        
        boolean isSel = ((CheckableItem)this.dirs.get(position)).isChecked();
        
        // The switch mirrors the item's checked flag. No checked-change listener is kept, so only
        // clicks report changes.
        holder.switchButton.setChecked(isSel);
        
        holder.switchButton.setCheckedImmediately(isSel);
        holder.switchButton.setOnCheckedChangeListener(null);
        holder.switchButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Reads the current flag at click time and asks the activity to set the opposite.
                if (((CheckableItem)VideoDirAdapter.this.dirs.get(position)).isChecked()) {
                    VideoDirAdapter.this.activity.setAlbumChecked(position, false);
                } else {
                    VideoDirAdapter.this.activity.setAlbumChecked(position, true);
                }
            }
        });
        return convertView;
    }
    
    public class DirHolder
    {
        public ImageView icon;
        public TextView name;
        public TextView path;
        public TextView count;
        public SwitchButton switchButton;
        
        public DirHolder() {}
    }
}
