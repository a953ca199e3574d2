/*
 * Image view that sets its height from its measured width, using a width-to-height ratio from the
 * layout attribute or, when that is zero, the drawable's pixel size read once during construction.
 */
package com.ralretor.backup.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralretor.ui.activity.R;

public class AutoAdjustHeightImageView extends ImageView {

  public double aspectRatio = 0.0;
  public int imageWidth, imageHeight;

  public AutoAdjustHeightImageView(Context context, AttributeSet
      attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.AutoAdjustHeightImageView);
    // Index 0 of the styleable holds the width-to-height ratio; a missing attribute gives 0.
    aspectRatio = a.getFloat(0, 0);

    // use intrinsic aspect ratio if not set in layout
    if (aspectRatio == 0)
      getImageSize();

    a.recycle();
  }

  /**
   * Bitmap drawables report the bitmap's pixel size and other drawables their intrinsic size,
   * which is -1 when they have none.
   */
  private void getImageSize() {
    Drawable d = getDrawable();
    if (d == null) return;

    if (d instanceof BitmapDrawable) {
      Bitmap b = ((BitmapDrawable) d).getBitmap();
      imageWidth = b.getWidth();
      imageHeight = b.getHeight();
    } else {
      imageWidth = d.getIntrinsicWidth();
      imageHeight = d.getIntrinsicHeight();
    }
  }

  public double getAspectRatio() {
    return aspectRatio;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    int width, height;

    // With ratio 1.5, a width of 300 gives height 200; with no ratio, a 400x300 image at width 300
    // gives 300*300/400 = 225, and if either image size is not positive the height measured by the
    // super call is kept.
    width = MeasureSpec.getSize(widthMeasureSpec);
    // if aspectRatio is set use it, else use image intrinsic aspect ratio to calculate the height
    if (aspectRatio == 0)
      height = imageWidth <= 0 || imageHeight <= 0 ? getMeasuredHeight() : width * imageHeight / imageWidth;
    else
      height = (int) (width / aspectRatio);
    setMeasuredDimension(width, height);
  }

  public void setAspectRatio(double aspectRatio) {
    this.aspectRatio = aspectRatio;
  }
}
