// Stand-in for Baidu auto-update SDK's BDAutoUpdateSDK: no store service here, so the check answers
// "no newer version" (a null info) unless a test has handed an update with setPendingUpdate; the
// download copies that APK into the app's external files dir (or its cache dir without external
// storage). Callbacks are posted on the main thread.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BDAutoUpdateSDK {
    private static AppUpdateInfo pendingUpdate;

    /** Hands a newer version to later checks: its change log (HTML) and its APK file; (null, null) clears it. */
    public static synchronized void setPendingUpdate(String changeLog, File apk) {
        pendingUpdate = apk == null ? null : new AppUpdateInfo(changeLog, apk);
    }

    public static void cpUpdateCheck(Context context, final CPCheckUpdateCallback callback) {
        Handler handler = new Handler(context.getMainLooper());
        final AppUpdateInfo info;
        synchronized (BDAutoUpdateSDK.class) {
            info = pendingUpdate;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckUpdateCallback(info, null);
            }
        });
    }

    public static void cpUpdateDownload(Context context, final AppUpdateInfo info, final CPUpdateDownloadCallback callback) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        final File target = new File(dir, info.apk.getName());
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                try {
                    copy(info.apk, target, handler, callback);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadComplete(target.getAbsolutePath());
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(e, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private static void copy(File from, File to, Handler handler, final CPUpdateDownloadCallback callback) throws IOException {
        final long size = from.length();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            long received = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                received += n;
                final int percent = (int) (received * 100 / size);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    final long rcvLen = received;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPercent(percent, rcvLen, size);
                        }
                    });
                }
            }
        }
    }
}
