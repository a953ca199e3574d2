/*
 * Binds one date group's media items into the cells of a nested grid, loading each picture from
 * the item's path through Glide with the request headers handed down by CloudPicGroupAdapter. Each
 * item's selected flag decides whether its cell shows a checkbox, its checked flag decides the
 * ticked look, and its index picks the download-status label. Checkbox taps restyle the cell at
 * once and report to the group adapter through setItemChecked, long presses go to
 * toggleItemSelection, and plain taps open the activity's detail view. Selection state lives in
 * the MediaItem objects that both adapters read.
 */
package app.cloud.pic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.backup.ui.activity.cloud.pic.CloudPicActivity;
import com.ralretor.ui.activity.R;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.ArrayList;

import media.MediaItem;
import com.bumptech.glide.Glide;

public class CloudPicAdapter extends RecyclerView.Adapter<CloudPicAdapter.PicHolder> {
    public CloudPicActivity activity;
    public int colorRed;
    public int colorWhite;
    public ArrayList<MediaItem> items;
    public String groupKey;
    public int groupPosition;
    /**
     * Row holder of the owning group, passed back to setItemChecked so the group adapter can
     * relabel that row's select-all text without rebinding it.
     */
    public CloudPicGroupAdapter.GroupHolder groupHolder;
    public CloudPicGroupAdapter groupAdapter;
    /**
     * Headers attached to every image request, built once by the group adapter and shared by all
     * cells.
     */
    public LazyHeaders params;

    public class PicHolder extends RecyclerView.ViewHolder {
        public ImageView checkView;
        public ImageView picView;
        public ImageView selectedFlagView;
        public TextView statusText;

        /**
         * Looks up the four cell views once per holder, so binding does not search the view tree
         * again.
         */
        public PicHolder(View itemView) {
            super(itemView);
            this.picView = itemView.findViewById(R.id.iv_pic);
            this.checkView = itemView.findViewById(R.id.iv_chk);
            this.selectedFlagView = itemView.findViewById(R.id.iv_sel_flag);
            this.statusText = itemView.findViewById(R.id.tv_download_status);
        }
    }

    public CloudPicAdapter(LazyHeaders params, CloudPicGroupAdapter groupAdapter, CloudPicActivity activity, int groupPosition, ArrayList<MediaItem> list, String groupKey, CloudPicGroupAdapter.GroupHolder groupHolder) {
        this.groupAdapter = groupAdapter;
        this.activity = activity;
        this.groupPosition = groupPosition;
        this.items = list;
        this.groupKey = groupKey;
        this.params = params;
        // Both colors are resolved once here, so the activity must already have resources when the
        // adapter is built.
        this.colorWhite = activity.getResources().getColor(R.color.white);
        this.colorRed = activity.getResources().getColor(R.color.red);
        this.groupHolder = groupHolder;
    }

    @Override
    public PicHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rv_cloud_pic, viewGroup, false);
        PicHolder holder = new PicHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        // A null list yields no cells instead of an exception.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(PicHolder holder, final int position) {
        String path = this.items.get(position).getPath();
        boolean selected = this.items.get(position).isSelected();
        // The item path serves as the image URL, and the shared headers travel with each load.
        GlideUrl request = new GlideUrl(path, this.params);
        Glide.with(this.activity).load(request).into(holder.picView);
        // Holders are reused, so each branch resets padding and flag visibility that an earlier
        // bind may have set; a ticked cell is inset by 12 pixels on each side and drawn on a dark
        // background.
        if (selected) {
            holder.checkView.setVisibility(View.VISIBLE);
            if (this.items.get(position).isChecked()) {
                holder.checkView.setImageResource(R.drawable.checkbox_on);
                holder.picView.setPadding(12, 12, 12, 12);
                holder.picView.setBackgroundResource(R.color.gray_dark);
                holder.selectedFlagView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setImageResource(R.drawable.checkbox_off);
                holder.picView.setPadding(0, 0, 0, 0);
                holder.picView.setBackgroundResource(R.color.white);
                holder.selectedFlagView.setVisibility(View.GONE);
            }
        } else {
            holder.picView.setPadding(0, 0, 0, 0);
            holder.checkView.setVisibility(View.GONE);
            holder.selectedFlagView.setVisibility(View.GONE);
        }
        // The listener keeps the selected flag from bind time but reads checked from the item when
        // tapped; with selection mode off at bind, a tap does nothing until the grid is rebound.
        holder.checkView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (selected) {
                    if (items.get(position).isChecked()) {
                        holder.checkView.setImageResource(R.drawable.checkbox_off);
                        holder.picView.setPadding(0, 0, 0, 0);
                        holder.picView.setBackgroundResource(R.color.white);
                        // Updates the model and the group's select-all label without
                        // notifyDataSetChanged, so the grid is not rebuilt while the cell already
                        // shows the new look.
                        groupAdapter.setItemChecked(groupPosition, position, false, groupHolder);
                        holder.selectedFlagView.setVisibility(View.GONE);
                    } else {
                        holder.checkView.setImageResource(R.drawable.checkbox_on);
                        holder.picView.setPadding(12, 12, 12, 12);
                        holder.picView.setBackgroundResource(R.color.gray_dark);
                        groupAdapter.setItemChecked(groupPosition, position, true, groupHolder);
                        holder.selectedFlagView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        holder.picView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                activity.openDetail(groupPosition, position);
            }
        });
        holder.picView.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                groupAdapter.toggleItemSelection(groupPosition, position);
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        });
        // Download status: 0 none, 1 downloaded, 2 downloading, 3 queued, 4 failed
        int status = this.items.get(position).getIndex();
        // Values outside 0 to 4 match no case, so the label keeps whatever visibility and text the
        // reused holder had.
        switch (status) {
            case 0:
                holder.statusText.setVisibility(View.GONE);
                break;
            case 1:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("已下载");
                holder.statusText.setTextColor(this.colorWhite);
                break;
            case 2:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("下载中");
                holder.statusText.setTextColor(this.colorWhite);
                break;
            case 3:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("排队中");
                holder.statusText.setTextColor(this.colorWhite);
                break;
            case 4:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("下载失败");
                // Only the failed status is drawn in red; the others use white.
                holder.statusText.setTextColor(this.colorRed);
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever earlier items are removed.
        return position;
    }
}
