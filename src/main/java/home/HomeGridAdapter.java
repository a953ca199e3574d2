/*
 * Feeds the home screen grid: each SelectableFileItem becomes one recycled cell with an icon and a
 * label whose color marks whether the item is available. getView reads the item's label, its
 * position value as the icon resource, its checked flag and, for checked items in maintenance, its
 * path as a feature key. The gray and black color lists are loaded once in the constructor.
 */
package home;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.AppCachePrefs;
import data.file.SelectableFileItem;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

/**
 * isMaintenance is read once in the constructor, so a changed value needs a new adapter.
 */
public class HomeGridAdapter extends BaseAdapter
{
	public Activity activity;
	public LayoutInflater inflater;
	public ArrayList<SelectableFileItem> items;
	public ColorStateList gray;
	public ColorStateList black;
	public boolean isMaintenance;
	
	public HomeGridAdapter(Activity activity, ArrayList<SelectableFileItem> items)
	{
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.items = items;
		gray = activity.getResources().getColorStateList(R.color.txt_gray);
		black = activity.getResources().getColorStateList(R.color.txt_black);
		isMaintenance = AppCachePrefs.isMaintenance();
	}
	
	public class ViewHolder
	{
		public ImageView icon;
		public TextView title;
	}

	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the list position, so ids move when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		
		// A new cell is inflated only when there is no recycled view; the holder stored as its tag
		// saves repeated findViewById calls on reuse.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_gv_home, null);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.iv_ic);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		boolean isSystemSizeOk = items.get(position).isChecked();
		// getPosition() supplies the drawable resource id shown as the icon, not a grid index.
		int ic = items.get(position).getPosition();
		String title = items.get(position).getLabel();
		
		holder.icon.setImageResource(ic);
		holder.title.setText(title);
		
		// Unchecked items are always gray. Checked items are black when isMaintenance is false.
		if(isSystemSizeOk)
		{
			// key must be non-null for checked items during maintenance. Then
			// only the five listed keys get a color set.
			String key = items.get(position).getPath();
			
			//判断功能是否开放
			if(isMaintenance)
			{
				if(key.equals("pic") || key.equals("video")
						|| key.equals("doc") || key.equals("audio")
						|| key.equals("wallpaper"))
					holder.title.setTextColor(gray);
			}
			else
				holder.title.setTextColor(black);
		}
		else
			holder.title.setTextColor(gray);
		
		return convertView;
	}
}
