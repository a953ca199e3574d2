/*
 * Lists BackupRecord entries as image rows with an upload date, weekday and size, followed by one
 * footer row. Each item row parses its date and weekday from the record body, loads the image with
 * Glide using userId and token headers built once in the constructor, and reflects the record's
 * check state. Taps and long presses go back to CloudWallpaperListActivity through onItemSelect,
 * onItemChecked and onOpenItem, while the records carry the selection flags. The footer's text
 * depends on the loading flag set through setLoading.
 */
package app.wallpaper.ui;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.backup.BackupRecord;
import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.util.DateFormatter;

import com.ralretor.backup.ui.activity.cloud.wallpaper.CloudWallpaperListActivity;
import com.ralretor.ui.activity.R;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.Target;
import android.graphics.drawable.Drawable;

public class CloudWallpaperAdapter extends RecyclerView.Adapter<CloudWallpaperAdapter.WallpaperViewHolder> {

    /**
     * Held by reference, so changes the activity makes to this list show here once the adapter is
     * notified.
     */
    public ArrayList<BackupRecord> items;
    public CloudWallpaperListActivity activity;
    public String cacheDir;
    /**
     * View types: 0 for a record row, 1 for the single footer row.
     */
    public final int viewTypeItem = 0;
    public final int viewTypeFooter = 1;
    public boolean loading = false;
    public LazyHeaders requestHeaders;

    public CloudWallpaperAdapter(CloudWallpaperListActivity ctx, ArrayList<BackupRecord> listItems) {
        this.activity = ctx;
        this.items = listItems;
        // Cache folder on external storage, created with its parents when missing.
        cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/txbf/tmp/cache/wallpaper/";
        // The token header is SignUtil.sign applied to the stored user sk; headers are built once,
        // so a later change of user id or sk needs a new adapter.
        String sk = SignUtil.sign(AppCachePrefs.getUserSk());
        String userId = AppCachePrefs.getUserId();
        requestHeaders = new LazyHeaders.Builder()
                .addHeader("userId", userId)
                .addHeader("token", sk)
                .build();
        File cd = new File(cacheDir);
        if(!cd.exists()) {
            cd.mkdirs();
        }
    }

    public class WallpaperViewHolder extends RecyclerView.ViewHolder {
        public ImageView picture;
        public TextView uploadDate;
        public TextView uploadWeek;
        public ImageView checkBox;
        public TextView sizeText;
        public TextView loadText;
        public ProgressBar progressBar;
        public LinearLayout footerLayout;
        public RelativeLayout topLayout;

        public WallpaperViewHolder(View v, int viewType) {
            super(v);
            // Only the views of the given type are looked up; the other type's fields stay null.
            if(viewType == viewTypeItem) {
                topLayout = v.findViewById(R.id.rl_top);
                picture = v.findViewById(R.id.iv_pic);
                uploadDate = v.findViewById(R.id.tv_upload_date);
                uploadWeek = v.findViewById(R.id.tv_upload_week);
                checkBox = v.findViewById(R.id.iv_chk);
                sizeText = v.findViewById(R.id.tv_size);
            } else if(viewType == viewTypeFooter) {
                // The footer layout's root must be a LinearLayout for this cast.
                footerLayout = (LinearLayout) v;
                progressBar = v.findViewById(R.id.pb_load);
                loadText = v.findViewById(R.id.tv_load);
            }
        }
    }

    @Override
    public WallpaperViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // Any type other than the item type inflates the footer layout.
        if (viewType == viewTypeItem) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_rv_cloud_wallpaper, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.footer_rv, viewGroup, false);
        }
        return new WallpaperViewHolder(view, viewType);
    }


    @Override
    public void onBindViewHolder(final WallpaperViewHolder holder, final int position) {
        if(getItemViewType(position) == viewTypeItem) {
            String body = items.get(position).getBody();
            // The first eight characters of the body are taken as the date, so a body shorter than
            // that throws StringIndexOutOfBoundsException.
            final String _date = body.substring(0, 8);
            final String _week = DateFormatter.toWeekday(body);
            // The image URL is read from getPhoneNumber; the two size numbers come from getType
            // and getRead.
            final String imageUrl = items.get(position).getPhoneNumber();
            int w2 = items.get(position).getRead();
            int w = items.get(position).getType();
            final String date = DateFormatter.formatDate(_date);
            holder.uploadDate.setText(date);
            holder.uploadWeek.setText(_week);
            // Shown as w * w2 after the label, e.g. getType 1080 and getRead 1920 give 1080 *
            // 1920; the line is hidden if either is 0.
            holder.sizeText.setText("尺寸：" + w + " * " + w2);
            if(w2 == 0 || w == 0) {
                holder.sizeText.setVisibility(View.GONE);
            } else {
                holder.sizeText.setVisibility(View.VISIBLE);
            }
            // The image is fetched with the shared headers; both listener callbacks return false
            // so Glide still applies its own result to the target, and a successful load makes the
            // top layout visible.
            Glide.with(activity)
                    .load(new GlideUrl(imageUrl, requestHeaders))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e,
                                         Object model,
                                         Target<Drawable> target,
                                         boolean isFirstLoaded) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                         Object model,
                                         Target<Drawable> target,
                                         DataSource dataSource, boolean isFirstResource) {
                            if(resource != null) {
                                holder.topLayout.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(holder.picture);
            // isChecked marks selection mode and isSelected the record's own choice: a selected
            // row gets the on box, 12 px padding and a dark background, other rows none of these.
            if (items.get(position).isChecked()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (items.get(position).isSelected()) {
                    holder.checkBox.setImageResource(R.drawable.checkbox_on);
                    holder.picture.setPadding(12, 12,12,12);
                    holder.picture.setBackgroundResource(R.color.gray_dark);
                } else {
                    holder.checkBox.setImageResource(R.drawable.checkbox_off);
                    holder.picture.setPadding(0, 0, 0, 0);
                    holder.picture.setBackgroundResource(R.color.white);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.picture.setPadding(0, 0, 0, 0);
                holder.picture.setBackgroundResource(R.color.white);
            }
            // 设置长按事件
            holder.picture.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    activity.onItemSelect(position);
                    return true; //返回值终止了长按对单击事件的影响。
                }
            });
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a tap flips the row's look at once and reports the new
                    // state through onItemChecked; this class does not change the record's
                    // isSelected itself.
                    if (items.get(position).isChecked()) {
                        if (items.get(position).isSelected()) {
                            holder.checkBox.setImageResource(R.drawable.checkbox_off);
                            holder.picture.setPadding(0, 0, 0, 0);
                            holder.picture.setBackgroundResource(R.color.white);
                            activity.onItemChecked(position, false);
                        } else {
                            holder.checkBox.setImageResource(R.drawable.checkbox_on);
                            holder.picture.setPadding(12, 12,12,12);
                            holder.picture.setBackgroundResource(R.color.gray_dark);
                            activity.onItemChecked(position, true);
                        }
                    } else {
                        // Outside selection mode a tap opens the item.
                        activity.onOpenItem(position);
                    }
                }
            });
        } else if(getItemViewType(position) == viewTypeFooter) {
            if (loading) {
                holder.progressBar.setVisibility(View.GONE);
                holder.loadText.setText("加载完毕");
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.loadText.setText("正在加载...");
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when rows are inserted or removed.
        return position;
    }

    /**
     * Only stores the flag; the footer shows it the next time it is bound.
     */
    public void setLoading(boolean is_loading) {
        this.loading = is_loading;
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows and no footer; otherwise there is one extra row, e.g. 10
        // records give 11 rows.
        return items == null ? 0 : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer: with 10 records, position 10.
        if (position == getItemCount() - 1) {
            return viewTypeFooter;
        }
        return viewTypeItem;
    }


}
