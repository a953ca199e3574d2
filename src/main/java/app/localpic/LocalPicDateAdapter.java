/*
 * Displays local pictures as a vertical list of date groups, each row holding a three-column grid
 * bound to its own LocalPicAdapter for that day's items. All selection state lives in the
 * MediaGroup and MediaItem objects inside dateGroups: per group a select-mode flag and a selected
 * flag, per item a selected flag, an expanded flag, and type 1 for backed up. Selection methods
 * change these flags in place, call notifyDataSetChanged so onBindViewHolder redraws buttons from
 * them, and report counts through activity.updateSelectionState. toggleGroup and onPicClick switch
 * every group into or out of select mode together, but only for a logged-in user while the
 * activity is not refreshing.
 */
package app.localpic;

import app.data.MediaGroup;
import app.data.MediaItem;
import app.decoration.GridSpacingDecoration;
import app.util.DateFormatter;
import app.util.ScreenUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralretor.backup.ui.activity.local.pic.LocalPicListActivity;
import com.ralretor.ui.activity.R;

import session.UserSession;

import java.io.File;
import java.util.ArrayList;

import toast.ToastUtil;


public class LocalPicDateAdapter extends RecyclerView.Adapter<LocalPicDateAdapter.DateViewHolder> {

    /**
     * Stored by reference from the constructor, so the flag changes made here are visible to
     * whoever passed the list in.
     */
    public ArrayList<MediaGroup> dateGroups;//存储数据的集合
    public LocalPicListActivity activity;//上下文对象
    /**
     * Created once and added to the inner grid of every DateViewHolder.
     */
    public GridSpacingDecoration spacingDecoration;
    /**
     * Byte total of selected, not backed-up files, recomputed only by countPendingBackup;
     * getTotalSize returns the last result, which is 0 before the first call.
     */
    public long totalSize = 0;

    public LocalPicDateAdapter(LocalPicListActivity activity, ArrayList<MediaGroup> dateGroups) {
        this.activity = activity;
        this.dateGroups = dateGroups;
        // Must exist before any DateViewHolder is built, because the holder constructor adds it to
        // its inner grid.
        spacingDecoration = new GridSpacingDecoration(3, 6,
                false);
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_local_pics,
                        parent, false);

        DateViewHolder holder = new DateViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final DateViewHolder holder, final int position) {

        String date = dateGroups.get(position).getName();
        String week_day = dateGroups.get(position).getDescription();
        ArrayList<MediaItem> pictures = dateGroups.get(position).getItems();
        // When the group is not in select mode, this flag alone decides whether the backup button
        // is shown.
        boolean hasClickToRefresh = dateGroups.get(position).isLocked();
        // A group counts as fully backed up only when it has at least one item and every item has
        // type 1.
        boolean allBackedup = allBackedUp(pictures);

        // A fresh inner adapter on every bind; it receives this adapter, the row position and the
        // holder, which match the arguments onPicClick and setPicSelected take.
        LocalPicAdapter adapter = new LocalPicAdapter(dateGroups,this, activity,position,pictures,
                holder);
        adapter.setHasStableIds(true);

        // The group name holds the raw date; only the formatted text is shown.
        date = DateFormatter.formatDate(date);

        holder.tvDate.setText(date);
        holder.tvWeekDay.setText(week_day);
        holder.rvPic.setAdapter(adapter);

        boolean hasSelectedBtnShown = dateGroups.get(position).isSelectMode();
        boolean hasSelectedAllItems = dateGroups.get(position).isSelected();

        // Fully backed-up groups never show the select-all toggle, whatever their flags say.
        if(allBackedup){
            hasSelectedBtnShown = false;
            hasSelectedAllItems = false;
        }

        // In select mode the 全选/取消 toggle replaces the backup button, and its text follows the
        // group's selected flag; outside select mode the toggle is hidden.
        if (hasSelectedBtnShown) {
            holder.tvSel.setVisibility(View.VISIBLE);
            holder.tvUpload.setVisibility(View.GONE);
            if (hasSelectedAllItems) {
                holder.tvSel.setText("取消");
            } else {
                holder.tvSel.setText("全选");
            }
        } else {
            holder.tvSel.setVisibility(View.GONE);
            if (hasClickToRefresh) {
                holder.tvUpload.setVisibility(View.VISIBLE);
            } else {
                holder.tvUpload.setVisibility(View.GONE);
            }
        }

        // Listeners are replaced on each bind and act on the position passed to this bind.
        holder.tvSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group's selected flag decides whether a tap clears or fills the whole day.
                if (dateGroups.get(position).isSelected()) {
                    unselectGroup(position);
                } else
                {
                    selectGroup(position);
                }
            }
        });

        holder.tvUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleGroup(position);

            }
        });




        // Every text, color, width and icon setting is made in both branches because holders are
        // recycled; a branch that skipped one would keep the value from the previously bound
        // group.
        if(allBackedup)
        {
            // 以备份完的不允许操作按钮
            holder.tvUpload.setEnabled(false);
            holder.tvUpload.setText("已备份");
            holder.tvUpload.setTextColor(activity.getResources().getColor(R.color.txt_gray));

            ViewGroup.LayoutParams params = holder.tvUpload.getLayoutParams();
            // The button is 60dp wide in the backed-up state and 40dp otherwise.
            params.width = ScreenUtils.dpToPx(activity,60);
            holder.tvUpload.setLayoutParams(params);

            holder.ivBackedUp.setVisibility(View.VISIBLE);
        }else
        {
            holder.tvUpload.setEnabled(true);
            holder.tvUpload.setText("备份");
            holder.tvUpload.setTextColor(activity.getResources().getColor(R.color.blue));
            ViewGroup.LayoutParams params = holder.tvUpload.getLayoutParams();
            params.width = ScreenUtils.dpToPx(activity,40);
            holder.tvUpload.setLayoutParams(params);
            holder.ivBackedUp.setVisibility(View.GONE);

        }


    }


    // 日期全选
    private void selectGroup(int position) {
        // 当然日期全选状态为选中
        dateGroups.get(position).setSelected(true);
        // Backed-up items are flagged too, but countSelected skips type 1, so a day of 5 items
        // with 2 backed up adds 3 to the count.
        for (MediaItem item : dateGroups.get(position).getItems()) {
            item.setSelected(true);
            item.setExpanded(true);
        }
        notifyDataSetChanged();

        int count = countSelected();
        // Always passes true, since at least this group was just selected.
        activity.updateSelectionState(count, true);


    }

    /**
     * 取消选中判断
     * @param position
     */
    private void unselectGroup(int position) {
        // Items stay expanded, so the group remains in select mode with nothing chosen.
        dateGroups.get(position).setSelected(false);
        for (MediaItem item : dateGroups.get(position).getItems()) {
            item.setSelected(false);
            item.setExpanded(true);
        }
        notifyDataSetChanged();

        int count = countSelected();
        // The second argument is true only while some item in any group is still selected.
        if(count > 0)
            activity.updateSelectionState(count, true);
        else
            activity.updateSelectionState(count, false);

    }


    /**
     * 计算未备份的数量
     * @param itemList
     * @return
     */
    private int countNotBackedUp(ArrayList<MediaItem> itemList) {
        // Null lists count as 0; this is the number a day must have selected for its toggle to
        // read 取消.
        if(itemList == null)
            return 0;

        int count = 0;

        for(MediaItem item  : itemList){
            // 备份状态为1表示已备份
            if(item.getType() == 1)
                continue;

            count++;
        }

        return count;
    }

    /**
     * 全部备份过
     * @param itemList
     * @return
     */
    private boolean allBackedUp(ArrayList<MediaItem> itemList) {
        // 所有图片都备份过
        if( itemList == null)
            return false;

        // Null or empty lists return false, so an empty day is never drawn as backed up.
        int len = itemList.size();

        if( len == 0)
            return false;


        int count = 0;

        for( MediaItem item : itemList){
            if( item.getType() == 1)
                count++;
        }

        // Example: three items all of type 1 give count 3 equal to len, so true; one item of type
        // 0 makes count 2 and the result false.
        if(count == len)
            return true;

        return false;
    }

    /**
     * 点击备份按钮：未处于选择模式时进入选择模式，否则退出选择模式
     * @param position
     */
    private void toggleGroup(int position) {

        // Without a login the activity's login screen is opened and no flags change.
        if(!UserSession.getInstance().isLoggedIn())
        {
            activity.openLogin();

            return;
        }

        // While the activity is refreshing, only a toast is shown and the mode does not change.
        if(activity.isRefreshing()){

            // 数据同步
            ToastUtil.show(activity, R.string.data_syncing);

            return;
        }

        int count = 0;

        // Both branches set every group's mode, so the tapped group's flag reflects the mode of
        // the whole list.
        if (dateGroups.get(position).isSelectMode()) {
            activity.hideSelectBar();

            // 退出选择模式
            for (MediaGroup group : dateGroups) {

                group.setSelectMode(false);
                // Leaving select mode restores the default state: every group and item selected,
                // every item collapsed.
                group.setSelected(true);

                for (MediaItem item : group.getItems()) {
                    // Counts every item, backed-up ones included; groups of 2 and 3 items report
                    // 5.
                    count++;
                    item.setSelected(true);
                    item.setExpanded(false);
                }
            }

        } else {
            activity.showSelectBar();

            // 进入选择模式，只有一条的当天条目直接选中
            int size = dateGroups.size();
            for (int i = 0; i < size; i++) {

                dateGroups.get(i).setSelected(false);
                ArrayList<MediaItem> pictures = dateGroups.get(i).getItems();
                dateGroups.get(i).setSelectMode(true);

                if (i == position && pictures.size() == 1) {
                    pictures.get(0).setExpanded(true);
                    pictures.get(0).setSelected(true);
                    dateGroups.get(i).setSelected(true);
                    count++;
                } else {
                    for (MediaItem picture : pictures) {
                        picture.setExpanded(true);
                        picture.setSelected(false);
                    }
                    dateGroups.get(i).setSelected(false);
                }
            }
        }

        // The activity receives true only when the count is positive.
        if(count > 0) {
            activity.updateSelectionState(count, true);
        }else {
            activity.updateSelectionState(count, false);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the number of items not yet backed up, regardless of selection, and as a side effect
     * refreshes totalSize.
     */
    public int countPendingBackup() {

        int total = 0;

        // Reset first so repeated calls do not keep adding to the previous sum.
        totalSize = 0;

        ArrayList<String> paths = new ArrayList<String>();

        for (MediaGroup group : dateGroups) {

            ArrayList<MediaItem> pictures = group.getItems();

            if (group != null) {
                for (MediaItem picture : pictures) {
                    if (picture.getType() != 1) {
                        total++;

                        // Only items that are expanded and selected, meaning chosen in select
                        // mode, contribute to totalSize.
                        if(picture.isExpanded() && picture.isSelected())
                            paths.add(picture.getPath());
                    }
                }
            }

        }

        if(paths.size() > 0)
        {
            for(String path : paths){
                File file = new File(path);
                // Missing paths and directories add nothing. Example: 4 pending items, 2 chosen
                // with files of 100 and 250 bytes, return 4 and leave totalSize at 350.
                if(file.exists() && file.isFile())
                    totalSize += file.length();

            }
        }

        return total;

    }

    /**
     * 计数选中条目
     * @return
     */
    public int countSelected() {

        // Outside select mode every item is flagged selected, so this then equals the number of
        // items not backed up.
        int total = 0;

        for (MediaGroup group : dateGroups) {

            ArrayList<MediaItem> pictures = group.getItems();

            if (pictures != null) {

                for (MediaItem picture : pictures) {
                    if (picture.isSelected() && picture.getType() != 1)
                        total++;
                }
            }
        }
        return total;
    }

    /**
     * 获得集合，包括选中条目。
     * @return
     */
    public ArrayList<MediaGroup> getGroupList() {
        // Returns the live list, so changes made by the caller change this adapter's state.
        return dateGroups;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * 重置选择状态并标记已备份的路径
     * @param groupList
     */
    public void restoreSelection(ArrayList<String> groupList) {

        // A null list leaves all flags untouched and triggers no refresh.
        if(groupList == null)
            return ;
        // 清除原始状态
        for (MediaGroup group : dateGroups) {

            // Applies the same non-select-mode state as selectAll before marking uploads.
            group.setSelected(true);
            group.setSelectMode(false);

            for (MediaItem picture : group.getItems()) {
                picture.setExpanded(false);
                picture.setSelected(true);// 全部选中
            }

        }

        // 标记已备份
        for(String path : groupList){

            // Each path is checked against every item in every group.
            markBackedUp(path);

        }

        notifyDataSetChanged();
    }

    /**
     * 标记路径对应的媒体条目为已备份
     * @param uri
     */
    private void markBackedUp(String uri) {

        if(uri == null)
            return ;

        // Both sides are lowercased, so paths match regardless of case; every matching item is
        // marked, duplicates included.
        String picPath = uri.toLowerCase();

        for(MediaGroup group : dateGroups){

            ArrayList<MediaItem> pictures = group.getItems();

            if(pictures != null && pictures.size() > 0 )
            {
                for (MediaItem picture : pictures) {

                    String pic1 = picture.getPath().toLowerCase();

                    if(pic1.equals(picPath))
                    {
                        // Type 1 is the backed-up state that every count in this adapter excludes.
                        picture.setType(1);
                    }
                }
            }

        }
    }


    /**
     * viewholder
     */
    public class DateViewHolder extends RecyclerView.ViewHolder {

        public TextView tvDate;        //   日期
        public TextView tvWeekDay;    //    星期几
        public TextView tvUpload;//备份按钮，非编辑模式时候用此按钮
        public TextView tvSel;//全选文本按钮，编辑模式时用到
        public ImageView ivBackedUp;
        public RecyclerView rvPic;


    /**
     * Being an inner class, the holder can reach activity and the shared spacingDecoration;
     * setting up the grid here, once per holder rather than per bind, keeps the decoration from
     * being added repeatedly.
     */
    public DateViewHolder(View itemView) {
        super(itemView);

        tvDate = (TextView) itemView.findViewById(R.id.tv_date);
        tvWeekDay = (TextView) itemView.findViewById(R.id.tv_week_day);
        tvSel = (TextView) itemView.findViewById(R.id.tv_sel);
        tvUpload = (TextView) itemView.findViewById(R.id.tv_upload);
        ivBackedUp = (ImageView) itemView.findViewById(R.id.iv_backuped);

        rvPic = (RecyclerView) itemView.findViewById(R.id.rv_pic);
        GridLayoutManager manager = new GridLayoutManager(activity, 3);
        rvPic.setLayoutManager(manager);
        rvPic.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) rvPic.getItemAnimator()).setSupportsChangeAnimations(false);
        rvPic.addItemDecoration(spacingDecoration);
    }
 }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return dateGroups == null ? 0 : dateGroups.size();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it identifies a row only while the list order stays the
        // same.
        return position;
    }


    /**
     * Leaves select mode with every item selected and collapsed, but reports no count to the
     * activity.
     */
    public void selectAll() {

        for (MediaGroup group : dateGroups) {

            group.setSelected(true);
            group.setSelectMode(false);

            for (MediaItem picture : group.getItems()) {

                picture.setExpanded(false);
                picture.setSelected(true);// 全部选中
            }

        }
        // 通知UI刷新
        notifyDataSetChanged();
    }

    /**
     * Unlike selectAll, this keeps select mode and expands every item; the return excludes
     * backed-up items, so a day with types 1, 0, 0 contributes 2.
     */
    public int selectAllAndCount() {

        int count = 0;

        for (MediaGroup group : dateGroups) {

            group.setSelected(true);
            group.setSelectMode(true);

            ArrayList<MediaItem> pictures = group.getItems();

            if (group != null) {


                for (MediaItem picture : pictures) {

                    if(picture.getType() != 1)
                        count++;

                    picture.setExpanded(true);
                    picture.setSelected(true);// 全部选中
                }


            }

        }

        // 通知UI刷新
        notifyDataSetChanged();

        return count;
    }


    /**
     * 点击图片：未处于选择模式时进入选择模式并只选中该图片，否则退出选择模式
     * @param dayPosition 某天对应的position
     */
    public void onPicClick(int dayPosition, int position, DateViewHolder holder) {

        // Starts at 0 so an exit or an out-of-range position reports no selection unless a branch
        // counts one.
        int count = 0;

        // Same login and refresh guards as toggleGroup.
        if(!UserSession.getInstance().isLoggedIn())
        {
            activity.openLogin();

            return;
        }

        if(activity.isRefreshing()){

            // 数据同步
            ToastUtil.show(activity, R.string.data_syncing);

            return;
        }



        // Entering select mode selects only the tapped picture across all days; a tapped day with
        // exactly one item is also marked fully selected.
        if (!dateGroups.get(dayPosition).isSelectMode()) {
            activity.showSelectBar();


            //  进入选择模式
            for (int i=0; i<dateGroups.size(); i++) {
                //设置全部可选
                dateGroups.get(i).setSelectMode(true);

                ArrayList<MediaItem> singlePicture = dateGroups.get(i).getItems();

                //一天条目只有1条
                if(singlePicture.size() == 1) {
                    if (i == dayPosition) {
                        dateGroups.get(i).setSelected(true);
                    }else {
                        dateGroups.get(i).setSelected(false);
                    }
                }else {
                    dateGroups.get(i).setSelected(false);
                }

                // position indexes the tapped day's items; if it matches none, nothing is selected
                // and count stays 0.
                if ( i == dayPosition) {

                    int len = singlePicture.size();


                    for (int pos = 0; pos < len; pos++) {

                        singlePicture.get(pos).setExpanded(true);
                        if(pos == position) {
                            singlePicture.get(pos).setSelected(true);
                            count = 1;
                        }else {
                            singlePicture.get(pos).setSelected(false);
                        }
                    }
                } else {
                    for (MediaItem picture : singlePicture) {
                        picture.setExpanded(true);
                        picture.setSelected(false);
                    }
                }
            }


        } else {
            // Exit mirrors toggleGroup: everything selected and collapsed, and count becomes the
            // total number of items.
            activity.hideSelectBar();

            //   退出选择模式
            for ( MediaGroup group : dateGroups){

                 group.setSelectMode(false);
                 group.setSelected(true);

                 for( MediaItem item : group.getItems()){
                     count ++;
                     item.setSelected(true);
                     item.setExpanded(false);
                 }

            }

        }

        // num includes backed-up items while countNotBackedUp excludes them. Example: tapping one
        // of 3 pending items gives 1 against 3, so 全选; a day with one pending item gives 1 against
        // 1, so 取消.
        int num = 0;
        ArrayList<MediaItem> pictures = dateGroups.get(dayPosition).getItems();
        for(MediaItem item : pictures){

            if(item.isSelected())
                num++;
        }

        // 选中的条目数等于单天可选择的条目数，就将dateGroup中的已选中变量选中状态为true
        // 全选text变为取消
        if(num == countNotBackedUp(pictures)){

            dateGroups.get(dayPosition).setSelected(true);
            // The text is set on the holder at once, and the group flag set beside it decides the
            // text again on the next bind.
            holder.tvSel.setText("取消");

        }else {
            dateGroups.get(dayPosition).setSelected(false);
            holder.tvSel.setText("全选");
        }



        if(count > 0) {
            activity.updateSelectionState(count, true);
        }else {
            activity.updateSelectionState(count, false);
        }

        notifyDataSetChanged();

    }


    /**
     * Updates only this item, its day's flag and the holder text; it does not call
     * notifyDataSetChanged.
     */
    public void setPicSelected(int dayPosition, int position, boolean selected, DateViewHolder holder)
    {
        // 直接设置某个条目的选中状态
        dateGroups.get(dayPosition).getItems().get(position).setSelected(selected);


        ArrayList<MediaItem> pictureItems = dateGroups.get(dayPosition).getItems();

        int num = 0;
        for (MediaItem item : pictureItems){

            if(item.isSelected())
               num ++;
        }

        // The same rule as onPicClick: the day reads as fully selected when the number of selected
        // items equals the number not backed up.
        if(num == countNotBackedUp(pictureItems)){
            dateGroups.get(dayPosition).setSelected(true);
            holder.tvSel.setText("取消");
        }else {
            dateGroups.get(dayPosition).setSelected(false);
            holder.tvSel.setText("全选");
        }

        int total = countSelected();


        // The second argument is the new state of this item, not whether the total is positive;
        // deselecting one of 3 selected items sends 2 with false.
        activity.updateSelectionState(total, selected);


    }

    /**
     * 取消所有条目的选中，保持选择模式
     */
    public void deselectAll() {

        // Keeps every group in select mode with all items expanded and none selected, and reports
        // no count to the activity.
        for (MediaGroup group : dateGroups) {

            group.setSelected(false);
            group.setSelectMode(true);

            ArrayList<MediaItem> pictures = group.getItems();

            if(group != null){

                for( MediaItem picture : pictures){

                    picture.setExpanded(true);
                    picture.setSelected(false);

                }

            }


        }

        // 通知UI刷新
        notifyDataSetChanged();
    }



}
