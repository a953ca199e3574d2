/*
 * Sets per-item offsets so that a grid of spanCount columns gets equal gaps between its columns,
 * with outer edges added when includeEdge is true.
 */
package app.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    public int spanCount;

    public int spacing;

    public boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // column
        int column = position % spanCount;
        // With edges, 3 columns and spacing 30 give left/right offsets of 30/10, 20/20 and 10/30,
        // so each inner gap sums to 30 and each outer edge is 30.
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) {
                // top
                outRect.top = spacing;
            }
            // item bottom
            outRect.bottom = spacing;
        } else {
            // Without edges the same grid gives 0/20, 10/10 and 20/0, so inner gaps still sum to
            // 30 and outer edges are 0; only rows after the first get top spacing.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                // item top
                outRect.top = spacing;
            }
        }
    }
}
