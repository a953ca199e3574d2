/*
 * Fills a ListView with finished-download rows taken from a list of DetailedFileEntry items.
 * getView inflates a row once and keeps its child views in a DownloadedViewHolder stored as the
 * row's tag. Each bind copies one entry's texts into those views and sets its checkbox. The list
 * is kept by reference, not copied, so the count and the rows follow whatever the caller later
 * puts in it.
 */
package app.download.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.file.DetailedFileEntry;
import app.util.FileTypeUtil;

public class DownloadedFilesAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	/**
	 * Positions index straight into this list, so getItem and getView throw for any position past
	 * its end.
	 */
	public ArrayList<DetailedFileEntry> items;
	
	public DownloadedFilesAdapter(Activity contextActivity,
			ArrayList<DetailedFileEntry> items) { 
		inflater = LayoutInflater.from(contextActivity);
		this.items = items;
	}
	
	@Override
	public DetailedFileEntry getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not stay with an entry when the list changes.
		return position;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadedViewHolder holder = null;

		// A null convertView means no recycled row is available, so one is inflated and its views
		// are looked up once; otherwise the holder saved in the tag is reused.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_lv_downloaded_file, null);
			holder = new DownloadedViewHolder();
			
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
			holder.dateView = (TextView)convertView.findViewById(R.id.tv_down_date);
			holder.sizeView = (TextView)convertView.findViewById(R.id.tv_size);
			holder.pathView = (TextView)convertView.findViewById(R.id.tv_path);
			holder.checkView = (ImageView)convertView.findViewById(R.id.iv_chk);

			convertView.setTag(holder);
		}
		else
			holder = (DownloadedViewHolder)convertView.getTag();

		DetailedFileEntry item = items.get(position);

		// The size text comes from getModified, the save path from getExtension and the finish
		// date from getDescription; the save path also picks the icon.
		String name = item.getName();
		String sizeInfo = item.getModified();
		String savePath = item.getExtension();
		String doneDate = item.getDescription();

		int iconId = FileTypeUtil.getFileIconResource(savePath);
		holder.icon.setImageResource(iconId);

		holder.nameView.setText(name);
		holder.sizeView.setText(sizeInfo);
		holder.pathView.setText("保存至："+savePath);
		holder.dateView.setText(doneDate);


		// isHidden decides whether the checkbox shows and isEnabled picks its checked or unchecked
		// image; both are set on every bind, so a recycled row never keeps the previous item's
		// state.
		if (items.get(position).isHidden()) {
			holder.checkView.setVisibility(View.VISIBLE);
		} else {
			holder.checkView.setVisibility(View.GONE);
		}

		if (items.get(position).isEnabled()) {
			holder.checkView.setImageResource(R.drawable.checkbox_on);
		} else {
			holder.checkView.setImageResource(R.drawable.checkbox_off);
		}
		
		return convertView;
	}

	public class DownloadedViewHolder
	{
		public ImageView icon;
		public TextView nameView;
		public TextView dateView;
		public TextView pathView;
		public TextView sizeView;
		public ImageView checkView;
	}
}
