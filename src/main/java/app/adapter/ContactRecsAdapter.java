/*
 * Lists exported contact files, one row per ContactRecFile, with the backup day, the path relative
 * to external storage, and import and share buttons. getView cuts the day out of the time string,
 * styles the row by whether the record can still be imported, and shows import only for
 * spreadsheet, CSV and vCard extensions. Import starts a task through ExportTaskManager with the
 * activity's changedListener, and share passes the file to FileShareUtil. Listeners are set again
 * on every bind because rows are recycled.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.ContactRecsListActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

import app.bean.ContactRecFile;
import app.dialog.ExportTaskManager;
import app.util.FileShareUtil;

/**
 * 本地联系人导出记录列表
 */
public class ContactRecsAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<ContactRecFile> items;
    public ContactRecsListActivity activity;
    public String storageRoot;
    /**
     * Looked up once at construction and reused for every row.
     */
    public ColorStateList grayColor, blackGrayColor, txtGrayColor;
    public ContactRecsAdapter(ContactRecsListActivity activity, ArrayList<ContactRecFile> items) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.items = items;

        grayColor = activity.getResources().getColorStateList(R.color.gray);
        blackGrayColor = activity.getResources().getColorStateList(R.color.black_gray);
        txtGrayColor = activity.getResources().getColorStateList(R.color.txt_gray);
        // The external storage root with a trailing separator, stripped from paths for display.
        storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactRecViewHolder viewHolder;
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_lv_expt_rec_contact, null);
            viewHolder = new ContactRecViewHolder();
            viewHolder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
            viewHolder.pathView = (TextView)convertView.findViewById(R.id.tv_path);
            viewHolder.importButton = (Button)convertView.findViewById(R.id.btn_impt);
            viewHolder.shareButton = (Button)convertView.findViewById(R.id.btn_share);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ContactRecViewHolder)convertView.getTag();
        }

        // The time string needs at least ten characters, with the year at 0-3, the month at 5-6
        // and the day at 8-9, as in "YYYY-MM-DD...", or substring throws.
        String timeStr = items.get(position).getTime();
        String year = timeStr.substring(0,4);
        String month = timeStr.substring(5,7);
        String day = timeStr.substring(8,10);
        viewHolder.timeView.setText("备份于:" + year + "年" + month + "月" + day + "日");
        final String path = items.get(position).getPath();
        // The storage root is removed outright, so <root>/Contacts/a.vcf shows as Contacts/a.vcf;
        // a path outside the root shows in full.
        final String showPath = path.replace(storageRoot, "");
        viewHolder.pathView.setText(showPath);

        // An importable record gets an enabled 导入 (import) button and dark text; any other record
        // gets a disabled 已删 (deleted) button and gray text.
        if(items.get(position).canImport()) {
            viewHolder.importButton.setText("导入");
            viewHolder.importButton.setEnabled(true);
            viewHolder.pathView.setTextColor(blackGrayColor);
            viewHolder.timeView.setTextColor(txtGrayColor);
        }else{
            viewHolder.importButton.setText("已删");
            viewHolder.importButton.setEnabled(false);
            viewHolder.pathView.setTextColor(grayColor);
            viewHolder.timeView.setTextColor(grayColor);
        }

        // Import shows for .xls, .xlsx, .csv and .vcf endings. endsWith is case-sensitive, so a
        // file ending in ".VCF" hides the button. This visibility overrides the enabled state set
        // above.
        if(path.endsWith(".xls")||path.endsWith(".xlsx")
                ||path.endsWith(".csv")||path.endsWith(".vcf")){
            viewHolder.importButton.setVisibility(View.VISIBLE);
            viewHolder.importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExportTaskManager.getInstance(activity).startImport(0, "", path, activity.changedListener);
                }
            });
        }else{
            viewHolder.importButton.setVisibility(View.GONE);
        }

        // Share shows only for an existing regular file; a removed file or a directory hides it.
        final File file = new File(path);
        if(file.exists() && file.isFile()){
            viewHolder.shareButton.setVisibility(View.VISIBLE);
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileShareUtil.shareFile(activity, file);
                }
            });
        }else{
            viewHolder.shareButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class ContactRecViewHolder{
        public TextView timeView;
        public TextView pathView;
        public Button importButton;
        public Button shareButton;
    }
}
