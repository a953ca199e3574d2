package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.settings.ViewSettings;
import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.util.FileTypeUtil;

/**
 * Rows of the cloud document list (CloudFileListActivity): position 0 goes up a folder, 1 is a
 * folder, 2 a document with its download state (mode 0 none, 1 downloaded, 2 downloading,
 * 3 queued, 4 failed). In selection mode (selected) a row shows a check box, ticked when visible.
 */
public class FileListAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList<ViewSettings> items;

    public FileListAdapter(Activity activity, ArrayList<ViewSettings> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_lv_cloud_file, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_ic);
        TextView name = (TextView) convertView.findViewById(R.id.tv_name);
        TextView info = (TextView) convertView.findViewById(R.id.tv_info);
        TextView status = (TextView) convertView.findViewById(R.id.tv_download_status);
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_chk);

        ViewSettings item = items.get(position);
        info.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        if (item.getPosition() == 0) {
            icon.setImageResource(R.drawable.folder);
            name.setText("返回上一级");
        } else if (item.getPosition() == 1) {
            icon.setImageResource(R.drawable.folder);
            name.setText(item.getName());
        } else {
            icon.setImageResource(FileTypeUtil.getDefaultFileIconResource(item.getName()));
            name.setText(item.getName());
            info.setVisibility(View.VISIBLE);
            String date = item.getUploadTime() == null ? "" : "  " + DateFormatter.formatDate(item.getUploadTime());
            info.setText(FileSizeUtil.formatSize(item.getFileSize()) + date);
            String[] states = {"", "已下载", "下载中", "排队中", "下载失败"};
            int mode = item.getMode();
            if (mode > 0 && mode < states.length) {
                status.setVisibility(View.VISIBLE);
                status.setText(states[mode]);
                status.setTextColor(activity.getResources().getColor(mode == 4 ? R.color.red : R.color.blue));
            }
        }
        if (item.isSelected()) {
            check.setVisibility(View.VISIBLE);
            check.setImageResource(item.isVisible() ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        } else {
            check.setVisibility(View.GONE);
        }
        return convertView;
    }
}
