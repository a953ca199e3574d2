/*
 * Shows a vertical list of MediaFolder groups, each row holding a date, a weekday text, a select
 * button and its own four-column grid driven by a new CloudVideoAdapter, followed by one footer
 * row that reports loading progress. The constructor signs the stored user secret and builds
 * request headers once; they are shared with every child adapter for thumbnail requests.
 * Select-button taps go to CloudVideoActivity, which expands or collapses the group, and the owner
 * calls setLoadComplete to change the footer text at its next bind.
 */
package app.ui.cloudvideo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.backup.ui.activity.cloud.video.CloudVideoActivity;
import com.ralretor.ui.activity.R;

import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.decoration.GridSpacingDecoration;
import app.media2.MediaFolder;
import app.media2.MediaItem;
import app.util.DateFormatter;

import com.bumptech.glide.load.model.LazyHeaders;

import java.util.ArrayList;

/**
 * 时间轴适配器
 */
public class CloudVideoGroupAdapter extends RecyclerView.Adapter<CloudVideoGroupAdapter.GroupViewHolder> {
    public ArrayList<MediaFolder> groups;
    public CloudVideoActivity activity;
    /**
     * One decoration instance, created in the constructor, is added to every inner grid in
     * GroupViewHolder.
     */
    public GridSpacingDecoration gridDecoration;
    public LazyHeaders headers;

    public final int TYPE_GROUP = 0;
    public final int TYPE_FOOTER = 1;

    public boolean loadComplete = false;

    public CloudVideoGroupAdapter(final CloudVideoActivity activity, ArrayList<MediaFolder> groups) {
        this.activity = activity;
        this.groups = groups;
        this.gridDecoration = new GridSpacingDecoration(4, 6, false);
        // Headers are computed once here, so credentials stored after this adapter is created are
        // not reflected in thumbnail requests.
        String authToken = SignUtil.sign(AppCachePrefs.getUserSk());
        String userId = AppCachePrefs.getUserId();
        headers = new LazyHeaders.Builder()
                .addHeader("userId", userId)
                .addHeader("token", authToken)
                .build();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = null;
        if (viewType == TYPE_GROUP) {
            layout = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_rv_cloud_videos, parent, false);
        } else {
            layout = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.footer_rv, parent, false);
        }
        return new GroupViewHolder(layout, viewType);
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_GROUP) {
            final String mapKey = groups.get(position).getName();
            final String week = groups.get(position).getPath();
            final ArrayList<MediaItem> pictureArr = groups.get(position).getItems();
            // A fresh child adapter is created on every bind, with this row's position as its
            // group index, so inner cells always match the folder now at that position.
            CloudVideoAdapter adapter = new CloudVideoAdapter(headers, activity, position, pictureArr);
            String dayAndMonth = DateFormatter.formatDate(mapKey);
            // The current year string is removed from the formatted date, so dates in this year
            // show without it while older dates keep it.
            String day = dayAndMonth.replace(DateFormatter.getCurrentYear(), "");
            holder.dateText.setText(day);
            holder.weekText.setText(week);
            holder.picList.setAdapter(adapter);
            boolean isEditMode = groups.get(position).isSelected();
            boolean isExpand = groups.get(position).isExpanded();

            // isSelected decides whether the button shows at all; isExpanded only chooses its
            // label, cancel when expanded and select-all otherwise.
            if(isEditMode){
                holder.selectButton.setVisibility(View.VISIBLE);
                if (isExpand) {
                    holder.selectButton.setText("取消");
                } else {
                    holder.selectButton.setText("全选");
                }
            }else{
                holder.selectButton.setVisibility(View.GONE);
            }

            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expansion is read again at tap time, rather than reusing the value used for
                    // the label at bind time.
                    if (groups.get(position).isExpanded()) {
                        activity.collapseGroup(position);
                    } else {
                        activity.expandGroup(position);
                    }
                }
            });
        } else if (getItemViewType(position) == TYPE_FOOTER) {
            // Once loadComplete is set the footer hides the spinner and shows the finished text;
            // before that it shows the spinner with the loading text.
            if (loadComplete) {
                holder.loadProgress.setVisibility(View.GONE);
                holder.loadText.setText("加载完毕");
            } else {
                holder.loadProgress.setVisibility(View.VISIBLE);
                holder.loadText.setText("正在加载...");
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer: with three groups the count is four and position
        // 3 is the footer.
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_GROUP;
    }

    /**
     * Only stores the flag; the footer reflects it when it is next bound.
     */
    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the footer; a null list yields no rows at all, not even the
        // footer, while an empty list yields only the footer.
        return groups == null ? 0 : groups.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        //group
        public TextView dateText;
        public TextView weekText;
        public TextView selectButton;
        public RecyclerView picList;

        //footer
        public LinearLayout footerView;
        public ProgressBar loadProgress;
        public TextView loadText;


        /**
         * Only the views of the given type are looked up, and the other type's fields stay null.
         * The grid setup runs once per inflated row, and removing the item animator stops the
         * inner grid from animating item changes.
         */
        public GroupViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == TYPE_GROUP) {
                dateText = (TextView) itemView.findViewById(R.id.tv_date);
                weekText = (TextView) itemView.findViewById(R.id.tv_week_day);
                selectButton = (TextView) itemView.findViewById(R.id.tv_sel);
                picList = (RecyclerView) itemView.findViewById(R.id.rv_pic);

                GridLayoutManager gridManager;
                gridManager = new GridLayoutManager(activity, 4);
                picList.setLayoutManager(gridManager);

                picList.addItemDecoration(gridDecoration);
                picList.setItemAnimator(null);

            } else if (viewType == TYPE_FOOTER) {
                footerView = (LinearLayout) itemView;
                loadProgress = (ProgressBar) itemView.findViewById(R.id.pb_load);
                loadText = (TextView) itemView.findViewById(R.id.tv_load);
            }
        }
    }
}
