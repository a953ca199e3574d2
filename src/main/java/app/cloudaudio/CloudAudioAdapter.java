/*
 * RecyclerView adapter listing cloud audio entries, held as WallpaperItem objects, followed by one
 * footer row that shows loading state. The row type depends only on position: the last position is
 * the footer and every other position is an item. Item rows show a name, formatted size, optional
 * duration, a check icon and a download-status label, and pass clicks and long clicks to the
 * activity with their position. The footer text follows loadComplete, which setLoadComplete only
 * stores, so the caller must refresh the footer for a change to appear.
 */
package app.cloudaudio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.cloud.audio.CloudAudioListActivity;
import com.ralretor.ui.activity.R;

import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.wallpaper.model.WallpaperItem;

import java.util.ArrayList;

public class CloudAudioAdapter extends RecyclerView.Adapter<CloudAudioAdapter.AudioViewHolder> {

    /**
     * View-type codes; the chosen code is also passed to the holder so it looks up only that
     * layout's views.
     */
    public final int TYPE_ITEM = 0;
    public final int TYPE_FOOTER = 1;

    @Override
    public int getItemViewType(int position) {
        // With 3 items the count is 4 and position 3 is the footer; with 0 items position 0 is the
        // footer.
        if (position == getItemCount() - 1)
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    public CloudAudioListActivity activity;
    public ArrayList<WallpaperItem> items;
    public boolean loadComplete = false;

    /**
     * Text colors resolved once in the constructor and reused for the status label.
     */
    public int normalColor;
    public int errorColor;

    public CloudAudioAdapter(CloudAudioListActivity activity, ArrayList<WallpaperItem> items) {
        this.activity = activity;
        this.items = items;

        normalColor = activity.getResources().getColor(R.color.white);
        errorColor = activity.getResources().getColor(R.color.red);
    }

    /**
     * Accessor the click listeners use to reach the activity.
     */
    public static CloudAudioListActivity activityOf(CloudAudioAdapter self) {
        return self.activity;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_cloud_audio, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_rv, parent, false);
        }
        AudioViewHolder holder = new AudioViewHolder(view, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            // The value from getThumbnailUrl is what the row shows as its name.
            String name = items.get(position).getThumbnailUrl();
            long size = items.get(position).getSize();
            long timestamp = items.get(position).getTimestamp();
            boolean selected = items.get(position).isSelected();
            boolean selectable = items.get(position).isSelectable();

            holder.nameText.setText(name);
            holder.sizeText.setText(FileSizeUtil.formatSize(size));

            // The icon shows only for selected entries: checkbox_on when also selectable,
            // otherwise checkbox_off.
            if (selected) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                if (selectable) {
                    holder.checkIcon.setImageResource(R.drawable.checkbox_on);
                } else
                    holder.checkIcon.setImageResource(R.drawable.checkbox_off);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }

            // A timestamp of 0 hides the duration label; any other value is passed to
            // formatDuration.
            if (timestamp != 0) {
                holder.durationText.setVisibility(View.VISIBLE);
                holder.durationText.setText(DateFormatter.formatDuration(timestamp));
            } else {
                holder.durationText.setVisibility(View.GONE);
            }

            // The ripple background is set only on API 21 and above; older versions keep the
            // layout's own background.
            if (CustomApp.getInstance().getSdkVersion() >= 21) {
                holder.itemLayout.setBackgroundResource(R.drawable.ripple_bg_white);
            }
            // Both listeners capture the position given at bind time and pass it to the activity.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityOf(CloudAudioAdapter.this).onItemClick(position);
                }
            });
            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    activityOf(CloudAudioAdapter.this).onItemLongClick(position);
                    // Returning true consumes the long click, so a normal click is not also
                    // delivered.
                    return true;
                }
            });

            // The value from getHeight acts as a status code: 0 hides the label, 1 to 3 show a
            // label in the normal color, 4 shows a failure label in the error color, and any other
            // value leaves the label as it was.
            int status = items.get(position).getHeight();
            switch (status) {
                case 0:
                    holder.statusText.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText("已下载");
                    holder.statusText.setTextColor(normalColor);
                    break;
                case 2:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText("下载中");
                    holder.statusText.setTextColor(normalColor);
                    break;
                case 3:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText("排队中");
                    holder.statusText.setTextColor(normalColor);
                    break;
                case 4:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText("下载失败");
                    holder.statusText.setTextColor(errorColor);
                    break;
            }

        } else if (getItemViewType(position) == TYPE_FOOTER) {
            // The footer shows a finished message in the tint gray with no spinner, or a spinner
            // with a loading message in gray.
            if (loadComplete) {
                holder.loadProgress.setVisibility(View.GONE);
                holder.loadText.setTextColor(activity.getResources().getColor(R.color.txt_gray_tint));
                holder.loadText.setText("加载完毕");
            } else {
                holder.loadProgress.setVisibility(View.VISIBLE);
                holder.loadText.setTextColor(activity.getResources().getColor(R.color.txt_gray));
                holder.loadText.setText("正在加载...");
            }
        }
    }

    /**
     * Only stores the flag; the footer changes on its next bind.
     */
    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows at all, not even the footer; otherwise there is one extra row
        // for the footer.
        if (items == null)
            return 0;
        return (items.size() + 1);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position.
        return i;
    }

    /**
     * Only the fields for the holder's own view type are set; the other group stays null.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout itemLayout;
        public TextView nameText;
        public TextView sizeText;
        public TextView durationText;
        public ImageView checkIcon;
        public TextView statusText;

        public LinearLayout footerLayout;
        public ProgressBar loadProgress;
        public TextView loadText;

        public AudioViewHolder(View view, int viewType) {
            super(view);
            if (viewType == TYPE_ITEM) {
                itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
                nameText = (TextView) view.findViewById(R.id.tv_name);
                sizeText = (TextView) view.findViewById(R.id.tv_file_size);
                durationText = (TextView) view.findViewById(R.id.tv_duration);
                checkIcon = (ImageView) view.findViewById(R.id.iv_chk);
                statusText = (TextView) view.findViewById(R.id.tv_download_status);
            } else if (viewType == TYPE_FOOTER) {
                // For the footer the inflated root itself is the layout.
                footerLayout = (LinearLayout) view;
                loadProgress = (ProgressBar) view.findViewById(R.id.pb_load);
                loadText = (TextView) view.findViewById(R.id.tv_load);
            }
        }
    }

}
