// Stand-in for Baidu auto-update SDK's CPUpdateDownloadCallback.
package com.baidu.autoupdatesdk;

public interface CPUpdateDownloadCallback {
    void onStart();

    void onPercent(int percent, long rcvLen, long fileSize);

    void onDownloadComplete(String savePath);

    void onFail(Throwable error, String content);

    void onStop();
}
