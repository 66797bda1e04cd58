// Stand-in for Baidu auto-update SDK's AppUpdateInfoForInstall (an already downloaded update; never given here).
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {
}
