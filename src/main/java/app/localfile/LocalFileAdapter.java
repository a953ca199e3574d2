/*
 * Binds TransferRecord items into RecyclerView rows showing a file's icon, name and path. Each row
 * also shows one of a selection checkbox, an upload button with a backup area, a backed-up flag or
 * an upload status text, chosen by the record's state. Row gestures go back through Host: in
 * select mode a tap flips the tick via setItemChecked, otherwise it opens the file. Long presses
 * and the upload controls call enterSelectMode. The adapter keeps the caller's list, so the host
 * must change that list and notify the adapter for rows to update.
 */
package app.localfile;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.CustomApp;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.contact.FileOpener;
import app.transfer.TransferRecord;
import app.util.FileTypeUtil;

public class LocalFileAdapter extends RecyclerView.Adapter<LocalFileAdapter.LocalFileViewHolder> {
    /** The document tab that shows the list: the calls its rows make. */
    public interface Host {
        Resources getResources();

        Context getContext();

        /**
         * Receives the row's position and the new tick, which is the inverse of the record's
         * isVisible at bind time.
         */
        void setItemChecked(int position, boolean checked);

        /**
         * Called on a long press of a row whose record already reports isChecked.
         */
        void onActivityRefresh();

        /**
         * Called with the row's position from a long press outside select mode, and from the
         * upload button and the backup area.
         */
        void enterSelectMode(int position);
    }

    public Host host;
    public boolean checkable;
    public ArrayList<TransferRecord> items;
    /**
     * Used for the uploading and waiting status text; errorTextColor is used only for the failed
     * state.
     */
    public int normalTextColor;
    public int errorTextColor;
    /**
     * Absolute external storage path. Every occurrence in a displayed path is replaced with the
     * fixed label, e.g. with root /storage/emulated/0, /storage/emulated/0/Doc/a.pdf shows as the
     * label followed by /Doc/a.pdf.
     */
    public String storageRoot;

    /**
     * Colors and the storage root are read once here, so the host's resources must be available
     * when the adapter is built; items is kept by reference, not copied.
     */
    public LocalFileAdapter(Host host,ArrayList<TransferRecord> items){
        this.host = host;
        this.items = items;
        normalTextColor = host.getResources().getColor(R.color.white);
        errorTextColor = host.getResources().getColor(R.color.red);
        storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Inflates without attaching because RecyclerView adds the row itself. Ripple drawables need
     * API 21, so older versions get a selector drawable.
     */
    @Override
    public LocalFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_local_file,parent,false);
        LocalFileViewHolder lfvh = new LocalFileViewHolder(itemView);
        if(CustomApp.getInstance().getSdkVersion() >= 21){
            itemView.setBackgroundResource(R.drawable.ripple_bg_white);
        }else{
            itemView.setBackgroundResource(R.drawable.sel_item);
        }

        return lfvh;
    }

    /**
     * Sets every view a state touches on each bind, since a recycled holder still shows whatever
     * its previous row set.
     */
    @Override
    public void onBindViewHolder(final LocalFileViewHolder holder, final int position) {
        String title = items.get(position).getName();
        final String path = items.get(position).getPath();
        holder.titleView.setText(title);
        String path2 = path.replace(storageRoot,"内部存储");
        holder.pathView.setText(path2);

        // The icon is chosen from the lowercased path, so names that differ only in case get the
        // same icon.
        final String fliePath = path.toLowerCase();
        int res = FileTypeUtil.getDefaultFileIconResource(fliePath);
        holder.iconView.setImageResource(res);
        // Both flags are captured for the listeners: checked decides whether the checkbox shows,
        // and visible picks its on or off image and what the next tap sets.
        final boolean checked = items.get(position).isChecked();
        final boolean visible = items.get(position).isVisible();
        int state = items.get(position).getState();
        // A state outside 0-4 matches no case and leaves the holder's views as last bound.
        switch (state) {
            // Not yet backed up: the checkbox shows in select mode, otherwise the upload button
            // and backup area show.
            case 0:
                holder.backupFlagView.setVisibility(View.GONE);
                holder.uploadStatusView.setVisibility(View.GONE);
                if (checked) {
                    holder.checkView.setVisibility(View.VISIBLE);
                    holder.uploadButton.setVisibility(View.GONE);
                    holder.backupLayout.setVisibility(View.GONE);
                } else {
                    holder.checkView.setVisibility(View.GONE);
                    holder.uploadButton.setVisibility(View.VISIBLE);
                    holder.backupLayout.setVisibility(View.VISIBLE);
                }
                if (visible) {
                    holder.checkView.setImageResource(R.drawable.checkbox_on);
                } else {
                    holder.checkView.setImageResource(R.drawable.checkbox_off);
                }
                break;
            // Backed up: only the flag shows.
            case 1:
                holder.backupFlagView.setVisibility(View.VISIBLE);
                holder.uploadStatusView.setVisibility(View.GONE);
                holder.uploadButton.setVisibility(View.GONE);
                holder.backupLayout.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.GONE);
                break;
            case 2:
                holder.backupFlagView.setVisibility(View.GONE);
                holder.uploadStatusView.setVisibility(View.VISIBLE);
                holder.uploadStatusView.setText(R.string.uploading);
                holder.uploadStatusView.setTextColor(normalTextColor);
                holder.uploadButton.setVisibility(View.GONE);
                holder.backupLayout.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.GONE);
                break;
            case 3:
                holder.backupFlagView.setVisibility(View.GONE);
                holder.uploadStatusView.setVisibility(View.VISIBLE);
                holder.uploadStatusView.setText(R.string.waiting);
                holder.uploadStatusView.setTextColor(normalTextColor);
                holder.uploadButton.setVisibility(View.GONE);
                holder.backupLayout.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.GONE);
                break;
            // Failed uploads use the error color, while states 2 and 3 show their text in the
            // normal color.
            case 4:
                holder.backupFlagView.setVisibility(View.GONE);
                holder.uploadStatusView.setVisibility(View.VISIBLE);
                holder.uploadStatusView.setText(R.string.upload_fail);
                holder.uploadStatusView.setTextColor(errorTextColor);
                holder.uploadButton.setVisibility(View.GONE);
                holder.backupLayout.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.GONE);
                break;
        }
        // Position, flags and path are fixed at bind time, so rows must be rebound after items
        // change or taps act on the old entry.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checked) {
                    if (visible) {
                        host.setItemChecked(position, false);
                    } else {
                        host.setItemChecked(position, true);
                    }
                } else {
                    FileOpener.withContext(host.getContext()).openFile(path);
                }
            }
        });
        // Reads isChecked from the list at press time rather than the captured flag. Returning
        // true consumes the press, so the plain click doesn't also fire.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(items.get(position).isChecked()){
                    host.onActivityRefresh();
                }else{
                    host.enterSelectMode(position);
                }
                return true;
            }
        });

        // The backup area and the upload button both only put this row into select mode.
        holder.backupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.enterSelectMode(position);
            }
        });

        holder.uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.enterSelectMode(position);
            }
        });

    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0:items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes when a record moves.
        return position;
    }

    public class LocalFileViewHolder extends RecyclerView.ViewHolder{
        public ImageView iconView;
        public TextView titleView;
        public TextView pathView;

        public ImageView checkView;
        public ImageView backupFlagView;
        public RelativeLayout backupLayout;
        public TextView uploadStatusView;
        public Button uploadButton;

        /**
         * Looks each child view up once per inflated row, so binding only sets values.
         */
        public LocalFileViewHolder(View itemView){
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_ic);
            titleView = itemView.findViewById(R.id.tv_title);
            pathView = itemView.findViewById(R.id.tv_path);
            checkView = itemView.findViewById(R.id.iv_chk);
            backupFlagView = itemView.findViewById(R.id.iv_backuped_flag);
            backupLayout = itemView.findViewById(R.id.rl_bk);
            uploadButton = itemView.findViewById(R.id.btn_upload);
            uploadStatusView = itemView.findViewById(R.id.tv_upload_status);
        }
    }
}
