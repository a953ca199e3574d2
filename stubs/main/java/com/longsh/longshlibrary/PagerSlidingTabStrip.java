/* Stand-in for the tab strip library com.longsh.longshlibrary (not served by a registry): a row of
 * page titles over a ViewPager, the selected one coloured and underlined. Members the app calls only. */
package com.longsh.longshlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends LinearLayout {
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private final Paint paint = new Paint();
    private float indicatorHeight = 4, underlineHeight = 1;
    private int indicatorColor = Color.BLUE, selectedTextColor = Color.BLUE, textColor = Color.DKGRAY;
    private int textSizePx = 30, tabBackground;
    private boolean shouldExpand;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (delegate != null) delegate.onPageScrolled(position, offset, offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                updateTabs();
                if (delegate != null) delegate.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) delegate.onPageScrollStateChanged(state);
            }
        });
        buildTabs();
    }

    private void buildTabs() {
        removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            if (tabBackground != 0) tab.setBackgroundResource(tabBackground);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            LayoutParams lp = shouldExpand ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(tab, lp);
        }
        updateTabs();
    }

    private void updateTabs() {
        if (pager == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            tab.setTextColor(i == pager.getCurrentItem() ? selectedTextColor : textColor);
            if (shouldExpand) tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, h - underlineHeight, getWidth(), h, paint);
        if (pager == null || pager.getCurrentItem() >= getChildCount()) return;
        View tab = getChildAt(pager.getCurrentItem());
        paint.setColor(indicatorColor);
        canvas.drawRect(tab.getLeft(), h - indicatorHeight, tab.getRight(), h, paint);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setIndicatorHeight(float px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        indicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public void setUnderlineHeight(float px) {
        underlineHeight = px;
        invalidate();
    }

    public void setSelectedTextColorResource(int resId) {
        selectedTextColor = getResources().getColor(resId);
        updateTabs();
    }

    public void setTextSize(int px) {
        textSizePx = px;
        updateTabs();
    }

    public void setTabBackground(int resId) {
        tabBackground = resId;
    }

    public void setShouldExpand(boolean expand) {
        shouldExpand = expand;
        updateTabs();
    }

    // the indicator follows the tab text width in the library; here it always spans the tab
    public void setIndicatorinFollowerTv(boolean follow) {
    }

    // unread-count badges on tabs: the app shows none
    public void setMsgToastPager(boolean show) {
    }
}
