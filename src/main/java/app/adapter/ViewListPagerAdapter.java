/*
 * Pages a fixed list of pre-built views in a ViewPager. Each page is added to the container when
 * the pager instantiates it and removed when the pager destroys it, and the view itself serves as
 * the page key. A null list counts as zero pages.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class ViewListPagerAdapter extends PagerAdapter {
    public ArrayList<View> views;

    public ViewListPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // instantiateItem returns the page view itself as the key, so a key matches its page by identity.
        return v == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view to remove is found by position in the list, so the list order must match the
        // pages the pager holds.
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // PagerAdapter's default reports every position as unchanged, so notifyDataSetChanged does
        // not re-create pages that already exist.
        return super.getItemPosition(object);
    }
}
