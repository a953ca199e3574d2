/*
 * Binds one folder's local pictures into a RecyclerView grid and turns taps into selection or
 * navigation. Each cell's overlays come from the item's type code, and its checkbox look comes
 * from isExpanded and isSelected. Checkbox taps and long presses go to the LocalPicDateAdapter
 * presenter with folderIndex, position and listener. A plain tap flattens every folder into one
 * list, stores it on the CustomApp instance, and opens LocalPicDetailActivity at the tapped
 * picture's index. The adapter reads each item's selected flag but never writes it, so presenter
 * calls are how selection changes.
 */
package app.localpic;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.local.pic.LocalPicDetailActivity;
import com.ralretor.backup.ui.activity.local.pic.LocalPicListActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.data.MediaGroup;
import app.data.MediaItem;
import app.image.ImageLoader;

public class LocalPicAdapter extends RecyclerView.Adapter<LocalPicAdapter.PicViewHolder> {
    /**
     * Every folder's groups, read only when a tap builds the flat list for the detail page; items
     * holds just the pictures this adapter shows.
     */
    public ArrayList<MediaGroup> folders;
    public ArrayList<MediaItem> items;
    /**
     * Not used by this adapter itself, only handed to every presenter call so the presenter can
     * reach the date row's holder.
     */
    public LocalPicDateAdapter.DateViewHolder listener;
    public LocalPicDateAdapter presenter;
    public LocalPicListActivity activity;
    /**
     * Sent with the row position to the presenter, so together they name one picture among all
     * folders.
     */
    public int folderIndex;

    public int whiteColor;
    public int redColor;

    public LocalPicAdapter(ArrayList<MediaGroup> folders, LocalPicDateAdapter presenter, LocalPicListActivity activity, int idx, ArrayList<MediaItem> items, LocalPicDateAdapter.DateViewHolder listener){
        this.folders = folders;
        this.presenter = presenter;
        this.activity = activity;
        this.folderIndex = idx;
        this.items = items;
        this.listener = listener;
        // Both colours are resolved once here, so onBindViewHolder sets text colour without a
        // resource lookup for each row.
        whiteColor = activity.getResources().getColor(R.color.white);
        redColor = activity.getResources().getColor(R.color.red);
    }

    @Override
    public LocalPicAdapter.PicViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rv_local_pic, viewGroup, false);

        LocalPicAdapter.PicViewHolder viewHolder = new LocalPicAdapter.PicViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final LocalPicAdapter.PicViewHolder holder, final int position) {

        // Captured at bind time; the tap listener later uses this path, not the position, to find
        // the picture in the flattened list.
        final String path = items.get(position).getPath();
        boolean isChoose = items.get(position).isExpanded(); // 是否可以选择
        int isBackup = items.get(position).getType(); // 是否已经备份

        // Type codes 0 to 4 each set both overlays; any other value touches neither, so a recycled
        // holder keeps what its previous bind set.
        switch(isBackup){
            case 0 : // 未备份
                holder.backupedFlag.setVisibility(View.GONE);
                holder.uploadStatus.setVisibility(View.GONE);
                break;
            case 1 : // 已备份（不可选）
                holder.backupedFlag.setVisibility(View.VISIBLE);
                holder.uploadStatus.setVisibility(View.GONE);
                // A backed-up picture never shows a checkbox, even when isExpanded is true.
                isChoose = false; // 已备份，不可选择
                break;
            case 2 : // 正在上传
                holder.backupedFlag.setVisibility(View.GONE);
                holder.uploadStatus.setVisibility(View.VISIBLE);
                holder.uploadStatus.setText(R.string.uploading);
                holder.uploadStatus.setTextColor(whiteColor);
                break;
            case 3 : // 正在等待
                holder.backupedFlag.setVisibility(View.GONE);
                holder.uploadStatus.setVisibility(View.VISIBLE);
                holder.uploadStatus.setText(R.string.waiting);
                holder.uploadStatus.setTextColor(whiteColor);
                break;
            case 4 : // 上传失败
                holder.backupedFlag.setVisibility(View.GONE);
                holder.uploadStatus.setVisibility(View.VISIBLE);
                holder.uploadStatus.setText(R.string.upload_fail);
                // Only the failure state uses red; uploading and waiting share white text.
                holder.uploadStatus.setTextColor(redColor);
                break;
        }

        // The picture loads on every bind whatever its upload state.
        ImageLoader.with(activity).load(path).into(holder.picImage);

        // Padding in pixels for the selected look: with 12 on each side, a 200-pixel cell shows a
        // 176-pixel picture inside a gray_dark frame.
        int size = 12;
        if(isChoose){ // 可选
            holder.checkImage.setVisibility(View.VISIBLE);
            // 检查是否被选中
            if(items.get(position).isSelected()){
                // Each branch sets all four visual properties, because a recycled holder may still
                // carry the other state's checkbox, padding, background and flag.
                holder.checkImage.setImageResource(R.drawable.checkbox_on);
                holder.picImage.setPadding(size,size,size,size);
                holder.picImage.setBackgroundResource(R.color.gray_dark);
                holder.selectFlag.setVisibility(View.VISIBLE);
            }else{
                holder.checkImage.setImageResource(R.drawable.checkbox_off);
                holder.picImage.setPadding(0,0,0,0);
                holder.picImage.setBackgroundResource(R.color.white);
                holder.selectFlag.setVisibility(View.GONE);
            }
        }else{
            // Pictures that can't be chosen get the unselected look so no leftover frame or flag
            // stays from a recycled cell.
            holder.checkImage.setVisibility(View.GONE);
            holder.picImage.setPadding(0,0,0,0);
            holder.picImage.setBackgroundResource(R.color.white);
            holder.selectFlag.setVisibility(View.GONE);
        }

        // 选择按钮 监听器
        holder.checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The type is checked again at click time, so a picture that became backed up after
            // binding ignores the tap.
            if(items.get(position).getType() != 1){
                // The view flips at once, and the new state goes to setPicSelected; the item's
                // isSelected only changes if the presenter changes it.
                if(items.get(position).isSelected()){
                    holder.checkImage.setImageResource(R.drawable.checkbox_off);
                    holder.picImage.setPadding(0,0,0,0);
                    holder.picImage.setBackgroundResource(R.color.white);
                    presenter.setPicSelected(folderIndex, position, false, listener);
                    holder.selectFlag.setVisibility(View.GONE);
                }else{
                    holder.checkImage.setImageResource(R.drawable.checkbox_on);
                    holder.picImage.setPadding(size, size, size, size);
                    holder.picImage.setBackgroundResource(R.color.gray_dark);
                    presenter.setPicSelected(folderIndex, position, true, listener);
                    holder.selectFlag.setVisibility(View.VISIBLE);
                }
            }
            }
        });
        // 点击图片，进入大图页面
        holder.picImage.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           // The index counts across all folders: with folders of 3 and 5
                           // pictures, the second picture of the second folder gets index 4.
                           Intent it = new Intent(activity, LocalPicDetailActivity.class);
                           ArrayList<MediaItem> detailItems = collectAllItems();
                           // The list itself goes through the CustomApp instance; only its index
                           // travels in the Intent's "index" extra.
                           CustomApp.getInstance().setMediaItems(detailItems);
                           int idx = indexOfItem(path, detailItems);
                           it.putExtra("index", idx);

                           activity.startActivity(it);
                       }
                   }
        );
        //长按选择
        holder.picImage.setOnLongClickListener(new View.OnLongClickListener() {
                       @Override
                       public boolean onLongClick(View v) {
                           // Returning true consumes the long press, so the plain tap handler
                           // doesn't also open the detail page.
                           if(items.get(position).getType() !=1){
                               presenter.onPicClick(folderIndex, position, listener);
                           }
                           return true;
                       }
                   }

        );
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty grid rather than failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift whenever items are inserted or removed.
        return position;
    }

    /*-------- helpers --------*/

    private int indexOfItem(String path, ArrayList<MediaItem> detailItems) {
        // Linear search that stops at the first equal path, so duplicate paths resolve to the
        // earliest one; a null list or no match gives -1.
        int ret = -1;
        if(detailItems != null){
            int size = detailItems.size();
            for(int i = 0; i < size; i++){
                if(detailItems.get(i).getPath().equals(path)){
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    private ArrayList<MediaItem> collectAllItems(){
        // Builds a new list on every call, in folder order then item order; null or empty folders
        // give an empty list.
        ArrayList<MediaItem> ret = new ArrayList<>();
        if(folders != null && folders.size() > 0){
            for(MediaGroup mg: folders){
                ArrayList<MediaItem> mis = mg.getItems();
                ret.addAll(mis);
            }
        }
        return ret;
    }

    /*-------- holder --------*/

    public class PicViewHolder extends RecyclerView.ViewHolder{
        public ImageView picImage;
        public ImageView checkImage;
        public ImageView backupedFlag;
        public ImageView selectFlag;
        public TextView uploadStatus;
        /**
         * The five child views are looked up once per holder so each bind reuses them instead of
         * searching the layout again.
         */
        public PicViewHolder(View view) {
            super(view);
            picImage = (ImageView) view.findViewById(R.id.iv_pic);
            checkImage = (ImageView) view.findViewById(R.id.iv_chk);
            backupedFlag = (ImageView) view.findViewById(R.id.iv_backuped_flag);
            selectFlag = (ImageView) view.findViewById(R.id.iv_sel_flag);
            uploadStatus = (TextView) view.findViewById(R.id.tv_upload_status);
        }
    }
}
