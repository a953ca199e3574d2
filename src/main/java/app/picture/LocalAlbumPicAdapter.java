/*
 * Shows local pictures in a RecyclerView, loading each item's path as a thumbnail, and opens
 * LocalPicDetailActivity when one is tapped.
 */
package app.picture;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.MediaItem;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.local.pic.LocalPicDetailActivity;
import com.ralretor.backup.ui.activity.local.pic.dirsetting.LocalAlbumPicActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.image.ImageLoader;

public class LocalAlbumPicAdapter extends RecyclerView.Adapter<LocalAlbumPicAdapter.PicViewHolder> {

    public LocalAlbumPicActivity activity;
    public ArrayList<MediaItem> items;

    public LocalAlbumPicAdapter(LocalAlbumPicActivity activity, ArrayList<MediaItem> list) {
        this.activity = activity;
        this.items = list;
    }

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    @Override
    public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_local_pic_scan, parent, false);
        return new PicViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(PicViewHolder holder, int position) {
        String path = items.get(position).getPath();
        ImageLoader.with(activity).load(path)
                .into(holder.thumbnail);

        // The listener keeps the position from this bind, so the index it sends is only right
        // while the list matches what was bound.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LocalPicDetailActivity.class);
                // The whole list is stored on the CustomApp instance rather than in the Intent;
                // the "index" extra is the tapped position within that same list.
                CustomApp.getInstance().setMediaItems(items);
                intent.putExtra("index", position);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class PicViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        public PicViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.iv_pic);
        }
    }
}
