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

import app.balance.BalanceItem;

/**
 * 已安装应用列表：图标、名称、版本和大小。选择模式下（selected）显示勾选框，enabled 为勾选；
 * expanded 表示已备份到云端。
 */
public class AppListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<BalanceItem> apps;

    public AppListAdapter(Activity activity, ArrayList<BalanceItem> apps) {
        this.inflater = LayoutInflater.from(activity);
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_local_app, parent, false);
        }
        BalanceItem app = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_ic)).setImageDrawable(app.getIcon());
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(app.getLabel());
        ((TextView) convertView.findViewById(R.id.tv_summary)).setText(
                "版本 " + app.getVersionName() + "  " + app.getAmount() + "MB");
        convertView.findViewById(R.id.tv_backuped).setVisibility(app.isExpanded() ? View.VISIBLE : View.GONE);
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_chk);
        check.setVisibility(app.isSelected() ? View.VISIBLE : View.GONE);
        check.setImageResource(app.isEnabled() ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        return convertView;
    }
}
