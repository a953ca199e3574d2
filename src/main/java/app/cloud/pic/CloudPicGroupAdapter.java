/*
 * Shows cloud pictures as a vertical list of date groups, each row hosting a three-column grid
 * driven by its own CloudPicAdapter, followed by one footer row that reflects the loading flag.
 * Selection state is kept in two flags on both groups and items: selected means selection mode is
 * on and checkboxes are visible, and checked means ticked. Methods change these flags across all
 * groups, then either rebind everything with notifyDataSetChanged or relabel one row directly, and
 * report the number of ticked items to the activity through updateSelectCount. Items are found for
 * removal or download marking by comparing their title with a given path.
 */
package app.cloud.pic;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.decoration.GridSpacingDecoration;
import app.util.DateFormatter;

import com.ralretor.backup.ui.activity.cloud.pic.CloudPicActivity;
import com.ralretor.ui.activity.R;

import com.bumptech.glide.load.model.LazyHeaders;

import java.util.ArrayList;

import media.AlbumItem;
import media.MediaItem;

public class CloudPicGroupAdapter extends RecyclerView.Adapter<CloudPicGroupAdapter.GroupHolder> {
    public CloudPicActivity activity;
    public ArrayList<AlbumItem> groups;
    /**
     * External-storage path built in the constructor and passed to each group's CloudPicAdapter as
     * its group key.
     */
    public String cacheDir;
    /**
     * Read only when the footer binds: true hides its progress bar, false shows it.
     */
    public boolean loading;
    /**
     * A single instance is shared by every group grid and must exist before any holder is created.
     */
    public GridSpacingDecoration spacingDecoration;
    public LazyHeaders params;
    /**
     * These mirror the literal view types used below, 0 for a group row and 1 for the footer.
     */
    public final int TYPE_GROUP = 0;
    public final int TYPE_FOOTER = 1;

    /**
     * Serves both row types; only the views of its own type are looked up, and the others stay
     * null.
     */
    public class GroupHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView loadText;
        public ProgressBar progressBar;
        public RecyclerView picList;
        public TextView selectAllText;
        public View topPadding;
        public TextView weekDayText;
        public LinearLayout loadingLayout;

        public GroupHolder(View itemView, int i) {
            super(itemView);
            if (i == 0) {
                this.topPadding = itemView.findViewById(R.id.v_top_padding);
                this.dateText = itemView.findViewById(R.id.tv_date);
                this.weekDayText = itemView.findViewById(R.id.tv_week_day);
                this.selectAllText = itemView.findViewById(R.id.tv_sel);
                this.picList = itemView.findViewById(R.id.rv_pic);
                this.picList.setLayoutManager(new GridLayoutManager(CloudPicGroupAdapter.this.activity, 3));
                // Removing the animator keeps the frequent full rebinds from playing change
                // animations on the grid cells.
                this.picList.setItemAnimator(null);
                // The decoration is added once per created holder rather than per bind, so
                // recycled rows do not stack extra spacing.
                this.picList.addItemDecoration(CloudPicGroupAdapter.this.spacingDecoration);
            } else if (i == 1) {
                this.loadingLayout = (LinearLayout) itemView;
                this.progressBar = itemView.findViewById(R.id.pb_load);
                this.loadText = itemView.findViewById(R.id.tv_load);
            }
        }
    }

    public CloudPicGroupAdapter(CloudPicActivity activity, ArrayList<AlbumItem> list) {
        this.loading = false;
        this.activity = activity;
        this.groups = list;
        this.cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/txbf/tmp/cache/pic/";
        this.spacingDecoration = new GridSpacingDecoration(3, 6, false);
        // The token and user id are read from the preferences once, so these headers keep those
        // values for the life of the adapter.
        String token = SignUtil.sign(AppCachePrefs.getUserSk());
        String userId = AppCachePrefs.getUserId();
        // Both headers are sent with every picture load in the child grids.
        this.params = new LazyHeaders.Builder().addHeader("userId", userId).addHeader("token", token).build();
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // View type 0 inflates a group row; any other type inflates the footer.
        if (viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rv_cloud_pics, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.footer_rv, viewGroup, false);
        }
        GroupHolder holder = new GroupHolder(view, viewType);
        return holder;
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows, not even the footer; three groups give four rows, with the
        // footer at position 3.
        if (this.groups == null) {
            return 0;
        }
        // One extra row for the footer
        return this.groups.size() + 1;
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, final int position) {
        if (getItemViewType(position) == 0) {
            holder.topPadding.setVisibility(View.GONE);
            String date = this.groups.get(position).getName();
            // The group's cover-path value is what is shown as the week-day text.
            String weekDay = this.groups.get(position).getCoverPath();
            ArrayList<MediaItem> list = this.groups.get(position).getItems();
            // A fresh child adapter is made on each bind, given this adapter and the holder so its
            // cells can call back into group selection.
            CloudPicAdapter adapter = new CloudPicAdapter(this.params, this, this.activity, position, list, this.cacheDir, holder);
            String dateDesc = DateFormatter.formatDate(date);
            holder.dateText.setText(dateDesc);
            holder.weekDayText.setText(weekDay);
            holder.picList.setAdapter(adapter);
            boolean groupSelected = this.groups.get(position).isSelected();
            boolean checked = this.groups.get(position).isChecked();
            // The select-all text appears only in selection mode, and its label follows whether
            // the whole group is ticked.
            if (groupSelected) {
                holder.selectAllText.setVisibility(View.VISIBLE);
                if (checked) {
                    holder.selectAllText.setText("取消");
                } else {
                    holder.selectAllText.setText("全选");
                }
            } else {
                holder.selectAllText.setVisibility(View.GONE);
            }
            holder.selectAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group's checked flag is read at tap time, so the toggle follows the
                    // current model state rather than the state at bind.
                    if (CloudPicGroupAdapter.this.groups.get(position).isChecked()) {
                        CloudPicGroupAdapter.this.deselectGroupAt(position);
                    } else {
                        CloudPicGroupAdapter.this.selectGroupAt(position);
                    }
                }
            });
        } else if (getItemViewType(position) == 1) {
            if (this.loading) {
                holder.progressBar.setVisibility(View.GONE);
                holder.loadText.setText("加载完毕");
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.loadText.setText("正在加载...");
            }
        }
    }

    /**
     * Sums item counts across groups, skipping groups whose list is null.
     */
    public int countItems() {
        int total = 0;
        for (AlbumItem group : this.groups) {
            ArrayList<MediaItem> items = group.getItems();
            if (items != null) {
                total += items.size();
            }
        }
        return total;
    }

    /**
     * Counts ticked items across all groups; this is the number passed to updateSelectCount.
     */
    public int countSelected() {
        int selected = 0;
        for (AlbumItem group : this.groups) {
            ArrayList<MediaItem> items = group.getItems();
            if (items != null) {
                for (MediaItem item : items) {
                    if (item.isChecked()) {
                        selected++;
                    }
                }
            }
        }
        return selected;
    }

    public void removeItem(String path) {
        removeItemByPath(path);
        notifyDataSetChanged();
    }

    /**
     * Returns the same list the adapter binds, so changes made through it appear on the next
     * rebind.
     */
    public ArrayList<AlbumItem> getGroupList() {

        return this.groups;

    }

    // Removes the matching item from every group, then drops the last group left empty
    private void removeItemByPath(String path) {
        // Every group is scanned, and the first item whose title matches is removed from each. The
        // empty index ends on the last group that is null or empty after the scan, so one call
        // removes at most one group. For example, with groups A (one matching item), B (empty) and
        // C, both A and B end up empty but only B is removed. The removal waits until after the
        // loop so indexes stay valid while scanning.
        ArrayList<MediaItem> items;
        int groupCount = this.groups.size();
        int emptyGroupIndex = -1;
        for (int i = 0; i < groupCount; i++) {
            AlbumItem group = this.groups.get(i);
            items = group.getItems();
            if (items != null) {
                int itemIndex = indexOfPath(items, path);
                if (itemIndex >= 0) {
                    this.groups.get(i).getItems().remove(itemIndex);
                }
            }
            if (items == null) {
                emptyGroupIndex = i;
            } else if (items.size() == 0) {
                emptyGroupIndex = i;
            }
        }

        if (emptyGroupIndex >= 0) {
            this.groups.remove(emptyGroupIndex);
        }
    }

    /**
     * Matches on the item title, not its path, and returns the first match or -1 for a null, empty
     * or unmatched list.
     */
    private int indexOfPath(ArrayList<MediaItem> items, String path) {
        if (items == null) {
            return -1;
        }
        if (items.size() == 0) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTitle().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * All removals happen before a single rebind.
     */
    public void removePaths(ArrayList<String> paths) {
        for (String path : paths) {
            removeItemByPath(path);
        }
        notifyDataSetChanged();
    }

    /**
     * Index 1 is the value the child adapter shows as downloaded; the first title match in every
     * group is marked.
     */
    private void markDownloaded(String path) {
        int groupCount = this.groups.size();
        for (int i = 0; i < groupCount; i++) {
            AlbumItem group = this.groups.get(i);
            ArrayList<MediaItem> items = group.getItems();
            if (items != null) {
                int itemIndex = indexOfPath(items, path);
                if (itemIndex >= 0) {
                    this.groups.get(i).getItems().get(itemIndex).setIndex(1);
                }
            }
        }
    }

    public void markPathsDownloaded(ArrayList<String> paths) {
        for (String path : paths) {
            markDownloaded(path);
        }
        notifyDataSetChanged();
    }

    /**
     * Unticks the group and its items but leaves them in selection mode, then rebinds and reports
     * the new total.
     */
    private void deselectGroupAt(int groupIndex) {
        this.groups.get(groupIndex).setChecked(false);
        for (MediaItem item : this.groups.get(groupIndex).getItems()) {
            item.setChecked(false);
            item.setSelected(true);
        }
        notifyDataSetChanged();
        int selectedCount = countSelected();
        this.activity.updateSelectCount(selectedCount);
    }

    /**
     * Ticks the group and every item in it, keeps selection mode on, then rebinds and reports the
     * new total.
     */
    private void selectGroupAt(int groupIndex) {
        this.groups.get(groupIndex).setChecked(true);
        for (MediaItem item : this.groups.get(groupIndex).getItems()) {
            item.setChecked(true);
            item.setSelected(true);
        }
        notifyDataSetChanged();
        int selectedCount = countSelected();
        this.activity.updateSelectCount(selectedCount);
    }

    /**
     * Keeps selection mode on for every group and item but unticks all of them; no count is sent
     * to the activity.
     */
    public void clearSelection() {
        for (AlbumItem group : this.groups) {
            group.setChecked(false);
            group.setSelected(true);
            ArrayList<MediaItem> items = group.getItems();
            if (items != null) {
                for (MediaItem item : items) {
                    item.setSelected(true);
                    item.setChecked(false);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves selection mode for all groups and items, setting their selected flag to false and
     * their checked flag to true.
     */
    public void deselectAll() {
        for (AlbumItem group : this.groups) {
            group.setSelected(false);
            group.setChecked(true);
            for (MediaItem item : group.getItems()) {
                item.setChecked(true);
                item.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Ticks everything in selection mode and returns how many items were ticked, with null item
     * lists counted as zero.
     */
    public int selectAll() {
        int selected = 0;
        for (AlbumItem group : this.groups) {
            group.setChecked(true);
            group.setSelected(true);
            ArrayList<MediaItem> items = group.getItems();
            if (items != null) {
                for (MediaItem item : items) {
                    selected++;
                    item.setSelected(true);
                    item.setChecked(true);
                }
            }
        }
        notifyDataSetChanged();
        return selected;
    }

    /**
     * Only the flag is stored; the footer shows the change the next time it is bound.
     */
    public void setLoading(boolean isChecked) {
        this.loading = isChecked;
    }

    // The last row is the footer
    @Override
    public int getItemViewType(int position) {
        // The footer always takes the final position, one past the last group.
        if (position == getItemCount() - 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Long-press entry point. If the pressed group is already in selection mode, every group and
     * item leaves it, and the returned count is the total number of items. Otherwise every group
     * enters selection mode and only the pressed item is ticked, so the count is 1. For example, a
     * long press on item 2 of group 0 with group sizes 3 and 1 ticks only that item and leaves
     * both groups unticked.
     */
    public void toggleItemSelection(int groupIndex, int itemIndex) {
        int selected = 0;
        if (this.groups.get(groupIndex).isSelected()) {
            this.activity.hideSelectBar();
            for (AlbumItem group : this.groups) {
                group.setSelected(false);
                group.setChecked(true);
                for (MediaItem item : group.getItems()) {
                    selected++;
                    item.setChecked(true);
                    item.setSelected(false);
                }
            }
        } else {
            this.activity.showSelectBar();
            int groupCount = this.groups.size();
            for (int i = 0; i < groupCount; i++) {
                this.groups.get(i).setSelected(true);
                ArrayList<MediaItem> items = this.groups.get(i).getItems();
                // A group counts as fully ticked only when it is the pressed group and holds
                // exactly one item.
                if (items.size() == 1) {
                    if (i == groupIndex) {
                        this.groups.get(i).setChecked(true);
                    } else {
                        this.groups.get(i).setChecked(false);
                    }
                } else {
                    this.groups.get(i).setChecked(false);
                }
                if (i == groupIndex) {
                    int itemCount = items.size();
                    for (int j = 0; j < itemCount; j++) {
                        items.get(j).setSelected(true);
                        if (j == itemIndex) {
                            items.get(j).setChecked(true);
                            selected++;
                        } else {
                            items.get(j).setChecked(false);
                        }
                    }
                } else {
                    for (MediaItem item : items) {
                        item.setSelected(true);
                        item.setChecked(false);
                    }
                }
            }
        }
        // The activity gets the count before the rows rebind.
        this.activity.updateSelectCount(selected);
        notifyDataSetChanged();
    }

    /**
     * Ticks or unticks one item, then recounts its group. In a group of 3 with 2 ticked, ticking
     * the third gives 3 of 3, so the group becomes checked. Unticking one then gives 2 of 3, and
     * the group is unchecked. The label is set on the given holder directly rather than through a
     * rebind.
     */
    public void setItemChecked(int groupIndex, int itemIndex, boolean checked, GroupHolder holder) {
        this.groups.get(groupIndex).getItems().get(itemIndex).setChecked(checked);
        ArrayList<MediaItem> items = this.groups.get(groupIndex).getItems();
        int checkedCount = 0;
        for (MediaItem item : items) {
            if (item.isChecked()) {
                checkedCount++;
            }
        }
        if (checkedCount == items.size()) {
            this.groups.get(groupIndex).setChecked(true);
            holder.selectAllText.setText("取消");
        } else if (this.groups.get(groupIndex).isChecked()) {
            this.groups.get(groupIndex).setChecked(false);
            holder.selectAllText.setText("全选");
        }
        int selectedCount = countSelected();
        this.activity.updateSelectCount(selectedCount);
    }
}
