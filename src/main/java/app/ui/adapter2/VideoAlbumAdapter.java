package app.ui.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.backup.ui.activity.local.video.dirsetting.LocalAlbumVideoActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

import app.image.ImageLoader;
import app.model10.ClipInfo;
import app.thumbnail.ThumbnailGenerator;
import app.contact.FileOpener;


/**
 * Grid of video thumbnails. Tapping one opens the video file.
 */
public class VideoAlbumAdapter extends RecyclerView.Adapter<VideoAlbumAdapter.VideoHolder>
{
    public ArrayList<ClipInfo> albums;
    public LocalAlbumVideoActivity activity;
    public ThumbnailGenerator fileHelper;
    
    public VideoAlbumAdapter(LocalAlbumVideoActivity activity, ArrayList<ClipInfo> albums)
    {
        this.activity = activity;
        this.albums = albums;
        this.fileHelper = new ThumbnailGenerator();
    }
    
    public ArrayList<ClipInfo> getAlbums()
    {
        return this.albums;
    }
    
    @Override
    public void onBindViewHolder(VideoHolder holder, final int position)
    {
        String path = ((ClipInfo)this.albums.get(position)).getPath();
        String name = ((ClipInfo)this.albums.get(position)).getName();
        // Prefers a generated thumbnail found by name. Otherwise the loader is given the video
        // path itself.
        File thumbnail = this.fileHelper.findThumbnail(name);
        if ((thumbnail != null) && (thumbnail.exists()) && (thumbnail.isFile())) {
            ImageLoader.with(this.activity).load(thumbnail).into(holder.thumbnail);
        } else {
            ImageLoader.with(this.activity).load(path).into(holder.thumbnail);
        }
        holder.thumbnail.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Reads albums at click time using the position captured at bind time.
                FileOpener.withContext(VideoAlbumAdapter.this.activity).openFile(((ClipInfo)VideoAlbumAdapter.this.albums.get(position)).getPath());
            }
        });
    }
    
    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_local_video_scan, parent, false);
        VideoHolder holder = new VideoHolder(inflate);
        return holder;
    }
    
    @Override
    public int getItemCount()
    {
        // A null list shows zero items.
        return this.albums == null ? 0 : this.albums.size();
    }
    
    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so they change when items move.
        return position;
    }

	public class VideoHolder extends RecyclerView.ViewHolder
    {
        public ImageView thumbnail;
        
        public VideoHolder(View itemView)
        {
            super(itemView);
            this.thumbnail = ((ImageView)itemView.findViewById(R.id.iv_pic));
        }
    }
}
