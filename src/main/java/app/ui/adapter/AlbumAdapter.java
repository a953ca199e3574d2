/*
 * Supplies album names to an Android list, one inflated row per name whose single text view shows
 * it; the row's holder is kept in the view tag, so a recycled row skips the findViewById lookup.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter{
    public LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so changes to this list show only after notifyDataSetChanged.
     */
    public ArrayList<String> albumNames;

    public AlbumAdapter(Context context, ArrayList<String> albumNames) {
        inflater = LayoutInflater.from(context);
        this.albumNames = albumNames;
    }

    @Override
    public String getItem(int position){
        return albumNames.get(position);
    }

    @Override
    public int getCount() {
        return albumNames.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumHolder albumHolder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_lv_choose_album, null);
            albumHolder = new AlbumHolder();
            albumHolder.albumName = (TextView) convertView.findViewById(R.id.tv_album_name);
            convertView.setTag(albumHolder);
        }else{
            albumHolder = (AlbumHolder) convertView.getTag();
        }

        albumHolder.albumName.setText(albumNames.get(position));

        return convertView;
    }

    public class AlbumHolder{
        public TextView albumName;
    }
}
