/*
 * Static helpers that build the app's dialogs on a given activity. One returns a progress dialog
 * that has not been shown. Two show message alerts whose OK button only closes them.
 */
package com.elletix.funsoso.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;

public class DialogUtil {

    /**
     * 等待框：只创建不显示，由调用方 show()/dismiss()
     */
    public static ProgressDialog getProgressDialog(Activity activity, String message) {
        // The caller owns this dialog and must show and dismiss it itself.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    /**
     * 提示框：显示消息，点击“确定”或返回键关闭
     */
    public static void alertDialogOne(Activity activity, String message) {
        // A null listener on the positive button means the tap only closes the dialog, and a back
        // press also cancels it.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .create().show();
    }

    /**
     * 带标题的提示框：必须点击“确定”关闭，界面保持打开
     */
    public static void alertDialogTwo(Activity activity, String message) {
        // Not cancelable, so the back key and outside taps are ignored; only OK closes it.
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", null)
                .create().show();
    }
}
