package apkadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.apps.LocalApksListActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.balance.Balance;

/**
 * 存储卡上找到的安装包：图标、名称、版本和大小。
 */
public class LocalApkAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<Balance> apks;

    public LocalApkAdapter(LocalApksListActivity activity, ArrayList<Balance> apks) {
        this.inflater = LayoutInflater.from(activity);
        this.apks = apks;
    }

    @Override
    public int getCount() {
        return apks.size();
    }

    @Override
    public Object getItem(int position) {
        return apks.get(position);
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
        Balance apk = apks.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_ic)).setImageDrawable(apk.getIcon());
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(apk.getLabel());
        ((TextView) convertView.findViewById(R.id.tv_summary)).setText(
                "版本 " + apk.getVersionName() + "  " + apk.getAmount() + "MB");
        return convertView;
    }
}
