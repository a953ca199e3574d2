package com.ralretor.backup.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText whose left drawable sits at the bottom of the field, on the text line, instead of
 * in the middle.
 */
public class DrawableLeftBottomEditText extends EditText {

    public DrawableLeftBottomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left == null) {
            super.onDraw(canvas);
            return;
        }
        // TextView centres the drawable in the space between the compound paddings: shift it down
        // by the half of that space that is left over.
        int space = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        int shift = Math.max(0, (space - left.getBounds().height()) / 2);
        Rect bounds = left.copyBounds();
        left.setCallback(null); // moving it must not ask for another draw
        left.setBounds(bounds.left, bounds.top + shift, bounds.right, bounds.bottom + shift);
        super.onDraw(canvas);
        left.setBounds(bounds);
        left.setCallback(this);
    }
}
