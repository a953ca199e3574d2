/*
 * Fades a view in or out with an alpha animation, setting its visibility first.
 */
package app.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewAnimUtil {
    public static void animateVisibility(final View view, final int fadeMode, long duration) {
        float startAlpha;
        float endAlpha;
        // Visibility is set before the fade starts; for a hide the view is already INVISIBLE, but
        // a parent still draws a child while an animation is attached, so the fade-out stays
        // visible. Any other mode animates alpha from 0 to 0 and leaves visibility as it was.
        if (fadeMode == FadeMode.MODE_SHOW) {
            view.setVisibility(View.VISIBLE);
            startAlpha = 0.0f;
            endAlpha = 1.0f;
        } else if (fadeMode == FadeMode.MODE_HIDE) {
            view.setVisibility(View.INVISIBLE);
            startAlpha = 1.0f;
            endAlpha = 0.0f;
        } else {
            startAlpha = 0.0f;
            endAlpha = 0.0f;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setDuration(duration);
        // Fill-after holds the final alpha until the end listener clears the animation, after
        // which the view's visibility alone decides whether it shows.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setAnimation(alphaAnimation);
        alphaAnimation.start();
    }

    public static class FadeMode {
        public static final int MODE_SHOW = 0;
        public static final int MODE_HIDE = 1;
    }
}
