/*
 * Paints solid divider strips during onDraw, one strip per attached child, along the side chosen
 * by orientation. Strip thickness comes from dividerSize and color from the shared Paint, which
 * setColor updates. No item offsets are reserved here, and onDraw paints beneath the items, so a
 * strip shows only where margins or gaps leave room.
 */
package app.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 自定义分割线
 *
 */

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * 水平方向
     */
    public static final int HORIZONTAL = 0;
    /**
     * 垂直方向
     */
    public static final int VERTICAL = 1;


    /**
     * Created once in the constructor and reused for every draw; only setColor changes it, so
     * assigning color directly leaves the paint unchanged.
     */
    public Paint paint;
    public int color;
    /**
     * Thickness of every strip in canvas pixels; it stays 0 until setDividerSize is called, which
     * gives empty strips.
     */
    public int dividerSize;
    public int orientation;

    public DividerDecoration() {
        this(VERTICAL);
    }

    public DividerDecoration(int orientation) {
        this.orientation = orientation;
        paint = new Paint();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // VERTICAL lists stack items top to bottom, so their dividers are horizontal strips; any
        // value other than VERTICAL is drawn as a horizontal list.
        if (orientation == VERTICAL) {
            drawHorizontalDividers(c, parent);
        } else {
            drawVerticalDividers(c, parent);
        }
    }

    /**
     * 画横向分割线
     */
    public void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int size = parent.getChildCount();
        for (int i = 0; i < size; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each strip starts just below the child's bottom margin: bottom 200, bottomMargin 4
            // and dividerSize 2 give a strip from y 204 to 206 across the padded width, and the
            // last child gets one too.
            int top = params.bottomMargin + child.getBottom();
            int bottom = top + dividerSize;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * 画竖向分割线
     */
    public void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int size = parent.getChildCount();
        for (int i = 0; i < size; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirrors the horizontal case along x: the strip starts past the child's right margin
            // and spans the padded height.
            int left = params.rightMargin + child.getRight();
            int right = left + dividerSize;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * 设置分割线颜色
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    /**
     * 设置分割线大小
     */
    public void setDividerSize(int dividerSize) {
        this.dividerSize = dividerSize;
    }

}
