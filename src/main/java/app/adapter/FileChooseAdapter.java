/*
 * Binds folder-browser entries to rows for a file-choosing screen that runs in one of two modes
 * fixed at construction. In select mode, file rows show a checkbox, and each item's upload status
 * drives a status label, a backed-up flag and whether the checkbox is enabled. Otherwise, file
 * rows show a preview button that opens spreadsheet, vcf and csv files from the activity's current
 * path. Label colors are resolved once in the constructor. Each row's checked state is copied from
 * its item, so the data list, not the view, holds the selection.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.item.InitialItem;
import app.util.FileTypeUtil;
import app.contact.FileOpener;

import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class FileChooseAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<InitialItem> items;
    public FileChooseActivity activity;
    /**
     * Set by the constructor and read on every bind. It decides between checkbox and preview
     * button for file rows, and whether upload status is shown at all.
     */
    public boolean selectMode = false;
    public int whiteColor;
    public int redColor;

    public FileChooseAdapter(FileChooseActivity ctx, ArrayList<InitialItem> items,
                             boolean selectMode) {
        inflater = LayoutInflater.from(ctx);
        this.items = items;
        activity = ctx;
        this.selectMode = selectMode;
        // Resolved once here so getView does not look colors up per row. White is used for the
        // uploading and waiting labels, red for failures.
        whiteColor = ctx.getResources().getColor(R.color.white);
        redColor = ctx.getResources().getColor(R.color.red);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileChooseViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_local_file, null);
            holder = new FileChooseViewHolder();

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_sel);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_ic);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.previewButton = (Button) convertView
                    .findViewById(R.id.btn_pre_view);
            holder.backupedFlag = (ImageView) convertView
                    .findViewById(R.id.iv_backuped_flag);
            holder.uploadStatus = (TextView) convertView
                    .findViewById(R.id.tv_upload_status);

            convertView.setTag(holder);
        } else {
            holder = (FileChooseViewHolder) convertView.getTag();
        }

        final String name = items.get(position).getName();
        holder.title.setText(name);

        // item type: 0 folder, 1 back to parent, 2 file
        switch (items.get(position).getType()) {
            // Folders and the back-to-parent entry hide both controls in either mode, so they can
            // never be checked. A type outside 0 to 2 leaves the recycled row's icon and controls
            // as they were.
            case 0:
                holder.icon.setImageResource(R.drawable.folder);
                holder.previewButton.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.back_pre);
                holder.previewButton.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                break;
            case 2:
                // The icon resource is looked up from the displayed name alone.
                int resId = FileTypeUtil.getDefaultFileIconResource(name);
                holder.icon.setImageResource(resId);
                if (selectMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.previewButton.setVisibility(View.GONE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.previewButton.setVisibility(View.VISIBLE);
                }
                break;
        }

        // In select mode the flag, the label and the checkbox's enabled state are all rewritten
        // here for every status from 0 to 4. A status outside that range changes none of them.
        if (selectMode) {
            // upload status: 0 none, 1 backed up, 2 uploading, 3 waiting, 4 failed
            switch (items.get(position).getStatus()) {
                case 0:
                    holder.backupedFlag.setVisibility(View.GONE);
                    holder.uploadStatus.setVisibility(View.GONE);
                    holder.checkBox.setEnabled(true);
                    break;
                // Status 1 is the only case that disables the checkbox, so the user cannot toggle
                // a backed-up file. Every other status re-enables it, which matters when a
                // recycled row last showed a backed-up item.
                case 1:
                    holder.backupedFlag.setVisibility(View.VISIBLE);
                    holder.uploadStatus.setVisibility(View.GONE);
                    holder.checkBox.setEnabled(false);
                    break;
                case 2:
                    holder.backupedFlag.setVisibility(View.GONE);
                    holder.uploadStatus.setVisibility(View.VISIBLE);
                    holder.uploadStatus.setText(R.string.uploading);
                    holder.uploadStatus.setTextColor(whiteColor);
                    holder.checkBox.setEnabled(true);
                    break;
                case 3:
                    holder.backupedFlag.setVisibility(View.GONE);
                    holder.uploadStatus.setVisibility(View.VISIBLE);
                    holder.uploadStatus.setText(R.string.waiting);
                    holder.uploadStatus.setTextColor(whiteColor);
                    holder.checkBox.setEnabled(true);
                    break;
                case 4:
                    holder.backupedFlag.setVisibility(View.GONE);
                    holder.uploadStatus.setVisibility(View.VISIBLE);
                    holder.uploadStatus.setText(R.string.upload_fail);
                    holder.uploadStatus.setTextColor(redColor);
                    holder.checkBox.setEnabled(true);
                    break;
            }
        } else {
            // A new listener is attached on every bind so it captures this row's name. The path
            // joins the activity's currentPath and the name directly, and currentPath is read when
            // the button is clicked, not when the row is bound. Matching uses the lower-cased
            // name, so "A.XLSX" opens as a spreadsheet; any other extension does nothing.
            holder.previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileOpener fp = FileOpener.withContext(getActivity(FileChooseAdapter.this));
                    final String l_name = name.toLowerCase();

                    if (l_name.endsWith(".xls") || l_name.endsWith(".xlsx")) {
                        fp.openSpreadsheet(getActivity(FileChooseAdapter.this).currentPath + name);
                    } else if (l_name.endsWith(".vcf")) {
                        fp.openLogFile(getActivity(FileChooseAdapter.this).currentPath + name);
                    } else if (l_name.endsWith(".csv")) {
                        fp.openTextFile(getActivity(FileChooseAdapter.this).currentPath + name);
                    }
                }
            });
            // Outside select mode the status label is hidden whatever the item's status is.
            holder.uploadStatus.setVisibility(View.GONE);
        }

        // The checked state is applied on every row, including rows whose checkbox is hidden, so a
        // recycled checkbox never keeps the previous item's tick.
        if (items.get(position).isChecked()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    /**
     * Static accessor so the anonymous click listener can reach the owning activity and its
     * currentPath.
     */
    public static FileChooseActivity getActivity(FileChooseAdapter adapter) {
        return adapter.activity;
    }

    public class FileChooseViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView title;
        public Button previewButton;
        public ImageView backupedFlag;
        public TextView uploadStatus;
    }
}
