/*
 * Pager adapter that turns each LocalPicItem into a zoomable page for LocalPicDetailActivity. Each
 * page first shows the local file if it exists and then asks Glide to load the item's url into the
 * same view. Tapping the picture toggles the activity's bars, and getItemPosition keeps
 * PagerAdapter's default, so notifyDataSetChanged leaves existing pages as they are.
 */
package gallery;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.ralretor.backup.ui.activity.local.pic.LocalPicDetailActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.Glide;

public class LocalPicPagerAdapter extends PagerAdapter {
    public ArrayList<LocalPicItem> items;
    public LayoutInflater inflater;
    public LocalPicDetailActivity activity;

    public LocalPicPagerAdapter(LocalPicDetailActivity activity, ArrayList<LocalPicItem> items) {
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        View view = (View) o;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.item_vp_local_pic, null);

        PhotoView pvPic = view.findViewById(R.id.iv_pic);

        LocalPicItem item = items.get(position);
        String url = item.getUrl();
        String localPath = item.getLocalPath();
        // localPath must be non-null, as new File(null) throws NullPointerException.
        File file = new File(localPath);
        if (file.exists()) {
            pvPic.setImageURI(Uri.fromFile(file));
        }
        // Runs even when the local file was shown, so once Glide finishes, its image replaces the
        // one set from the file.
        Glide.with(activity).load(url).dontAnimate().into(pvPic);

        pvPic.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View v, float x, float y) {
                getActivity(LocalPicPagerAdapter.this).toggleBars();
            }
        });

        // The page must be attached and returned so isViewFromObject and destroyItem can match it
        // by identity.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    public static LocalPicDetailActivity getActivity(LocalPicPagerAdapter adapter) {
        return adapter.activity;
    }
}
