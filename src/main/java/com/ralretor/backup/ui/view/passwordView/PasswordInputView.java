package com.ralretor.backup.ui.view.passwordView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A six-digit password field drawn as six boxes, each showing a dot, or the digit itself when
 * setShowSrc(true).
 */
public class PasswordInputView extends EditText {
    public static final int LENGTH = 6;
    public boolean showSrc;
    public Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setCursorVisible(false);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2);
        boxPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows the digits instead of dots. */
    public void setShowSrc(boolean showSrc) {
        this.showSrc = showSrc;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = (float) getWidth() / LENGTH;
        float h = getHeight();
        canvas.drawColor(Color.WHITE);
        String text = getText().toString();
        textPaint.setTextSize(h * 0.5f);
        for (int i = 0; i < LENGTH; i++) {
            canvas.drawRect(i * w + 1, 1, (i + 1) * w - 1, h - 1, boxPaint);
            if (i < text.length()) {
                if (showSrc) {
                    canvas.drawText(text.substring(i, i + 1), i * w + w / 2, h * 0.68f, textPaint);
                } else {
                    canvas.drawCircle(i * w + w / 2, h / 2, h * 0.1f, textPaint);
                }
            }
        }
    }
}
