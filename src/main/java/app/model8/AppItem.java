package app.model8;

import android.graphics.drawable.Drawable;

/**
 * Plain data holder. title, subtitle and remark start as empty strings, so getters return non-null
 * until set to null; icon and label stay null until set.
 */
public class AppItem {

	public Drawable icon;
	public String title = "";
	public String subtitle = "";
	public String label;


	public int count = 0;
	public String remark = "";
	public boolean selected = false;

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}



	public String getLabel() {
		return label;
	}


	public int getCount() {
		return count;
	}


	public String getRemark() {
		return remark;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}



	public void setLabel(String label) {
		this.label = label;
	}


	public void setCount(int count) {
		this.count = count;
	}


	public void setRemark(String remark) {
		this.remark = remark;
	}

}
