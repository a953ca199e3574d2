/*
 * Pager adapter that shows each file path in a list as a plain ImageView page, using the older
 * View-based PagerAdapter callbacks. instantiateItem tags each page with its path, and
 * getItemPosition reads that tag after setPaths so a page whose path remains moves to its new
 * index while the others are dropped. No page state is saved or restored.
 */
package gallery;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

public class ImagePathPagerAdapter extends PagerAdapter {

    public Context context;
    public List<String> paths;

    public ImagePathPagerAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // instantiateItem returns null for a null path or an out-of-range position, so a null page
        // object has nothing to remove.
        if (object != null) {
            ViewGroup viewGroup = (ViewGroup) container;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = viewGroup.getChildAt(i);
                if (v == object) {
                    viewGroup.removeView(v);
                    break;
                }
            }
        }
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public int getCount() {
        if (paths != null) {
            return paths.size();
        }
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object == null || paths == null) {
            return super.getItemPosition(object);
        }

        // Every non-null page object comes from instantiateItem, which tags each ImageView with its path. That
        // tag is how a page finds its new position after setPaths.
        String path = (String) ((ImageView) object).getTag();
        if (path == null)
            return super.getItemPosition(object);

        // With duplicate paths the first match wins. Example: paths [a, b, c] replaced by [c, a];
        // the page tagged a returns 1, and the page tagged b returns POSITION_NONE and is
        // destroyed.
        for (int i = 0; i < paths.size(); i++) {
            if (path.equals(paths.get(i))) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        if (paths == null || position >= paths.size()) {
            return null;
        }

        // The container must be a ViewPager, as the page is added through a cast to it.
        String path = paths.get(position);
        if (path != null) {
            ImageView iv = new ImageView(context);
            iv.setImageURI(Uri.fromFile(new File(path)));
            iv.setTag(path);
            ((ViewPager) container).addView(iv);
            return iv;
        }
        return null;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public void setPaths(List<String> paths) {
        // A null list is ignored, leaving the current paths and pages unchanged.
        if (paths == null) {
            return;
        }
        this.paths = paths;
        notifyDataSetChanged();
    }

    @Override
    public void startUpdate(View container) {

    }
}
