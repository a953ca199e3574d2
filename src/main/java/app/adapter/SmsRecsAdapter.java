/*
 * Lists SMS backup records in a ListView, one row per record, showing when the backup was taken
 * and where its file lives. Each row has an import button and a share button. The import button
 * appears only for CSV files. Its click either starts an import task through ExportTaskManager,
 * reporting to the activity's importCallback, or sends the user to the default SMS app settings.
 * The adapter holds the caller's record list, so changes to that list appear after the next
 * notifyDataSetChanged.
 */
package app.adapter;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.SmsRecsListActivity;
import com.ralretor.ui.activity.R;

import app.cache.AppCachePrefs;
import app.dialog.ExportTaskManager;
import app.util.FileShareUtil;
import app.confirm.ConfirmDialog2;
import model.BackupRecord;

import java.io.File;
import java.util.ArrayList;

public class SmsRecsAdapter extends BaseAdapter {
    /**
     * ListView recycles rows by the number getItemViewType returns, so VIEW_TYPE_COUNT must stay
     * above the largest type index, which is TYPE_OTHER = 1.
     */
    private final int VIEW_TYPE_COUNT = 2;
    private final int TYPE_CSV = 0;
    private final int TYPE_OTHER = 1;

    private LayoutInflater inflater;
    private SmsRecsListActivity activity;
    private ArrayList<BackupRecord> records;
    private ColorStateList colorGray;
    private ColorStateList colorBlackGray;
    private ColorStateList colorTxtGray;
    private String backupRootPath;

    public SmsRecsAdapter (SmsRecsListActivity activity, ArrayList<BackupRecord> records) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.records = records;
        colorGray = activity.getResources().getColorStateList(R.color.gray);
        colorBlackGray = activity.getResources().getColorStateList(R.color.black_gray);
        colorTxtGray = activity.getResources().getColorStateList(R.color.txt_gray);
        // The root path ends in a separator so that getView's replace strips the whole prefix,
        // leaving the rest of the path after the storage label with no stray leading slash.
        backupRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are only stable while the list is not
        // reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Any path ending in ".csv" is type 0 and every other path is type 1, so a recycled CSV
        // row is reused only for another CSV row.
        String filepath = records.get(position).getFilePath();
        if (filepath.endsWith(".csv")) {
            return TYPE_CSV;
        }
        return TYPE_OTHER;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A fresh row is inflated only when no recycled view is offered; otherwise its ViewHolder
        // is read back from the tag set below, which avoids repeating the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_expt_rec_sms, null);
            vh = new ViewHolder();
            vh.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            vh.pathView = (TextView) convertView.findViewById(R.id.tv_path);
            vh.importButton = (Button) convertView.findViewById(R.id.btn_impt);
            vh.shareButton = (Button) convertView.findViewById(R.id.btn_share);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // The fixed substrings assume a time string shaped like yyyy-MM-dd, at least 10 characters
        // long, with year at 0–3, month at 5–6 and day at 8–9; a shorter string throws
        // StringIndexOutOfBoundsException.
        String time = records.get(position).getBackupTime();
        String year = time.substring(0, 4);
        String month = time.substring(5, 7);
        String day = time.substring(8, 10);
        vh.timeView.setText("备份于:" + year + "年" + month + "月" + day + "日");

        final String path = records.get(position).getFilePath();

        String tempPath = path.replace(backupRootPath, "内部存储");
        vh.pathView.setText(tempPath);
        // A row is rebound on every scroll, so every text, enabled state and color is set in both
        // branches; otherwise a recycled row could keep the state of the record shown before.
        if (records.get(position).isFileExists()) {
            vh.importButton.setText("导入");
            vh.importButton.setEnabled(true);
            vh.pathView.setTextColor(colorBlackGray);
            vh.timeView.setTextColor(colorTxtGray);
        } else {
            vh.importButton.setText("已删");
            vh.importButton.setEnabled(false);
            vh.pathView.setTextColor(colorGray);
            vh.timeView.setTextColor(colorGray);
        }
        if (path.endsWith(".csv")) {
            vh.importButton.setVisibility(View.VISIBLE);
            vh.importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the SDK version is below 19, the import starts at once and the default
                    // SMS app check is skipped.
                    if (CustomApp.getInstance().getSdkVersion()<19) {
                        ExportTaskManager.getInstance(activity).startTask(1, "导入短信", path, activity.importCallback);
                        return;
                    }

                    // From API 19, only the default SMS app may write to the SMS provider, so the
                    // import runs only when the activity reports it holds that role.
                    if (activity.defaultSmsApp) {
                        ExportTaskManager.getInstance(activity).startTask(1, "导入短信", path, activity.importCallback);
                    } else {
                        // The tip dialog is shown until the user accepts it once. In either case
                        // the settings screen opens afterward, and later clicks go straight to
                        // settings.
                        if (AppCachePrefs.isNeedSmsAppTip()) {
                            ConfirmDialog2 dialog = new ConfirmDialog2(activity,
                                    R.style.dialog, new ConfirmDialog2.ConfirmCallback() {
                                @Override
                                public void onResult(Dialog dialog, boolean accept) {
                                    dialog.dismiss();
                                    activity.openDefaultSmsSettings();
                                    if (accept) {
                                        AppCachePrefs.setNeedSmsAppTip(false);
                                    }
                                }
                            });
                            dialog.show();
                        } else {
                            activity.openDefaultSmsSettings();
                        }
                    }
                }
            });
        } else {
            vh.importButton.setVisibility(View.GONE);
        }
        // Share visibility comes from a live disk check on each bind, unlike the import button,
        // which relies on the record's stored isFileExists flag.
        final File file = new File(path);
        if (file.exists() && file.isFile()) {
            vh.shareButton.setVisibility(View.VISIBLE);
            vh.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileShareUtil.shareFile(activity, file);
                }
            });
        } else {
            vh.shareButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the four child views of a row so that rebinding a recycled row costs no view lookups.
     */
    class ViewHolder {
        TextView timeView;
        TextView pathView;
        Button importButton;
        Button shareButton;
    }
}
