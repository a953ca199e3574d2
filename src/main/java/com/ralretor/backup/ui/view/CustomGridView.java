/*
 * Grid view that measures itself tall enough for all of its rows rather than scrolling inside a
 * bounded height.
 */
package com.ralretor.backup.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {
	public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec;

        // largest AT_MOST height, so every row gets measured
        expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // 使用新创建的 expandSpec
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
