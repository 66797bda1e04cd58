/*
 * Tests the my-centre tab: the user header, role switching and the rebuilt task tabs, the password
 * form, the help and about pages, clearing local caches, the update check and logging out.
 * openCentre signs in, opens the tab and keeps the home activity and the tab's view in fields.
 * Every row tap and text lookup relies on those fields, so openCentre runs first in each test.
 * Rows are tapped by position: 0 password, 1 role, 2 help, 3 about, 4 clear cache and 5 update.
 * Alerts are awaited by their message because many of them appear only after a request.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.elletix.funsoso.activity.LoginActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.UpdatePasswordActivity;
import com.elletix.funsoso.activity.WebActivity;
import com.elletix.funsoso.bean.BuildingCacheInfo;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.BuildingInfoCacheDb;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.fragment.MyCenterFragment;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The my-centre tab and what its rows and button open. */
public class MyCenterTest extends AppTestBase {

    /**
     * The context used for preferences, the cache directory and the files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openCentre and null before it runs.
     */
    private MainActivity main;
    private View centre;

    /**
     * Runs after each test and drops any pending update set on the SDK, so that update cannot
     * carry over into another test's check.
     */
    @After
    public void noUpdate() {
        BDAutoUpdateSDK.setPendingUpdate(null, null);
    }

    /** Logs in and opens the my-centre tab. */
    private void openCentre(String user) {
        main = signIn(user);
        main.findViewById(R.id.rb_myCenter).performClick();
        // The tab fragment is added after the click, so the test waits until it is both present
        // and visible before taking its view.
        waitUntil(() -> centre() != null);
        centre = centre().getView();
    }

    private Fragment centre() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a visible MyCenterFragment counts, so this returns null until the tab is shown.
            if (f instanceof MyCenterFragment && f.isVisible()) return f;
        }
        return null;
    }

    private void row(int position) {
        tapRow((ListView) centre.findViewById(R.id.lv_content), position);
    }

    /** Waits for an alert dialog with the message to show and returns it. */
    private static AlertDialog waitForAlert(String message) {
        // A showing dialog and the exact message are both required, so an earlier alert does not
        // end the wait.
        waitUntil(() -> alertDialogShowing() && message.equals(dialogMessage()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for an alert dialog with the message and presses its positive button. */
    private static void confirmAlert(String message) {
        waitForAlert(message);
        confirmDialog();
    }

    private static void setText(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    @Test
    public void centreShowsTheUserAndSwitchesRoleRebuildingTheTabs() {
        openCentre("wangwu");
        assertEquals("王五", text(centre, R.id.tv_user_name));
        assertEquals("U1003", text(centre, R.id.tv_user_id));
        assertEquals("1.0", text(centre, R.id.tv_version));

        row(1);
        // The role picker is a single-choice list of two roles, with the current role checked at
        // position 0.
        AlertDialog picker = waitForAlertDialog();
        ListView roles = picker.getListView();
        assertEquals(2, roles.getCount());
        assertEquals(0, roles.getCheckedItemPosition());
        assertEquals("门店采集", roles.getAdapter().getItem(1));
        tapRow(roles, 1);
        // Confirming the second role stores AgentUser as roleCode and replaces the estate task
        // tabs with agent ones.
        confirmDialog();

        assertEquals("角色切换成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("AgentUser", SPUtil.getString(app, "roleCode"));
        main.findViewById(R.id.rb_myTask).performClick();
        // Two fragments remain: the agent my-task tab, which is the only visible one, and one
        // hidden fragment; no estate my-task tab is left.
        waitUntil(() -> main.getSupportFragmentManager().getFragments().size() == 2);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof MyTaskFragment);
            assertEquals(f instanceof MyTaskOfAgentFragment, f.isVisible());
        }
    }

    @Test
    public void roleSwitchRefusesWithOneRoleARefusedTokenOrAFailedRequest() {
        openCentre("zhangsan");
        row(1);
        // A user with a single role is told there is no other role; the refused and failed cases
        // follow on the same screen.
        confirmAlert("暂无其他角色！");
        refuseRequests();
        row(1);
        confirmAlert("登录已失效，请重新登录！");
        server.stop();
        row(1);
        waitForAlert("数据加载失败！");
        // None of the three refusals changes the stored role.
        assertEquals("EstateUser", SPUtil.getString(app, "roleCode"));
    }

    @Test
    public void changePasswordChecksItsFieldsThenSavesTheNewOne() {
        openCentre("zhangsan");
        row(0);
        UpdatePasswordActivity update = next(main, UpdatePasswordActivity.class);
        View screen = update.getWindow().getDecorView();
        assertEquals("修改密码", text(screen, R.id.tv_title));

        setText(screen, R.id.et_oldPassword, "123456");
        setText(screen, R.id.et_newPassword, "abc123");
        screen.findViewById(R.id.tv_confirm).performClick();
        // The fields are checked in order: an empty field first, then a mismatch between the two
        // new entries, then the old password at the server.
        confirmAlert("密码输入不能为空！");
        setText(screen, R.id.et_rePsaaword, "abc124");
        screen.findViewById(R.id.tv_confirm).performClick();
        confirmAlert("两次输入的密码不一致！");
        setText(screen, R.id.et_oldPassword, "111111");
        setText(screen, R.id.et_rePsaaword, "abc123");
        screen.findViewById(R.id.tv_confirm).performClick();
        confirmAlert("原密码错误！");
        // A wrong old password keeps the form open and leaves the server's password unchanged.
        assertFalse(update.isFinishing());
        assertEquals("123456", server.data().getJSONArray("Users").getJSONObject(0).getString("Pwd"));

        // Spaces around the old password are still accepted, so the comparison uses the trimmed
        // input.
        setText(screen, R.id.et_oldPassword, " 123456 ");
        screen.findViewById(R.id.tv_confirm).performClick();
        confirmAlert("密码修改成功！");
        assertTrue(update.isFinishing());
        assertEquals("abc123", server.data().getJSONArray("Users").getJSONObject(0).getString("Pwd"));

        server.stop();
        row(0);
        // A new form opened while the server is stopped shows the load failure instead of a
        // result.
        View again = next(main, UpdatePasswordActivity.class).getWindow().getDecorView();
        setText(again, R.id.et_oldPassword, "abc123");
        setText(again, R.id.et_newPassword, "123456");
        setText(again, R.id.et_rePsaaword, "123456");
        again.findViewById(R.id.tv_confirm).performClick();
        waitForAlert("数据加载失败！");
    }

    @Test
    public void helpAndAboutOpenTheirPages() {
        openCentre("zhangsan");
        String[][] pages = {{"帮助", "http://docs.example/Help.html"}, {"关于", "http://docs.example/About.html"}};
        // Rows 2 and 3 open the same web screen, each with its own title and page.
        for (int i = 0; i < 2; i++) {
            row(2 + i);
            WebActivity web = next(main, WebActivity.class);
            assertEquals(pages[i][0], text(web, R.id.tv_title));
            WebView page = (WebView) web.findViewById(R.id.wv_content);
            assertEquals(pages[i][1], shadowOf(page).getLastLoadedUrl());
            web.findViewById(R.id.back).performClick();
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void clearingEmptiesTheLocalCaches() throws IOException {
        openCentre("zhangsan");
        // One entry goes into each cache table and one file into the image cache directory, so
        // each emptiness check below has something that had to be removed.
        ProjectInfoCache estate = new ProjectInfoCache();
        estate.setEid("e1");
        estate.setProjectInfoData("[]");
        assertTrue(ProjectInfoCacheDb.getInstance().save(estate));
        BuildingCacheInfo building = new BuildingCacheInfo();
        building.setBid("b1");
        building.setBuildingInfoData("[]");
        assertTrue(BuildingInfoCacheDb.getInstance().save(building));
        File images = new File(app.getCacheDir(), "xUtils_img_cache");
        images.mkdirs();
        new FileOutputStream(new File(images, "cached")).close();

        row(4);
        confirmAlert("您确定要清除本地缓存的数据吗？");
        // Clearing follows the confirmation, and its toast marks the end before the checks run.
        waitForToast("缓存清理完成！");
        assertTrue(ProjectInfoCacheDb.getInstance().queryAll().isEmpty());
        assertTrue(BuildingInfoCacheDb.getInstance().queryAll().isEmpty());
        assertEquals(0, images.list().length);
    }

    @Test
    public void checkUpdateSaysCurrentOrDownloadsAndInstalls() throws IOException {
        openCentre("zhangsan");
        row(5);
        // With no pending update, the check only shows a toast.
        waitForToast("已是最新版本！");

        File apk = new File(app.getFilesDir(), "funsoso-2.0.apk");
        // The pending update points at a 200000-byte file, and its text becomes the message of the
        // new-version alert.
        Files.write(apk.toPath(), new byte[200000]);
        BDAutoUpdateSDK.setPendingUpdate("修复若干问题", apk);
        row(5);
        AlertDialog found = waitForAlert("修复若干问题");
        assertEquals("发现新版本", text(found.getWindow().getDecorView(), R.id.alertTitle));
        confirmDialog();
        // Confirming shows a progress dialog that reaches 100 and closes before the install screen
        // is started.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());

        // The install intent opens the package through the app's file provider, with read
        // permission on the URI.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.elletix.funsoso.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/funsoso-2.0.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void logOutForgetsTheSessionAndOpensLogin() {
        openCentre("zhangsan");
        centre.findViewById(R.id.btn_logout).performClick();
        confirmAlert("您确定要退出当前账户吗？");
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
        assertFalse(SPUtil.getBoolean(app, "isLogin"));
        // Logging out removes every session key, so none of them is still stored.
        for (String key : new String[]{"token", "userName", "userCode", "roleCode", "city", "cityCode"}) {
            assertNull(key, SPUtil.getString(app, key));
        }
    }
}
