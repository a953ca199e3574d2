/*
 * Backs the list of active downloads in a DownloadingFragment, which also handles the actions
 * chosen on each row. getView recycles rows through a DownloadingViewHolder kept in the view tag
 * and shows an entry's name, size text, save path and checkbox. It turns the entry's status into a
 * progress label, a colour and a button label. Clicking the button calls back into the host
 * fragment with the entry's key, picking the call from the label set during that bind.
 */
package app.download.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.download.ui2.DownloadingFragment;
import app.file.SizedFileEntry;
import app.util.FileTypeUtil;

public class DownloadingFilesAdapter extends BaseAdapter {
	public DownloadingFragment host;
	public ArrayList<SizedFileEntry> items;
	
	@SuppressWarnings("deprecation")
    public DownloadingFilesAdapter(DownloadingFragment host, 
                                   ArrayList<SizedFileEntry> items) {  
		this.host = host;
		this.items = items;
		
		// The colours are resolved once here through the host's resources, not on every bind.
		normalColor = host.getResources().getColor(R.color.txt_black);
		grayColor = host.getResources().getColor(R.color.txt_gray);
		redColor = host.getResources().getColor(R.color.red);
	}
	
	/**
	 * Static accessor for the host, used by the click listener in getView through the outer
	 * instance.
	 */
	public static DownloadingFragment getHost(DownloadingFilesAdapter adapter) {
		return adapter.host;
	}

	@Override
	public SizedFileEntry getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	/**
	 * Progress label colours: normal for a running download, gray for a queued or paused one, red
	 * for a failed one.
	 */
	public int normalColor;
	public int grayColor;
	public int redColor;
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    DownloadingViewHolder holder = null;
	    
	    if(convertView == null)
	    {
	        convertView = LayoutInflater.from(this.host.getActivity()).inflate(R.layout.item_lv_downloading_file, null);
	        holder = new DownloadingViewHolder();
	        
	        holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
	        holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
	        holder.sizeView = (TextView)convertView.findViewById(R.id.tv_size);
	        holder.pathView = (TextView)convertView.findViewById(R.id.tv_path);
	        holder.operationView = (TextView)convertView.findViewById(R.id.tv_operation);
	        holder.percentView = (TextView)convertView.findViewById(R.id.tv_percent);
	        holder.checkView = (ImageView)convertView.findViewById(R.id.iv_chk);
	        
	        convertView.setTag(holder);
	    }
	    else
	        holder = (DownloadingViewHolder)convertView.getTag();

	    SizedFileEntry item = items.get(position);
	    
	    String name = item.getName();
	    // The size text comes from getThumbnailPath, the progress percentage from getWidth and the
	    // status code from getHeight.
	    String sizeInfo = item.getThumbnailPath();
	    String savePath = item.getExtension();
	    int writtenSize = item.getWidth();
	    int status = item.getHeight();
	    
	    int iconId = FileTypeUtil.getFileIconResource(savePath);
	    holder.icon.setImageResource(iconId);
	    
	    holder.nameView.setText(name);
	    holder.sizeView.setText(sizeInfo);
	    holder.pathView.setText("保存至："+savePath);
	    
		// Checkbox visibility follows isHidden and its image follows isEnabled; both are reset on
		// every bind.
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
		
	    final String operation;
	    // Status 2 shows the progress number in the normal colour with the button "暂停" (a width of
	    // 40 gives "40%"). Status 3 shows a gray queued label with "移除", 4 a red failure label
	    // with "重试", and 5 a gray paused label with "开始". Any other status changes neither view,
	    // so a recycled row keeps the previous item's texts.
	    switch(status) {
	        case 2:
                holder.percentView.setText(writtenSize + "%");
                holder.percentView.setTextColor(normalColor);
                holder.operationView.setText("暂停");
                break;
	        case 3:
                holder.percentView.setText("排队中...");
                holder.percentView.setTextColor(grayColor);
                holder.operationView.setText("移除");
                break;
            case 4:
                holder.percentView.setText("下载失败");
                holder.percentView.setTextColor(redColor);
                holder.operationView.setText("重试");
                break;
	        case 5:
	            holder.percentView.setText("暂停");
                holder.percentView.setTextColor(grayColor);
                holder.operationView.setText("开始");
	            break;
	    }
	    
	    // the action follows the label shown on the operation button
	    operation = holder.operationView.getText().toString();
	    // The task lists are keyed by URL, which the row keeps in mimeType.
	    final String path = item.getMimeType();
	    // A new listener is set on every bind, so a recycled row acts on its current task.
	    holder.operationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each label maps to one callback: "暂停" calls deleteCompletedTask, "开始"
                // restartFinishedTask, "重试" restartFailedTask and "移除" cancelDownloadingTask, each
                // with the row's key. A label that matches none of these does nothing.
                if (operation.equals("暂停")) {
                	getHost(DownloadingFilesAdapter.this).deleteCompletedTask(path);
                } else if(operation.equals("开始")){
                	getHost(DownloadingFilesAdapter.this).restartFinishedTask(path);
                }else if(operation.equals("重试")){
                	getHost(DownloadingFilesAdapter.this).restartFailedTask(path);
                } else if(operation.equals("移除")){
                	getHost(DownloadingFilesAdapter.this).cancelDownloadingTask(path);
                }

            }
	    });
	    
	    return convertView;
	}
	
	/**
	 * Child views of one row, found once at inflation and reused for as long as the row is
	 * recycled.
	 */
	public class DownloadingViewHolder
	{
	    public ImageView icon;
	    public TextView nameView;
	    public TextView pathView;
	    public TextView sizeView;
	    public TextView operationView;
	    public TextView percentView;
	    public ImageView checkView;
	}
}
