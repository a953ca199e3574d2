/*
 * Serves a fixed list of prebuilt Views as ViewPager pages, using each View as its own page key.
 * instantiateItem attaches the view at a position and returns it, isViewFromObject matches by
 * identity, and destroyItem detaches it again.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;

/**
 * 页面适配器
 */
public class PageListAdapter extends PagerAdapter {

    public ArrayList<View> pages;

    public PageListAdapter(ArrayList<View> pages){
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return pages==null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
                       Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // The inherited default keeps existing pages in place, so notifyDataSetChanged does not
        // rebuild pages already shown.
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A View can have only one parent, so the page must not be attached elsewhere when it is
        // added here.
        container.addView(pages.get(position));
        return pages.get(position);
    }

}
