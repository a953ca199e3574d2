/*
 * Binds a list of HomeSettingItem rows, each with an icon, a title and an on/off switch, reusing
 * recycled row views through a holder kept in the view's tag. A click on a row's switch flips the
 * checked flag in the same list that getItems returns, so the caller reads the user's choices back
 * from that list.
 */
package app.ui.adapter3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.setting.model.HomeSettingItem;
import com.kyleduo.switchbutton.SwitchButton;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

/**
 * 首页显示设置adapter
 */
public class HomeSettingAdapter extends BaseAdapter {

	public ArrayList<HomeSettingItem> items;
	public LayoutInflater inflater;

	public HomeSettingAdapter(Context context, ArrayList<HomeSettingItem> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public ArrayList<HomeSettingItem> getItems() {
		return items;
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
		HomeViewHolder holder = null;
		if (view == null) {
			// 第一次初始化
			v = inflater.inflate(R.layout.item_lv_setting_home_show,
					null);
			holder = new HomeViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.iv_ic);
			holder.title = (TextView) v.findViewById(R.id.tv_title);
			holder.switchButton = (SwitchButton) v
					.findViewById(R.id.switch_show);

			// Storing the holder in the tag lets the else branch below skip the findViewById
			// lookups when a row view is reused.
			v.setTag(holder);
		} else {
			v = view;
			holder = (HomeViewHolder) v.getTag();
		}
		int icon = items.get(position).getIcon();
		String title = items.get(position).getTitle();
		boolean checked = items.get(position).isChecked();

		holder.icon.setImageResource(icon);
		holder.title.setText(title);

		// Every bind writes the switch state from the model, because a recycled row would
		// otherwise still show the switch state of the row that used it before.
		if (checked) {
			holder.switchButton.setChecked(true);
		} else {
			holder.switchButton.setChecked(false);
		}
		holder.switchButton.setCheckedImmediately(checked);
//每个item后面点一下就设置选择，改变items里面的值
		holder.switchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new listener replaces the old one on each bind, so position always refers to
				// the row currently shown, not the row the view was first made for.
				if (items.get(position).isChecked()) {
					items.get(position).setChecked(false);
				} else {
					items.get(position).setChecked(true);
				}
			}
		});

		return v;
	}

	public class HomeViewHolder {
		public ImageView icon;
		public TextView title;
		public SwitchButton switchButton;

	}

}
