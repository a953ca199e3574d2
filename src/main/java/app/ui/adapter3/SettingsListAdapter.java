/*
 * Renders a settings list of MenuEntry rows in four layouts chosen by each entry's type code: text
 * with subtitle, image with an optional right icon, title only, and text with an arrow.
 * getItemViewType passes a type code through only if it is one of the four constants. getView then
 * inflates the matching layout, casts the entry to the matching subclass and fills in the views.
 * Each call inflates a fresh view and ignores the view passed in, so no row state carries over
 * between positions.
 */
package app.ui.adapter3;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.setting.model.ArrowSettingItem;
import app.setting.model.ImageSettingItem;
import app.setting.model.MenuEntry;
import app.setting.model.NoneSettingItem;
import app.setting.model.TextSettingItem;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class SettingsListAdapter extends BaseAdapter {

	/**
	 * The four type constants double as view type ids, so they must stay within 0 to
	 * VIEW_TYPE_COUNT - 1, as the adapter contract requires.
	 */
	public static final int TYPE_TEXT = 0;

	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_NONE = 2;
	public static final int TYPE_TEXT_ARROW = 3;
	public static final int VIEW_TYPE_COUNT = 4;

	public ArrayList<MenuEntry> items;
	public LayoutInflater inflater;
	/**
	 * Loaded once in the constructor and used only to color the row whose title matches one fixed
	 * literal.
	 */
	public ColorStateList redColorList;

	public SettingsListAdapter(Activity a, ArrayList<MenuEntry> items) {
		inflater = LayoutInflater.from(a);
		this.items = items;
		redColorList = a.getResources().getColorStateList(R.color.red);
	}

	@Override
	public MenuEntry getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Any other type code gives -1, which getView turns into an IllegalArgumentException.
		int type = items.get(position).getType();
		if (type == TYPE_TEXT) {
			return TYPE_TEXT;
		} else if (type == TYPE_IMAGE) {
			return TYPE_IMAGE;
		} else if (type == TYPE_NONE) {
			return TYPE_NONE;
		} else if (type == TYPE_TEXT_ARROW) {
			return TYPE_TEXT_ARROW;
		} else {
			return -1;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		final View v;
		// The holder objects below are only local groupings of views; none is stored with setTag,
		// since views are never reused here.
		switch (type) {
			case TYPE_TEXT: {

				v = inflater.inflate(R.layout.item_lv_setting_info_txt, null);
				TextViewHolder holder = new TextViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.iv_txt_ic);
				holder.title = (TextView) v.findViewById(R.id.tv_txt_title);
				holder.subTitle = (TextView) v.findViewById(R.id.tv_txt_sub);

				// The cast assumes an entry typed TYPE_TEXT is a TextSettingItem; any other class
				// here throws ClassCastException. The same pairing of type and subclass holds in
				// each case below.
				TextSettingItem textSettingItem = (TextSettingItem) items.get(position);
				// An icon resource id of 0 means no icon, so the image view is hidden instead of
				// being set.
				if (textSettingItem.getIcon() == 0) {
					holder.icon.setVisibility(View.GONE);
				} else {
					holder.icon.setImageResource(textSettingItem.getIcon());
				}

				holder.title.setText(textSettingItem.getTitle());
				holder.subTitle.setText(textSettingItem.getSubTitle());
			}
			break;

			case TYPE_IMAGE: {
				v = inflater.inflate(R.layout.item_lv_setting_info_img, null);
				ImageViewHolder imageViewHolder = new ImageViewHolder();
				imageViewHolder.icon = (ImageView) v
						.findViewById(R.id.iv_img_ic);
				imageViewHolder.title = (TextView) v
						.findViewById(R.id.tv_img_title);
				imageViewHolder.rightIcon = (ImageView) v
						.findViewById(R.id.iv_right_img_ic);

				ImageSettingItem imageSettingItem = (ImageSettingItem) items.get(position);

				if (imageSettingItem.getIcon() == 0) {
					imageViewHolder.icon.setVisibility(View.GONE);
				} else {
					imageViewHolder.icon.setImageResource(imageSettingItem.getIcon());
				}

				imageViewHolder.title.setText(imageSettingItem.getTitle());

				// A right icon id of 0 leaves the layout's own image in place; whether the view
				// shows at all is decided separately by isRightVisible.
				if (imageSettingItem.getRightIcon() != 0) {
					imageViewHolder.rightIcon.setImageResource(imageSettingItem.getRightIcon());
				}

				if (imageSettingItem.isRightVisible()) {
					imageViewHolder.rightIcon.setVisibility(View.VISIBLE);
				} else {
					imageViewHolder.rightIcon.setVisibility(View.GONE);
				}

			}
			break;

			case TYPE_NONE: {
				v = inflater.inflate(R.layout.item_lv_setting_info_none, null);
				NoneViewHolder noneHolder = new NoneViewHolder();
				noneHolder.icon = (ImageView) v.findViewById(R.id.iv_none_ic);
				noneHolder.title = (TextView) v.findViewById(R.id.tv_none_title);

				NoneSettingItem noneSettingItem = (NoneSettingItem) items.get(position);

				if (noneSettingItem.getIcon() == 0) {
					noneHolder.icon.setVisibility(View.GONE);
				} else {
					noneHolder.icon.setImageResource(noneSettingItem.getIcon());
				}
				String title = noneSettingItem.getTitle();
				// Only the row whose title is exactly this literal gets red text; title must be
				// non-null here, or equals throws.
				if(title.equals("退出登录")){
					noneHolder.title.setTextColor(redColorList);
				}
				noneHolder.title.setText(title);

			}
			break;

			case TYPE_TEXT_ARROW: {
				v = inflater.inflate(R.layout.item_lv_setting_info_txt_with_arr, null);
				TextArrowViewHolder taHolder = new TextArrowViewHolder();
				taHolder.icon = (ImageView) v.findViewById(R.id.iv_txt_arr_ic);
				taHolder.title = (TextView) v.findViewById(R.id.tv_txt_arr_title);
				taHolder.subTitle = (TextView) v.findViewById(R.id.tv_txt_arr_sub);

				ArrowSettingItem arrowSettingItem = (ArrowSettingItem) items.get(position);
				if (arrowSettingItem.getIcon() == 0) {
					taHolder.icon.setVisibility(View.GONE);
				} else {
					taHolder.icon.setImageResource(arrowSettingItem.getIcon());
				}

				taHolder.title.setText(arrowSettingItem.getTitle());
				// A null subtitle leaves the subtitle view with whatever text the layout defines.
				if (arrowSettingItem.getSubTitle() != null) {
					taHolder.subTitle.setText(arrowSettingItem.getSubTitle());
				}
			}
			break;

			default:
				// Reached when getItemViewType returned -1, meaning the entry's type code is not
				// one of the four constants.
				throw new IllegalArgumentException();
		}

		return v;
	}

	public class TextViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView subTitle;

	}

	public class ImageViewHolder {
		public ImageView icon;
		public TextView title;
		public ImageView rightIcon;

	}

	public class NoneViewHolder {
		public ImageView icon;
		public TextView title;

	}

	public class TextArrowViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView subTitle;

	}

}
