/*
 * Adds swipe-back detection on top of BaseActivity's status-bar setup. Every touch the window
 * dispatches is first fed to a GestureDetector created in onCreate, so the detector must exist
 * before any event arrives. onDown stamps the press time, and onFling calls the subclass's
 * onSwipeBack only for a quick, mostly horizontal rightward fling. All callbacks return false, so
 * normal touch handling still runs.
 */
package com.ralretor.backup.ui.activity.base;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class BaseGestureActivity extends BaseActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {

    public GestureDetector gestureDetector;
    public int minSwipeDistanceX;        // 滑动返回判定 最小横向滑动距离
    public int maxSwipeOffsetY;        // 滑动返回判定 竖向滑动最大偏差距离
    public int minSwipeVelocity;        // 滑动返回判定 滑动手势最小速度
    public long lastDownTime;
    public int maxSwipeDuration;        // 滑动操作最大时长

    /**
     * Thresholds in pixels and milliseconds: a swipe must travel more than 150 px across, drift
     * less than 150 px vertically, and end within 200 ms of the press. A minimum velocity of 0
     * lets any nonzero horizontal speed pass.
     */
    public BaseGestureActivity() {
        this.minSwipeDistanceX = 150;
        this.maxSwipeOffsetY = 150;
        this.minSwipeVelocity = 0;
        this.maxSwipeDuration = 200;
    }

    private void initGestureDetector() {
        this.gestureDetector = new GestureDetector(this, this, null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Feeding the detector here, before normal dispatch, lets it see gestures even when a
        // child view consumes the touch. Its result is ignored, so the event is always passed on.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGestureDetector();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Records the press time that onFling measures the gesture's duration against.
        lastDownTime = System.currentTimeMillis();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e, MotionEvent e1, float velocityX, float velocityY) {
        // For example, a press at t=1000 ms and a fling reported at t=1250 gives 250 > 200, so
        // that fling is ignored.
        long now = System.currentTimeMillis();
        // 超过最大允许滑动时长，则忽略
        if (now - lastDownTime > maxSwipeDuration) {
            return false;
        }
        // e is the press and e1 the release, so e1.x minus e.x above 150 means a rightward move.
        // For example, going from x=100 to x=300 (200 px) with under 150 px of vertical drift
        // triggers onSwipeBack.
        if (e.getX() - e1.getX() > minSwipeDistanceX && Math.abs(velocityX) > minSwipeVelocity) {
        } else if (e1.getX() - e.getX() > minSwipeDistanceX && Math.abs(velocityX) > minSwipeVelocity) {
            // 右滑
            if (Math.abs(e1.getY() - e.getY()) < maxSwipeOffsetY) {
                onSwipeBack();
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e, MotionEvent e1, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Lets any view that registers this activity as its touch listener route its events
        // through the same detector.
        return gestureDetector.onTouchEvent(event);
    }

    protected abstract void onSwipeBack();
}
