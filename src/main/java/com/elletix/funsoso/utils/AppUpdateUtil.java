/*
 * Checks for a newer app version through the auto-update SDK and, when one exists, shows a dialog
 * with the HTML change log that cannot be dismissed by tapping outside it. Confirming calls
 * showProgress, which downloads the package behind a horizontal progress dialog. When the download
 * finishes, installNormal passes the saved file to the system installer. The download callbacks
 * capture that progress dialog, and both completion and failure dismiss it.
 */
package com.elletix.funsoso.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.elletix.funsoso.R;

import java.io.File;

/**
 * @Package: com.elletix.funsoso.utils
 * @ClassName: AppUpdateUtil
 * @Description: 百度版本更新
 */
public class AppUpdateUtil {

    /**
     * When the check returns no update info, a toast appears only if isAlertNoMessage is true, so
     * callers can run silent checks.
     */
    public void checkUpdate(final Context context, final boolean isAlertNoMessage) {
        BDAutoUpdateSDK.cpUpdateCheck(context, new CPCheckUpdateCallback() {
            @Override
            public void onCheckUpdateCallback(final AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {
                if (info != null) {
                    // The dialog is not cancelable, so only its buttons close it; the negative
                    // button has no listener and just dismisses.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.found_new)
                            .setMessage(Html.fromHtml(info.getAppChangeLog()))
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgress(context, info);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .setCancelable(false)
                            .create()
                            .show();
                } else if (isAlertNoMessage) {
                    ToastUtil.showToast(context, "已是最新版本！", Gravity.CENTER);
                }
            }
        });
    }

    private void showProgress(final Context context, AppUpdateInfo info) {
        // Declared final so the download callbacks can update and dismiss it; being non-cancelable
        // keeps it up until the download completes or fails.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("文件下载中...");
        dialog.setCancelable(false);
        dialog.show();

        BDAutoUpdateSDK.cpUpdateDownload(context, info, new CPUpdateDownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onPercent(int percent, long rcvLen, long fileSize) {
                // ProgressDialog's default maximum is 100, so percent maps directly onto the bar;
                // for example, 42 fills 42 of 100.
                dialog.setProgress(percent);
            }

            @Override
            public void onDownloadComplete(String savePath) {
                // Dismissed before the installer starts so the dialog does not linger behind it.
                dialog.dismiss();
                installNormal(context, savePath);
            }

            @Override
            public void onFail(Throwable error, String content) {
                dialog.dismiss();
                ToastUtil.showToast(context, "更新下载失败！", Gravity.CENTER);
            }

            @Override
            public void onStop() {
            }
        });
    }

    /**
     * 通过系统方式安装下载的apk
     */
    private void installNormal(Context context, String savePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(savePath);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority string must match a FileProvider declared for this app, or
            // getUriForFile throws.
            Uri apkUri = FileProvider.getUriForFile(context, "com.elletix.funsoso.provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, type);
        } else {
            // Below N the installer accepts a plain file URI.
            intent.setDataAndType(Uri.fromFile(new File(savePath)), type);
        }
        context.startActivity(intent);
    }
}
