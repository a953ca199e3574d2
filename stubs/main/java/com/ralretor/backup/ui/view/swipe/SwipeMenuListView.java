/* Replacement for the swipe-menu list library (not served by Maven Central): a ListView whose rows slide
 * left to show the buttons a SwipeMenuCreator gives them; a tap on a button reports row and button. */
package com.ralretor.backup.ui.view.swipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import swipemenu.SwipeMenu;
import swipemenu.SwipeMenuCreator;
import swipemenu.SwipeMenuItem;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Return false to close the menu afterwards. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private final int touchSlop;
    private float downX, downY;
    private int startOffset;
    private boolean swiping;
    private SwipeRow touchedRow, openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
        touchedRow = child instanceof SwipeRow ? (SwipeRow) child : null;
        if (openRow != null && openRow != touchedRow) {
            openRow.setOffset(0);
            openRow = null;
        }
        startOffset = touchedRow == null ? 0 : touchedRow.offset;
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return touchedRow != null && touchedRow.menuWidth() > 0 && dx > touchSlop
                && dx > Math.abs(ev.getY() - downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            swiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && isHorizontalSwipe(ev)) {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    touchedRow.setOffset(startOffset + (int) (downX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    boolean open = touchedRow.offset > touchedRow.menuWidth() / 2;
                    touchedRow.setOffset(open ? touchedRow.menuWidth() : 0);
                    openRow = open ? touchedRow : null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** A row: the adapter's view, with its menu laid out just past the right edge. */
    class SwipeRow extends ViewGroup {
        final View content;
        final SwipeMenu menu;
        final LinearLayout menuView;
        int position;
        int offset;

        SwipeRow(Context context, View content, final SwipeMenu menu) {
            super(context);
            this.content = content;
            this.menu = menu;
            menuView = new LinearLayout(context);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(context);
                button.setText(item.getTitle());
                button.setTextSize(item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.getBackground());
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuItemClickListener == null
                                || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                            setOffset(0);
                        }
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(content);
            addView(menuView);
        }

        int menuWidth() {
            int w = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                w += item.getWidth();
            }
            return w;
        }

        void setOffset(int value) {
            offset = Math.max(0, Math.min(value, menuWidth()));
            content.setTranslationX(-offset);
            menuView.setTranslationX(-offset);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            LayoutParams lp = content.getLayoutParams();
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            content.layout(0, 0, r - l, b - t);
            menuView.layout(r - l, 0, r - l + menuView.getMeasuredWidth(), b - t);
        }
    }

    /** Wraps each row of the given adapter in a SwipeRow. */
    class MenuAdapter implements WrapperListAdapter {
        final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            if (row == null || row.content != content) {
                SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeRow(parent.getContext(), content, menu);
            }
            row.position = position;
            row.setOffset(0);
            return row;
        }

        @Override public ListAdapter getWrappedAdapter() { return adapter; }
        @Override public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return adapter.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return adapter.getCount(); }
        @Override public Object getItem(int position) { return adapter.getItem(position); }
        @Override public long getItemId(int position) { return adapter.getItemId(position); }
        @Override public boolean hasStableIds() { return adapter.hasStableIds(); }
        @Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
        @Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
        @Override public boolean isEmpty() { return adapter.isEmpty(); }
    }
}
