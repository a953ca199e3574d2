package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewListPagerAdapter extends w1.a {
    public ArrayList<View> views;

    public ViewListPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int e() {
        // A null list counts as zero pages instead of throwing.
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean k(View v, Object o) {
        // j returns the page view itself as the key, so a key matches its page by identity.
        return v == o;
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object j(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public int f(Object object) {
        return super.f(object);
    }
}
