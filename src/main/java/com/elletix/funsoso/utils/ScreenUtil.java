/*
 * Lazily created singleton that converts units using the resources' DisplayMetrics.
 */
package com.elletix.funsoso.utils;

import android.app.Activity;
import android.content.Context;

public class ScreenUtil {

    private static ScreenUtil instance;

    private ScreenUtil() {
    }

    public static ScreenUtil getInstance() {
        if (instance == null) {
            instance = new ScreenUtil();
        }
        return instance;
    }

    /**
     * dp 转 px
     */
    public float dp2px(int dp, Context context) {
        // Not rounded: 16 dp at density 2.0 gives 32.0 px, and at density 1.5 it gives 24.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 屏幕高度（px）
     */
    public int screenHeight(Activity activity) {
        // Uses the height from the current metrics, so it changes with orientation.
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
