package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.backup.ui.activity.local.video.LocalVideoListActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

import app.contact.FileOpener;
import app.decoration.GridSpacingDecoration;
import app.image.ImageLoader;
import app.model10.ClipGroup;
import app.model10.ClipInfo;
import app.thumbnail.ThumbnailGenerator;
import app.util.DateFormatter;

/**
 * Local videos by day: one row per ClipGroup with a 4-column grid of its clips. The row and cell
 * controls hand every selection change to LocalVideoListActivity, which owns the state:
 * group expanded = select mode, group selected = all its clips chosen, group hidden = the backup
 * button shows; clip checked = select mode, clip selected = chosen, clip rotation = upload state
 * (0 none, 1 uploaded, 2 uploading, 3 waiting, 4 failed).
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.AlbumHolder> {

    public LocalVideoListActivity activity;
    public ArrayList<ClipGroup> albums;
    public GridSpacingDecoration spacingDecoration;
    public ThumbnailGenerator thumbnails;

    public VideoAdapter(LocalVideoListActivity activity, ArrayList<ClipGroup> albums) {
        this.activity = activity;
        this.albums = albums;
        spacingDecoration = new GridSpacingDecoration(4, 6, false);
        thumbnails = new ThumbnailGenerator();
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_local_videos, parent, false);
        return new AlbumHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, final int position) {
        ClipGroup album = albums.get(position);
        holder.tvDate.setText(album.getCoverPath());
        holder.tvWeekDay.setText(DateFormatter.toWeekday(album.getTitle()));
        holder.rvVideo.setAdapter(new ClipAdapter(position, album.getClips()));

        boolean allUploaded = allUploaded(album.getClips());
        if (album.isExpanded() && !allUploaded) {
            holder.tvSel.setVisibility(View.VISIBLE);
            holder.tvUpload.setVisibility(View.GONE);
            holder.tvSel.setText(album.isSelected() ? "取消" : "全选");
        } else {
            holder.tvSel.setVisibility(View.GONE);
            holder.tvUpload.setVisibility(album.isHidden() ? View.VISIBLE : View.GONE);
        }

        if (allUploaded) {
            holder.tvUpload.setEnabled(false);
            holder.tvUpload.setText("已备份");
            holder.tvUpload.setTextColor(activity.getResources().getColor(R.color.txt_gray));
            holder.ivBackedUp.setVisibility(View.VISIBLE);
        } else {
            holder.tvUpload.setEnabled(true);
            holder.tvUpload.setText("备份");
            holder.tvUpload.setTextColor(activity.getResources().getColor(R.color.blue));
            holder.ivBackedUp.setVisibility(View.GONE);
        }

        holder.tvSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (albums.get(position).isSelected()) {
                    activity.deselectAlbum(position);
                } else {
                    activity.selectAlbum(position);
                }
            }
        });
        holder.tvUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleAlbumSelection(position);
            }
        });
    }

    private boolean allUploaded(ArrayList<ClipInfo> clips) {
        if (clips == null || clips.size() == 0) {
            return false;
        }
        for (ClipInfo clip : clips) {
            if (clip.getRotation() != 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.size();
    }

    public class AlbumHolder extends RecyclerView.ViewHolder {
        public TextView tvDate;
        public TextView tvWeekDay;
        public TextView tvSel;
        public TextView tvUpload;
        public ImageView ivBackedUp;
        public RecyclerView rvVideo;

        public AlbumHolder(View itemView) {
            super(itemView);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvWeekDay = (TextView) itemView.findViewById(R.id.tv_week_day);
            tvSel = (TextView) itemView.findViewById(R.id.tv_sel);
            tvUpload = (TextView) itemView.findViewById(R.id.tv_upload);
            ivBackedUp = (ImageView) itemView.findViewById(R.id.iv_backuped);
            rvVideo = (RecyclerView) itemView.findViewById(R.id.rv_video);
            rvVideo.setLayoutManager(new GridLayoutManager(activity, 4));
            rvVideo.setItemAnimator(null);
            rvVideo.addItemDecoration(spacingDecoration);
        }
    }

    /**
     * The clips of one day. A tap opens the video, a long press enters or leaves select mode at
     * this clip, and in select mode the check box chooses it; uploaded clips can't be chosen.
     */
    public class ClipAdapter extends RecyclerView.Adapter<ClipHolder> {
        public int albumIndex;
        public ArrayList<ClipInfo> clips;

        public ClipAdapter(int albumIndex, ArrayList<ClipInfo> clips) {
            this.albumIndex = albumIndex;
            this.clips = clips;
        }

        @Override
        public ClipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_local_video, parent, false);
            return new ClipHolder(view);
        }

        @Override
        public void onBindViewHolder(ClipHolder holder, final int position) {
            final ClipInfo clip = clips.get(position);
            int state = clip.getRotation();
            holder.backedUpFlag.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
            switch (state) {
                case 2:
                    holder.uploadStatus.setVisibility(View.VISIBLE);
                    holder.uploadStatus.setText(R.string.uploading);
                    holder.uploadStatus.setTextColor(activity.getResources().getColor(R.color.white));
                    break;
                case 3:
                    holder.uploadStatus.setVisibility(View.VISIBLE);
                    holder.uploadStatus.setText(R.string.waiting);
                    holder.uploadStatus.setTextColor(activity.getResources().getColor(R.color.white));
                    break;
                case 4:
                    holder.uploadStatus.setVisibility(View.VISIBLE);
                    holder.uploadStatus.setText(R.string.upload_fail);
                    holder.uploadStatus.setTextColor(activity.getResources().getColor(R.color.red));
                    break;
                default:
                    holder.uploadStatus.setVisibility(View.GONE);
                    break;
            }

            File thumb = thumbnails.findThumbnail(clip.getName());
            if (thumb != null && thumb.isFile()) {
                ImageLoader.with(activity).load(thumb).into(holder.thumbImage);
            } else {
                ImageLoader.with(activity).load(clip.getPath()).into(holder.thumbImage);
            }

            if (clip.getDurationMs() > 0) {
                holder.durationText.setVisibility(View.VISIBLE);
                holder.durationText.setText(DateFormatter.formatDuration(clip.getDurationMs()));
            } else {
                holder.durationText.setVisibility(View.GONE);
            }

            final boolean choosable = clip.isChecked() && state != 1;
            holder.checkImage.setVisibility(choosable ? View.VISIBLE : View.GONE);
            showChosen(holder, choosable && clip.isSelected());

            final ClipHolder clipHolder = holder;
            holder.checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cell shows the change at once; the activity only redraws when the day's
                    // all-chosen flag flips.
                    if (choosable) {
                        boolean chosen = !clip.isSelected();
                        showChosen(clipHolder, chosen);
                        activity.setVideoChecked(albumIndex, position, chosen);
                    }
                }
            });
            holder.thumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileOpener.withContext(activity).openFile(clip.getPath());
                }
            });
            holder.thumbImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clip.getRotation() != 1) {
                        activity.toggleVideoSelection(albumIndex, position);
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return clips == null ? 0 : clips.size();
        }
    }

    private void showChosen(ClipHolder holder, boolean chosen) {
        holder.checkImage.setImageResource(chosen ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        holder.selectFlag.setVisibility(chosen ? View.VISIBLE : View.GONE);
    }

    public class ClipHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;
        public ImageView checkImage;
        public ImageView backedUpFlag;
        public ImageView selectFlag;
        public TextView durationText;
        public TextView uploadStatus;

        public ClipHolder(View view) {
            super(view);
            thumbImage = (ImageView) view.findViewById(R.id.iv_pic);
            checkImage = (ImageView) view.findViewById(R.id.iv_chk);
            backedUpFlag = (ImageView) view.findViewById(R.id.iv_backuped_flag);
            selectFlag = (ImageView) view.findViewById(R.id.iv_sel_flag);
            durationText = (TextView) view.findViewById(R.id.tv_duration);
            uploadStatus = (TextView) view.findViewById(R.id.tv_upload_status);
        }
    }
}
