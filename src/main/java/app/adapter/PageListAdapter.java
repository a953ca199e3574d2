package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import w1.a;

/**
 * 页面适配器
 */
public class PageListAdapter extends a {

    public ArrayList<View> pages;

    public PageListAdapter(ArrayList<View> pages){
        this.pages = pages;
    }

    @Override
    public int e() {
        return pages==null ? 0 : pages.size();
    }

    @Override
    public boolean k(View view, Object object) {
        return view == object;
    }

    @Override
    public void b(ViewGroup container, int position,
                       Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public int f(Object object) {
        return super.f(object);
    }

    @Override
    public Object j(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }

}
