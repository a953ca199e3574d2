/*
 * Pager adapter that turns each CloudPicItem into a zoomable page for CloudPicDetailActivity. Each
 * page shows a progress bar while its item is loading and draws either the local file or the
 * remote image, fetched through Glide with user headers built once in the constructor. Tapping the
 * picture toggles the activity's bars, and pages are added to and removed from the container by
 * identity, as matched in isViewFromObject.
 */
package gallery;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.ralretor.backup.ui.activity.cloud.pic.CloudPicDetailActivity;
import com.ralretor.ui.activity.R;

import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class CloudPicPagerAdapter extends PagerAdapter {
    public ArrayList<CloudPicItem> items;
    public LayoutInflater inflater;
    public CloudPicDetailActivity activity;
    public LazyHeaders headers;

    public CloudPicPagerAdapter(CloudPicDetailActivity activity, ArrayList<CloudPicItem> items) {
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(activity);


        // The headers are computed once here, so every page this adapter creates sends the userId
        // and signed token cached at construction, even if those prefs change later.
        String sn = SignUtil.sign(AppCachePrefs.getUserSk());
        String userId = AppCachePrefs.getUserId();
        // 添加请求头
        headers = new LazyHeaders.Builder()
                .addHeader("userId", userId)
                .addHeader("token", sn)
                .build();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        View view = (View) o;
        container.removeView(view);
    }

    /**
     * @return The number of items in the pager
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE: after notifyDataSetChanged every page is discarded and
        // rebuilt, which is how a changed loading flag or source reaches the screen.
        return -2;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.item_vp_cloud_pic, null);

        PhotoView pvPic = view.findViewById(R.id.iv_pic);

        ProgressBar pb = view.findViewById(R.id.pb);
        CloudPicItem item = items.get(position);
        if (item.isLoading()) {
            // 显示进度
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }

        if (item.isLocal()) {
            String localPath = item.getLocalPath();
            File file = new File(localPath);
            // A missing local file leaves the page blank; no placeholder is set on this branch.
            if (file.exists()) {
                pvPic.setImageURI(Uri.fromFile(file));
            }
        } else {
            String url = item.getRemoteUrl();

            // 远程图片请求带上用户请求头
            GlideUrl imageRequest = new GlideUrl(url, headers);

            Glide.with(pvPic.getContext()).load(imageRequest)
                    .placeholder(R.drawable.empty_photo).into(pvPic);
        }

        pvPic.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View v, float x, float y) {
                getActivity(CloudPicPagerAdapter.this).toggleBars();
            }
        });

        // The pager expects the page attached here and returned; destroyItem later removes this
        // same view object.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    public static CloudPicDetailActivity getActivity(CloudPicPagerAdapter adapter) {
        return adapter.activity;
    }
}
