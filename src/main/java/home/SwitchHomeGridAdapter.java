/*
 * Feeds the same home grid layout from FileItem entries, with no checked state. The login feature
 * flag and the maintenance flag are both read once in the constructor, so a new adapter is needed
 * to see a change; labels go gray only when both are true and the item's path is one of five
 * feature keys, and black whenever either flag is false.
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
import session.UserSession;
import data.file.FileItem;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class SwitchHomeGridAdapter extends BaseAdapter
{
	public Activity activity;
	public LayoutInflater inflater;
	public ArrayList<FileItem> items;
	public ColorStateList gray;
	public ColorStateList black;
	public boolean isLoginSucceed;
	public boolean isMaintenance;
	
	public SwitchHomeGridAdapter(Activity activity, ArrayList<FileItem> items)
	{
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.items = items;
		gray = activity.getResources().getColorStateList(R.color.txt_gray);
		black = activity.getResources().getColorStateList(R.color.txt_black);
		isLoginSucceed = UserSession.getInstance().isFeatureEnabled();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		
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
		
		// getPosition() supplies the drawable resource id for the icon.
		int ic = items.get(position).getPosition();
		String title = items.get(position).getLabel();
		
		holder.icon.setImageResource(ic);
		holder.title.setText(title);
		
		// The path acts as a feature key; it must be non-null whenever both flags are true, as
		// equals is called on it.
		String backupKey = items.get(position).getPath();
		
		//判断功能是否开放
		if(isLoginSucceed && isMaintenance)
		{
			// With both flags true, a key outside these five gets no setTextColor call here.
			if(backupKey.equals("pic") 
					|| backupKey.equals("video")
					|| backupKey.equals("doc") 
					|| backupKey.equals("audio")
					|| backupKey.equals("wallpaper"))
				holder.title.setTextColor(gray);
		}
		else
			holder.title.setTextColor(black);
		
		return convertView;
	}
}
