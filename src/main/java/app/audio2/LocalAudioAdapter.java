/*
 * Binds a list of PlaybackState entries to rows of a local audio list, one row per entry in list
 * order. getView recycles rows through a ViewHolder kept as the view tag. It fills in the name,
 * size, shortened path and optional duration, then chooses which status views to show from the
 * entry's backup status and select mode. Tapping a row's upload button or upload area passes the
 * row position to the owning LocalAudioListActivity through enterSelectModeAt.
 */
package app.audio2;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.local.audio.LocalAudioListActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.player.PlaybackState;
import app.util.DateFormatter;
import app.util.FileSizeUtil;

public class LocalAudioAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public LocalAudioListActivity activity;
    /**
     * Stored as passed, not copied; getCount and getView read it on every call.
     */
    public ArrayList<PlaybackState> items;
    public int whiteColor;
    public int redColor;
    public String externalRoot;
    public LocalAudioAdapter(LocalAudioListActivity activity, ArrayList<PlaybackState> items) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.items = items;
        // Both colors are resolved once here rather than for each row. White is used for uploading
        // and waiting text, red for a failed upload.
        this.whiteColor=this.activity.getResources().getColor(R.color.white);
        this.redColor=this.activity.getResources().getColor(R.color.red);
        // This prefix is swapped out of displayed paths. With a root of /storage/emulated/0, the
        // path /storage/emulated/0/Music/a.mp3 shows as the fixed label followed by /Music/a.mp3.
        this.externalRoot=Environment.getExternalStorageDirectory().getAbsolutePath();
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
        // The position doubles as the id, so ids shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A fresh row looks up its child views once and keeps them in a ViewHolder tag. A recycled
        // row reuses that holder, so the code below must reset anything an earlier row may have
        // changed.
        if (convertView==null){
            convertView=this.inflater.inflate(R.layout.item_lv_local_audio,null);
            vh=new ViewHolder();
            vh.nameView=(TextView)convertView.findViewById(R.id.tv_name);
            vh.pathView=(TextView)convertView.findViewById(R.id.tv_path);
            vh.sizeView=(TextView)convertView.findViewById(R.id.tv_file_size);
            vh.durationView=(TextView)convertView.findViewById(R.id.tv_duration);
            vh.checkView=(ImageView)convertView.findViewById(R.id.iv_chk);
            vh.backupedFlagView=(ImageView)convertView.findViewById(R.id.iv_backuped_flag);
            vh.uploadLayout=(RelativeLayout)convertView.findViewById(R.id.rl_upload);
            vh.uploadButton=(Button)convertView.findViewById(R.id.btn_upload);
            vh.uploadStatusView=(TextView)convertView.findViewById(R.id.tv_upload_status);
            convertView.setTag(vh);
        } else {
            vh=(ViewHolder)convertView.getTag();
        }
        String name=items.get(position).getName();
        long length=items.get(position).getFileSize();
        long duration=items.get(position).getDuration();
        boolean selectMode=items.get(position).isSelectMode();
        String path=items.get(position).getPath().replace(this.externalRoot,"内部存储");
        boolean selected=items.get(position).isSelected();
        int backupStatus=items.get(position).getBackupStatus();
        // For that reason each case sets visibility on all status views. 0 leaves the row open for
        // upload, 1 shows the backed-up flag, 2 and 3 show white status text, and 4 shows red
        // status text. Any other value matches no case and keeps what the recycled row last
        // showed.
        switch (backupStatus){
            case 0:{
                vh.backupedFlagView.setVisibility(View.GONE);
                vh.uploadStatusView.setVisibility(View.GONE);
                //是否处于选择状态
                if (selectMode){
                    // In select mode the checkbox replaces the upload controls and mirrors the
                    // entry's selected flag.
                    vh.checkView.setVisibility(View.VISIBLE);
                    vh.uploadButton.setVisibility(View.GONE);
                    vh.uploadLayout.setVisibility(View.GONE);
                    if (selected)
                        vh.checkView.setImageResource(R.drawable.checkbox_on);
                    else
                        vh.checkView.setImageResource(R.drawable.checkbox_off);
                } else {
                    vh.checkView.setVisibility(View.GONE);
                    vh.uploadButton.setVisibility(View.VISIBLE);
                    vh.uploadLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 1:{
                vh.backupedFlagView.setVisibility(View.VISIBLE);
                vh.uploadStatusView.setVisibility(View.GONE);
                vh.uploadButton.setVisibility(View.GONE);
                vh.uploadLayout.setVisibility(View.GONE);
                vh.checkView.setVisibility(View.GONE);
                break;
            }
            case 2:{
                vh.backupedFlagView.setVisibility(View.GONE);
                vh.uploadStatusView.setVisibility(View.VISIBLE);
                vh.uploadStatusView.setText(R.string.uploading);
                vh.uploadStatusView.setTextColor(whiteColor);
                vh.uploadButton.setVisibility(View.GONE);
                vh.uploadLayout.setVisibility(View.GONE);
                vh.checkView.setVisibility(View.GONE);
                break;
            }
            case 3:{
                vh.backupedFlagView.setVisibility(View.GONE);
                vh.uploadStatusView.setVisibility(View.VISIBLE);
                vh.uploadStatusView.setText(R.string.waiting);
                vh.uploadStatusView.setTextColor(whiteColor);
                vh.uploadButton.setVisibility(View.GONE);
                vh.uploadLayout.setVisibility(View.GONE);
                vh.checkView.setVisibility(View.GONE);
                break;
            }
            case 4:{
                vh.backupedFlagView.setVisibility(View.GONE);
                vh.uploadStatusView.setVisibility(View.VISIBLE);
                vh.uploadStatusView.setText(R.string.upload_fail);
                vh.uploadStatusView.setTextColor(redColor);
                vh.uploadButton.setVisibility(View.GONE);
                vh.uploadLayout.setVisibility(View.GONE);
                vh.checkView.setVisibility(View.GONE);
                break;
            }
        }
        vh.nameView.setText(name);
        vh.sizeView.setText(FileSizeUtil.formatSize(length));
        vh.pathView.setText(path);
        // A duration of 0 hides the field instead of showing a zero length.
        if (duration!=0){
            vh.durationView.setVisibility(View.VISIBLE);
            vh.durationView.setText(DateFormatter.formatDuration(duration));
        } else {
            vh.durationView.setVisibility(View.GONE);
        }
        //单个上传按钮
        vh.uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity(LocalAudioAdapter.this).enterSelectModeAt(position);
            }
        });
        // The button above and this surrounding layout make the same call. Listeners are replaced
        // on every bind, so the captured position is the row's current one, not the one it held
        // before recycling.
        vh.uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity(LocalAudioAdapter.this).enterSelectModeAt(position);
            }
        });
        return convertView;
    }
    public class ViewHolder{
        public TextView nameView;
        public TextView sizeView;
        public TextView pathView;
        public TextView durationView;
        public ImageView checkView;
        public RelativeLayout uploadLayout;
        public Button uploadButton;
        public TextView uploadStatusView;
        public ImageView backupedFlagView;
    }
    /**
     * Static accessor the click listeners use to reach the owning activity.
     */
    public static LocalAudioListActivity getActivity(LocalAudioAdapter adapter){
        return adapter.activity;
    }
}
