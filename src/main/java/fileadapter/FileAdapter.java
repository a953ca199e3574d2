package fileadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.util.FileTypeUtil;
import fileitem.FileItem;

/**
 * 等待上传的文件列表：文件名，移除按钮
 */
public class FileAdapter extends BaseAdapter {
    public FileUploadActivity activity;
    public ArrayList<FileItem> items;
    public LayoutInflater inflater;

    public FileAdapter(FileUploadActivity activity, ArrayList<FileItem> items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FileItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_upload_file, parent, false);
        }
        FileItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_ic);
        TextView name = (TextView) convertView.findViewById(R.id.tv_title);
        ImageButton remove = (ImageButton) convertView.findViewById(R.id.ib_remove);
        icon.setImageResource(FileTypeUtil.getDefaultFileIconResource(item.getFilePath()));
        name.setText(item.getFileName());
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.removeUploadItem(position);
            }
        });
        return convertView;
    }
}
