/*
 * ViewPager for pinch-zoomable images. If its touch interception throws during a multi-pointer
 * gesture, it does not intercept instead of crashing.
 */
package com.elletix.funsoso.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放可缩放图片（PhotoViewAttacher）的 ViewPager：多点缩放时 ViewPager 会抛出
 * IllegalArgumentException（pointerIndex out of range），在拦截时捕获。
 */
public class ScaleViewPager extends ViewPager {

    public ScaleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event to the child image view, so that event neither
            // pages nor crashes.
            return false;
        }
    }
}
