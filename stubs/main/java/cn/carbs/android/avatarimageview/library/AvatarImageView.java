/* Replacement for the AvatarImageView library (not served by Maven Central): a round avatar that shows a text (a name's first character) on a colour picked from a seed. */
package cn.carbs.android.avatarimageview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AvatarImageView extends ImageView {

    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFFE53935, 0xFF00897B};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int color = COLORS[0];

    public AvatarImageView(Context context) {
        super(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextAndColorSeed(String text, String colorSeed) {
        this.text = text == null ? "" : text;
        this.color = COLORS[Math.abs((colorSeed == null ? "" : colorSeed).hashCode() % COLORS.length)];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, baseline, paint);
    }
}
