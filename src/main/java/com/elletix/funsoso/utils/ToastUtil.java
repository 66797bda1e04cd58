/*
 * Shows a short toast at a chosen gravity with no x or y offset.
 */
package com.elletix.funsoso.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * 显示短时 Toast，gravity 为显示位置（如 Gravity.CENTER）
     */
    public static void showToast(Context context, String text, int gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
