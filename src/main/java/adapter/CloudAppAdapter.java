package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.backup.ui.activity.cloud.app.CloudAppListActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.image.ImageLoader;
import app.model3.TaskConfig;

/**
 * 云端应用备份列表。每项：summary 名称、note 版本名、label 图标地址、code 状态（0 已安装、1 未下载、
 * 2 下载中（count 为进度）、3 等待、4 已下载可安装、5 暂停）；running 为选择模式，enabled 为选中。
 * 按钮按状态下载、取消下载或安装；选择模式下点击切换选中，可选时长按进入或退出选择模式。
 */
public class CloudAppAdapter extends RecyclerView.Adapter<CloudAppAdapter.Holder> {
    private final CloudAppListActivity activity;
    private final ArrayList<TaskConfig> apps;
    private boolean selectable;

    public CloudAppAdapter(CloudAppListActivity activity, ArrayList<TaskConfig> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_rv_cloud_app, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        TaskConfig app = apps.get(position);
        ImageLoader.with(activity).load(app.getLabel()).placeholder(R.drawable.file_apk).into(holder.icon);
        holder.name.setText(app.getSummary());
        holder.version.setText("版本 " + app.getNote());
        holder.check.setVisibility(app.isRunning() ? View.VISIBLE : View.GONE);
        holder.check.setImageResource(app.isEnabled() ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        holder.operation.setVisibility(app.isRunning() ? View.GONE : View.VISIBLE);
        holder.operation.setEnabled(app.getCode() != 0);
        switch (app.getCode()) {
            case 0:
                holder.operation.setText("已安装");
                break;
            case 2:
                holder.operation.setText(app.getCount() + "%");
                break;
            case 3:
                holder.operation.setText("等待");
                break;
            case 4:
                holder.operation.setText("安装");
                break;
            case 5:
                holder.operation.setText("继续");
                break;
            default:
                holder.operation.setText("下载");
                break;
        }
        holder.operation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int at = holder.getAdapterPosition();
                switch (apps.get(at).getCode()) {
                    case 2:
                    case 3:
                        activity.cancelDownload(at);
                        break;
                    case 4:
                        activity.installApk(at);
                        break;
                    default:
                        activity.downloadSingle(at);
                        break;
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleSelect(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!selectable) {
                    return false;
                }
                activity.toggleSelectMode(holder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView version;
        final Button operation;
        final ImageView check;

        Holder(View row) {
            super(row);
            icon = (ImageView) row.findViewById(R.id.iv_ic);
            name = (TextView) row.findViewById(R.id.tv_title);
            version = (TextView) row.findViewById(R.id.tv_summary);
            operation = (Button) row.findViewById(R.id.btn_operation);
            check = (ImageView) row.findViewById(R.id.iv_chk);
        }
    }
}
