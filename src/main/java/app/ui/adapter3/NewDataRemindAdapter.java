/*
 * Binds a list of NewDataRemindItem rows, each with an icon, a title, a subtitle and a switch,
 * reusing recycled row views through a holder in the view's tag. Switch clicks flip the checked
 * flag in the shared list. The exception is turning on the first row on API 23 or later, which
 * also needs the contacts permission. Without that permission the row stays off and the owning
 * NewDataRemindActivity is called back. setFirstItemChecked lets that activity set the first row
 * later and redraw the list.
 */
package app.ui.adapter3;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.setting.model.NewDataRemindItem;
import app.util.PermissionUtil;
import com.kyleduo.switchbutton.SwitchButton;
import com.ralretor.backup.ui.activity.setting.NewDataRemindActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

/**
 * 新数据通知设置adapter
 */
public class NewDataRemindAdapter extends BaseAdapter {
	public ArrayList<NewDataRemindItem> items;
	public LayoutInflater inflater;
	public NewDataRemindActivity activity;

	public NewDataRemindAdapter(NewDataRemindActivity activity, ArrayList<NewDataRemindItem> items) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.items = items;
	}

	public ArrayList<NewDataRemindItem> getItems() {
		return items;
	}

	/**
	 * Assumes the list has at least one item, otherwise get(0) throws; notifyDataSetChanged makes
	 * the list rebind so the first row's switch shows the new value.
	 */
	public void setFirstItemChecked(boolean checked) {
		this.items.get(0).setChecked(checked);
		notifyDataSetChanged();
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
	public View getView(final int position, View view, ViewGroup parent) {
		final View v;
		NewDataViewHolder holder = null;
		if (view == null) {
			// 第一次初始化
			v = inflater.inflate(R.layout.item_lv_setting_new_data_remind,
					null);
			holder = new NewDataViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.iv_ic);
			holder.title = (TextView) v.findViewById(R.id.tv_title);
			holder.subTitle = (TextView) v.findViewById(R.id.tv_sub_title);
			holder.switchButton = (SwitchButton) v
					.findViewById(R.id.switch_show);

			v.setTag(holder);
		} else {
			v = view;
			holder = (NewDataViewHolder) v.getTag();
		}
		int icon = items.get(position).getIcon();
		String title = items.get(position).getTitle();
		String subTitle = items.get(position).getSubTitle();
		boolean checked = items.get(position).isChecked();

		holder.icon.setImageResource(icon);
		holder.title.setText(title);
		holder.subTitle.setText(subTitle);

		// Writing the model's value on every bind keeps a recycled row from showing the previous
		// row's switch state.
		if (checked) {
			holder.switchButton.setChecked(true);
		} else {
			holder.switchButton.setChecked(false);
		}
		holder.switchButton.setCheckedImmediately(checked);

		holder.switchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				//点击时看是否为勾上了的，若是就取消
				if (items.get(position).isChecked()) {
					items.get(position).setChecked(false);
				} else {
					//没勾上的话 分别上面位置分析设置要不要弹出提示
					if (position == 0) {
						//第一项在6.0以上的设备上要看权限是否已同意
						if (Build.VERSION.SDK_INT >= 23) {
							// Example: on API 23+ with no contacts permission, a click on row 0
							// leaves it false and calls activity.hasContactsPermission(); with the
							// permission granted it becomes true, as for any other row.
							if (PermissionUtil.hasContactsPermission(activity)) {
								items.get(position).setChecked(true);
							} else {
								items.get(position).setChecked(false);
								activity.hasContactsPermission();
							}
						} else {
							// Below API 23, permissions are granted at install time, so row 0 is
							// turned on directly.
							items.get(position).setChecked(true);
						}
					} else {
						items.get(position).setChecked(true);
					}
				}
			}
		});

		return v;
	}

	public class NewDataViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView subTitle;
		public SwitchButton switchButton;

	}

}
