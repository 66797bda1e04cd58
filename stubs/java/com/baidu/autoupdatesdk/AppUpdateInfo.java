// Stand-in for Baidu auto-update SDK's AppUpdateInfo: a newer version handed by BDAutoUpdateSDK.setPendingUpdate.
package com.baidu.autoupdatesdk;

import java.io.File;

public class AppUpdateInfo {
    private final String appChangeLog;
    final File apk;

    AppUpdateInfo(String appChangeLog, File apk) {
        this.appChangeLog = appChangeLog;
        this.apk = apk;
    }

    public String getAppChangeLog() {
        return appChangeLog;
    }
}
