/*
 * Fills one group's grid of video cells from a list of MediaItem objects, loading each thumbnail
 * through Glide with request headers handed in by the group adapter. Each cell shows either a play
 * icon or a checkbox, depending on the item's checked flag, plus an optional duration label and a
 * download status label. Taps and long presses go back to CloudVideoActivity together with
 * groupPosition and the cell position, so the activity can find the item within its group.
 */
package app.ui.cloudvideo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.backup.ui.activity.cloud.video.CloudVideoActivity;
import com.ralretor.ui.activity.R;

import app.media2.MediaItem;
import app.util.DateFormatter;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

/**
 * 时间轴适配器
 */
public class CloudVideoAdapter extends RecyclerView.Adapter<CloudVideoAdapter.VideoViewHolder> {
    /**
     * Request headers added to every thumbnail load; CloudVideoGroupAdapter builds them once and
     * passes the same instance to each grid.
     */
    public LazyHeaders headers;
    public CloudVideoActivity activity;

    /**
     * Index of the enclosing group row, sent with every callback to the activity so that group and
     * cell position together identify one item.
     */
    public int groupPosition;
    public ArrayList<MediaItem> videos;
    /**
     * Resolved once here so binding a cell never looks up resources; white is used for ordinary
     * status text and red for the failed state.
     */
    public int whiteColor;
    public int redColor;

    public CloudVideoAdapter(LazyHeaders headers,
                             CloudVideoActivity activity,
                             int groupPosition,
                             ArrayList<MediaItem> videos) {
        this.headers = headers;
        this.activity = activity;
        this.groupPosition = groupPosition;
        this.videos = videos;
        this.whiteColor = activity.getResources().getColor(R.color.white);
        this.redColor = activity.getResources().getColor(R.color.red);
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_rv_cloud_video, parent, false);
        return new VideoViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        // The item's title is used as the thumbnail URL, so it must be an address GlideUrl can
        // load.
        final String path = videos.get(position).getTitle();
        final boolean checked = videos.get(position).isChecked();
        long duration = videos.get(position).getDuration();
        // A zero duration hides the label instead of showing a formatted zero.
        if (duration == 0) {
            holder.durationView.setVisibility(View.GONE);
        } else {
            holder.durationView.setVisibility(View.VISIBLE);
            holder.durationView.setText(DateFormatter.formatDuration(duration));
        }

        Glide.with(activity)
                .load(new GlideUrl(path, headers))
                .into(holder.thumbnail);
        // With checked set, the checkbox replaces the play icon, and isFolder picks its look: on
        // with 12 pixels of padding, a dark gray background and the select flag, or off with no
        // padding and a white background. All three icon visibilities are set in both branches
        // because holders are recycled.
        if (checked) {
            holder.playIcon.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.VISIBLE);
            if (videos.get(position).isFolder()) {
                holder.checkIcon.setImageResource(R.drawable.checkbox_on);
                holder.thumbnail.setPadding(12, 12, 12, 12);
                holder.thumbnail.setBackgroundResource(R.color.gray_dark);
                holder.selectFlag.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setImageResource(R.drawable.checkbox_off);
                holder.thumbnail.setPadding(0, 0, 0, 0);
                holder.thumbnail.setBackgroundResource(R.color.white);
                holder.selectFlag.setVisibility(View.GONE);
            }
        } else {
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.checkIcon.setVisibility(View.GONE);
            holder.selectFlag.setVisibility(View.GONE);
        }

        // The listener captures checked and position as they were at bind time. In the checked
        // state a tap flips the cell's look at once and reports the new state to the activity: an
        // isFolder item is reported as false and any other as true. In the unchecked state a tap
        // opens the video summary instead.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checked) {
                    if (videos.get(position).isFolder()) {
                        // 设置此文件夹不选
                        holder.checkIcon.setImageResource(R.drawable.checkbox_off);
                        holder.thumbnail.setPadding(0, 0, 0, 0);
                        holder.thumbnail.setBackgroundResource(R.color.white);
                        holder.selectFlag.setVisibility(View.GONE);
                        activity.setItemChecked(groupPosition,position,false);
                    } else {
                        // 设置此文件夹选
                        holder.checkIcon.setImageResource(R.drawable.checkbox_on);
                        holder.thumbnail.setPadding(12, 12, 12, 12);
                        holder.thumbnail.setBackgroundResource(R.color.gray_dark);
                        holder.selectFlag.setVisibility(View.VISIBLE);
                        activity.setItemChecked(groupPosition,position,true);
                    }
                } else {
                    activity.openVideoSummary(groupPosition,position);
                }
            }
        });
        // Returning true consumes the long press, so the tap handler above does not also run for
        // the same gesture.
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.toggleItemSelection(groupPosition, position);
                return true;
            }
        });

        // Status 0 hides the label, 1 to 3 show a white label and 4 shows a red failure label; any
        // other value changes nothing on the label.
        int status = videos.get(position).getStatus();
        switch (status) {
            case 0:
                holder.downloadStatus.setVisibility(View.GONE);
                break;
            case 1:
                holder.downloadStatus.setVisibility(View.VISIBLE);
                holder.downloadStatus.setText("已下载");
                holder.downloadStatus.setTextColor(whiteColor);
                break;
            case 2:
                holder.downloadStatus.setVisibility(View.VISIBLE);
                holder.downloadStatus.setText("下载中");
                holder.downloadStatus.setTextColor(whiteColor);
                break;
            case 3:
                holder.downloadStatus.setVisibility(View.VISIBLE);
                holder.downloadStatus.setText("排队中");
                holder.downloadStatus.setTextColor(whiteColor);
                break;
            case 4:
                holder.downloadStatus.setVisibility(View.VISIBLE);
                holder.downloadStatus.setText("下载失败");
                holder.downloadStatus.setTextColor(redColor);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty grid rather than failing.
        if (videos == null) {
            return 0;
        }
        return videos.size();
    }

    /**
     * Ids are plain positions, so they change whenever items shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds each child view of one inflated cell so that binding does not search the layout again.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView selectFlag;
        public ImageView playIcon;
        public TextView durationView;
        public ImageView checkIcon;
        public TextView downloadStatus;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_pic);
            selectFlag = (ImageView) itemView.findViewById(R.id.iv_sel_flag);
            playIcon = (ImageView) itemView.findViewById(R.id.iv_play);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            checkIcon = (ImageView) itemView.findViewById(R.id.iv_chk);
            downloadStatus = (TextView) itemView.findViewById(R.id.tv_download_status);
        }
    }

}
