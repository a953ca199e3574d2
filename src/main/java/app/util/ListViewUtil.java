/*
 * Sets a ListView's height to the summed height of all its rows plus dividers, so every row fits
 * at once.
 */
package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtil
{
    public static void setListViewHeightBasedOnChildren(final ListView listView) {
        final ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int i = 0;
        int n = 0;
        while (i < adapter.getCount()) {
            final View view = adapter.getView(i, null, listView);
            view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
            view.measure(0, 0);
            n += view.getMeasuredHeight();
            ++i;
        }
        final ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // Counts the rows plus count−1 dividers: three rows of 100 px with a 2 px divider give
        // 304. The list must already have layout params. An empty adapter yields minus one divider
        // height.
        layoutParams.height = n + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(layoutParams);
    }
}
