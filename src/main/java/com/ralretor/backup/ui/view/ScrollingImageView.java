/*
 * Draws a bitmap tiled horizontally and, while running, moves it back and forth by speed pixels
 * per frame, with each onDraw posting the next frame through postInvalidateOnAnimation. The bitmap
 * and speed come from the ParallaxView styleable or later from setImageDrawable or setImageFile.
 * The animation starts in the constructor and stops itself on the first draw where the image is no
 * wider than the screen. Frames are posted only on API 16 and above, so on older levels the image
 * stays still.
 */
package com.ralretor.backup.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ralretor.ui.activity.R;

import app.util.ScreenUtils;
import app.util.IconEncoder;

/**
 * Lets you continously scroll an image, as though regular parallax wasn't enough
 */
public class ScrollingImageView extends View {
    /** The image to be used for scrolling */
    public Bitmap image;
    /** The speed to use for scrolling left and right */
    public float speed;
    /**
     * True while each draw should move offset and post another frame.
     */
    public boolean running;
    /**
     * Refilled from the canvas on every draw; its width limits how many tiles are drawn.
     */
    public Rect clipBounds = new Rect();
    /**
     * X position of the first tile in pixels; it stays at or below zero while scrolling.
     */
    public float offset = 0.0f;
    public float screenWidth = 0.0f;
    /**
     * Direction of travel, switched at each end of the range in onDraw.
     */
    public boolean movingLeft = true;

    public ScrollingImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParallaxView, 0, 0);
        screenWidth = ScreenUtils.getScreenWidth(context);

        try {
            // Index 0 is the speed as a pixel dimension, defaulting to 1; index 1 is the image
            // resource.
            speed = a.getDimensionPixelSize(0, 1);
            image = BitmapFactory.decodeResource(getResources(), a.getResourceId(1, 0));
        } finally {
            a.recycle();
        }

        startScrolling();
    }

    /**
     * With a negative speed, tiles are mirrored across the view: in a 500-pixel-wide view, a
     * 200-pixel tile at x=0 is drawn at 300.
     */
    private float computeDrawX(float w, float x) {
        if (speed < 0)
            return clipBounds.width() - w - x;
        else
            return x;
    }

    /**
     * Runs the animation to continuously scroll the image
     */
    public void startScrolling() {
        // The running check keeps a repeated call from posting a second frame chain.
        if (!running) {
            running = true;
            if(Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Stops the animation to continuously scroll the image
     */
    public void stopScrolling() {
        if (running) {
            running = false;
            // One more draw happens with running false, which draws the image without posting
            // another frame.
            invalidate();
        }
    }

    /**
     * Returns the width of the image
     *
     * @return 0 if the image is null, otherwise its width
     */
    public int getImageWidth() {
        if (image == null)
            return 0;

        return image.getWidth();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null)
            return;

        if (image == null)
            return;

        canvas.getClipBounds(clipBounds);

        float x = offset;
        final float y = 0;


        int width = image.getWidth();

        // This makes a loop, always rendering one image behind and in front
        if (offset < -width) {
            offset = offset + (int)(Math.floor(Math.abs(x) / width) * width);
        }
        x = offset;

        // Tiles are drawn one after another until they cover the clip width.
        while (x < clipBounds.width()) {
            canvas.drawBitmap(image, computeDrawX(width, x), y, null);
            x += width;
        }

        // Scrolling stops once the image fits within the screen width, because there is nothing
        // left to reveal.
        if (getImageWidth() <= screenWidth) {
            stopScrolling();
        }

        if (running) {
            // Offset moves left until the image's right edge meets the screen edge, then moves
            // right; for a 1200-pixel image on a 1080-pixel screen it turns at -120, and it turns
            // left again only when offset is exactly 0.
            if (offset <= -(width-screenWidth)) {
                movingLeft = false;
            }
            else if (offset == 0) {
                movingLeft = true;
            }

            if (movingLeft) {
                offset -= speed;
            }
            else {
                offset += speed;
            }

            if(Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height always matches the image's pixel height, and the width takes the spec size
        // whatever its mode.
        if (image != null)
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), image.getHeight());
    }

    /**
     * Sets the drawable to be scrolled continuously across the screen
     *
     * @param drawable Compatible with IconEncoder's drawableToBitmap method
     */
    public void setImageDrawable(Drawable drawable) {
        // Replaces the image and requests a redraw, but leaves running as it is, so a stopped view
        // is not restarted.
        image = IconEncoder.drawableToBitmap(drawable);
        if(Build.VERSION.SDK_INT >= 16) {
            postInvalidateOnAnimation();
        }
    }

    public void setImageFile(String path) {
        // If the file cannot be decoded, image becomes null and onDraw draws nothing.
        image = BitmapFactory.decodeFile(path);
        if(Build.VERSION.SDK_INT >= 16) {
            postInvalidateOnAnimation();
        }
    }

}
