/*
 * Binds a list of export records to rows that show a month-day label, the file path with the
 * external-storage root swapped for a label, an icon chosen by record type, and a share button.
 * The constructor reads the storage root once. getView uses that root both for the displayed path
 * and to rebuild the on-disk path. On each bind it checks that path and wires sharing only when a
 * regular file is there. Rows are recycled through a view holder stored as the row's tag.
 */
package app.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.ExportRecord;
import app.util.FileShareUtil;

import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

public class ExportRecordAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<ExportRecord> items;
    public Context context;
    public String storageRoot;

    public ExportRecordAdapter(Context ctx, ArrayList<ExportRecord> items) {
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.items = items;

        // The root ends with a separator, so replacing it in a path also drops that slash: with
        // root "R/" and path "R/a.vcf" the row shows "内部存储a.vcf".
        storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator;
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
        ExportRecordViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_expt_rec, null);
            holder = new ExportRecordViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.path = (TextView) convertView.findViewById(R.id.tv_path);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_type);
            holder.shareButton = (Button) convertView.findViewById(R.id.btn_share);
            convertView.setTag(holder);
        } else {
            holder = (ExportRecordViewHolder) convertView.getTag();
        }

        // The time is read by fixed positions: characters 5–6 are the month and 8–9 the day, so
        // "abcd-07-09 ..." shows "07月09日". A string shorter than 10 characters throws
        // StringIndexOutOfBoundsException.
        final String time = items.get(position).getTime();
        time.substring(0, 4);
        final String month = time.substring(5, 7);
        final String day = time.substring(8, 10);
        holder.time.setText(month + "月" + day + "日");

        final String relativePath = items.get(position).getPath();
        final String displayPath = relativePath.replace(storageRoot, "内部存储");
        holder.path.setText(displayPath);

        // Only the exact strings CONTACT and SMS get their own icons. Any other value, including a
        // different letter case, falls through to the ic_callog icon, and a null type throws on
        // equals.
        final String type = items.get(position).getType();
        if (type.equals("CONTACT")) {
            holder.typeIcon.setImageResource(R.drawable.ic_contact);
        } else if (type.equals("SMS")) {
            holder.typeIcon.setImageResource(R.drawable.ic_sms);
        } else {
            holder.typeIcon.setImageResource(R.drawable.ic_callog);
        }

        // The export-record store keeps full paths; a path under the root is used as it is.
        final String fullPath = relativePath.startsWith(storageRoot) ? relativePath : storageRoot + relativePath;
        final File file = new File(fullPath);
        // Visibility and the listener are set on every bind because holders are reused across
        // positions. INVISIBLE rather than GONE keeps the button's space, so rows with and without
        // a file keep the same width for the text.
        if (file.exists() && file.isFile()) {
            holder.shareButton.setVisibility(View.VISIBLE);
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileShareUtil.shareFile(getContext(ExportRecordAdapter.this), file);
                }
            });
        } else {
            holder.shareButton.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Static accessor the anonymous click listener uses to reach this adapter's context.
     */
    public static Context getContext(ExportRecordAdapter adapter) {
        return adapter.context;
    }

    public class ExportRecordViewHolder {
        public TextView time;
        public TextView path;
        public ImageView typeIcon;
        public Button shareButton;
    }
}
